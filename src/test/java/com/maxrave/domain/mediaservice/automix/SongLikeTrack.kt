/*
 * Builds a synthetic track with a known tempo and known sections, and writes samples as a WAV
 * file, so the analyzer tests can check against answers known in advance.
 */
package com.maxrave.domain.mediaservice.automix

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

const val TEST_RATE = 8_000

/**
 * A song-like 8 kHz track: a 220 Hz tone with 20 ms noise clicks at 120 BPM. Quiet intro 0–8 s,
 * loud 8–30 s, quiet 30–40 s, loud last chorus 40–56 s, quiet outro 56–62 s, then 4 s of silence.
 * Quiet is 20 dB under loud; [amplitude] scales the whole track.
 */
fun songLikeTrack(amplitude: Double = 1.0): ShortArray {
    // Each pair is (end in seconds, level). A level of 0.1 scales the samples to a tenth, 20 dB
    // under 1.0.
    val sections = listOf(8 to 0.1, 30 to 1.0, 40 to 0.1, 56 to 1.0, 62 to 0.1, 66 to 0.0)
    val random = Random(7)
    return ShortArray(66 * TEST_RATE) { i ->
        val level = sections.first { (end, _) -> i < end * TEST_RATE }.second
        val tone = 0.3 * sin(2 * PI * 220 * i / TEST_RATE)
        // The first 160 samples (20 ms) of every 4 000 (0.5 s), which makes 120 clicks a minute.
        val click = if (i % (TEST_RATE / 2) < TEST_RATE / 50) random.nextDouble(-0.5, 0.5) else 0.0
        (20_000 * amplitude * level * (tone + click)).roundToInt().toShort()
    }
}

/** Writes [samples] as a mono 16-bit PCM WAV file at [TEST_RATE]. */
fun writeWav(file: File, samples: ShortArray) {
    val bytes = ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    // A 44-byte header: RIFF size of 36 plus the data, a 16-byte fmt chunk with PCM format 1, one
    // channel, byte rate 2 × rate, block align 2 and 16 bits.
    bytes.put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(TEST_RATE).putInt(TEST_RATE * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(samples.size * 2)
    samples.forEach { bytes.putShort(it) }
    file.writeBytes(bytes.array())
}
