/*
 * Minimal tree node contract that lets dialog logic run without Android accessibility types.
 */
package com.mivaria.lib.libussd;

interface ViewNode {
    String className();

    String packageName();

    int childCount();

    ViewNode child(int position);

    boolean refresh();

    boolean setText(String text);

    boolean click();
}
