package com.quabedor.flippad.pdfviewer.listener;

import android.graphics.Canvas;

public interface OnDrawListener {
    /**
     * Called after each page is drawn, with the canvas moved to the top left corner of the page.
     */
    void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage);
}
