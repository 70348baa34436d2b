/*
 * Inverts a cosine head-shadow model: given how many dB quieter the far ear should be, startAngle
 * finds the source angle that gives it. farEarDb compares the gains of the two ears, widestAngle
 * is found once when the object initialises, and startAngle bisects between 0 and that angle.
 */
package com.maxrave.domain.data.effect

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10

/**
 * The head-shadow model that the crossfeed `aeval` evaluates: an ear at angle θ from the source
 * gets 1.05 + 0.95·cos(θ / [SHADOW_ANGLE] · π), and the ears stand at −π/2 and +π/2.
 */
object CrossfeedMath {
    /** How deep the head's shadow gets: the far ear keeps 0.1 of its level at worst. */
    const val SHADOW_DEPTH = 0.1

    /** The shadow is deepest 150° away from the ear. */
    const val SHADOW_ANGLE = 5 * PI / 6

    /**
     * At angle 0 the gain is 2.0; at SHADOW_ANGLE it falls to SHADOW_DEPTH (1.05 − 0.95); past
     * that the cosine turns up again, which is why the far-ear difference has a deepest point.
     */
    private fun earGain(angle: Double): Double =
        1 + SHADOW_DEPTH / 2 + (1 - SHADOW_DEPTH / 2) * cos(angle / SHADOW_ANGLE * PI)

    /** The far ear's level against the near ear's, in dB, for a source [angle] radians off centre. */
    private fun farEarDb(angle: Double): Double = 20 * log10(earGain(PI / 2 + angle) / earGain(PI / 2 - angle))

    /** The angle (about 1.0729 rad) where the far ear is quietest against the near one, about −25.24 dB. */
    private val widestAngle: Double = run {
        // Ternary search: the difference falls, then rises again, over 0..π/2.
        var low = 0.0
        var high = PI / 2
        // Each step keeps two thirds of the range, and 100 steps shrink it by (2/3)^100, far below
        // double precision.
        repeat(100) {
            val left = low + (high - low) / 3
            val right = high - (high - low) / 3
            if (farEarDb(left) < farEarDb(right)) high = right else low = left
        }
        (low + high) / 2
    }

    /**
     * The source angle in radians (0 straight ahead) at which the far ear gets [gainDb] against
     * the near ear. 0 dB and above give 0; a gain at or past the model's largest difference gives
     * the angle of that difference.
     */
    fun startAngle(gainDb: Double): Double {
        if (gainDb >= 0.0) return 0.0
        if (gainDb <= farEarDb(widestAngle)) return widestAngle
        // The difference falls steadily from 0 dB at 0 to its largest at widestAngle: bisect.
        var low = 0.0
        var high = widestAngle
        repeat(60) {
            val mid = (low + high) / 2
            // A level above gainDb means the angle is still too small, so the low end moves up; 60
            // halvings pin the angle down to its last bits.
            if (farEarDb(mid) > gainDb) low = mid else high = mid
        }
        return (low + high) / 2
    }
}
