package com.draroren.media_jvm.mpv

/** Fade state of the crossfeed effect. */
internal enum class FadeState { ACTIVE, FADE_IN, FADE_OUT }
