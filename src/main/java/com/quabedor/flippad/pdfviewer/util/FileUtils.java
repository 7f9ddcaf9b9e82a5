/*
 * Copies a bundled asset into the app cache directory so it can be opened as an ordinary file.
 */
package com.quabedor.flippad.pdfviewer.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    private FileUtils() {
    }

    public static File fileFromAsset(Context context, String assetName) throws IOException {
        // The target name is the asset name plus "-pdfview.pdf", so "docs/a.pdf" lands at
        // cache/docs/a.pdf-pdfview.pdf and is overwritten on every call.
        File outFile = new File(context.getCacheDir(), assetName + "-pdfview.pdf");

        if (assetName.contains("/")) {
            outFile.getParentFile().mkdirs();
        }

        copy(context.getAssets().open(assetName), outFile);
        return outFile;
    }

    public static void copy(InputStream inputStream, File output) throws IOException {
        OutputStream out = null;

        try {
            out = new FileOutputStream(output);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // Nested finally blocks close the output even when closing the input throws, so both
            // streams are closed whether or not copying succeeded.
            try {
                if (inputStream != null) inputStream.close();
            } finally {
                if (out != null) out.close();
            }
        }
    }
}
