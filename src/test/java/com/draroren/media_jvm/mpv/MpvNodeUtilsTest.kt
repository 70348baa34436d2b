/*
 * Checks the EDL URL text and the native entry list that the mpv helpers build.
 */
package com.draroren.media_jvm.mpv

import com.sun.jna.Memory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MpvNodeUtilsTest {
    @Test
    fun `EDL prefixes each stream with its length in UTF-8 bytes`() {
        // é takes two UTF-8 bytes, so /m/é.ogg counts 9; 日本 takes three bytes per character, so
        // 日本.mp3 counts 10.
        assertEquals("edl://!new_stream;%9%/m/é.ogg;!new_stream;%10%日本.mp3", buildEdlUrl("/m/é.ogg", "日本.mp3"))
    }

    @Test
    fun `native list packs 16-byte entries and ends with a zeroed one`() {
        val first = Memory(8)
        val second = Memory(8)
        val list = listOf(1 to first, 9 to second).toNativeNodeList()
        // Two 16-byte entries plus the zeroed end entry make 48 bytes, each with an int at 0 and a
        // pointer at 8.
        assertEquals(48L, list.size())
        assertEquals(1, list.getInt(0))
        assertEquals(first, list.getPointer(8))
        assertEquals(9, list.getInt(16))
        assertEquals(second, list.getPointer(24))
        assertEquals(0L, list.getLong(32))
        assertEquals(0L, list.getLong(40))
    }
}
