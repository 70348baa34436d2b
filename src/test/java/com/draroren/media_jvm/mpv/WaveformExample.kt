/*
 * A command-line runner that measures one audio file and prints its bars and structure. It uses
 * the file's absolute path as both the cache key and the audio URL.
 */
package com.draroren.media_jvm.mpv

import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * Example: measures the audio file named on the command line, prints the bars and the AutoMix
 * structure. Results are cached under `~/.draroren/waveforms`, so a second run answers from there.
 */
fun main(args: Array<String>) = runBlocking {
    val path = File(args.firstOrNull() ?: error("usage: WaveformExample AUDIO_FILE")).absolutePath
    // Counts how many arrays reach onBars, partial and final together.
    var arrays = 0
    val bars = AudioWaveformAnalyzer.getWaveformBars(path, onBars = { arrays++ }, getAudioUrl = { path })
    println("$arrays bar arrays reached onBars")
    println(bars?.let { "${it.size} bars: " + it.joinToString(" ") { bar -> "%.2f".format(bar) } } ?: "getWaveformBars gave null")
    println(AudioWaveformAnalyzer.getTrackStructure(path) { path } ?: "getTrackStructure gave null")
}
