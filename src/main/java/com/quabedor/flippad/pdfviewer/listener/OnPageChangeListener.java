package com.quabedor.flippad.pdfviewer.listener;

public interface OnPageChangeListener {
    /**
     * page is the zero-based index of the page now shown; in double-page mode, the left one.
     */
    void onPageChanged(int page, int pageCount);
}
