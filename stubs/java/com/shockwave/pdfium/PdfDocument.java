// Stand-in for pdfium's native library, handing on to pdfbox-android.
package com.shockwave.pdfium;

import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * An open document. PdfiumCore locks on it, so one document is never read by two threads at once.
 */
public class PdfDocument {
    final PDDocument pdDocument;
    final ParcelFileDescriptor parcelFileDescriptor;
    final PDFRenderer renderer;

    PdfDocument(PDDocument pdDocument, ParcelFileDescriptor fd) {
        this.pdDocument = pdDocument;
        this.parcelFileDescriptor = fd;
        this.renderer = new PDFRenderer(pdDocument);
    }

    /**
     * An outline entry; pageIdx is zero-based, -1 when its destination cannot be resolved.
     */
    public static class Bookmark {
        final List<Bookmark> children = new ArrayList<>();
        String title;
        long pageIdx;

        public List<Bookmark> getChildren() {
            return children;
        }

        public String getTitle() {
            return title;
        }

        public long getPageIdx() {
            return pageIdx;
        }
    }

    /**
     * A link annotation: bounds in page coordinates (y up, so top > bottom), and either a
     * zero-based destination page or a URI.
     */
    public static class Link {
        private final RectF bounds;
        private final Integer destPageIdx;
        private final String uri;

        Link(RectF bounds, Integer destPageIdx, String uri) {
            this.bounds = bounds;
            this.destPageIdx = destPageIdx;
            this.uri = uri;
        }

        public RectF getBounds() {
            return bounds;
        }

        public Integer getDestPageIdx() {
            return destPageIdx;
        }

        public String getUri() {
            return uri;
        }
    }
}
