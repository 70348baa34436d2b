package com.maxrave.domain.data.effect

/** Crossfeed settings: the virtual source turns around the head at [angularSpeed] radians per second. */
data class CrossfeedConfig(val angularSpeed: Double)

/** Echo settings for `aecho`: each delay in milliseconds with its decay, and the input and output gains. */
data class EchoConfig(
    val delays: List<Int>,
    val decays: List<Float>,
    val inGain: Float,
    val outGain: Float,
)
