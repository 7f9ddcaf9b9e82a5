/*
 * Mirrors the feed images listed in the database into the FeedImages folder under the app's files
 * directory. When the device is online, doWork downloads each URL whose file is not yet present.
 * It then deletes every file in the folder whose name the database does not list. Offline, nothing
 * is touched and the worker still reports success.
 */
package com.quabedor.flippad.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quabedor.flippad.database.DatabaseHandler;
import com.quabedor.flippad.function.Internet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class FeedImagesSyncService extends Worker {

    DatabaseHandler dbh;
    SQLiteDatabase db;

    public FeedImagesSyncService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        // Sets up the shared database handler and opens it before the queries below.
        dbh = new DatabaseHandler(getApplicationContext());
        DatabaseHandler.initializeInstance(dbh, getApplicationContext());
        db = DatabaseHandler.getInstance(getApplicationContext()).openDatabase();

        List<String> feedUrls = dbh.getAllFeedImages();

        if (Internet.isOnline(getApplicationContext())) {
            String fileRoot = getApplicationContext().getFilesDir().toString();
            File fileimages = new File(fileRoot, "FeedImages");

            if (!fileimages.exists()) {
                fileimages.mkdirs();
            }

            for (String url : feedUrls) {
                try {
                    String fileName = url.substring(url.lastIndexOf('/') + 1);
                    File outputFile = new File(fileimages, fileName);
                    if (!outputFile.exists()) {
                        URL imageURL = new URL(url);
                        imageURL.openConnection();

                        InputStream is = new BufferedInputStream(imageURL.openStream(), 8192);
                        // Written under another name and renamed when whole, so that a list row
                        // never takes a file still being written for a finished image.
                        File partFile = new File(fileimages, fileName + ".part");
                        FileOutputStream fos = new FileOutputStream(partFile.getPath());
                        int count;
                        final int BUFFER_SIZE = 1024;
                        byte[] buf = new byte[BUFFER_SIZE];


                        while ((count = is.read(buf)) != -1) {
                            fos.write(buf, 0, count);
                        }

                        System.out.println(fileName + "did write");
                        fos.flush();
                        fos.close();
                        is.close();
                        partFile.renameTo(outputFile);
                    }
                } catch (MalformedURLException e) {
                    // A failed download is logged, its partial file deleted so that the next run
                    // fetches it again, and the loop moves on to the next URL.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    new File(fileimages, url.substring(url.lastIndexOf('/') + 1) + ".part").delete();
                }
            }

            // delete feed images on device but not in sqlite database
            List<String> feedNames = dbh.getAllFeedImagesNames();
            // Any file whose name is not in the database list is removed, including a leftover
            // .part file unless its name is listed.
            File[] deviceFiles = fileimages.listFiles();
            for (File currentFile : deviceFiles) {
                if (!feedNames.contains(currentFile.getName())) {
                    if (currentFile.delete()) {
                        System.out.println("Feed image deleted : " + currentFile.getName());
                    }
                }
            }
        }
        // Success is reported even when downloads failed; the next run fetches whichever files are
        // still missing.
        return Result.success();
    }
}
