/*
 * Stand-in for the host, used by every Robolectric run of the app (robolectric.properties): Android's PdfRenderer
 * needs its native pdfium (libpdfclient), which Robolectric lacks. Pages are measured and drawn with pdfbox-android,
 * as the pdfium stand-in does.
 */
package host;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject PdfRenderer real;
    PDDocument document;
    PDFRenderer renderer;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor fd) throws IOException {
        document = PDDocument.load(new FileInputStream(fd.getFileDescriptor()));
        renderer = new PDFRenderer(document);
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, from(PdfRenderer.class, real), from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }
}
