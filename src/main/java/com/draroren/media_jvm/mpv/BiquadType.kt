/*
 * Maps biquad filter kinds to their lavfi filter names.
 */
package com.draroren.media_jvm.mpv

internal enum class BiquadType(val lavfiName: String) {
    LOW_PASS("lowpass"),
    HIGH_PASS("highpass");
}
