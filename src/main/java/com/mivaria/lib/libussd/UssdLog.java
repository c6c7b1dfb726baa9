/*
 * Sends library log lines to a replaceable sink, by default android.util.Log at info level under
 * tag USSD.
 */
package com.mivaria.lib.libussd;

import android.util.Log;

public final class UssdLog {
    public interface Sink {
        void line(String line);
    }

    private static volatile Sink sink = line -> Log.i("USSD", line);

    private UssdLog() {}

    public static void set(Sink sink) {
        UssdLog.sink = sink;
    }

    public static void i(String line) {
        sink.line(line);
    }
}
