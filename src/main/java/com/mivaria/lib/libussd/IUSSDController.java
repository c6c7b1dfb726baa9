/*
 * Calls the accessibility side makes to query the session and pass it screen text, phone events
 * and outcomes.
 */
package com.mivaria.lib.libussd;

import android.content.Context;

public interface IUSSDController {
    boolean isRunning();
    Context getContext();
    void phoneEvent(CharSequence packageName, CharSequence cls);
    void sessionResponded(String title);
    void sessionEnded(String title);
    void sessionFailed(String title);
}
