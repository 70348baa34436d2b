/*
 * Builds lavfi filter strings for mpv audio effects: a stereo crossfeed expression for aeval, an
 * aecho chain, and a convolution graph. The convolution graph escapes its path with
 * escapeFilterValue and gets its dry and wet weights from mixWeights. buildEchoFilter returns null
 * for any invalid setting.
 */
package com.draroren.media_jvm.mpv

import com.maxrave.domain.data.effect.CrossfeedConfig
import com.maxrave.domain.data.effect.CrossfeedMath
import com.maxrave.domain.data.effect.CrossfeedMath.SHADOW_ANGLE
import com.maxrave.domain.data.effect.CrossfeedMath.SHADOW_DEPTH
import com.maxrave.domain.data.effect.EchoConfig

/** Crossfeed via aeval on stereo input; [fadeState] ramps the effect in or out over 0.05 s. */
internal fun buildCrossfeed(config: CrossfeedConfig, gainDb: Double, fadeState: FadeState): String {
    // A NaN or infinite gain starts the rotation at angle 0 rather than calling startAngle.
    val startAngle = if (gainDb.isFinite()) CrossfeedMath.startAngle(gainDb) else 0.0
    val fadeSeconds = 0.05
    val expr = when (fadeState) {
        FadeState.ACTIVE -> "1"
        // n is the sample index and s the sample rate, so at 48000 Hz the ramp reaches 1 after
        // 2400 samples.
        FadeState.FADE_IN -> "min(n/(s*$fadeSeconds),1)"
        FadeState.FADE_OUT -> "max(1-n/(s*$fadeSeconds),0)"
    }
    // Head-shadow corner: twice the speed of sound (343 m/s) over the head radius (8.75 cm).
    val cutoff = 2 * 343.0 / 0.0875
    // Registers 6 and 7 hold the previous input and filtered output, and they are written only
    // after st(8) reads them.
    val aevalExpr = "st(0,$startAngle+${config.angularSpeed}*n/s);" +
        "st(1,abs(mod(ld(0)-if(eq(ch,0),-PI/2,PI/2)+PI,2*PI)-PI));" +
        "st(2,${1 + SHADOW_DEPTH / 2}+${1 - SHADOW_DEPTH / 2}*cos(ld(1)/$SHADOW_ANGLE*PI));" +
        "st(9,${1 + SHADOW_DEPTH / 2}+${1 - SHADOW_DEPTH / 2}*cos((PI-ld(1))/$SHADOW_ANGLE*PI));" +
        "st(3,$cutoff/max(ld(2),ld(9)));" +
        "st(2,ld(2)/max(ld(2),ld(9)));" +
        "st(4,$expr);" +
        "st(5,val(ch));" +
        "st(8,((ld(3)+ld(2)*2*s)*ld(5)+(ld(3)-ld(2)*2*s)*ld(6)-(ld(3)-2*s)*ld(7))/(ld(3)+2*s));" +
        "st(6,ld(5));st(7,ld(8));"

    // Non-stereo input passes unchanged; stereo blends dry val(ch) with filtered ld(8) by the fade
    // factor ld(4).
    return "aeval=exprs='if(eq(nb_in_channels,2),$aevalExpr" +
        "val(ch)*(1-ld(4))+ld(8)*ld(4),val(ch))':c=same"
}

private fun formatFloat(value: Float): String = value.toString()

internal fun buildEchoFilter(config: EchoConfig): String? {
    val times = config.delays
    val amps = config.decays
    // aecho pairs each delay with one decay, so the lists must be non-empty and of equal length.
    if (times.isEmpty() || times.size != amps.size) return null
    if (times.any { it <= 0 || it > 90_000 }) return null
    val ampStrings = amps.map(::formatFloat)
    if (amps.any { it <= 0f || it > 1f }) return null
    val inGain = formatFloat(config.inGain)
    val outGain = formatFloat(config.outGain)
    if (config.inGain !in 0f..1f || config.outGain !in 0f..1f) {
        return null
    }
    val delays = times.joinToString("|")
    val decays = ampStrings.joinToString("|")
    // Delays [500, 1000], decays [0.5, 0.3] and gains 0.6/0.3 give
    // "aecho=0.6:0.3:500|1000:0.5|0.3".
    return "aecho=$inGain:$outGain:$delays:$decays"
}

internal fun buildConvolverFilter(path: String, wet: Float): String {
    val escapedPath = escapeFilterValue(path)
    val weights = mixWeights(wet)
    return "asplit[dry][wet];amovie=$escapedPath[ir];[wet][ir]afir=dry=1:wet=1:irnorm=-1[w];" +
        "[dry][w]amix=inputs=2:weights=$weights:normalize=0"
}

internal fun mixWeights(volume: Float): String {
    // A volume of 0.25 gives "0.75 0.25", and 1.5 clamps to "0.0 1.0".
    val wet = volume.coerceIn(0f, 1f)
    val dry = 1f - wet
    return "${formatFloat(dry)} ${formatFloat(wet)}"
}

internal fun escapeFilterValue(value: String): String {
    val result = StringBuilder(value.length + 16)
    // Backslashes become '/' first, so the only backslashes in the result are the escapes added
    // below.
    value.replace('\\', '/').forEach { char ->
        when (char) {
            '\'' -> result.append("\\\\\\")
            ',', ';', '[', ']' -> result.append('\\')
            ':', '=' -> result.append("\\\\")
        }
        result.append(char)
    }
    return result.toString()
}
