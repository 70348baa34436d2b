/*
 * Declares the libmpv C functions as a JNA interface and loads the native library at most once, on
 * first use. A caller gets the binding from load(), creates a handle, sets options on it,
 * initializes it, sends commands and waits for events, then ends with mpv_terminate_destroy.
 */
package com.draroren.media_jvm.mpv

import com.maxrave.logger.AppLogger
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * JNA binding of the libmpv client API calls that [AudioWaveformAnalyzer] makes. libmpv comes
 * from the system (Debian's `libmpv2`); JNA finds it by the name "mpv".
 */
internal interface MpvLibrary : Library {
    fun mpv_create(): Pointer?

    fun mpv_set_option_string(handle: Pointer, name: String, value: String): Int

    fun mpv_error_string(error: Int): String?

    fun mpv_initialize(handle: Pointer): Int

    /** [args] is the command and its arguments, ending with null as libmpv requires. */
    fun mpv_command(handle: Pointer, args: Array<String?>): Int

    /** Waits up to [timeout] seconds; libmpv's `MPV_EVENT_NONE` event means nothing happened. */
    fun mpv_wait_event(handle: Pointer, timeout: Double): Pointer?

    fun mpv_terminate_destroy(handle: Pointer)

    companion object {
        // Loaded once; a failed load stays null so each caller falls back without retrying.
        private val library: MpvLibrary? by lazy {
            // runCatching catches whatever Native.load throws, such as UnsatisfiedLinkError when
            // no libmpv is installed, so callers get null rather than an exception, and lazy keeps
            // that null for later calls.
            runCatching { Native.load("mpv", MpvLibrary::class.java) }
                .onFailure { AppLogger.w("Mpv", "libmpv could not be loaded: ${it.message}") }
                .getOrNull()
        }

        /** Returns the libmpv binding, or null (logged) when libmpv can't be loaded. */
        fun load(): MpvLibrary? = library
    }
}
