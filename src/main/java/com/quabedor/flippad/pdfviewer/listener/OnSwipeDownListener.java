/*
 * Callback run on a downward swipe; it takes no arguments.
 */
package com.quabedor.flippad.pdfviewer.listener;

public interface OnSwipeDownListener {
    void onSwipeDown();
}
