/*
 * Refreshes the local publication catalogue and its per-page link areas from two remote property
 * lists, then broadcasts a status message. doWork reads URLs and file names from the input data
 * and keeps the previously stored publication list. It downloads both lists and rebuilds the
 * publication table only when the new array differs from the old one; the URI table is rebuilt
 * whenever both downloads succeed. Parsing copies each dictionary into the catalog_ or uri_
 * fields, and insertInPublication or inserInURI turns the current field values into one database
 * row. Offline, or after a download failure, the broadcast only reports whether publications are
 * already stored.
 */
package com.quabedor.flippad.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.quabedor.flippad.R;
import com.quabedor.flippad.activity.main.SplashActivity;
import com.quabedor.flippad.database.DatabaseHandler;
import com.quabedor.flippad.database.Publication;
import com.quabedor.flippad.database.URI;
import com.quabedor.flippad.function.ImageDisplay;
import com.quabedor.flippad.function.Internet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Map;

/**
 * Runs as a WorkManager worker. Every path through doWork returns Result.success, so callers learn
 * the outcome only from the broadcast.
 */
public class PlistService extends Worker
{
    public static String PACKAGE_NAME = "com.quabedor.flippad.splashactivity";
    /**
     * Action of the status broadcast. It reuses SplashActivity's constant, so a receiver
     * registered for that action gets these messages.
     */
    public static final String NOTIFICATION = SplashActivity.PACKAGE_NAME;

    /**
     * Values of the link area being parsed. parseUriPLIST fills them and inserInURI reads them.
     * They are not cleared between entries, so a key absent from one entry keeps the value from
     * the entry before.
     */
    private String uri_idpublication;
    private int uri_page;
    private String uri_function;
    private float uri_x, uri_y, uri_width, uri_height;

    /**
     * Per-entry publication values shared between getPublicationPlistData, which fills them one
     * dictionary at a time, and insertInPublication, which copies them into a Publication.
     */
    private String catalog_inappid, catalog_title, catalog_subtitle, catalog_description,
            catalog_categories, catalog_downloadurl, catalog_coverurl, catalog_sampleurl, catalog_slug,
            data_feed_url, catalog_supporturl;
    private float catalog_price;
    private int catalog_pages, catalog_release, issue_area, catalog_index, catalog_searching,
            catalog_bookmark, catalog_sharing, catalog_iphonedoublepageenable, catalog_ipaddoublepageenable,
            catalog_landscapemode;
    /**
     * The NSDate fields hold the parsed plist objects. The _time fields hold the values after
     * dbh.convertMillis, and those are what the Publication receives.
     */
    private NSDate catalog_date, catalog_releasedate;
    private long catalog_date_time, catalog_releasedate_time;

    /**
     * Download URLs, folder and file names from the input data, plus the two full paths built from
     * them. downloadPLIST writes to the same files, so parsing these paths after the download
     * reads the new content.
     */
    private String plist_publication_url , plist_uri_url , folder_path, plist_publication_local, plist_uri_local, plist_publication_path, plist_uri_path;
    /**
     * MESSAGE is the broadcast extra key; the other constants are the input-data keys doWork
     * reads, which the code enqueuing this worker must use.
     */
    public static final String MESSAGE = "message";
    public static final String FOLDERPATH = "filepath";
    public static final String FILENAME_PUBLICATION = "filenamepublication";
    public static final String FILENAME_URI = "filenameuri";
    public static final String URL_PUBLICATION_PLIST ="urlpublicationpath";
    public static final String URL_URI_PLIST = "urluripath";
    /**
     * Elements of the stored publication list as they were before this run's download, or null
     * when no readable list existed.
     */
    private NSObject[] oldArray;
    /**
     * Assigned at the start of doWork; the insert methods use it, so they depend on doWork having
     * run first.
     */
    DatabaseHandler dbh;

    public PlistService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super( context, workerParams );
    }

    @NonNull
    @Override
    public Result doWork() {
        plist_publication_url = getInputData().getString(URL_PUBLICATION_PLIST);
        plist_uri_url = getInputData().getString(URL_URI_PLIST);
        folder_path = getInputData().getString(FOLDERPATH);
        plist_publication_local = getInputData().getString(FILENAME_PUBLICATION);
        plist_uri_local = getInputData().getString(FILENAME_URI);
        // For example, folder "dir" and name "a.plist" give "dir/a.plist", the same file
        // downloadPLIST creates with new File(folder, name).
        plist_publication_path = folder_path + "/" + plist_publication_local;
        plist_uri_path = folder_path + "/" + plist_uri_local;
        dbh = DatabaseHandler.getInstance(getApplicationContext());

        // Offline, the stored catalogue is left untouched and only its presence is reported.
        if (Internet.isOnline(getApplicationContext())) {
            Log.d("shit", plist_publication_url);
            try {
                File publication_file = new File(plist_publication_path);
                try {
                    // The old list must be read here, before downloadPLIST, because the download
                    // deletes the existing file before writing the new one. A parse failure only
                    // leaves oldArray null, which later forces a rebuild.
                    if (publication_file.exists()) {
                        NSArray nsArray = (NSArray) PropertyListParser.parse(publication_file);
                        oldArray = nsArray.getArray();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                File uri_file = new File(plist_uri_path);

                try {
                    downloadPLIST(plist_publication_url, plist_publication_local, folder_path);
                } catch (Exception e) {
                    Log.d("Chiasse", e.toString());
                    e.printStackTrace();
                    // A failed catalogue download keeps the stored publications, as below
                    throw e;
                }
                // The URI list is fetched only after the publication list succeeded. An
                // IOException here also goes to the handler below, skipping both table updates.
                downloadPLIST(plist_uri_url, plist_uri_local, folder_path);

                NSObject[] NSObjects = parsePublicationPLIST(publication_file);
                // Arrays.equals compares element by element using the plist objects' equals.
                // Because Arrays.equals(null, null) is true, the oldArray null check is what sends
                // a first run into the rebuild branch.
                if (Arrays.equals(NSObjects, oldArray) && oldArray != null) {
                    // Unchanged list: nothing is written. The plist_found message is sent only
                    // when at least one publication is stored; with zero rows nothing is
                    // broadcast.
                    if (dbh.getPublicationCount() >= 1) {
                        publishResults(getApplicationContext().getResources().getString(R.string.plist_found));
                    }
                } else {
                    // Changed list: the table is emptied first so that publications removed from
                    // the list do not remain. download_finish is sent even if an entry failed,
                    // because getPublicationPlistData catches its own exceptions.
                    dbh.deleteAllPublications();
                    getPublicationPlistData(NSObjects);
                    publishResults(getApplicationContext().getResources().getString(R.string.download_finish));
                }

                // URIs are replaced on this path whether or not the publication list changed.
                dbh.deleteAllURIs();
                parseUriPLIST(uri_file);

            } catch (IOException e) {
                e.printStackTrace();
                if (dbh.getPublicationCount() >= 1) {
                    publishResults(getApplicationContext().getResources().getString(R.string.plist_found));
                }
                else {
                    publishResults(getApplicationContext().getResources().getString(R.string.plist_not_found));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            if (dbh.getPublicationCount() >= 1) {
                publishResults(getApplicationContext().getResources().getString(R.string.plist_found));
            } else {
                publishResults(getApplicationContext().getResources().getString(R.string.plist_not_found));
            }
        }
        return Result.success();
    }

    /**
     * Sends msg as the MESSAGE extra of a broadcast with the NOTIFICATION action; no target
     * package is set on the intent.
     */
    private void publishResults(String msg) {
        Intent intent = new Intent( NOTIFICATION );
        intent.putExtra( MESSAGE, msg );
        getApplicationContext().sendBroadcast( intent );
    }

    /**
     * Replaces folder_path/filename with the body fetched from the URL. The folder is created if
     * missing, and the stream is copied through an 8192-byte buffer in 1024-byte reads. Any
     * IOException propagates to the caller.
     */
    public static void downloadPLIST(String publication_plist_url, String filename, String folder_path) throws IOException {
        int count;
        File folder = new File(folder_path);
        File file = new File(folder_path, filename);
        // The delete happens before any network read, so a failed download leaves no file at this
        // path.
        if (file.exists())
            file.delete();
        URL url = new URL(publication_plist_url);
        URLConnection connection = url.openConnection();

        // download the file
        InputStream input = new BufferedInputStream(url.openStream(), 8192);
        // Output stream
        folder.mkdirs();
        OutputStream output = new FileOutputStream(file.getPath());
        connection.getContentLength();

        byte data[] = new byte[1024];

        // read returns -1 at end of stream. Each write copies only the count bytes actually read,
        // so a final read of 300 bytes writes 300, not 1024.
        while ((count = input.read(data)) != -1) {
            output.write(data, 0, count);
        }

        output.flush();
        output.close();
        input.close();
    }

    /**
     * Returns the elements of the file's root array. It returns null when the file is missing or
     * unreadable, or when its root is not an array, since the failed cast is caught too.
     */
    public static NSObject[] parsePublicationPLIST(File publication_file) {
        NSObject[] downloaded_array = null;
        try {
            NSArray nsArray = (NSArray) PropertyListParser.parse(publication_file);
            downloaded_array = nsArray.getArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return downloaded_array;
    }

    /**
     * Inserts one publication row per dictionary, in array order. Any exception (a non-dictionary
     * element, a non-numeric Price or Pages, a null array) leaves the loop. Entries after it are
     * not inserted, while rows already added stay.
     */
    public void getPublicationPlistData(NSObject[] downloaded_array){

        try {
            for (NSObject aDownloadedArray : downloaded_array) {
                NSDictionary nsdico = (NSDictionary) aDownloadedArray;
                // Each entry starts without these values, so a key it lacks does not keep the previous entry's
                catalog_title = catalog_subtitle = catalog_description = catalog_downloadurl = catalog_coverurl =
                        catalog_sampleurl = data_feed_url = catalog_supporturl = null;
                catalog_releasedate_time = catalog_pages = catalog_index = catalog_searching = catalog_bookmark = catalog_sharing =
                        catalog_iphonedoublepageenable = catalog_ipaddoublepageenable = catalog_landscapemode = 0;
                if (nsdico.containsKey("ID"))
                    catalog_inappid = nsdico.objectForKey("ID").toString();

                if (nsdico.containsKey("Title"))
                    catalog_title = nsdico.objectForKey("Title").toString();

                if (nsdico.containsKey("Subtitle"))
                    catalog_subtitle = nsdico.objectForKey("Subtitle").toString();

                // Price and Pages are parsed from their text form, so values like "2.99" or "12"
                // work. Non-numeric text throws out of the whole loop.
                if (nsdico.containsKey("Price"))
                    catalog_price = Float.parseFloat(nsdico.objectForKey("Price").toString());

                if (nsdico.containsKey("Pages"))
                    catalog_pages = Integer.parseInt(nsdico.objectForKey("Pages").toString());

                if (nsdico.containsKey("Category"))
                    catalog_categories = nsdico.objectForKey("Category").toString();

                // An empty value or the text "null" gives 0; any other text must be an integer.
                if (nsdico.containsKey("Area")) {
                    if (!nsdico.objectForKey("Area").toString().equals(""))
                        if (!nsdico.objectForKey("Area").toString().equals("null"))
                            issue_area = Integer.parseInt(nsdico.objectForKey("Area").toString());
                        else
                            issue_area = 0;
                    else
                        issue_area = 0;
                }
                // Date must be an NSDate or the cast throws. Its epoch milliseconds pass through
                // dbh.convertMillis before storage.
                if (nsdico.containsKey("Date")) {
                    catalog_date = (NSDate) nsdico.objectForKey("Date");
                    catalog_date_time = catalog_date.getDate().getTime();
                    catalog_date_time = dbh.convertMillis(catalog_date_time);
                }

                // Release date may be an NSDate, used through its milliseconds, or an NSNumber
                // taken as is; both then pass through convertMillis. Any other type leaves the 0
                // set at the start of the entry.
                if (nsdico.containsKey("Release date")) {
                    if (nsdico.objectForKey("Release date").getClass().equals(NSDate.class)) {
                        catalog_releasedate = (NSDate) nsdico.objectForKey("Release date");
                        catalog_releasedate_time = catalog_releasedate.getDate().getTime();
                        catalog_releasedate_time = dbh.convertMillis(catalog_releasedate_time);
                    }
                    else if(nsdico.objectForKey("Release date").getClass().equals(NSNumber.class)){
                        catalog_releasedate_time = ((NSNumber) nsdico.objectForKey("Release date")).longValue();
                        catalog_releasedate_time = dbh.convertMillis(catalog_releasedate_time);
                    }
                }
                if (nsdico.containsKey("Support URL"))
                    catalog_supporturl = nsdico.objectForKey("Support URL").toString();

                if (nsdico.containsKey("Description"))
                    catalog_description = nsdico.objectForKey("Description").toString();

                // Flags are stored as 1 or 0. Boolean.parseBoolean gives true only for the text
                // "true" in any letter case, so every other value becomes 0.
                if (nsdico.containsKey("Index")) {
                    if (Boolean.parseBoolean(nsdico.objectForKey("Index").toString())) {
                        catalog_index = 1;
                    } else {
                        catalog_index = 0;
                    }
                }

                if (nsdico.containsKey("Searching")) {
                    if (Boolean.parseBoolean(nsdico.objectForKey("Searching").toString())) {
                        catalog_searching = 1;
                    } else {
                        catalog_searching = 0;
                    }
                }

                if (nsdico.containsKey("Bookmarks")) {
                    if (Boolean.parseBoolean(nsdico.objectForKey("Bookmarks").toString())) {
                        catalog_bookmark = 1;
                    } else {
                        catalog_bookmark = 0;
                    }
                }

                if (nsdico.containsKey("Sharing")) {
                    if (Boolean.parseBoolean(nsdico.objectForKey("Sharing").toString())) {
                        catalog_sharing = 1;
                    } else {
                        catalog_sharing = 0;
                    }
                }

                if (nsdico.containsKey("iPhone DoublePages enabled")) {
                    if (Boolean.parseBoolean(nsdico.objectForKey("iPhone DoublePages enabled").toString()))
                        catalog_iphonedoublepageenable = 1;
                    else
                        catalog_iphonedoublepageenable = 0;
                }

                if (nsdico.containsKey("iPad DoublePages enabled")) {
                    if (Boolean.parseBoolean(nsdico.objectForKey("iPad DoublePages enabled").toString()))
                        catalog_ipaddoublepageenable = 1;
                    else
                        catalog_ipaddoublepageenable = 0;
                }

                if (nsdico.containsKey("Landscape mode")) {
                    if (Boolean.parseBoolean(nsdico.objectForKey("Landscape mode").toString()))
                        catalog_landscapemode = 1;
                    else
                        catalog_landscapemode = 0;
                }

                // Sample, Cover and Download URL fall back to the empty string instead of null.
                // The download URL must not be null, because the slug is cut from it below.
                if (nsdico.containsKey("Sample URL"))
                    catalog_sampleurl = nsdico.objectForKey("Sample URL").toString();

                if (catalog_sampleurl == null)
                    catalog_sampleurl = "";

                if (nsdico.containsKey("Cover URL"))
                    catalog_coverurl = nsdico.objectForKey("Cover URL").toString();

                if (catalog_coverurl == null)
                    catalog_coverurl = "";

                if (nsdico.containsKey("Download URL"))
                    catalog_downloadurl = nsdico.objectForKey("Download URL").toString();

                if (catalog_downloadurl == null)
                    catalog_downloadurl = "";

                // Data Flux URL stays null when the key is absent.
                if (nsdico.containsKey("Data Flux URL"))
                    data_feed_url = nsdico.objectForKey("Data Flux URL").toString();

                if (nsdico.containsKey("Release")) {
                    if (Boolean.parseBoolean(nsdico.objectForKey("Release").toString()))
                        catalog_release = 1;
                    else
                        catalog_release = 0;
                }

                // The slug is the last segment of the download URL, without its extension if it has one
                catalog_slug = catalog_downloadurl.substring(catalog_downloadurl.lastIndexOf("/") + 1);
                // Example: a download URL ending in "/mag12.pdf" first yields "mag12.pdf". The
                // split gives the same last segment, and cutting at the last dot leaves "mag12".
                // Without a dot, the first value is kept.
                String[] downloadUrlParts = catalog_downloadurl.split("/");
                String slugWithExtension = downloadUrlParts[downloadUrlParts.length-1];
                if (slugWithExtension.lastIndexOf('.') >= 0)
                    catalog_slug = slugWithExtension.substring(0, slugWithExtension.lastIndexOf('.'));

                // Inserts whatever the fields hold now, so everything this entry needs must be set
                // by this point.
                this.insertInPublication();
            }

            // When the app_type resource equals "3", covers are downloaded for the last
            // publication of the categories named by cat_first_tab and cat_second_tab. This runs
            // after the loop, so it sees the rows just inserted.
            if (getApplicationContext().getResources().getString(R.string.app_type).equals("3")) {
                ImageDisplay imageDisplay = new ImageDisplay();
                imageDisplay.downloadCover(dbh.getLastPublicationInCategory(getApplicationContext().getResources().getString(R.string.cat_first_tab)).getCoverurl(), getApplicationContext());
                imageDisplay.downloadCover(dbh.getLastPublicationInCategory(getApplicationContext().getResources().getString(R.string.cat_second_tab)).getCoverurl(), getApplicationContext());
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Expects a root dictionary keyed by publication id. Each value is a dictionary keyed by page
     * number, and each page holds an array of dictionaries with function, x, y, width and height.
     * One URI row is added per inner dictionary, and top-level values that are not dictionaries
     * are skipped. The rows are the output; the method returns null on every path.
     */
    public NSObject[] parseUriPLIST(File uri_file) {
        NSObject[] downloaded_array = null;
        try {
            NSDictionary nsdico = (NSDictionary) PropertyListParser.parse(uri_file);
            Map<String, NSObject> nsdicouri = nsdico.getHashMap();
            for (Map.Entry<String, NSObject> entreuri : nsdicouri.entrySet()) {
                uri_idpublication = entreuri.getKey();
                if (entreuri.getValue().getClass().equals(NSDictionary.class)) {
                    NSDictionary nsdicouriv2 = (NSDictionary) entreuri.getValue();
                    for (Map.Entry<String, NSObject> entreurik3 : nsdicouriv2.entrySet()) {
                        // Page keys must be integer text such as "3". A non-numeric key, a page
                        // value that is not an array, or an unparsable coordinate throws and stops
                        // the whole walk, keeping rows already added.
                        uri_page = Integer.parseInt(entreurik3.getKey());
                        NSArray nsarrayuri2 = (NSArray) entreurik3.getValue();
                        downloaded_array = nsarrayuri2.getArray();
                        for (NSObject aDownloadedArray : downloaded_array) {
                            NSDictionary nsdico2 = (NSDictionary) aDownloadedArray;
                            if (nsdico2.containsKey("function"))
                                uri_function = nsdico2.objectForKey("function").toString();

                            if (nsdico2.containsKey("x"))
                                uri_x = Float.parseFloat(nsdico2.objectForKey("x").toString());

                            if (nsdico2.containsKey("y"))
                                uri_y = Float.parseFloat(nsdico2.objectForKey("y").toString());

                            if (nsdico2.containsKey("width"))
                                uri_width = Float.parseFloat(nsdico2.objectForKey("width").toString());

                            if (nsdico2.containsKey("height"))
                                uri_height = Float.parseFloat(nsdico2.objectForKey("height").toString());

                            inserInURI();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Builds a Publication from the current field values in its constructor's order and stores it
     * through dbh.
     */
    public void insertInPublication() {
        Publication publication = new Publication(catalog_inappid, catalog_title, catalog_subtitle,
                catalog_price, catalog_pages, catalog_categories, issue_area, catalog_date_time,
                catalog_releasedate_time, catalog_supporturl, catalog_description, catalog_index,
                catalog_searching, catalog_bookmark, catalog_sharing, catalog_iphonedoublepageenable,
                catalog_ipaddoublepageenable, catalog_landscapemode, catalog_sampleurl, catalog_coverurl,
                catalog_downloadurl, data_feed_url, catalog_slug, catalog_release);
        dbh.addPublication(publication);
        Log.d("Prout", "insert : " + catalog_inappid);
    }


    /**
     * Builds a URI row from the current uri_ fields and stores it through dbh.
     */
    public void inserInURI() {
        URI uri = new URI(uri_idpublication, uri_page, uri_function, uri_x, uri_y, uri_width, uri_height);
        dbh.addUri(uri);
    }
}
