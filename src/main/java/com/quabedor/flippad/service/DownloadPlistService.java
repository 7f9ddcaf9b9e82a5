/*
 * Background job that makes a publication's page list available offline. doWork derives a local
 * folder from the app files directory, publication slug and type; if that folder exists it only
 * reports that the file is opening. Otherwise, when online, it downloads the plist into the folder
 * while broadcasting percent progress, parses it as an XML property list and stores the page URLs
 * through DatabaseHandler; when offline it reports based on the pages already stored.
 * getPublicationPlistData reads publication_id and publication_type set by doWork, so doWork must
 * run first. Every status goes out as a broadcast carrying the message and slug.
 */
package com.quabedor.flippad.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.XMLPropertyListParser;
import com.quabedor.flippad.R;
import com.quabedor.flippad.database.DatabaseHandler;
import com.quabedor.flippad.database.Publication;
import com.quabedor.flippad.function.Internet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DownloadPlistService extends Worker {

    public static final String URL = "url";
    static final String PUBLICATION_ID = "publication_id";
    public static final String PUBLICATION_SLUG = "publication_slug";
    public static final String PUBLICATION_TYPE = "publication_type";
    public static final String PUBLICATION = "publication";
    public static final String MESSAGE = "message";
    public static final String NOTIFICATION = "";

    DatabaseHandler dbh;
    private static Publication publication;
    private String publication_id;
    /**
     * Static, so it is shared by all instances, and publishResults sends the slug of the most
     * recently started run.
     */
    private static String publication_slug;
    private String publication_type;

    private NotificationManager nm;
    public static String PACKAGE_NAME = "quabedor.flippad.publicationdescription";

    public DownloadPlistService(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        try {
            String plist_url = getInputData().getString(URL);
            publication_id = getInputData().getString(PUBLICATION_ID);
            publication_slug = getInputData().getString(PUBLICATION_SLUG);
            publication_type = getInputData().getString(PUBLICATION_TYPE);

            // Resolves to filesDir/<dl_foldername>/<dl_folderdocs>/<slug>/<type>, giving each
            // publication type its own folder.
            String folder_path = context.getFilesDir().toString() + File.separator +
                    context.getResources().getString(R.string.dl_foldername) + File.separator +
                    context.getResources().getString(R.string.dl_folderdocs) + File.separator +
                    publication_slug + File.separator + publication_type;

            File folder = new File(folder_path);
            Log.d("SPLIT", "folder_path | " + folder_path);

            // ======================= PLIST ====================
            // plist_page_filename
            File plist_file = new File(plist_url);
            String plist_page_filename = plist_file.getAbsolutePath()
                    .substring(plist_file.getAbsolutePath()
                            .lastIndexOf(File.separator) + 1);
            Log.d("SPLIT", "plist_page_filename | " + plist_page_filename + " | exists : " + folder.exists());

            String file_page_path = folder_path + "/" + plist_page_filename;

            dbh = DatabaseHandler.getInstance(context);

            File file;

            // An existing folder is treated as a finished download, and nothing is fetched again.
            if (folder.exists()) {
                publishResults(context.getResources().getString(R.string.opening_file));
            } else if (Internet.isOnline(context)) {
                try {
                    file = new File(folder_path, plist_page_filename);

                    publishResults(context.getResources().getString(R.string.download_progress));

                    URL url = new URL(plist_url);
                    URLConnection urlConn = url.openConnection();

                    //connect
                    InputStream is = new BufferedInputStream(url.openStream(), 8192);

                    //File Save Path
                    folder.mkdirs();

                    //set the path where we want to save the file
                    FileOutputStream fos = new FileOutputStream(file.getPath());

                    //Read File Size
                    int file_size = urlConn.getContentLength();

                    //Create a bytes array to store the data
                    byte data[] = new byte[1024];

                    long byteCount = 0;
                    long progress = 0;
                    int last_per = 0;

                    while ((byteCount = is.read(data)) != -1) {
                        progress += byteCount;
                        // Progress is a whole percentage of the reported length: 512 of 2048 bytes
                        // gives 25. A broadcast goes out after every 1 KB read, even when the
                        // value has not changed.
                        int per = (int) (progress * 100L / file_size);
                        publishResults("" + per);

                        fos.write(data, 0, (int) byteCount);

                        if (last_per != per) {
                            last_per = per;
                        }
                    }

                    //close the output stream when complete //
                    fos.flush();
                    fos.close();
                    is.close();

                    // PLIST Publication //
                    Log.d("PLISTURL", "Publication PLIST : " + plist_url);
                    // If parsing fails the array is null; getPublicationPlistData then catches the
                    // resulting exception and stores no pages, and the opening message is still
                    // sent.
                    NSObject[] publicationPLIST = parsePublicationPLIST(file);
                    getPublicationPlistData(publicationPLIST);

                    publishResults(context.getResources().getString(R.string.opening_file));

                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed download leaves no folder, so that the next run downloads again
                    new File(folder_path, plist_page_filename).delete();
                    folder.delete();
                    publishResults(context.getResources().getString(R.string.plist_not_found));
                }

            } else {
                // Offline fallback: stored pages for this id mean the publication can still be
                // shown.
                if (dbh.countPages(publication_id) >= 1) {
                    publishResults(context.getResources().getString(R.string.plist_found));
                } else {
                    publishResults(context.getResources().getString(R.string.no_internet_title));
                }
            }

            // Handled outcomes, including a not-found download, all count as success; only an
            // unexpected throwable, such as the one from a missing URL in the input, yields
            // failure.
            return Result.success();
        } catch (Throwable t) {
            return Result.failure();
        }
    }

    /**
     * Uses the XML parser only and expects an array root; any parse error or other root type
     * returns null.
     */
    public static NSObject[] parsePublicationPLIST(File file) {
        NSObject[] objects = null;
        try {
            NSArray rootArray = (NSArray) XMLPropertyListParser.parse(file);
            objects = rootArray.getArray();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return objects;
    }

    /**
     * Reads the first array element as a dictionary whose keys are "1" to n, where n is its key
     * count, and adds pages in that numeric order; a gap in the numbering or a non-dictionary
     * element throws and is caught, so nothing is stored.
     */
    public void getPublicationPlistData(NSObject[] objects) {
        try {
            ArrayList<String> pages = new ArrayList<>();

            NSDictionary root = (NSDictionary) objects[0];
            for (int i = 1; i <= root.allKeys().length; i++) {
                String aux_str = root.objectForKey("" + i).toString();
                // URLs on the bucket's virtual-hosted domain are rewritten to path style: the
                // bucket name moves from the host into the first path segment on the shared S3
                // host.
                if (aux_str.startsWith("https://flippad_applications.s3.amazonaws.com")) {
                    aux_str = aux_str.replace("https://flippad_applications.s3.amazonaws.com/", "https://s3.amazonaws.com/flippad_applications/");
                }
                pages.add(aux_str);
            }

            dbh.addPagePublication(pages, this.publication_id, this.publication_type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each broadcast carries the status message, the shared slug and the static publication field.
     */
    public void publishResults(String aux_message) {
        Intent aux_intent = new Intent(NOTIFICATION);
        aux_intent.putExtra(MESSAGE, aux_message);
        aux_intent.putExtra(PUBLICATION_SLUG, publication_slug);
        aux_intent.putExtra(PUBLICATION, publication);
        getApplicationContext().sendBroadcast(aux_intent);
    }
}
