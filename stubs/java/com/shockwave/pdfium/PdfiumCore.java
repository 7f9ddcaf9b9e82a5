// Stand-in for pdfium's native library, handing on to pdfbox-android.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDAction;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionURI;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Page indexes are zero-based. Sizes are in points, with the crop box turned by the page rotation.
 */
public class PdfiumCore {

    /**
     * Only PDFBox is set up here; the library's constructor also reads the display density, which
     * this stub never uses.
     */
    public PdfiumCore(Context context) {
        PDFBoxResourceLoader.init(context.getApplicationContext());
    }

    /**
     * Reads the whole file from its start; the descriptor stays open until closeDocument.
     */
    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        FileInputStream in = new FileInputStream(fd.getFileDescriptor());
        in.getChannel().position(0);
        return new PdfDocument(PDDocument.load(in, password == null ? "" : password), fd);
    }

    public void closeDocument(PdfDocument doc) {
        synchronized (doc) {
            try {
                doc.pdDocument.close();
                doc.parcelFileDescriptor.close();
            } catch (IOException ignored) {
            }
        }
    }

    public int getPageCount(PdfDocument doc) {
        synchronized (doc) {
            return doc.pdDocument.getNumberOfPages();
        }
    }

    /**
     * Sizes stay in rounded points here, while the library's getPageSize scales them from points
     * to pixels by that display density.
     */
    public Size getPageSize(PdfDocument doc, int index) {
        synchronized (doc) {
            PDPage page = doc.pdDocument.getPage(index);
            PDRectangle box = page.getCropBox();
            int w = Math.round(box.getWidth()), h = Math.round(box.getHeight());
            return page.getRotation() % 180 == 0 ? new Size(w, h) : new Size(h, w);
        }
    }

    /**
     * Draws the page into bitmap, stretched to the drawSizeX x drawSizeY box at startX, startY.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, boolean renderAnnot) throws IOException {
        Bitmap page;
        synchronized (doc) {
            doc.renderer.setAnnotationsFilter(annotation -> renderAnnot);
            page = doc.renderer.renderImage(pageIndex, drawSizeX / (float) getPageSize(doc, pageIndex).getWidth());
        }
        new Canvas(bitmap).drawBitmap(page, null, new Rect(startX, startY, startX + drawSizeX, startY + drawSizeY),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        page.recycle();
    }

    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        List<PdfDocument.Bookmark> list = new ArrayList<>();
        synchronized (doc) {
            PDDocumentOutline outline = doc.pdDocument.getDocumentCatalog().getDocumentOutline();
            if (outline != null) addBookmarks(doc, outline, list);
        }
        return list;
    }

    private void addBookmarks(PdfDocument doc, PDOutlineNode node, List<PdfDocument.Bookmark> list) {
        for (PDOutlineItem item : node.children()) {
            PdfDocument.Bookmark bookmark = new PdfDocument.Bookmark();
            bookmark.title = item.getTitle();
            try {
                PDPage page = item.findDestinationPage(doc.pdDocument);
                bookmark.pageIdx = page == null ? -1 : doc.pdDocument.getPages().indexOf(page);
            } catch (IOException e) {
                bookmark.pageIdx = -1;
            }
            addBookmarks(doc, item, bookmark.children);
            list.add(bookmark);
        }
    }

    /**
     * Link annotations that lead to a page of this document or to a URI; others are left out.
     */
    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        List<PdfDocument.Link> links = new ArrayList<>();
        synchronized (doc) {
            try {
                for (PDAnnotation annotation : doc.pdDocument.getPage(pageIndex).getAnnotations()) {
                    if (!(annotation instanceof PDAnnotationLink)) continue;
                    PDAnnotationLink link = (PDAnnotationLink) annotation;
                    PDAction action = link.getAction();
                    PDDestination dest = action instanceof PDActionGoTo ? ((PDActionGoTo) action).getDestination() : link.getDestination();
                    if (dest instanceof PDNamedDestination) {
                        dest = doc.pdDocument.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
                    }
                    int destPage = dest instanceof PDPageDestination ? ((PDPageDestination) dest).retrievePageNumber() : -1;
                    String uri = action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null;
                    if (destPage < 0 && uri == null) continue;
                    PDRectangle r = link.getRectangle();
                    links.add(new PdfDocument.Link(new RectF(r.getLowerLeftX(), r.getUpperRightY(), r.getUpperRightX(), r.getLowerLeftY()),
                            destPage < 0 ? null : destPage, uri));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return links;
    }

    /**
     * Maps a rectangle in page coordinates to the page drawn at startX, startY with size sizeX x
     * sizeY. Only unrotated pages are mapped (rotate is taken as 0).
     */
    public RectF mapRectToDevice(PdfDocument doc, int pageIndex, int startX, int startY, int sizeX, int sizeY,
                                 int rotate, RectF coords) {
        PDRectangle box;
        synchronized (doc) {
            box = doc.pdDocument.getPage(pageIndex).getCropBox();
        }
        float sx = sizeX / box.getWidth(), sy = sizeY / box.getHeight();
        return new RectF(startX + (coords.left - box.getLowerLeftX()) * sx, startY + (box.getUpperRightY() - coords.top) * sy,
                startX + (coords.right - box.getLowerLeftX()) * sx, startY + (box.getUpperRightY() - coords.bottom) * sy);
    }
}
