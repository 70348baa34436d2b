/*
 * Turns mono PCM samples into a tempo and three section times. analyze measures 50 ms frame
 * powers, smooths them into a loudness curve and takes a percentile of that curve as the main
 * level. Thresholds against that level give the music end, the intro end and the last-chorus end.
 * tempo then reads only the samples up to the music end, and nothing is kept between calls.
 */
package com.maxrave.domain.mediaservice.automix

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Derives a [TrackStructure] from a track's decoded audio: 8 kHz mono signed 16-bit PCM.
 *
 * Loudness is the mean power over 50 ms frames, smoothed over 2 s. Every threshold is taken
 * against the track's own main level (the loudness of its loud sections), so a quieter master of
 * the same song gives the same structure.
 */
object TrackStructureAnalyzer {
    private const val SAMPLE_RATE = 8_000
    private const val FRAME_SAMPLES = 400
    private const val FRAME_MS = 1_000L * FRAME_SAMPLES / SAMPLE_RATE

    // Loudness is averaged over 40 frames (2 s) centred on each frame.
    private const val LOUDNESS_WINDOW_FRAMES = 40

    // The main level is the loudness that the loudest tenth of the music's frames reach.
    private const val MAIN_LEVEL_PERCENTILE = 0.9

    // A frame is at the main level within 4 dB of it (power ratio 0.4).
    private const val MAIN_LEVEL_RATIO = 0.4

    // A frame is silent 40 dB or more under the main level; used to find where the music ends.
    private const val SILENCE_RATIO = 1e-4

    // Below this mean power (RMS of 2 in 16-bit samples) the whole track counts as silence.
    private const val DIGITAL_SILENCE_POWER = 4.0

    private const val MIN_MUSIC_MS = 5_000L

    // Onsets are taken every 10 ms (6000 a minute) on the energy of a 60 ms Hann window, whose
    // smooth edges keep the beating of close tones out of the energy.
    private const val ONSET_SAMPLES = 80
    private const val ONSET_WINDOW_SAMPLES = 480
    private val onsetWindow = DoubleArray(ONSET_WINDOW_SAMPLES) { 0.5 - 0.5 * cos(2 * PI * (it + 0.5) / ONSET_WINDOW_SAMPLES) }
    /**
     * 6 000 onset steps a minute, so a lag of L steps means 6 000 / L BPM; a lag of 50 is 120 BPM.
     * FRAME_MS works out to 1 000 × 400 / 8 000 = 50.
     */
    private const val ONSET_FRAMES_PER_MINUTE = 60.0 * SAMPLE_RATE / ONSET_SAMPLES
    private const val MIN_BPM = 60.0
    private const val MAX_BPM = 200.0

    // Between tempos an octave apart, whose onset periodicity looks alike, the one nearer 120 BPM wins.
    private const val PREFERRED_BPM = 120.0
    private const val PREFERENCE_OCTAVES = 1.0

    /** Returns the structure of [samples], or null when there is no music to tell: silence, or too short. */
    fun analyze(samples: ShortArray): TrackStructure? {
        val power = framePower(samples, FRAME_SAMPLES)
        if (power.isEmpty()) return null
        val loudness = smooth(power, LOUDNESS_WINDOW_FRAMES)
        val loudest = loudness.max()
        if (loudest < DIGITAL_SILENCE_POWER) return null

        // Frames silent against the loudest stretch (trailing silence, gaps) don't lower the main level.
        val sounding = loudness.filter { it > loudest * SILENCE_RATIO }.sorted()
        // The loudest frame always passes the filter, so the list is never empty. With 11 sounding
        // frames, the index is round(10 × 0.9) = 9.
        val mainLevel = sounding[((sounding.size - 1) * MAIN_LEVEL_PERCENTILE).roundToInt()]

        // Uses the raw 50 ms power rather than the smoothed curve, so the 2 s window can't push
        // the end up to 1 s past the last sound. When no frame sounds the index is −1, which gives
        // 0 ms and a null result.
        val lastSounding = power.indexOfLast { it > mainLevel * SILENCE_RATIO }
        val musicEndMs = (lastSounding + 1) * FRAME_MS
        if (musicEndMs < MIN_MUSIC_MS) return null

        val atMainLevel = mainLevel * MAIN_LEVEL_RATIO
        // mainLevel is itself one of the loudness values and 0.4 of it is lower, so some frame
        // always qualifies and the index is never −1.
        val introEndMs = loudness.indexOfFirst { it >= atMainLevel } * FRAME_MS
        // The 2 s window spreads loud frames up to 1 s past their end, so this can pass musicEndMs
        // and is capped there.
        val lastChorusEndMs = ((loudness.indexOfLast { it >= atMainLevel } + 1) * FRAME_MS).coerceAtMost(musicEndMs)

        // Frames are whole 400-sample blocks, so this is exactly musicEndMs × 8. After the 5 s
        // check that is at least 40 000 samples, or 500 onset steps.
        val musicSamples = (musicEndMs * SAMPLE_RATE / 1_000L).toInt().coerceAtMost(samples.size)
        return TrackStructure(
            bpm = tempo(samples, musicSamples),
            introEndMs = introEndMs,
            lastChorusEndMs = lastChorusEndMs,
            musicEndMs = musicEndMs,
        )
    }

    /** Mean power of each whole frame of [frameSamples] samples. */
    private fun framePower(samples: ShortArray, frameSamples: Int): DoubleArray =
        DoubleArray(samples.size / frameSamples) { frame ->
            var sum = 0.0
            for (i in frame * frameSamples until (frame + 1) * frameSamples) {
                val sample = samples[i].toDouble()
                sum += sample * sample
            }
            sum / frameSamples
        }

    /** Mean of [values] over [window] frames centred on each one, fewer at the ends. */
    private fun smooth(values: DoubleArray, window: Int): DoubleArray {
        val prefix = DoubleArray(values.size + 1)
        values.forEachIndexed { i, value -> prefix[i + 1] = prefix[i] + value }
        return DoubleArray(values.size) { i ->
            val from = (i - window / 2).coerceAtLeast(0)
            // Sums frames i−20 through i+19 from the prefix array in constant time. At i = 0 only
            // frames 0..19 count, so the divisor is 20.
            val to = (i + window / 2).coerceAtMost(values.size)
            (prefix[to] - prefix[from]) / (to - from)
        }
    }

    /**
     * The tempo in BPM from the periodicity of the onsets: rises in log energy every 10 ms,
     * autocorrelated over the periods of [MIN_BPM]..[MAX_BPM]. Only the first [count] samples,
     * the music, are read.
     */
    private fun tempo(samples: ShortArray, count: Int): Int {
        val energy = DoubleArray(count / ONSET_SAMPLES) { step ->
            val first = step * ONSET_SAMPLES - onsetWindow.size / 2
            var sum = 0.0
            for (k in onsetWindow.indices) {
                if (first + k !in 0 until count) continue
                val sample = samples[first + k].toDouble()
                sum += onsetWindow[k] * sample * sample
            }
            sum
        }
        // Keeps log energy finite in digital silence without drowning quiet sections.
        val floor = energy.average() * 1e-3 + 1e-9
        val onsets = DoubleArray(energy.size) { i ->
            if (i == 0) 0.0 else max(0.0, ln((energy[i] + floor) / (energy[i - 1] + floor)))
        }
        val mean = onsets.average()
        for (i in onsets.indices) onsets[i] -= mean

        val minLag = (ONSET_FRAMES_PER_MINUTE / MAX_BPM).toInt()
        val maxLag = (ONSET_FRAMES_PER_MINUTE / MIN_BPM).toInt()
        // Covers lags 30..100 (200 down to 60 BPM) and also 101. Lags 29 and 101 are there so the
        // parabola always has neighbours for a peak at either end.
        val correlation = DoubleArray(maxLag + 2) { lag ->
            var sum = 0.0
            for (i in lag until onsets.size) sum += onsets[i] * onsets[i - lag]
            sum
        }
        // Each lag's correlation is weighted by a Gaussian in octaves from 120 BPM. Lag 50 keeps
        // full weight, while lag 100 (60 BPM) is one octave off and keeps exp(−0.5) ≈ 0.61.
        val best = (minLag..maxLag).maxBy { lag ->
            val octavesOff = log2(ONSET_FRAMES_PER_MINUTE / lag / PREFERRED_BPM) / PREFERENCE_OCTAVES
            correlation[lag] * exp(-0.5 * octavesOff * octavesOff)
        }
        // A parabola through the peak and its neighbours places the period between whole frames.
        val before = correlation[best - 1]
        val peak = correlation[best]
        val after = correlation[best + 1]
        val curvature = before - 2 * peak + after
        // With neighbours 1 and 1.5 around a peak of 2 at lag 50, curvature is −1.5 and the offset
        // is 0.17, so 6 000 / 50.17 ≈ 119.6 rounds to 120. A flat or upward bend keeps the whole
        // lag.
        val offset = if (curvature < 0) (0.5 * (before - after) / curvature).coerceIn(-0.5, 0.5) else 0.0
        return (ONSET_FRAMES_PER_MINUTE / (best + offset)).roundToInt()
    }
}
