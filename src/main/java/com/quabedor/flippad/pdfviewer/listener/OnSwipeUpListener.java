/*
 * Callback run on an upward swipe; it takes no arguments.
 */
package com.quabedor.flippad.pdfviewer.listener;

public interface OnSwipeUpListener {
    void onSwipeUp();
}
