package com.draroren.media_jvm.mpv

import com.sun.jna.Memory
import com.sun.jna.Pointer

/** Packs (type, pointer) pairs into a zero-terminated native array of 16-byte entries. */
internal fun List<Pair<Int, Pointer>>.toNativeNodeList(): Memory {
    // One extra entry stays zeroed by clear() and ends the list; two pairs take 48 bytes.
    val bytes = 16L * (size + 1)
    val mem = Memory(bytes)
    mem.clear()
    forEachIndexed { i, (format, value) ->
        val base = 16L * i
        mem.setInt(base, format)
        // The pointer sits at offset 8, after the 4-byte format and padding.
        mem.setPointer(base + 8, value)
    }
    return mem
}

/** Builds an mpv EDL URL that opens both sources as separate streams. */
internal fun buildEdlUrl(first: String, second: String): String =
    listOf(first, second).joinToString(";", prefix = "edl://") { "!new_stream;${it.lengthPrefix()}" }

/** Length-prefixes a string for EDL's `%length%payload` encoding. */
internal fun String.lengthPrefix(): String = "%${toByteArray().size}%$this"
