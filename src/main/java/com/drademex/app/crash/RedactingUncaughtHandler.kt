package com.drademex.app.crash

import android.util.Log

/**
 * Logs uncaught JVM exceptions locally, then passes a copy redacted by
 * [CrashReporter.redact] on to [next], so the rest of the handler chain
 * only sees the redacted form, never the original with its raw message.
 */
class RedactingUncaughtHandler(
    private val next: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, error: Throwable) {
        // Only this local log keeps the original message. Everything after it sees the redacted
        // copy.
        Log.e(TAG, "Uncaught in ${thread.name}", error)
        next?.uncaughtException(thread, CrashReporter.redact(error, "Uncaught"))
    }

    companion object {
        private const val TAG = "CrashReporter"

        /** Wraps the current default handler and installs the wrapper as the new default. */
        fun install() {
            // Capture the previous default before replacing it so the chain continues. When there
            // was none, the log is the only output.
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler(RedactingUncaughtHandler(previous))
        }
    }
}
