/*
 * Tests TrackStructureAnalyzer against songLikeTrack, whose intro ends at 8 s, last chorus at 56 s
 * and music at 62 s. It also tests TrackStructure's text round trip.
 */
package com.maxrave.domain.mediaservice.automix

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** Checks [structure] against what [songLikeTrack] puts in. */
fun assertSongLikeStructure(structure: TrackStructure?) {
    assertNotNull(structure)
    assertEquals(120.0, structure!!.bpm.toDouble(), 2.0, "bpm")
    assertEquals(8_000.0, structure.introEndMs.toDouble(), 1_000.0, "intro end")
    assertEquals(56_000.0, structure.lastChorusEndMs.toDouble(), 1_000.0, "last chorus end")
    assertEquals(62_000.0, structure.musicEndMs.toDouble(), 1_000.0, "music end")
}

class TrackStructureAnalyzerTest {
    @Test
    fun `finds tempo, intro, last chorus and music end at any level`() {
        assertSongLikeStructure(TrackStructureAnalyzer.analyze(songLikeTrack()))
        // A quarter of the amplitude is 12 dB quieter throughout; since every threshold follows
        // the main level, the same times must come out.
        assertSongLikeStructure(TrackStructureAnalyzer.analyze(songLikeTrack(amplitude = 0.25)))
    }

    @Test
    fun `silence and too short a track give null`() {
        assertNull(TrackStructureAnalyzer.analyze(ShortArray(60 * TEST_RATE)))
        // Seconds 10 to 13 give 3 s of music, under the 5 s minimum.
        assertNull(TrackStructureAnalyzer.analyze(songLikeTrack().copyOfRange(10 * TEST_RATE, 13 * TEST_RATE)))
    }

    @Test
    fun `parse reads back what serialize wrote and rejects garbage`() {
        val structure = TrackStructure(bpm = 124, introEndMs = 7_950, lastChorusEndMs = 56_200, musicEndMs = 62_000)
        val text = structure.serialize()
        assertEquals(structure, TrackStructure.parse(text))
        assertNull(TrackStructure.parse(""))
        // Dropping the last three characters removes the closing semicolon and two digits, which
        // parse must refuse.
        assertNull(TrackStructure.parse(text.dropLast(3)))
        assertNull(TrackStructure.parse("\u0000\u00ffnot a structure"))
    }
}
