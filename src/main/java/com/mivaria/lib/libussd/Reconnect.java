package com.mivaria.lib.libussd;

/**
 * Measures how long the accessibility service was away.
 *
 * Consumes itself: one measurement per outage.
 */
final class Reconnect {

    /**
     * -1 marks that no outage is open.
     */
    private long lostAt = -1L;

    /** A second callback without a connect between is not a second loss. */
    void lost(long nowMillis) {
        if (lostAt < 0) {
            lostAt = nowMillis;
        }
    }

    /** Milliseconds since the loss, or -1 when there was none. */
    long connected(long nowMillis) {
        // Lost at 1000 and connected at 4500 gives 3500. A second call gives -1.
        long away = lostAt < 0 ? -1 : nowMillis - lostAt;
        lostAt = -1;
        return away;
    }
}
