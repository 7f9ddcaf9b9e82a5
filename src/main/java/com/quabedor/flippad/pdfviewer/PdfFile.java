package com.quabedor.flippad.pdfviewer;

import android.graphics.RectF;

import com.quabedor.flippad.pdfviewer.util.FitPolicy;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;
import com.shockwave.pdfium.util.SizeF;

/**
 * Page geometry for one view size. Pages are laid out left to right, one slot per screen width
 * (plus spacing): a slot holds one page, or two facing pages (0-1, 2-3, ...) when doublePage holds,
 * that is when the view is wider than tall. Each page is fitted to its half or whole slot.
 * Offsets are in document pixels at zoom 1; the view moves the document by its current offsets.
 */
public class PdfFile {
    public boolean doublePage;
    final PdfiumCore pdfiumCore;
    final PdfDocument pdfDocument;
    final int pagesCount, viewWidth;
    final float slotWidth;
    float maxPageHeight;
    private final SizeF[] pageSizes;

    PdfFile(PdfiumCore pdfiumCore, PdfDocument pdfDocument, FitPolicy fitPolicy, int viewWidth, int viewHeight, float spacing) {
        this.pdfiumCore = pdfiumCore;
        this.pdfDocument = pdfDocument;
        this.pagesCount = pdfiumCore.getPageCount(pdfDocument);
        this.viewWidth = viewWidth;
        this.slotWidth = viewWidth + spacing;
        this.doublePage = viewWidth > viewHeight && pagesCount > 1;
        this.pageSizes = new SizeF[pagesCount];

        float boxWidth = doublePage ? viewWidth / 2f : viewWidth;
        for (int i = 0; i < pagesCount; i++) {
            Size size = pdfiumCore.getPageSize(pdfDocument, i);
            float scaleX = boxWidth / size.getWidth(), scaleY = viewHeight / (float) size.getHeight();
            float scale = fitPolicy == FitPolicy.WIDTH ? scaleX : fitPolicy == FitPolicy.HEIGHT ? scaleY : Math.min(scaleX, scaleY);
            pageSizes[i] = new SizeF(size.getWidth() * scale, size.getHeight() * scale);
            maxPageHeight = Math.max(maxPageHeight, pageSizes[i].getHeight());
        }
    }

    public SizeF getPageSize(int pageIndex) {
        return pageSizes[pageIndex];
    }

    int slotCount() {
        return doublePage ? (pagesCount + 1) / 2 : pagesCount;
    }

    int slotOf(int pageIndex) {
        return doublePage ? pageIndex / 2 : pageIndex;
    }

    int firstPageOf(int slot) {
        return doublePage ? slot * 2 : slot;
    }

    /**
     * Left edge of the page: centred in its slot, or against the slot's middle for a facing page.
     */
    public float getPageOffset(int pageIndex, float zoom) {
        float slotStart = slotOf(pageIndex) * slotWidth, width = pageSizes[pageIndex].getWidth();
        if (!doublePage) return (slotStart + (viewWidth - width) / 2) * zoom;
        return (slotStart + viewWidth / 2f - (pageIndex % 2 == 0 ? width : 0)) * zoom;
    }

    /**
     * Top edge of the page below the top of the tallest page, so pages of one height give 0.
     */
    public float getSecondaryPageOffset(int pageIndex, float zoom) {
        return (maxPageHeight - pageSizes[pageIndex].getHeight()) / 2 * zoom;
    }

    public RectF mapRectToDevice(int pageIndex, int startX, int startY, int sizeX, int sizeY, RectF rect) {
        return pdfiumCore.mapRectToDevice(pdfDocument, pageIndex, startX, startY, sizeX, sizeY, 0, rect);
    }
}
