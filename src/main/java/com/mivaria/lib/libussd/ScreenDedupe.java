package com.mivaria.lib.libussd;

/**
 * Decides whether a screen read should be delivered, and nothing else.
 *
 * Only identical text is suppressed, and only inside a short window.
 */
final class ScreenDedupe {

    static final long WINDOW_MS = 500L;

    private String lastText;
    private long lastAt;

    boolean shouldDeliver(String text, long nowMillis) {
        // Text must not be null. The same text at 0 ms and 499 ms is dropped, and at 500 ms it is
        // delivered. A dropped repeat leaves lastAt alone, so the window counts from the last
        // delivery.
        boolean suppressed = text.equals(lastText)
                && nowMillis - lastAt < WINDOW_MS;
        if (suppressed) {
            return false;
        }
        lastText = text;
        lastAt = nowMillis;
        return true;
    }

    /** Call on a new session, so a prompt is not dropped as a repeat of the last one. */
    void reset() {
        // lastAt can stay: once lastText is null, no text matches it.
        lastText = null;
    }
}
