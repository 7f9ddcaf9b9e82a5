/*
 * Downloads a cover image into a covers folder inside the app's private files directory, with
 * folder names read from string resources. For URLs under one fixed storage prefix, only the text
 * after the prefix is URL-encoded before the request is made. The saved file name is the raw text
 * after the last slash of the original URL. The url, suffixe and hosturl fields are overwritten on
 * each call.
 */
package com.quabedor.flippad.function;

import android.content.Context;
import android.util.Log;

import com.quabedor.flippad.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class ImageDisplay {
    URL url = null;
    String suffixe;
    String hosturl;

    public void downloadCover(String cover, Context mContext) throws IOException {
        Log.d("URL", cover);

        // Reset so that a value left by an earlier call cannot select the encoded branch.
        suffixe = null;
        try {
            if (cover.startsWith("http://s3.amazonaws.com/sample-bucket/")){
                suffixe = cover.replace("http://s3.amazonaws.com/sample-bucket/", "");
                hosturl = cover.replace(suffixe, "");
                // URLEncoder also encodes slashes and spaces, so "covers/a b.jpg" becomes
                // "covers%2Fa+b.jpg", a single path segment after the prefix.
                suffixe = URLEncoder.encode(suffixe, "UTF-8");
            }
            if (suffixe != null){
                url = new URL(hosturl + suffixe);
            } else {
                url = new URL(cover);
            }

        } catch (MalformedURLException e) {
            // A malformed URL ends the call quietly, with no file created.
            e.printStackTrace();
            return;
        }

        InputStream is = null;
        OutputStream os = null;

        try {
            // Uses the unencoded URL, so the stored name matches the original text; with no slash,
            // lastIndexOf gives -1 and the whole string is used.
            String filename = cover.substring(cover.lastIndexOf('/') + 1);
            File internalCoverPath = new File(mContext.getApplicationContext().getFilesDir().toString() + File.separator + mContext.getResources().getString(R.string.dl_foldername) + File.separator + mContext.getResources().getString(R.string.dl_foldercovers));
            internalCoverPath.mkdirs();
            File file = new File(internalCoverPath, filename);

            // I/O failures from here on propagate to the caller after the finally block closes
            // whatever was opened.
            URLConnection connection = url.openConnection();
            is = connection.getInputStream();
            os = new FileOutputStream(file);

            byte[] data = new byte[1024];
            int length;
            while ((length = is.read(data)) != -1) {
                os.write(data, 0, length);
            }
        } finally {
            if (os != null){
                os.close();
            }
            if (is != null){
                is.close();
            }
        }
    }
}
