package com.mivaria.lib.libussd;

/**
 * What the code can tell about the accessibility service, kept apart from the
 * code that applies it.
 */
public final class AccessibilityStatus {

    public static final String DISABLED = "disabled";
    /** Enabled in Android's settings, but the live service has not attached. */
    public static final String ENABLED_NOT_CONNECTED = "enabledNotConnected";
    public static final String READY = "ready";

    private AccessibilityStatus() {
    }

    /**
     * The state from what Android's settings say and whether the service object
     * is alive.
     */
    public static String of(int enabledSetting, String enabledServices,
                            String component, boolean connected) {
        // Both conditions must hold: the global switch set to 1 and our component in the enabled
        // list. Either one alone reads as DISABLED, whatever the connection state.
        boolean chosen = enabledSetting == 1 && lists(enabledServices, component);
        if (!chosen) {
            return DISABLED;
        }
        return connected ? READY : ENABLED_NOT_CONNECTED;
    }

    private static boolean lists(String enabledServices, String component) {
        if (enabledServices == null) {
            return false;
        }
        // The setting separates components with ':'. The match ignores case, so "A/B" matches
        // "a/b". A null list means nothing is enabled.
        for (String enabled : enabledServices.split(":")) {
            if (enabled.equalsIgnoreCase(component)) {
                return true;
            }
        }
        return false;
    }
}
