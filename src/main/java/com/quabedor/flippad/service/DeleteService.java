/*
 * Background job that removes a downloaded publication: it deletes that publication's page rows
 * from the database, then deletes its folder tree from disk. Progress is reported through
 * broadcasts whose action is PublicationDescription.PACKAGE_NAME, each carrying a status message,
 * the list position and the publication id. The position read in doWork is kept in a field so that
 * every broadcast can include it.
 */
package com.quabedor.flippad.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quabedor.flippad.Flippad;
import com.quabedor.flippad.R;
import com.quabedor.flippad.activity.main.multi.PublicationDescription;
import com.quabedor.flippad.database.DatabaseHandler;

import java.io.File;

public class DeleteService extends Worker {

    public static final String PUBLICATION_ID = "publication_id";
    public static final String PUBLICATION_SLUG = "publication_slug";
    public static final String POSITION = "position";
    public static final String FOLDERPATH = "filepath";
    public static final String MESSAGE = "message";
    public static final String NOTIFICATION = PublicationDescription.PACKAGE_NAME;

    protected Flippad flippad;
    DatabaseHandler dbh;

    public Integer issuePosition;

    public DeleteService(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        String publication_id = getInputData().getString(PUBLICATION_ID);
        getInputData().getString(PUBLICATION_SLUG);
        String folderPath= getInputData().getString(FOLDERPATH);
        // A missing position defaults to 0.
        issuePosition = getInputData().getInt(POSITION, 0);

        File f = new File(folderPath);
        dbh = DatabaseHandler.getInstance(getApplicationContext());
        // Database rows go first, so the pages leave the catalog even if some files cannot be
        // removed.
        dbh.deletePublicationPages(publication_id);
        deleteRecursive(f, publication_id);

        // Indicate whether the work finished successfully with the Result
        return Result.success();
    }

    private void publishResults(String aux_message, String publicationId) {
        Intent aux_intent = new Intent(NOTIFICATION);
        aux_intent.putExtra(MESSAGE, aux_message);
        aux_intent.putExtra(POSITION, issuePosition);
        aux_intent.putExtra(PUBLICATION_ID, publicationId);
        getApplicationContext().sendBroadcast(aux_intent);
    }

    /**
     * Each call, including each one for a nested directory, broadcasts a progress message on entry
     * and a finish message on exit, so receivers see one pair per directory and the root's finish
     * comes last.
     */
    private void deleteRecursive(File fileOrDirectory, String publicationId) {
        publishResults(getApplicationContext().getResources().getString(R.string.delete_progress), publicationId);

        if (fileOrDirectory.isDirectory()) {
            for (String child : fileOrDirectory.list()) {
                File fileOrDirectoryChild = new File(fileOrDirectory, child);
                if (fileOrDirectoryChild.isDirectory()) {
                    Log.d("DeleteRecursive", "Recursive Call" + fileOrDirectoryChild.getPath());
                    deleteRecursive(fileOrDirectoryChild, publicationId);
                } else {
                    Log.d("DeleteRecursive", "Delete File" + fileOrDirectoryChild.getPath());
                    boolean b = fileOrDirectoryChild.delete();
                    if (b == false) {
                        Log.d("DeleteRecursive", "DELETE FAIL");
                    }
                }
            }
        }

        // Runs after the children are removed because File.delete fails on a non-empty directory;
        // for a plain file it deletes it, and for a missing path it returns false.
        fileOrDirectory.delete();

        publishResults(getApplicationContext().getResources().getString(R.string.delete_finish), publicationId);
    }
}
