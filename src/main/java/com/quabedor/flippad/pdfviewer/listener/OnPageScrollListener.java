package com.quabedor.flippad.pdfviewer.listener;

public interface OnPageScrollListener {
    /**
     * positionOffset runs from 0 (first page) to 1 (last page).
     */
    void onPageScrolled(int page, float positionOffset);
}
