/*
 * Maps the event header that libmpv returns, and the end-file payload its data field can point to,
 * onto JNA structures laid over that native memory.
 */
package com.draroren.media_jvm.mpv

import com.sun.jna.Pointer
import com.sun.jna.Structure

/** libmpv's `mpv_event`, read from the pointer that `mpv_wait_event` returns. */
@Structure.FieldOrder("event_id", "error", "reply_userdata", "data")
internal class MpvEvent(pointer: Pointer) : Structure(pointer) {
    @JvmField var event_id: Int = 0
    @JvmField var error: Int = 0
    /**
     * A Long for libmpv's 64-bit reply_userdata, which with the two Ints before it puts data at
     * offset 16.
     */
    @JvmField var reply_userdata: Long = 0
    /** Event-specific data, e.g. an `mpv_event_end_file` for `MPV_EVENT_END_FILE`. */
    @JvmField var data: Pointer? = null
}

/** The leading fields of libmpv's `mpv_event_end_file`: why the file ended, and the error. */
@Structure.FieldOrder("reason", "error")
internal class MpvEventEndFile(pointer: Pointer) : Structure(pointer) {
    @JvmField var reason: Int = 0
    @JvmField var error: Int = 0
}
