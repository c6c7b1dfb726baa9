/*
 * Wraps one AccessibilityNodeInfo behind the ViewNode interface, so callers can walk, refresh,
 * type into and click views without touching the platform type. Every method forwards to the
 * wrapped node and returns its answer unchanged.
 */
package com.mivaria.lib.libussd;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * A node reached through the accessibility tree.
 *
 * This is a pure pass-through. Nothing here decides which views matter or what
 * a prompt means.
 */
final class AccessibilityViewNode implements ViewNode {

    private final AccessibilityNodeInfo node;

    AccessibilityViewNode(AccessibilityNodeInfo node) { this.node = node; }

    /**
     * String.valueOf turns a null package or class name into the text "null" rather than returning
     * null.
     */
    @Override public String packageName() { return String.valueOf(node.getPackageName()); }

    @Override public String className() { return String.valueOf(node.getClassName()); }

    @Override public int childCount() { return node.getChildCount(); }

    @Override
    public ViewNode child(int index) {
        AccessibilityNodeInfo child = node.getChild(index);
        // A child that cannot be fetched comes back as null; otherwise each call wraps it in a new
        // instance.
        return child == null ? null : new AccessibilityViewNode(child);
    }

    @Override public boolean refresh() { return node.refresh(); }

    @Override
    public boolean setText(String text) {
        // ACTION_SET_TEXT reads the new text from this Bundle key, and the return says whether the
        // node accepted the action.
        Bundle args = new Bundle();
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        return node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
    }

    @Override public boolean click() { return node.performAction(AccessibilityNodeInfo.ACTION_CLICK); }
}
