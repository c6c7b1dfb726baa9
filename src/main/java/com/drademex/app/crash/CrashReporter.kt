package com.drademex.app.crash

import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Single, code-controlled chokepoint for crash reports.
 *
 * Callers pass the raw caught [Throwable]; this object sanitizes it before
 * handing it to the [sink], so nothing in the codebase needs to pre-sanitize
 * or even know whether reporting is wired up.
 *
 * If [sink] is never set, or is not collecting, [record] degrades to a plain
 * local [Log.w] and drops the report.
 */
object CrashReporter {
    private const val TAG = "CrashReporter"

    interface Sink {
        /** Whether reports handed to [send] are actually collected. */
        val collecting: Boolean
        fun send(report: Throwable)
    }

    @Volatile
    var sink: Sink? = null

    /**
     * @param context short, code-controlled description (e.g. "Error resuming
     * access token") — never interpolated from user/response data.
     */
    @JvmStatic
    fun record(error: Throwable, context: String) {
        // Read the volatile sink once so the null check, the collecting check and send all use the
        // same instance, even if another thread replaces it.
        val s = sink
        if (s == null || !s.collecting) {
            Log.w(TAG, context, error)
            return
        }
        s.send(redact(error, context))
    }

    /**
     * Rebuilds [error] and its cause chain as [RedactedError]s that keep only
     * the class names (prefixed by [context]) and stack frames, never messages.
     */
    fun redact(error: Throwable, context: String? = null): Throwable {
        // Context "Uncaught" with an IllegalStateException gives "Uncaught:
        // java.lang.IllegalStateException". Causes are redacted without context, so they keep only
        // the bare class name.
        val name = listOfNotNull(context, error.javaClass.name).joinToString(": ")
        return RedactedError(name, error.cause?.let { redact(it) }).apply {
            // Copy the original frames so the report points at the throw site rather than here.
            stackTrace = error.stackTrace
        }
    }

    class Crashlytics(private val crashlytics: FirebaseCrashlytics) : Sink {
        override val collecting get() = crashlytics.isCrashlyticsCollectionEnabled
        override fun send(report: Throwable) = crashlytics.recordException(report)
    }
}
