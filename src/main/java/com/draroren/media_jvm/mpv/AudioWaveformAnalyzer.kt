package com.draroren.media_jvm.mpv

import com.maxrave.logger.AppLogger
import com.maxrave.domain.mediaservice.automix.TrackStructure
import com.maxrave.domain.mediaservice.automix.TrackStructureAnalyzer
import com.maxrave.domain.mediaservice.waveform.LevelCache
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Measures the RMS level profile of individual tracks for the waveform seekbar and derives their
 * [TrackStructure] for AutoMix.
 *
 * A separate, audio-only libmpv instance ([MpvLibrary]) plays the track's audio URL. Its `af`
 * chain resamples to 8 kHz mono, runs `astats` on fixed-size frames and prints each frame's
 * `pts_time` and RMS level to a text file, which is parsed into normalized bars. The decoded PCM
 * is also written to a file (`ao=pcm`) for [TrackStructureAnalyzer].
 *
 * Results are cached on disk (`.wf` bars, `.mix` structure) under `~/.draroren/waveforms`.
 */
object AudioWaveformAnalyzer {
    // Sample rate the measured audio is resampled to before `astats`.
    private const val MEASURE_PCM_RATE = 8_000

    // `astats` works on fixed-size frames of resampled samples, one frame per bar.
    private const val MEASURE_SECONDS_PER_BAR = 0.8f
    /**
     * 8000 × 0.8 = 6400 resampled samples per `astats` frame.
     */
    private val SAMPLES_PER_BAR = (MEASURE_PCM_RATE * MEASURE_SECONDS_PER_BAR).roundToInt()
    /**
     * 1.25 bars per second, so that consecutive frames (0.8 s apart) fall into consecutive bar
     * indices.
     */
    private const val BARS_PER_SECOND = 1 / MEASURE_SECONDS_PER_BAR

    // Total time allowed for one measurement run.
    private const val MEASURE_TIMEOUT_MS = 120_000L
    private const val POLL_INTERVAL_MS = 250L

    /**
     * Allows only one mpv measurement at a time across both public entry points.
     */
    private val measureMutex = Mutex()
    private val levelCache = LevelCache()
    private val unsafeFileChars = Regex("[^A-Za-z0-9_-]")
    private val cacheDir: File by lazy { defaultCacheDir() }

    /**
     * Returns the bar profile for [key] through [levelCache], with [onBars] passed on to it. On a
     * miss the on-disk `.wf` file is read, or else the track is measured from the URL returned by
     * [getAudioUrl]. Runs on [Dispatchers.IO].
     */
    suspend fun getWaveformBars(
        key: String,
        onBars: (FloatArray) -> Unit,
        getAudioUrl: suspend () -> String?,
    ): FloatArray? = withContext(Dispatchers.IO) {
        // Any character other than a letter, digit, `_` or `-` becomes `_`, e.g. "a/b:c" becomes
        // "a_b_c".
        val safeKey = key.replace(unsafeFileChars, "_")
        // The in-memory cache uses the raw key; only file names use [safeKey].
        levelCache.getOrLoad(
            key = key,
            onBars = onBars,
            load = {
                // Check the on-disk cache again once [measureMutex] is held: another caller may
                // have just written it.
                readCachedBars(safeKey) ?: measureMutex.withLock {
                    readCachedBars(safeKey) ?: measureAndCache(key, safeKey, getAudioUrl)?.bars
                }
            },
        )
    }

    /**
     * Returns the cached on-disk [TrackStructure] for [key] if one exists, otherwise measures the
     * track. Shares [measureMutex] with [getWaveformBars], so one measurement run serves both.
     */
    suspend fun getTrackStructure(
        key: String,
        getAudioUrl: suspend () -> String?,
    ): TrackStructure? = withContext(Dispatchers.IO) {
        val safeKey = key.replace(unsafeFileChars, "_")
        val structureFile = File(cacheDir, "$safeKey.mix")
        // A non-empty cache file that won't parse is removed so the track gets measured again.
        deleteIfCorrupt(structureFile)
        if (structureFile.isFile) return@withContext TrackStructure.parse(structureFile.readText())
        measureMutex.withLock {
            // An empty `.mix` file means the track was measured but yielded no structure. Because
            // it still exists, null is returned here without measuring again.
            if (structureFile.isFile) return@withContext TrackStructure.parse(structureFile.readText())
            measureAndCache(key, safeKey, getAudioUrl)?.structure
        }
    }

    /** Deletes [file] if it exists but is non-empty and fails to parse via [TrackStructure.parse]. */
    private fun deleteIfCorrupt(file: File) {
        if (file.isFile && file.length() > 0L && TrackStructure.parse(file.readText()) == null) {
            file.delete()
        }
    }

    private fun readCachedBars(safeKey: String): FloatArray? {
        val file = File(cacheDir, "$safeKey.wf")
        if (!file.isFile || file.length() == 0L) return null
        // Inverse of [writeCachedBars]: byte 255 gives 1.0, and 127 gives about 0.498.
        return file.readBytes().let { bytes -> FloatArray(bytes.size) { i -> (bytes[i].toInt() and 0xFF) / 255f } }
    }

    private class WaveformResult(
        val bars: FloatArray,
        val structure: TrackStructure?,
    )

    private suspend fun measureAndCache(key: String, safeKey: String, getAudioUrl: suspend () -> String?): WaveformResult? {
        val audioUrl = getAudioUrl() ?: run {
            AppLogger.i("Waveform", "No playable audio URL for $key yet")
            return null
        }
        val levelsFile = File(cacheDir, "$safeKey.levels")
        val pcmFile = File(cacheDir, "$safeKey.pcm")
        try {
            // Stale files from an earlier run would otherwise be read as part of this run's levels
            // or PCM.
            levelsFile.delete()
            pcmFile.delete()
            val measured = runMpvMeasurement(audioUrl, levelsFile, pcmFile) { partial ->
                levelCache.store(key, partial)
            }
            // Nothing is written to disk on failure, so a later call measures again.
            if (!measured) {
                return null
            }
            // Always read the final, complete levels file — the partial snapshots passed to
            // `onPartialLevels` may not match what ended up on disk.
            val finalLevels = parseRmsLevels(levelsFile)
            if (finalLevels == null) {
                AppLogger.w("Waveform", "Measured $key but read no levels back")
                return null
            }
            levelCache.store(key, finalLevels)
            writeCachedBars(File(cacheDir, "$safeKey.wf"), finalLevels)

            // Structure analysis loads the whole PCM file into memory, so it only runs when the
            // file is a sane, bounded size; otherwise `.mix` gets no structure.
            val pcmBytes = pcmFile.length()
            // At least one 2-byte sample is required.
            val structure = if (pcmFile.isFile && pcmBytes in 2..MAX_PCM_FILE_BYTES) {
                // A failing analysis leaves the structure null; the bars are still cached.
                runCatching { TrackStructureAnalyzer.analyze(readShortSamples(pcmFile)) }.getOrNull()
            } else {
                null
            }
            // An empty string (never a partially-serialized structure) makes `parse` return null.
            File(cacheDir, "$safeKey.mix").writeText(structure?.serialize() ?: "")
            val structureSummary = structure?.let {
                "${it.bpm} BPM, intro ends ${it.introEndMs} ms, " +
                    "last chorus ends ${it.lastChorusEndMs} ms, music ends ${it.musicEndMs} ms"
            } ?: "nothing usable"
            AppLogger.i("Waveform", "AutoMix measured $key: $structureSummary")
            return WaveformResult(bars = finalLevels, structure = structure)
        } finally {
            // Runs on every exit path, including cancellation, so the partial levels stored under
            // [key] are evicted and the temporary files are removed.
            levelCache.evict(key)
            levelsFile.delete()
            pcmFile.delete()
        }
    }

    /** Reads a raw `s16le` mono PCM dump (mpv's `ao=pcm`) into a [ShortArray] for analysis. */
    private fun readShortSamples(file: File): ShortArray {
        val shortBuffer = ByteBuffer.wrap(file.readBytes())
            .order(ByteOrder.LITTLE_ENDIAN)
            .asShortBuffer()
        // A trailing odd byte does not form a full short and is left out.
        return ShortArray(shortBuffer.remaining()).also { shortBuffer.get(it) }
    }

    // Upper bound for structure analysis: 15 minutes of s16le mono audio at 8 kHz. Larger files
    // are skipped rather than loaded whole into memory.
    private const val MAX_PCM_FILE_BYTES: Long = 14_400_000L

    /**
     * Runs a one-shot mpv playback of [audioUrl] solely to measure it, returning true once mpv
     * reports the track finished at EOF, false on error, shutdown or timeout. While playing, the
     * lavfi graph appends RMS lines to [levelsFile], which is polled so that growing partial
     * results can be passed to [onPartialLevels].
     */
    private suspend fun runMpvMeasurement(
        audioUrl: String,
        levelsFile: File,
        pcmFile: File,
        onPartialLevels: suspend (FloatArray) -> Unit,
    ): Boolean {
        val mpv = MpvLibrary.load() ?: return false
        val handle = mpv.mpv_create() ?: return false
        try {
            // Sets an option, logging the mpv error if it fails.
            fun set(name: String, value: String): Boolean {
                val rc = mpv.mpv_set_option_string(handle, name, value)
                if (rc < 0) {
                    AppLogger.w("Waveform", "mpv_set_option_string($name) failed: ${mpv.mpv_error_string(rc)}")
                }
                return rc >= 0
            }
            set("terminal", "no")
            mpv.mpv_set_option_string(handle, "ytdl", "no") // we already have a direct audio URL
            set("vid", "no")
            set("vo", "null")
            // Write the decoded PCM to a file for structure analysis ([TrackStructureAnalyzer]).
            if (!set("ao", "pcm")) return false
            if (!set("ao-pcm-file", pcmFile.absolutePath)) return false
            set("ao-pcm-waveheader", "no") // raw s16le PCM, no WAV header
            // Let ffmpeg reconnect if a network stream drops mid-decode.
            set(
                "stream-lavf-o",
                "reconnect=1,reconnect_streamed=1,reconnect_delay_max=30",
            )
            // Resample first so `astats` always sees the same fixed sample rate.
            val graph = "lavfi=[aresample=$MEASURE_PCM_RATE," +
                "aformat=sample_fmts=s16:channel_layouts=mono," +
                // Fixed frame size, so each `astats` event covers the same stretch of audio.
                "asetnsamples=n=$SAMPLES_PER_BAR:p=0," +
                "astats=metadata=1:reset=1," +
                // Print each frame's `pts_time` alongside its measured RMS level.
                "ametadata=mode=print:key=lavfi.astats.1.RMS_level:direct=1:" +
                "file=${escapeFilterValue(levelsFile.absolutePath)}]"
            if (!set("af", graph)) return false
            if (mpv.mpv_initialize(handle) < 0) return false
            if (mpv.mpv_command(handle, arrayOf("loadfile", audioUrl, null)) < 0) return false

            // Starting at 0 makes the first loop iteration poll right away.
            var nextPollAt = 0L
            var lastPollFileSize = 0L
            var levelsReported = 0
            val deadline = System.currentTimeMillis() + MEASURE_TIMEOUT_MS
            while (System.currentTimeMillis() < deadline) {
                // Throws on cancellation. The finally block still destroys the mpv handle.
                currentCoroutineContext().ensureActive()
                val now = System.currentTimeMillis()
                // The levels file is re-read at most every POLL_INTERVAL_MS, and only when it has
                // grown.
                if (now >= nextPollAt) {
                    nextPollAt = now + POLL_INTERVAL_MS
                    val fileSize = levelsFile.length()
                    if (fileSize > lastPollFileSize) {
                        lastPollFileSize = fileSize
                        parseRmsLevels(levelsFile)?.let { partial ->
                            if (partial.size > levelsReported) {
                                levelsReported = partial.size
                                onPartialLevels(partial)
                            }
                        }
                    }
                }
                // The 0.25 s wait also paces the loop. No event means go around again.
                val eventPtr = mpv.mpv_wait_event(handle, 0.25) ?: continue
                val event = MpvEvent(eventPtr).also { it.read() }
                when (event.event_id) {
                    MPV_EVENT_END_FILE -> {
                        // If mpv sends no end-file data, the reason is null, which is logged and
                        // treated as failure.
                        val endFile = event.data?.let { MpvEventEndFile(it).also(MpvEventEndFile::read) }
                        // Only a normal EOF counts as a complete measurement. Errors, stops and
                        // redirects return false.
                        if (endFile?.reason == MPV_END_FILE_REASON_EOF) return true
                        AppLogger.w(
                            "Waveform",
                            "Measuring stopped early: reason ${endFile?.reason}, " +
                                "${endFile?.let { mpv.mpv_error_string(it.error) }}",
                        )
                        return false
                    }
                    MPV_EVENT_SHUTDOWN -> return false
                    else -> Unit
                }
            }
            // Timed out before mpv reported the end of the file.
            AppLogger.w("Waveform", "Gave up measuring after ${MEASURE_TIMEOUT_MS / 1000} s")
            return false
        } finally {
            // Runs on every return, including the early `return false` after a failed option.
            mpv.mpv_terminate_destroy(handle)
        }
    }

    /**
     * Parses an mpv+`lavfi` `ametadata` dump (see [runMpvMeasurement]) into a normalized bar
     * profile. Each `pts_time:` line sets the current frame time, and a following
     * `RMS_level=<dB>` line is placed into the bar at that time ([BARS_PER_SECOND]). Returns null
     * if nothing was measured or every level is silent.
     */
    private fun parseRmsLevels(file: File): FloatArray? {
        if (!file.isFile) return null
        var currentPtsSeconds = -1.0
        val barsByIndex = hashMapOf<Int, Float>()
        // Only complete lines are parsed: everything after the last newline is dropped, since mpv
        // may still be writing that line. A file with no newline at all parses as empty.
        file.readText().substringBeforeLast('\n', "").lineSequence().forEach { line ->
            val ptsValue = line.substringAfter("pts_time:", "").trim()
            if (ptsValue.isNotEmpty()) {
                // An unreadable pts sets -1, so RMS lines are ignored until the next valid
                // `pts_time:` line.
                currentPtsSeconds = ptsValue.toDoubleOrNull() ?: -1.0
                return@forEach
            }
            val rmsValue = line.substringAfter("RMS_level=", "").trim()
            if (rmsValue.isNotEmpty() && currentPtsSeconds >= 0) {
                // Converts dBFS to linear amplitude, e.g. -20 dB gives 0.1 and 0 dB gives 1.0. A
                // value that won't parse as a number counts as silence (0).
                val amplitude = rmsValue.toDoubleOrNull()?.let { dbFs -> 10.0.pow(dbFs / 20.0).toFloat() } ?: 0f
                // Each frame's start time picks its bar, e.g. pts 2.4 s × 1.25 = bar 3. A later
                // line that lands on the same index overwrites the earlier one.
                barsByIndex[(currentPtsSeconds * BARS_PER_SECOND).roundToInt()] = amplitude
            }
        }
        if (barsByIndex.isEmpty()) return null
        // Indices that got no RMS line, for example after a skipped pts, stay 0 and are raised to
        // the 0.04 floor below.
        val bars = barsByIndex.keys.max().let { maxIndex -> FloatArray(maxIndex + 1) { barsByIndex[it] ?: 0f } }
        val peak = bars.max()
        if (peak <= 0f) return null
        // Scales against the loudest bar, so the peak becomes 1 and e.g. 0.1 with a peak of 0.5
        // becomes 0.2. Every bar is at least 0.04.
        return FloatArray(bars.size) { i -> (bars[i] / peak).coerceIn(0.04f, 1f) }
    }

    /**
     * Encodes 0..1 bars to one byte each (0–255); [readCachedBars] reads them back one bar per
     * byte.
     */
    private fun writeCachedBars(file: File, bars: FloatArray) {
        // Truncates rather than rounds, e.g. 0.5 is stored as 127.
        file.writeBytes(ByteArray(bars.size) { i -> (bars[i] * 255f).toInt().coerceIn(0, 255).toByte() })
    }

    /**
     * Created on first access through the lazy [cacheDir].
     */
    private fun defaultCacheDir(): File =
        File(System.getProperty("user.home"), ".draroren${File.separator}waveforms").apply { mkdirs() }

    /**
     * These constants must match libmpv's `mpv_event_id` and `mpv_end_file_reason` values.
     */
    private const val MPV_EVENT_SHUTDOWN = 1

    private const val MPV_EVENT_END_FILE = 7

    private const val MPV_END_FILE_REASON_EOF = 0
}
