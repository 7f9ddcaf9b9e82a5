/*
 * Stand-in for the host, used by every Robolectric run of the app (robolectric.properties): a page of the
 * ShadowPdfRenderer stand-in, measured and drawn with pdfbox-android.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    ShadowPdfRenderer document;
    int index;
    PDRectangle box;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.document = Shadow.extract(renderer);
        this.index = index;
        box = document.document.getPage(index).getCropBox();
    }

    @Implementation
    protected int getWidth() {
        return Math.round(box.getWidth());
    }

    @Implementation
    protected int getHeight() {
        return Math.round(box.getHeight());
    }

    /** Draws the page over the whole bitmap, as Android does when no clip and no transform are given (the app's call). */
    @Implementation
    protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) throws IOException {
        Bitmap page = document.renderer.renderImage(index, bitmap.getWidth() / box.getWidth());
        new Canvas(bitmap).drawBitmap(page, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        page.recycle();
    }

    @Implementation
    protected void close() {
    }
}
