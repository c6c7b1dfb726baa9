package com.mivaria.lib.libussd;

import android.util.Log;

/**
 * Where this library records a failure it could not propagate.
 *
 * <p>By default only the context, the exception's class and the frame where it
 * was thrown are logged. Never the screen text, and never what was typed into
 * it. A host app can replace the sink with its own.
 */
public final class ErrorReporter {

    /** What a failure looks like to whoever is listening. */
    public interface Sink {
        void record(Throwable error, String context);
    }

    /**
     * volatile, so a sink set on one thread is seen by callbacks on another without locking.
     */
    private static volatile Sink sink = (error, context) ->
            Log.e(USSDManager.LOG_TAG, context
                    + " error=" + error.getClass().getName()
                    + " at=" + origin(error));

    private ErrorReporter() {}

    /**
     * Override the default to log with your own logger, to send errors to your
     * own monitoring, or to record nothing at all.
     */
    public static void set(Sink customSink) {
        // The sink must not be null, because record calls it directly. To record nothing, pass a
        // sink that does nothing.
        sink = customSink;
    }

    static void record(Throwable error, String context) {
        sink.record(error, context);
    }

    /** The single frame that explains which call failed. */
    private static String origin(Throwable error) {
        StackTraceElement[] trace = error.getStackTrace();
        // A throwable can carry an empty stack trace, so there may be no frame to name.
        return trace.length == 0 ? "unknown" : trace[0].toString();
    }
}
