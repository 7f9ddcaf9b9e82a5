/*
 * Opens a PdfDocument through a supplied PdfiumCore, with an optional password; failures surface
 * as IOException.
 */
package com.quabedor.flippad.pdfviewer.source;

import android.content.Context;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.IOException;

public interface DocumentSource {
    PdfDocument createDocument(Context context, PdfiumCore core, String password) throws IOException;
}
