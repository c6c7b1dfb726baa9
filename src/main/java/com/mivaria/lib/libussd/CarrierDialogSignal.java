package com.mivaria.lib.libussd;

/**
 * Recognises the carrier's own popup, which is drawn by the phone app, after
 * our dial. An event from any other package is ignored.
 */
final class CarrierDialogSignal {

    static final String PHONE_PACKAGE = "com.android.phone";

    private boolean armed;

    /** A session has just dialled, and the popup can arrive any number of events later. */
    void dialed() { armed = true; }

    /** @return true once, for the first phone-package event after a dial. */
    boolean phoneEvent(CharSequence packageName) {
        // Disarming here means later phone events return false until the next dial.
        if (armed && PHONE_PACKAGE.contentEquals(packageName)) {
            armed = false;
            return true;
        }
        return false;
    }

    /**
     * Lets a late popup go unreported once its session has ended or failed.
     */
    void reset() { armed = false; }
}
