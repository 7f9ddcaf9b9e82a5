/*
 * Stand-in for the host, used by every Robolectric run of the app (robolectric.properties): a page of the
 * ShadowPdfRenderer stand-in, measured and drawn by the pdfium stand-in.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import com.shockwave.pdfium.util.Size;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    ShadowPdfRenderer renderer;
    int index;
    Size size;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.renderer = Shadow.extract(renderer);
        this.index = index;
        size = this.renderer.core.getPageSize(this.renderer.document, index);
    }

    @Implementation
    protected int getWidth() {
        return size.getWidth();
    }

    @Implementation
    protected int getHeight() {
        return size.getHeight();
    }

    /** Draws the page over the whole bitmap, as Android does when no clip and no transform are given (the app's call). */
    @Implementation
    protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) throws IOException {
        renderer.core.renderPageBitmap(renderer.document, bitmap, index, 0, 0, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    @Implementation
    protected void close() {
    }
}
