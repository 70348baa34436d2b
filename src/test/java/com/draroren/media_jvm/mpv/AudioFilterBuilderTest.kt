/*
 * Checks the filter text that buildCrossfeed, buildEchoFilter and buildConvolverFilter produce by
 * matching fragments of it. It also checks CrossfeedMath.startAngle against the head-shadow
 * formula, written out again with literal numbers.
 */
package com.draroren.media_jvm.mpv

import com.maxrave.domain.data.effect.CrossfeedConfig
import com.maxrave.domain.data.effect.CrossfeedMath
import com.maxrave.domain.data.effect.EchoConfig
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AudioFilterBuilderTest {
    /** The far ear against the near one, in dB, in the head-shadow model that the crossfeed evaluates. */
    private fun farEarDb(angle: Double): Double {
        // 1.05 and 0.95 are 1 ± SHADOW_DEPTH / 2 written as literals, so a change to
        // CrossfeedMath's constants makes the angle tests fail.
        fun ear(theta: Double) = 1.05 + 0.95 * cos(theta / (5 * PI / 6) * PI)
        return 20 * log10(ear(PI / 2 + angle) / ear(PI / 2 - angle))
    }

    @Test
    fun `crossfeed starts at the angle of the gain and ramps by fade state`() {
        val config = CrossfeedConfig(angularSpeed = 0.5)
        val start = CrossfeedMath.startAngle(-6.0)
        val active = buildCrossfeed(config, -6.0, FadeState.ACTIVE)
        // In aeval, n/s is the time in seconds, so the angle starts at startAngle(−6) and grows at
        // the configured 0.5 rad per second.
        assertTrue(active.startsWith("aeval=exprs='if(eq(nb_in_channels,2),st(0,$start+0.5*n/s);"), active)
        assertTrue(active.contains("st(4,1);"))
        // Register 4 ramps over n/(s·0.05): it reaches 1 after 50 ms on fade-in and 0 after 50 ms
        // on fade-out.
        assertTrue(buildCrossfeed(config, -6.0, FadeState.FADE_IN).contains("st(4,min(n/(s*0.05),1));"))
        assertTrue(buildCrossfeed(config, -6.0, FadeState.FADE_OUT).contains("st(4,max(1-n/(s*0.05),0));"))
        // A NaN or negative-infinite gain puts 0.0 in the text as the start angle.
        assertTrue(buildCrossfeed(config, Double.NaN, FadeState.ACTIVE).contains("st(0,0.0+0.5*n/s);"))
        assertTrue(buildCrossfeed(config, Double.NEGATIVE_INFINITY, FadeState.ACTIVE).contains("st(0,0.0+0.5*n/s);"))
    }

    @Test
    fun `start angle solves the head-shadow model and stops at its largest difference`() {
        assertEquals(0.2387, CrossfeedMath.startAngle(-6.0), 0.001)
        assertEquals(-6.0, farEarDb(CrossfeedMath.startAngle(-6.0)), 1e-6)
        assertEquals(0.3920, CrossfeedMath.startAngle(-10.0), 0.001)
        assertEquals(0.0, CrossfeedMath.startAngle(3.0))
        // −40 dB is past the model's −25.24 dB limit, so the widest angle comes back.
        val widest = CrossfeedMath.startAngle(-40.0)
        assertEquals(1.0729, widest, 0.001)
        assertEquals(-25.24, farEarDb(widest), 0.01)
    }

    @Test
    fun `echo joins delays and decays and rejects invalid settings`() {
        val echo = EchoConfig(listOf(1000, 1800), listOf(0.3f, 0.25f), 0.8f, 0.9f)
        assertEquals("aecho=0.8:0.9:1000|1800:0.3|0.25", buildEchoFilter(echo))
        assertNull(buildEchoFilter(echo.copy(delays = emptyList(), decays = emptyList())))
        assertNull(buildEchoFilter(echo.copy(decays = listOf(0.3f))))
        // Each of these gives null: a delay of 0 or 90 001 ms, a decay of 0 or 1.5, an output gain
        // of 1.2, empty lists, or lists of unequal length.
        assertNull(buildEchoFilter(echo.copy(delays = listOf(0, 1800))))
        assertNull(buildEchoFilter(echo.copy(delays = listOf(1000, 90_001))))
        assertNull(buildEchoFilter(echo.copy(decays = listOf(0f, 0.25f))))
        assertNull(buildEchoFilter(echo.copy(decays = listOf(0.3f, 1.5f))))
        assertNull(buildEchoFilter(echo.copy(outGain = 1.2f)))
    }

    @Test
    fun `convolution reverb escapes the impulse path and weighs dry against wet`() {
        val filter = buildConvolverFilter("C:\\ir:1.wav", 0.3f)
        assertTrue(filter.contains("amovie=C\\\\:/ir\\\\:1.wav[ir]"), filter)
        assertTrue(filter.contains("weights=0.7 0.3"), filter)
        // A wet share of 1.5 is held to 1, leaving a dry weight of 0.
        assertTrue(buildConvolverFilter("ir.wav", 1.5f).contains("weights=0.0 1.0"))
    }
}
