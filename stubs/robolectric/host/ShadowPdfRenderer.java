/*
 * Stand-in for the host, used by every Robolectric run of the app (robolectric.properties): Android's PdfRenderer
 * needs its native pdfium (libpdfclient), which Robolectric lacks. It hands on to the pdfium stand-in
 * (stubs/java/com/shockwave/pdfium), which opens, measures and draws pages with pdfbox-android.
 */
package host;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject PdfRenderer real;
    PdfiumCore core;
    PdfDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor fd) throws IOException {
        core = new PdfiumCore(RuntimeEnvironment.getApplication());
        document = core.newDocument(fd, null);
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, from(PdfRenderer.class, real), from(int.class, index));
    }

    /** Closes the descriptor too, as Android does. */
    @Implementation
    protected void close() {
        core.closeDocument(document);
    }
}
