package com.mivaria.lib.libussd;

/**
 * Turns phone-package events into one log line each, without repeating.
 *
 * Only the package and the class are kept.
 */
final class PhoneEventLog {

    private String last;

    /** @return the line to log, or null when this event says nothing new. */
    String line(CharSequence packageName, CharSequence cls) {
        // A null package or class appears as "null" through concatenation.
        String current = "event package=" + packageName + " class=" + cls;
        // Only back-to-back repeats are dropped, so events A, A, B, A log A, B, A.
        if (current.equals(last)) {
            return null;
        }
        last = current;
        return current;
    }

    /** Call on a new session, so the first event is not dropped as a repeat. */
    void reset() {
        last = null;
    }
}
