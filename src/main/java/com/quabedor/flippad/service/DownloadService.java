/*
 * Downloads a publication file inside a WorkManager worker, then either extracts it when it is a
 * zip or reports a PDF as ready to open. doWork reads the paths from the input data and clears the
 * target folder. It streams the bytes into a .tmp file, renames that file to its final name, and
 * then branches on the extension. Progress and outcome reach the UI as broadcasts through
 * publishResults, each tagged with the publication id. A progress notification is also shown when
 * the notifications_download string resource is "1". unZipTask reads folder fields that doWork
 * sets, so it is only meaningful when called from doWork.
 */
package com.quabedor.flippad.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quabedor.flippad.Flippad;
import com.quabedor.flippad.R;
import com.quabedor.flippad.activity.main.SplashActivity;
import com.quabedor.flippad.activity.main.multi.PublicationDescription;
import com.quabedor.flippad.database.DatabaseHandler;
import com.quabedor.flippad.function.Decompress;
import com.quabedor.flippad.function.Internet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends Worker {

    public static String PACKAGE_NAME = "quabedor.flippad.splashactivity";

    NotificationCompat.Builder builder;
    private NotificationManager nm;

    /**
     * Keys of the WorkManager input data read at the start of doWork; the code that enqueues this
     * worker must use the same keys.
     */
    public static final String ISEXTRACT = "checkextract";
    public static final String EXTRACT = "extractpath";
    public static final String URL = "urlpath";
    public static final String FOLDERPATH = "filepath";
    public static final String FILENAME = "filename";
    public static final String PUBLICATION_TITLE = "publication_title";
    public static final String PUBLICATION_SUBTITLE = "publication_subtitle";
    public static final String PUBLICATION_ID = "publication_id";

    /**
     * Extra key for the status text in every broadcast sent by publishResults.
     */
    public static final String MESSAGE = "message";

    /**
     * Action of the status broadcasts, so a receiver must register for SplashActivity.PACKAGE_NAME
     * to get them.
     */
    public static final String NOTIFICATION = SplashActivity.PACKAGE_NAME;

    /**
     * Filled by doWork from the input data; unZipTask later reads folder_path and folder_full_path
     * from here instead of taking them as parameters.
     */
    String extract_path,url_path, folder_path, file_name, temp_folder_path, folder_full_path, file_path;
    String PublicationTitle, PublicationSubtitle;

    boolean is_extract;
    /**
     * Byte counters for the progress loop, reset before each download; totalSize holds the
     * server's Content-Length.
     */
    int totalSize = 0;
    int progressSize = 0;
    int progressPercent = 0;

    /**
     * Set by unZipTask to the folder's entries after extraction.
     */
    File[] listefichiers;

    DatabaseHandler dbh;

    private FirebaseAnalytics mFirebaseAnalytics;

    protected Flippad flippad;

    public DownloadService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        Context cx = this.getApplicationContext();
        dbh = DatabaseHandler.getInstance(this.getApplicationContext());
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(cx);


        /////// Manage input data
        is_extract = getInputData().getBoolean(ISEXTRACT, false);
        extract_path = getInputData().getString(EXTRACT);
        url_path =  getInputData().getString(URL);
        folder_path = getInputData().getString(FOLDERPATH);
        file_name = getInputData().getString(FILENAME);
        PublicationTitle = getInputData().getString(PUBLICATION_TITLE);
        PublicationSubtitle = getInputData().getString(PUBLICATION_SUBTITLE);
        String Publication_ID = getInputData().getString(PUBLICATION_ID);

        Log.d("LOG 1 DLService", "extract_path : " + extract_path + " || url_path : " + url_path + " || folder_path : " + folder_path + " || file_name : " + file_name);

        // All four input strings must be present, since replace on a missing one throws before any
        // download starts. Spaces become %20 in URLs and - in local names, e.g. "My Mag.pdf"
        // becomes "My-Mag.pdf".
        extract_path = extract_path.replace(" ", "%20");
        url_path = url_path.replace(" ", "%20");
        url_path = url_path.replace(" ", "%C2%B0");
        folder_path = folder_path.replace(" ", "-");
        file_name = file_name.replace(" ", "-");

        Log.d("LOG 2 DLService", "extract_path : " + extract_path + " || url_path : " + url_path + " || folder_path : " + folder_path + " || file_name : " + file_name);

        //////////////
        folder_full_path = folder_path;
        temp_folder_path = folder_path + "_tmp";
        // Full path of the downloaded file; unZipTask gets it as the zip to extract.
        file_path = folder_full_path + File.separator + file_name;             // folder complet pour le zip

        //////////////
        File folder = new File(folder_full_path);
        // The temp name swaps the part from the last dot for .tmp, so "issue-12.zip" is written as
        // "issue-12.tmp". file_name must contain a dot, or substring(-1) throws.
        File temp_file = new File(folder_full_path, file_name.replace(file_name.substring(file_name.lastIndexOf('.')),  ".tmp"));
        File output = new File(folder_full_path, file_name);                            // Fichier zip

        Log.d("LOG 3 DLService", file_path);

        // mkdirs also creates missing parent folders, so the FileOutputStream below has a
        // directory to write into.
        if(!folder.exists()){
            folder.mkdirs();} // Creation du folder s'il est manquant

        /***************************************************************************************/

        if( Internet.isOnline(this.getApplicationContext()) ) {                   ///////// SI ON A ACCES A INTERNET

            Log.d("PASSE A", is_extract + " downloaded = " + false);
            try {

                // Empties the folder first, so files left by an earlier download are not found by
                // the PDF scan in unZipTask.
                deleteRecursive(folder);
                // On publie que le téléchargement est en cours
                publishResults(cx.getResources().getString(R.string.download_progress), Publication_ID);

                //////////// TÉLÉCHARGEMENT ////////////

                URL url;
                // The extract flag picks which of the two remote addresses is fetched.
                if (is_extract) {
                    url = new URL(extract_path);
                } else {
                    url = new URL(url_path);
                }

                ///////////
                URLConnection conection = url.openConnection();
                Log.d("PASSE A", "url_path = " + url_path + " extract_path = " + extract_path + " output = " + output);

                //input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                //Output stream to write file
                FileOutputStream out = new FileOutputStream(temp_file.getPath());

                ///// SHOW NOTIFICATION WHILE DOWNLOADING
                if(cx.getString(R.string.notifications_download).equals("1")) {

                    PendingIntent.getActivity(cx, 0, new Intent(cx, PublicationDescription.class), PendingIntent.FLAG_IMMUTABLE);

                    nm = (NotificationManager) cx.getSystemService(Context.NOTIFICATION_SERVICE);

                    // Notification channels exist only from API 26. On older versions the
                    // builder's channel id is ignored.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        nm.createNotificationChannel(new NotificationChannel("download", cx.getString(R.string.notif_name), NotificationManager.IMPORTANCE_LOW));
                    builder = new NotificationCompat.Builder(cx, "download");
                    builder.setSmallIcon(R.drawable.ic_notification);
                    builder.setContentTitle(cx.getString(R.string.notif_name));
                    builder.setContentText(cx.getString(R.string.notif_download_progress));
                    // Tapping the notification dismisses it.
                    builder.setAutoCancel(true); // Supprime la notif au clic dessus

                    builder.setColor(cx.getResources().getColor(R.color.notification_background));

                }

                //create a buffer...

                totalSize = conection.getContentLength();

                // Reads in 1 KB chunks from the 8 KB buffered stream until read returns -1 at end
                // of stream.
                byte[] data = new byte[1024];
                int count, lastProg = 0;
                progressSize = 0;
                progressPercent = 0;

                while ((count = input.read(data)) != -1) {
                    progressSize += count;
                    // Uses long arithmetic so large files don't overflow int. For example, 512000
                    // of 1024000 bytes gives 51200000 / 1024000 = 50.
                    progressPercent = (int) ((progressSize * 100L) / totalSize);

                    //writing data to file
                    out.write(data, 0, count);

                    // Broadcasts only when the whole percentage changes, so a download sends about
                    // one update per percent rather than one per chunk.
                    if (lastProg != progressPercent && totalSize > 0) {

                        int pcent = (int) ((progressSize * 100L) / totalSize);
                        publishResults(pcent + "%", Publication_ID);

                        if(cx.getString(R.string.notifications_download).equals("1")) {
                            builder.setProgress(100, progressPercent, false);
                            // Notification id 1 is reused, so each update replaces the same
                            // notification instead of stacking new ones.
                            nm.notify(1, builder.build());
                        }

                        ///////
                        lastProg = progressPercent;
                    }
                }

                //flushing output
                out.flush();
                //closing streams
                out.close();
                input.close();

                // The file gets its real name only after both streams are closed, so a name ending
                // in .zip or .pdf stands for a fully written file.
                if(temp_file.exists()) {
                    temp_file.renameTo(output);
                }

                Log.d("IL PASSE ","DANS LA LISTEFICHIER");
                Log.d("IL PASSE ", file_name);

                ////////// SI C'EST UN ZIP
                if(file_name.endsWith(".zip")||file_name.endsWith(".ZIP")) {

                    // On affiche la notif comme quoi le chargement est lancé
                    if(cx.getString(R.string.notifications_download).equals("1")) {

                        // An indeterminate progress bar stays up while the archive is extracted.
                        builder.setContentText(cx.getString(R.string.notif_loading))
                                .setProgress(0,0,true)
                                .setColor(cx.getResources().getColor(R.color.notification_background));
                        nm.notify(1, builder.build());

                    }



                    /////// Firebase analytics
                    Bundle firebaseEventBundle = new Bundle();
                    // The event value joins title and subtitle with no separator.
                    firebaseEventBundle.putString("Téléchargement", PublicationTitle + PublicationSubtitle);
                    mFirebaseAnalytics.logEvent("Actions", firebaseEventBundle); // logEvent in Firebase Analytics

                    // Extraction runs on this same worker thread, so doWork returns only after
                    // unZipTask has finished.
                    unZipTask(file_path, folder_full_path, Publication_ID); // Plus bas
                }

                else {

                    if( file_name.endsWith(".pdf") || file_name.endsWith(".PDF") ){
                        Log.d("IL PASSE ", file_name);

                        // An extract PDF only announces opening_extract. A full PDF also logs the
                        // analytics event.
                        if (is_extract) {

                            // On affiche la notif comme quoi le chargement est terminé
                            if(cx.getString(R.string.notifications_download).equals("1")) {

                                builder.setContentText(cx.getString(R.string.notif_download_complete))
                                        .setProgress(0,0,false)
                                        .setDefaults(Notification.DEFAULT_ALL) // Vibrate + sound
                                        .setColor(cx.getResources().getColor(R.color.notification_background));
                                nm.notify(1, builder.build());

                            }

                            publishResults(cx.getResources().getString(R.string.opening_extract), Publication_ID);
                        }

                        else {

                            // On affiche la notif comme quoi le chargement est terminé
                            if(cx.getString(R.string.notifications_download).equals("1")) {

                                builder.setContentText(cx.getString(R.string.notif_download_complete))
                                        .setProgress(0,0,false)
                                        .setDefaults(Notification.DEFAULT_ALL) // Vibrate + sound
                                        .setColor(cx.getResources().getColor(R.color.notification_background));
                                nm.notify(1, builder.build());

                            }



                            publishResults(cx.getResources().getString(R.string.opening_file), Publication_ID);

                            /////// Firebase analytics
                            Bundle firebaseEventBundle = new Bundle();
                            firebaseEventBundle.putString("Téléchargement", PublicationTitle+PublicationSubtitle);
                            mFirebaseAnalytics.logEvent("Actions", firebaseEventBundle); // logEvent in Firebase Analytics
                        }
                    }
                    else Log.d("BOUCLE LA 3 ", "Aucun fichier trouvé");
                }

            } catch(IOException e) {
                // Any I/O failure, from opening the URL to renaming, ends in the internet-lost
                // broadcast; files written so far stay in the folder.
                e.printStackTrace();
                publishResults(cx.getResources().getString(R.string.dialog_internet_lost_title), Publication_ID);
            }
        } else {                                     ////////// ON A PAS ACCES A INTERNET

            // When offline, nothing is deleted or downloaded; only this message goes out.
            publishResults(cx.getResources().getString(R.string.no_internet_title), Publication_ID);

        }

        // This is the only return and it reports success even after an IOException or when
        // offline, so WorkManager never retries. The UI learns the outcome from the broadcasts and
        // the notification.
        return Result.success();
    }


    /**
     * Keeps the name up to the last dot and appends the new extension in the same parent, e.g.
     * "/x/a.pdf" with ".tmp" gives "/x/a.tmp". A name without a dot makes substring throw.
     */
    public static File changeExtension(File f, String newExtension) {

        int i = f.getName().lastIndexOf('.');
        String name = f.getName().substring(0,i);
        return new File(f.getParent() + "/" + name + newExtension);
    }


    /**
     * Sends a broadcast with action NOTIFICATION, carrying the message text and the publication id
     * so receivers can tell concurrent downloads apart.
     */
    private void publishResults(String message, String pub_id){
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra(MESSAGE, message);
        intent.putExtra(PUBLICATION_ID, pub_id);
        this.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Calls delete on each direct entry of a directory and leaves the directory itself.
     * File.delete does not remove a non-empty subfolder.
     */
    public void deleteRecursive(File fileOrDirectory){

        if (fileOrDirectory.isDirectory()) {
            for (File f : fileOrDirectory.listFiles())
                f.delete();
        }

    }

    public void listFilesForFolder(final File folder) {
        for (final File fileEntry : folder.listFiles()) {
            if (fileEntry.isDirectory()) {
                listFilesForFolder(fileEntry);
            }
        }
    }

    /**
     * This function unzip downloaded file in the correct directory.
     * @param zipPath path of the downloaded zip
     * @param unzipLocation folder where the zip is extracted
     * @param Publication_ID id of the publication sent with each broadcast
     */
    public void unZipTask(String zipPath, String unzipLocation, String Publication_ID){

        try {
            // Announces loading before extraction, which can take a while for large archives.
            publishResults(getApplicationContext().getResources().getString(R.string.loading_file), Publication_ID);
            Decompress d = new Decompress(zipPath, unzipLocation);
            // Extracts into the same folder that held the zip, so the archive and its contents sit
            // side by side until the zip is removed just below.
            d.unzip();

            ///////////// Supprimer le zip
            File delFile = new File(zipPath);
            // The zip is removed after extraction so the folder scan below sees only extracted
            // entries.
            if (delFile.exists()) {
                delFile.delete();
            }

            ///////////// Supprimer le folder __MACOSX
            File delfolder = new File(folder_path + "/__MACOSX");

            // Deletes the entries one level under __MACOSX first, because File.delete cannot
            // remove a non-empty directory.
            if (delfolder.exists()) {

                String[] children = delfolder.list();
                for (int i = 0; i < children.length; i++) {
                    File d_file = new File(delfolder, children[i]);
                    d_file.delete();
                }
                delfolder.delete();
            }

            ///////// Verifier si un pdf est pésent dans le dossier unzip
            File folder = new File(folder_full_path);
            // Only the top level of the folder is scanned, so a PDF inside a subfolder of the
            // archive is not found.
            listefichiers = folder.listFiles();

            // An empty folder after extraction is reported with the literal text "error" instead
            // of a string resource.
            if (listefichiers.length < 1) {
                publishResults("error", Publication_ID);

            } else {

                for (File f : listefichiers) {

                    if (f.isFile()) {

                        if (f.getName().endsWith(".pdf") || f.getName().endsWith(".PDF")) {
                            // A PDF whose name starts with "main" is the full publication: it
                            // completes the notification and announces opening_file.
                            if (f.getName().startsWith("main")) {

                                if(getApplicationContext().getString(R.string.notifications_download).equals("1")) {

                                    builder.setContentText(getApplicationContext().getString(R.string.notif_download_complete))
                                            .setProgress(0,0,false)
                                            .setDefaults(Notification.DEFAULT_ALL) // Vibrate + sound
                                            .setColor(getApplicationContext().getResources().getColor(R.color.notification_background));
                                    nm.notify(1, builder.build());

                                }

                                publishResults(getApplicationContext().getResources().getString(R.string.opening_file), Publication_ID);
                            }
                            // A PDF whose name starts with "sample" is announced as an extract
                            // with opening_extract.
                            if (f.getName().startsWith("sample")){

                                if(getApplicationContext().getString(R.string.notifications_download).equals("1")) {

                                    builder.setContentText(getApplicationContext().getString(R.string.notif_download_complete))
                                            .setProgress(0,0,false)
                                            .setDefaults(Notification.DEFAULT_ALL) // Vibrate + sound
                                            .setColor(getApplicationContext().getResources().getColor(R.color.notification_background));
                                    nm.notify(1, builder.build());

                                }

                                publishResults(getApplicationContext().getResources().getString(R.string.opening_extract), Publication_ID);
                            }

                            else
                                publishResults(getApplicationContext().getResources().getString(R.string.loading_file), Publication_ID);
                        }
                    }

                }
            }

        } catch (Exception e) {
            // Extraction errors are only logged; no failure broadcast is sent from here, and
            // doWork still returns success.
            Log.d("error", e.getMessage());
            e.printStackTrace();
        }
    }


}
