/*
 * Writes every log line to standard error as level/tag: message, for example W/Mpv followed by the
 * text.
 */
package com.maxrave.logger

/** Plain logger: prints each message on one line with its level and tag. */
object AppLogger {
    fun i(tag: String, message: String) = log("I", tag, message)

    fun w(tag: String, message: String) = log("W", tag, message)

    private fun log(level: String, tag: String, message: String) = System.err.println("$level/$tag: $message")
}
