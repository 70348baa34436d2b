/*
 * Runs AudioWaveformAnalyzer on WAV files made with songLikeTrack and writeWav, checking the bars
 * it reports and the .wf and .mix files it leaves under a temporary home. Each test uses its own
 * key, so one test's cache never answers for another. A lambda that calls fail shows that a cached
 * result was used without asking for the audio URL.
 */
package com.draroren.media_jvm.mpv

import com.maxrave.domain.mediaservice.automix.TEST_RATE
import com.maxrave.domain.mediaservice.automix.TrackStructure
import com.maxrave.domain.mediaservice.automix.assertSongLikeStructure
import com.maxrave.domain.mediaservice.automix.songLikeTrack
import com.maxrave.domain.mediaservice.automix.writeWav
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Measures WAV files through libmpv, with the caches in a temporary home folder. */
class AudioWaveformAnalyzerTest {
    companion object {
        private lateinit var home: File
        private val cacheDir get() = File(home, ".draroren/waveforms")

        @BeforeAll
        @JvmStatic
        fun pointHomeAtTemporaryFolder() {
            home = Files.createTempDirectory("waveform-home").toFile()
            // System.setProperty changes user.home for the whole JVM, not only for this class.
            System.setProperty("user.home", home.path)
        }
    }

    private fun wav(name: String, samples: ShortArray) = File(home, name).also { writeWav(it, samples) }.path

    @Test
    fun `bars follow the loudness and are cached`() = runBlocking {
        // 8 s quiet, then 8 s at 20 dB louder.
        val path = wav("bars.wav", songLikeTrack().copyOf(16 * TEST_RATE))
        var last: FloatArray? = null
        val bars = AudioWaveformAnalyzer.getWaveformBars("bars", { last = it }) { path }!!
        assertEquals(20, bars.size)
        assertTrue(bars.take(9).all { it < 0.2f }, bars.contentToString())
        assertTrue(bars.drop(11).all { it > 0.7f }, bars.contentToString())
        // The last array handed to onBars is the final result.
        assertArrayEquals(bars, last)
        // The .wf cache holds one byte per bar, so 20 bytes here.
        assertEquals(bars.size.toLong(), File(cacheDir, "bars.wf").length())
        val again = AudioWaveformAnalyzer.getWaveformBars("bars", {}) { fail("measured a cached track") }
        assertArrayEquals(bars, again)
    }

    @Test
    fun `no audio URL and a missing file give null and cache nothing`() = runBlocking {
        assertNull(AudioWaveformAnalyzer.getWaveformBars("no-url", {}) { null })
        assertFalse(File(cacheDir, "no-url.wf").exists())
        assertNull(AudioWaveformAnalyzer.getWaveformBars("missing", {}) { File(home, "missing.wav").path })
        assertFalse(File(cacheDir, "missing.wf").exists())
    }

    @Test
    fun `track structure is measured, cached, and measured again after a garbled cache`() = runBlocking {
        val path = wav("song.wav", songLikeTrack())
        val mix = File(cacheDir, "song.mix")
        val structure = AudioWaveformAnalyzer.getTrackStructure("song") { path }
        assertSongLikeStructure(structure)
        assertEquals(structure, TrackStructure.parse(mix.readText()))

        // A garbled .mix is not used: the track is measured again with one URL request, and the
        // file is rewritten with the same structure.
        mix.writeText("bpm=12x;garbage")
        var urlCalls = 0
        assertEquals(structure, AudioWaveformAnalyzer.getTrackStructure("song") { urlCalls++; path })
        assertEquals(1, urlCalls)
        assertEquals(structure, TrackStructure.parse(mix.readText()))

        // An empty .mix gives null without measuring the track.
        mix.writeText("")
        assertNull(AudioWaveformAnalyzer.getTrackStructure("song") { fail("measured a track with an empty .mix") })
    }
}
