/*
 * Background job that fetches an ads property list from a URL given in its input data, saves it in
 * a local folder, and replaces the ads table with its entries. doWork reads the URL, file name and
 * folder path, calls the static downloadPLIST, parses the saved file as an array of dictionaries
 * and inserts one Ad per dictionary. Outcomes are reported by broadcasting an intent whose
 * "message" extra carries a status string. Offline runs only report whether any publications are
 * stored, and the worker returns success on every path, including failures.
 */
package com.quabedor.flippad.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.quabedor.flippad.R;
import com.quabedor.flippad.database.Ad;
import com.quabedor.flippad.database.DatabaseHandler;
import com.quabedor.flippad.function.Internet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class AdsService extends Worker {

    public static final String URL_ADS_PLIST = "ads_file_url";
    public static final String FILENAME_ADS = "ads_local_filename";
    public static final String FOLDER_PATH_ADS = "ads_folder_path";

    /**
     * Set at the start of each doWork from the shared DatabaseHandler instance.
     */
    DatabaseHandler dbh;

    public AdsService(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        String ads_url = getInputData().getString(URL_ADS_PLIST);
        String ads_local_filename = getInputData().getString(FILENAME_ADS);
        String ads_folder_path = getInputData().getString(FOLDER_PATH_ADS);

        NSObject[] adsObjects;

        dbh = DatabaseHandler.getInstance(getApplicationContext());

        try {
            // A failure here is only logged, and work continues.
            downloadPLIST(ads_url, ads_local_filename, ads_folder_path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (Internet.isOnline(getApplicationContext())) {
            try {
                File file_ads_local = new File(ads_folder_path + "/" + ads_local_filename);

                try {
                    if (file_ads_local.exists()) {
                        ((NSArray) PropertyListParser.parse(file_ads_local)).getArray();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // get ads
                downloadPLIST(ads_url, ads_local_filename, ads_folder_path);
                // The cast requires the root to be an array; any other root type throws
                // ClassCastException into the generic catch, leaving the ads table unchanged and
                // broadcasting nothing.
                NSArray rootArray = (NSArray) PropertyListParser.parse(file_ads_local);
                adsObjects = rootArray.getArray();

                if (adsObjects != null) {
                    // Old ads are removed before insertion so the table mirrors the latest file; a
                    // dictionary missing duration, url or link, or with a non-numeric duration,
                    // throws into the generic catch and leaves only the ads inserted before it.
                    dbh.deleteAllAds();
                    for (NSObject page : adsObjects) {
                        NSDictionary pageObj = (NSDictionary) page;
                        Ad ad = new Ad(
                                Integer.parseInt(pageObj.objectForKey("duration").toString()),
                                pageObj.objectForKey("url").toString(),
                                pageObj.objectForKey("link").toString());

                        dbh.addAD(ad);
                        Log.d("insert Ad", "insert Ad");
                    }
                    publishResults("AdsUpdated");
                }

            } catch (IOException e) {
                // An I/O failure while downloading or reading the file is reported as the
                // plist-not-found message.
                e.printStackTrace();
                publishResults(getApplicationContext().getResources().getString(R.string.plist_not_found));
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Without a connection the status depends only on whether at least one publication is
            // stored, not on the ads.
            if (dbh.getPublicationCount() >= 1) {
                publishResults(getApplicationContext().getResources().getString(R.string.plist_found));
            } else {
                publishResults(getApplicationContext().getResources().getString(R.string.plist_not_found));
            }
        }

        // Indicate whether the work finished successfully with the Result
        return Result.success();
    }

    /**
     * Any previous copy is deleted before connecting, so a failed download leaves no file behind;
     * parent folders are created as needed and the body is copied in 1 KB chunks.
     */
    public static void downloadPLIST(String plist_url, String plist_file, String plist_path) throws IOException {

        File folder_path = new File(plist_path);
        File file_path = new File(plist_path, plist_file);
        if (file_path.exists()) {
            file_path.delete();
        }

        URL url = new URL(plist_url);
        Log.d("downloading...", "plist url : " + plist_url);

        URLConnection urlConn = url.openConnection();
        //connect
        InputStream is = new BufferedInputStream(url.openStream(), 8192);

        //File Save Path
        folder_path.mkdirs();

        //set the path where we want to save the file
        FileOutputStream fos = new FileOutputStream(file_path.getPath());

        //Read File Size
        urlConn.getContentLength();

        //Create a bytes array to store the data
        byte data[] = new byte[1024];

        int byteCount;

        while ((byteCount = is.read(data)) != -1) {
            fos.write(data, 0, byteCount);
            Log.d("writing...", "writing..." + plist_url);

        }

        //close the output stream when complete //
        fos.flush();
        fos.close();
        is.close();
    }

    /**
     * Returns null instead of throwing when the file cannot be parsed or its root is not an array.
     */
    public NSObject[] parseAdsPLIST(File file) {
        NSObject[] adsObjects = null;
        try {
            NSArray rootArray = (NSArray) PropertyListParser.parse(file);
            adsObjects = rootArray.getArray();

        } catch (Exception e) {
            Log.d("Fresh ads", "Ads parsing exception : " + e);
            e.printStackTrace();
        }
        return adsObjects;
    }

    /**
     * The intent sets no action or component; only the "message" extra identifies the status.
     */
    private void publishResults(String aux_message) {
        Intent aux_intent = new Intent();
        aux_intent.putExtra("message", aux_message);
        getApplicationContext().sendBroadcast(aux_intent);
    }
}
