/*
 * Runs as an accessibility service that watches dialog events, turns each USSD dialog into a
 * UssdDialog, and reports its screen text to USSDManager's controller. Events flow from
 * onAccessibilityEvent through EventBoundary.run into dispatch. Dispatch forwards every event to
 * phoneEvent and then keeps only dialog classes. Repeated screens are dropped through
 * ScreenDedupe. The rest are reported as ended, after the first button is clicked, or as
 * responded. The static bound reference is set in onServiceConnected and cleared on unbind or
 * destroy, so respond, cancel and logWindows can reach windows only while the service is
 * connected.
 */
package com.mivaria.lib.libussd;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class USSDService extends AccessibilityService {
    private static String
            TAG = USSDService.class.getSimpleName();
    /**
     * Static so the static dispatch path and newSession share one dedupe state.
     */
    private static final ScreenDedupe screens = new ScreenDedupe();
    private static final Reconnect reconnect = new Reconnect();
    /**
     * Volatile because lifecycle callbacks write it while static callers read it. Weak so this
     * static field does not by itself keep the service instance alive.
     */
    private static volatile WeakReference<USSDService> bound = new WeakReference<>(null);

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onServiceCreated");
    }

    /**
     * True only after onServiceConnected and before unbind or destroy clears the reference, or
     * while the weakly held instance has not been collected.
     */
    static boolean connected() {
        return bound.get() != null;
    }

    @Override
    public void onAccessibilityEvent(final AccessibilityEvent event) {
        EventBoundary.run(() -> dispatch(event));
    }

    private static void dispatch(final AccessibilityEvent event) {
        Log.d(TAG, "onAccessibilityEvent");
        Log.d(
                TAG,
                String.format(
                        "onAccessibilityEvent: [type] %s [class] %s [package] %s [time] %s",
                        event.getEventType(),
                        event.getClassName(),
                        event.getPackageName(),
                        event.getEventTime()));
        // The controller hears about every event, dialog or not, before the dialog-class filter
        // below.
        if (USSDManager.controllerInstance != null)
            USSDManager.controllerInstance.phoneEvent(
                    event.getPackageName(), event.getClassName());
        if (!isUSSDWidget(event)) return;

        if (USSDManager.controllerInstance != null
                && USSDManager.controllerInstance.isRunning()) {
            // When the event has no source node, root is null and the dialog has no leaves. It
            // then reports no input, and click(0) returns false. A delivered screen in that state
            // takes the ended branch.
            AccessibilityNodeInfo info = event.getSource();
            ViewNode root = info == null ? null : new AccessibilityViewNode(info);
            UssdDialog dialog = UssdDialog.of(root);
            List<CharSequence> messages = messages(info);
            String screen = ScreenText.of(messages, event.getText());
            boolean input = dialog.hasInput();
            // The snapshot records only lengths and counts, so screen text is not written to the
            // log here.
            String snapshot = String.format(
                    Locale.ROOT,
                    "screen class=%s texts=%s leaves=%d messageNodes=%d textLength=%d input=%s",
                    event.getClassName(),
                    ScreenText.lengths(event.getText()),
                    dialog.leafCount(),
                    messages.size(),
                    screen.length(),
                    input
            );
            if (!screens.shouldDeliver(screen, event.getEventTime())) {
                UssdLog.i(snapshot + " dispatch=duplicate");
                return;
            }
            // A dialog without an input field ends the session; dismiss it.
            if (!input) {
                UssdLog.i(snapshot + " dispatch=ended");
                // The dismiss click happens before sessionEnded is reported. Index 0 is the first
                // button in tree order, the same one cancel clicks.
                logClick(dialog, 0, dialog.click(0));
                USSDManager.controllerInstance.sessionEnded(screen);
            } else {
                UssdLog.i(snapshot + " dispatch=responded");
                USSDManager.controllerInstance.sessionResponded(screen);
            }
        } else {
            UssdLog.i("screen dispatch=idle");
        }
    }

    /**
     * Clears the dedupe state so screens of a new session are judged afresh.
     */
    static void newSession() {
        screens.reset();
    }

    /**
     * Returns false when the service is not bound, or no com.android.phone window has a button, or
     * reply fails. True means every input took the text and the second button was clicked.
     */
    public static boolean respond(String text) {
        // The dialog is searched again across all current windows rather than taken from the last
        // event.
        UssdDialog dialog = dialog();
        if (dialog == null) {
            UssdLog.i("respond dialog=none");
            logWindows("noDialog");
            return false;
        }
        if (!dialog.reply(text)) {
            UssdLog.i("respond set=false");
            return false;
        }
        return true;
    }

    public static void cancel() {
        UssdDialog dialog = dialog();
        if (dialog == null) {
            UssdLog.i("cancel dialog=none");
            return;
        }
        logClick(dialog, 0, dialog.click(0));
    }

    /**
     * Logs the type, package and class of each window root for diagnostics. It writes a single
     * "none" line when the service is unbound or there are no windows.
     */
    public static void logWindows(String reason) {
        USSDService service = bound.get();
        List<AccessibilityWindowInfo> windows = service == null
                ? Collections.emptyList()
                : service.getWindows();
        if (windows.isEmpty()) {
            UssdLog.i("window " + reason + " none");
            return;
        }
        for (AccessibilityWindowInfo window : windows) {
            AccessibilityNodeInfo root = window.getRoot();
            UssdLog.i(String.format(
                    Locale.ROOT,
                    "window %s type=%d package=%s class=%s",
                    reason,
                    window.getType(),
                    root == null ? null : root.getPackageName(),
                    root == null ? null : root.getClassName()
            ));
        }
    }

    /**
     * Windows whose root is null are skipped. UssdDialog.find then picks the first phone-package
     * root, in getWindows order, that has at least one button.
     */
    private static UssdDialog dialog() {
        USSDService service = bound.get();
        if (service == null) return null;
        List<ViewNode> roots = new ArrayList<>();
        for (AccessibilityWindowInfo window : service.getWindows()) {
            AccessibilityNodeInfo root = window.getRoot();
            if (root != null) roots.add(new AccessibilityViewNode(root));
        }
        return UssdDialog.find(roots);
    }

    /**
     * Returns an empty list for a null node. Entries are the texts of nodes with the framework
     * message id and may themselves be null.
     */
    protected static List<CharSequence> messages(AccessibilityNodeInfo info) {
        List<CharSequence> messages = new ArrayList<>();
        if (info == null) return messages;
        for (AccessibilityNodeInfo node :
                info.findAccessibilityNodeInfosByViewId("android:id/message")) {
            messages.add(node.getText());
        }
        return messages;
    }

    protected static boolean isUSSDWidget(AccessibilityEvent event) {
        return UssdDialog.isDialogClass(event.getClassName());
    }

    private static void logClick(UssdDialog dialog, int index, boolean clicked) {
        UssdLog.i(String.format(
                Locale.ROOT,
                "click index=%d buttons=%d clicked=%s",
                index,
                dialog.buttonCount(),
                clicked
        ));
    }

    @Override
    public void onInterrupt() {
        Log.d(TAG, "onInterrupt");
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        bound = new WeakReference<>(this);
        long now = SystemClock.elapsedRealtime();
        // Process age at connect time, taken from the same elapsed-realtime clock as now.
        long process = now - android.os.Process.getStartElapsedRealtime();
        UssdLog.i("service connected processAgeMs=" + process);
        // Reconnect decides from the recorded loss time whether this connect counts as a
        // reconnect. Only a non-negative downtime is logged.
        long downtime = reconnect.connected(now);
        if (downtime >= 0) UssdLog.i("service reconnected after " + downtime + " ms");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // onUnbind and onDestroy both clear the reference and record a loss time, so either path
        // alone leaves the service disconnected.
        bound = new WeakReference<>(null);
        reconnect.lost(SystemClock.elapsedRealtime());
        UssdLog.i("service unbound");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        bound = new WeakReference<>(null);
        reconnect.lost(SystemClock.elapsedRealtime());
        super.onDestroy();
        UssdLog.i("service destroyed");
    }
}
