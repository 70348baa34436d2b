/*
 * Holds the four AutoMix timing points of a track and converts them to and from one line of text
 * for a cache file.
 */
package com.maxrave.domain.mediaservice.automix

/**
 * What AutoMix needs to know of a track: its tempo, where the intro ends, where the last stretch
 * at the track's main level (the last chorus) ends, and where the music ends before any trailing
 * silence. Times are milliseconds from the start.
 */
data class TrackStructure(
    val bpm: Int,
    val introEndMs: Long,
    val lastChorusEndMs: Long,
    val musicEndMs: Long,
) {
    /** One line for the `.mix` cache file; the closing `;` lets [parse] tell a truncated file. */
    fun serialize(): String = "bpm=$bpm;intro=$introEndMs;chorus=$lastChorusEndMs;end=$musicEndMs;"

    companion object {
        private val format = Regex("bpm=(\\d+);intro=(\\d+);chorus=(\\d+);end=(\\d+);")

        /** Reads what [serialize] wrote; null for empty, truncated or garbled text. */
        fun parse(text: String): TrackStructure? {
            // matchEntire on the trimmed text rejects anything extra or missing, including a
            // dropped closing semicolon. A digit group can still be too long for Int or Long, so
            // toIntOrNull or toLongOrNull may also give null.
            val (bpm, intro, chorus, end) = format.matchEntire(text.trim())?.destructured ?: return null
            return TrackStructure(
                bpm = bpm.toIntOrNull() ?: return null,
                introEndMs = intro.toLongOrNull() ?: return null,
                lastChorusEndMs = chorus.toLongOrNull() ?: return null,
                musicEndMs = end.toLongOrNull() ?: return null,
            )
        }
    }
}
