/*
 * Callback for a page that failed, with its number and cause.
 */
package com.quabedor.flippad.pdfviewer.listener;

public interface OnPageErrorListener {
    void onPageError(int page, Throwable t);
}
