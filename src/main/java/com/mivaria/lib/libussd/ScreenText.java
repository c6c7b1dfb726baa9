package com.mivaria.lib.libussd;

import java.util.List;

/**
 * Everything about reading a screen that can be checked without a live one.
 */
final class ScreenText {

    /** The id that marks the element we want. */
    static final String MESSAGE_ID = "android:id/message";

    private ScreenText() {}

    /**
     * The first text found by id when there is one, otherwise the first one
     * found in the window. A choice, not a concatenation.
     */
    static String of(List<? extends CharSequence> byId, List<? extends CharSequence> inWindow) {
        // Only the first element of either list is used. When byId is empty, inWindow must not be,
        // or get(0) throws IndexOutOfBoundsException.
        return (byId.isEmpty() ? inWindow.get(0) : byId.get(0)).toString();
    }

    /**
     * "[740,583,70]"
     *
     * A length, not a value, so the screen's content stays out of the logs.
     */
    static String lengths(List<? extends CharSequence> texts) {
        StringBuilder out = new StringBuilder("[");
        for (CharSequence text : texts) {
            // Past the opening '[', each entry gets a comma. A null entry counts as 0, so "abc",
            // null gives "[3,0]".
            if (out.length() > 1) {
                out.append(',');
            }
            out.append(text == null ? 0 : text.length());
        }
        return out.append(']').toString();
    }
}
