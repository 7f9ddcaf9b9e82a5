/*
 * Shows the user's downloaded publications as cards in a RecyclerView and keeps that list in step
 * with downloads, deletions and drag reordering. The constructor registers two broadcast receivers
 * on the application context, and onDetachedFromRecyclerView unregisters them, so each adapter
 * needs exactly one detach after it is built. When a download broadcast reports that a file is
 * being opened, the matching publication is read from the database and put at the top of the list.
 * A long click turns on edit mode, which shows a delete button and shakes each card as it is
 * bound. A delete is confirmed in a dialog and then handed to DeleteService through WorkManager.
 * Each drag step sends the new order of in-app IDs to the activity.
 */
package com.quabedor.flippad.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.dd.processbutton.iml.ActionProcessButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quabedor.flippad.R;
import com.quabedor.flippad.activity.main.ItemTouchHelperAdapter;
import com.quabedor.flippad.activity.main.OnStartDragListener;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;
import com.quabedor.flippad.circularprogressbar.CircularProgressBar;
import com.quabedor.flippad.database.DatabaseHandler;
import com.quabedor.flippad.database.Publication;
import com.quabedor.flippad.function.HtmlTagHandler;
import com.quabedor.flippad.service.DeleteService;
import com.quabedor.flippad.service.DownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CardViewTabMyDownloads extends RecyclerView.Adapter<CardViewTabMyDownloads.ViewHolder> implements ItemTouchHelperAdapter {

    // Composants affichage
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built once in the constructor: a placeholder while loading, the not-found cover for an empty
     * URI or a failed load, caching in memory and on disk, and RGB_565 bitmaps, which use half the
     * memory of ARGB_8888.
     */
    DisplayImageOptions options;
    /**
     * Holds the caller's list by reference, so every add, remove and swap made here also changes
     * the caller's list.
     */
    private List<Publication> catalogsList;
    /**
     * Layout resource inflated for every card, and it must contain each view ID that ViewHolder
     * looks up.
     */
    private int rowLayout;
    private HomeActivityMultiBottomBar mAct;
    private final OnItemClickListener listener;
    private final OnStartDragListener mDragStartListener;
    /**
     * When true, each bind shows the delete button and shakes the card. Changing it takes effect
     * only as rows are bound again, because the adapter sends no notification when the flag
     * changes.
     */
    public boolean isEditing;

    /**
     * The receivers are registered with RECEIVER_NOT_EXPORTED, so only broadcasts sent from inside
     * this app reach them.
     */
    public CardViewTabMyDownloads(List<Publication> catalogsList, int rowLayout, HomeActivityMultiBottomBar act, OnItemClickListener listener, OnStartDragListener dragListener) {
        // Réception de la liste des catalogues
        // Réception du xml
        this.catalogsList = catalogsList;
        this.rowLayout = rowLayout;
        this.mAct = act;
        this.listener = listener;
        this.mDragStartListener = dragListener;
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.cover_loading) //loading by default
                .showImageForEmptyUri(R.drawable.cover_notfound)
                .showImageOnFail(R.drawable.cover_notfound)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        //Register receiver
        mAct.getApplicationContext().registerReceiver(delete_receiver, new IntentFilter(DeleteService.NOTIFICATION), Context.RECEIVER_NOT_EXPORTED);
        mAct.getApplicationContext().registerReceiver(receiver, new IntentFilter(DownloadService.NOTIFICATION), Context.RECEIVER_NOT_EXPORTED);

    }



    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        //Unregister receiver
        mAct.getApplicationContext().unregisterReceiver(delete_receiver);
        // Android throws IllegalArgumentException when it is asked to unregister a receiver it
        // does not hold, so this must run once for each constructor call.
        mAct.getApplicationContext().unregisterReceiver(receiver);
    }

    /** Remove issue **/
    public void remove(final Publication issue,
                       final Context c, final Activity activity, final Integer position) {

        // The download URL needs at least two directory levels above the file name. For example,
        // "/a/b/c/file.pdf" gives the folder name "b", which is placed under folderdocs.
        String folderdocs = c.getFilesDir().toString() + "/" + c.getResources().getString(R.string.dl_foldername) + "/" + c.getResources().getString(R.string.dl_folderdocs);
        File file = new File(issue.getDownloadurl());
        File mAppBuildsDirectory;
        String tmpAppBuildsDirectory;
        // This file handle the extract
        tmpAppBuildsDirectory = folderdocs + "/" + file.getParentFile().getParentFile().getName();
        mAppBuildsDirectory = new File(tmpAppBuildsDirectory);
        // The dialog is built on the Activity rather than on the application context, because a
        // dialog needs an activity window. Its message places the publication title between two
        // string resources.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.config_manage_publication_delete_dialog_title);
        builder.setMessage(mAct.getApplicationContext().getResources().getString(R.string.config_manage_publication_delete_dialog_description_1) + " " + issue.getTitle() + " " +c.getResources().getString(R.string.config_manage_publication_delete_dialog_description_2));
        // Nothing is deleted or removed from the list unless the user confirms here.
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // This is the same slug folder that isFull checks, so after the worker empties it
                // the preview state changes.
                String filepath = c.getFilesDir().toString() + "/" + c.getResources().getString(R.string.dl_foldername) + "/" + c.getResources().getString(R.string.dl_folderdocs) + "/" + issue.getSlug();

                // DeleteService reads these four keys, and position is the adapter position
                // captured when the button was clicked.
                Data.Builder inputBuilder = new Data.Builder();
                inputBuilder.putString("publication_id", issue.getInappId());
                inputBuilder.putString("publication_slug", issue.getSlug());
                inputBuilder.putString("filepath", filepath);
                inputBuilder.putInt("position", position);

                OneTimeWorkRequest deleteService = new OneTimeWorkRequest.Builder(DeleteService.class)
                        .setInputData(inputBuilder.build())
                        .build();
                // The work runs asynchronously, so the row disappears at once without waiting for
                // the files to go. DeleteService later reports back through delete_receiver.
                WorkManager.getInstance(c).enqueue(deleteService);

                // The notification and the list removal happen in the same click handler, before
                // RecyclerView runs its next layout. remove(issue) drops the first element equal
                // to issue rather than the element at that index.
                notifyItemRemoved(position);
                catalogsList.remove(issue);

            }

        });
        // Cancel only closes the dialog, and the list and the files stay as they were.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }

        });
        AlertDialog dialog = builder.create();
        dialog.show();
        Log.d("DELETE","Position : " + catalogsList.indexOf(position));


    }

    /**
     * Removes index 0 once for each element, then sends a single range notification for every
     * former row. An empty list sends no notification.
     */
    public void clear() {
        int size = catalogsList.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                catalogsList.remove(0);
            }
            notifyItemRangeRemoved(0, size);
        }
    }

    /**
     * A new publication goes to index 0, so the insert notification is for position 0. A
     * publication that is already listed, by equals, stays where it is and only its row is
     * redrawn.
     */
    public void addPublication(Publication mItem) {
        Log.d("--adding",mItem.toString());
        if (!catalogsList.contains(mItem)) {
            catalogsList.add(0, mItem);
            notifyItemInserted(catalogsList.indexOf(mItem));

        }
        else notifyItemChanged(catalogsList.indexOf(mItem));
        Log.d("--list",catalogsList.toString());
    }

    /**
     * Appends at the end. The first new position is the new size minus the number added, so with 3
     * items plus 2 added the notification is (3, 2).
     */
    public void addPublications(List<Publication> catalogItems) {
        catalogsList.addAll(catalogsList.size(), catalogItems);
        notifyItemRangeInserted(catalogsList.size() - catalogItems.size(), catalogItems.size());
    }

    @Override
    public CardViewTabMyDownloads.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // Inflates with the parent so the parent's layout params apply, but leaves attaching the
        // view to RecyclerView.
        final View view = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        return new CardViewTabMyDownloads.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CardViewTabMyDownloads.ViewHolder holder, int i) {
        // Vue sélectionnée
        final Publication publication = catalogsList.get(i);
        holder.bind(publication, listener);

        // INVISIBLE rather than GONE keeps the button's space, so card layout does not shift when
        // edit mode changes.
        if (isEditing) {
            holder.deleteButton.setVisibility(View.VISIBLE);
            Animation shakeAnim = AnimationUtils.loadAnimation(mAct, R.anim.shake);
            holder.downloads_publicationCard.startAnimation(shakeAnim);
        } else {
            holder.deleteButton.setVisibility(View.INVISIBLE);
        }

        // The preview label starts INVISIBLE in the holder and is set again on every bind.
        if(!isFull(publication)) {
            // isFull checks the file system on every bind, so a finished download or a deletion
            // shows up when the row is next bound.
            holder.previewLabel.setVisibility(View.VISIBLE);
        } else {
            holder.previewLabel.setVisibility(View.INVISIBLE);
        }

        // Composants
        imageLoader.displayImage(publication.getCoverurl(), holder.downloads_publicationCover, options);
        // Title and subtitle are joined with a space and parsed as HTML, so tags in them render.
        // The null checks let row layouts without these views still bind.
        if (holder.downloads_publicationTitle != null) {
            holder.downloads_publicationTitle.setText(Html.fromHtml(publication.getTitle() + " " + publication.getSubtitle()));
        }
        if (holder.downloads_publicationDescription != null) {
            holder.downloads_publicationDescription.setEllipsize(TextUtils.TruncateAt.END);
            // The line limit comes from a string resource parsed with Integer.valueOf, so that
            // resource must hold a plain integer or binding throws NumberFormatException.
            holder.downloads_publicationDescription.setMaxLines(Integer.valueOf(mAct.getResources().getString(R.string.multi_description_lines_height)));
            // HtmlTagHandler is given the tags that Html.fromHtml does not handle on its own.
            holder.downloads_publicationDescription.setText(Html.fromHtml(publication.getDescription(), null, new HtmlTagHandler()));
        }

        // Listeners are set again on every bind, replacing those of the previous publication in a
        // recycled holder.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the button is clicked, not at bind time, so it
                // reflects any drag moves since. It is RecyclerView.NO_POSITION (-1) while an
                // update is pending.
                remove(publication, mAct.getApplicationContext(), mAct, holder.getAdapterPosition());
            }
        });

        // On clique sur item
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag does not rebind rows, so the delete buttons stay until each
                // row is bound again.
                if (isEditing){
                    isEditing = false;
                }
                listener.onItemClick(publication);

            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only the first long click does anything: it tells the listener, starts the drag
                // for this holder and enters edit mode. Returning true consumes the event, so no
                // click follows.
                if (!isEditing) {
                    listener.onItemLongClick(publication);
                    mDragStartListener.onStartDrag(holder);
                    isEditing = true;
                }
                return true;

            }
        });

    }

    /**
     * A publication counts as full only when its full file exists locally. The file sits at the
     * last URL segment with spaces turned into hyphens, inside the slug folder, and a zip is
     * unpacked to main.pdf. For example, ".../files/My Issue.pdf" with slug "abc" gives
     * <filesDir>/<dl_foldername>/<dl_folderdocs>/abc/My-Issue.pdf.
     */
    private boolean isFull(Publication publication) {
        String mSlug = publication.getSlug();
        String folderPath = mAct.getApplicationContext().getFilesDir().toString() + File.separator + mAct.getResources().getString(R.string.dl_foldername) + File.separator + mAct.getResources().getString(R.string.dl_folderdocs) + File.separator + mSlug;

        String url = publication.getDownloadurl();
        // Takes the text after the last '/'. If the URL has no slash, lastIndexOf returns -1 and
        // the whole string is used.
        String zip_file = url.substring(url.lastIndexOf('/') + 1);
        if (zip_file.endsWith(".zip")) zip_file = "main.pdf";
        String filepath = mAct.getApplicationContext().getFilesDir().toString() + File.separator + mAct.getResources().getString(R.string.dl_foldername) + File.separator + mAct.getResources().getString(R.string.dl_folderdocs) + File.separator + publication.getSlug() + File.separator + zip_file.replace(" ", "-");

        File pdf_file = new File(filepath);
        if(pdf_file.exists())
            return true;
        else return false;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        return catalogsList == null ? 0 : catalogsList.size();
    }

    /**
     * Depth-first: files are deleted and subfolders are emptied before their parent, because
     * File.delete fails on a directory that still has entries.
     */
    void DeleteRecursive(File fileOrDirectory) {
        Log.d("DeleteRecursive", "DELETEPREVIOUS TOP" + fileOrDirectory.getPath());

        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {
                File child = new File(fileOrDirectory, children[i]);
                if (child.isDirectory()) {
                    Log.d("DeleteRecursive", "Recursive Call" + child.getPath());
                    DeleteRecursive(child);
                } else {
                    Log.d("DeleteRecursive", "Delete File" + child.getPath());
                    boolean b = child.delete();
                    if (!b) {
                        Log.d("DeleteRecursive", "DELETE FAIL");
                    }
                }
            }
        }
        // Deletes the now-empty directory, or the single file if a file was passed in, and ignores
        // the result.
        fileOrDirectory.delete();
    }


    // Broadcast Receiver
    private BroadcastReceiver delete_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Of the two progress messages, only the finish message is logged.
            Bundle bundle = intent.getExtras();
            String message;
            if (bundle != null) {
                message = bundle.getString("message");
                String delete_progress = mAct.getApplicationContext().getResources().getString(R.string.delete_progress);

                if (message.equals(delete_progress)){
                } else if (message.equals(mAct.getApplicationContext().getResources().getString(R.string.delete_finish))){
                    Log.d("DELETE RECEIVER", message);

                }

            }
        }
    };

    /**
     * Broadcast Receiver
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //UI update here
            Bundle bundle = intent.getExtras();
            String message;
            if (bundle != null) {
                // The publication is looked up by the ID extra in the database, so the list gets
                // the stored record rather than data from the broadcast.
                message = bundle.getString("message");
                String publication_id = intent.getStringExtra("publication_id");
                Publication publication = DatabaseHandler.getInstance(context.getApplicationContext()).getDisplayedPublicationWithID(publication_id);

                // The resource string is the receiver of equals, so a missing message just fails
                // the test. Only the opening-file and opening-extract messages add the
                // publication, and every other download message is ignored here.
                if (context.getResources().getString(R.string.opening_file).equals(message) || context.getResources().getString(R.string.opening_extract).equals(message)) {
                    addPublication(publication);
                }
            }
        }
    };

    /**
     * A click opens the item. A long click also starts edit mode and a drag.
     */
    public interface OnItemClickListener {
        void onItemClick(Publication item);
        void onItemLongClick(Publication item);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Moves whose positions fall outside the list are ignored but still return true. Adjacent
        // swaps shift the items in between, so moving 0 to 2 turns [A,B,C] into [B,A,C] and then
        // [B,C,A].
        if (fromPosition < catalogsList.size() && toPosition < catalogsList.size()) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(catalogsList, i, i + 1);
                }

            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(catalogsList, i, i - 1);
                }

            } List<String> updatedList = new ArrayList<>();
            // After every move step the whole list of in-app IDs, in its new order, is sent to the
            // activity.
            for (Publication publication : catalogsList) {
                updatedList.add(publication.getInappId());
            }
            mAct.updateDownloadedIssues(updatedList);
            notifyItemMoved(fromPosition, toPosition);
        }
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        // A swipe-dismiss is passed to RecyclerView as a removal at that position.
        notifyItemRemoved(position);
    }

    // Class de traîtement des vues
    public class ViewHolder extends RecyclerView.ViewHolder {

        // Vue absolue
        public CardView downloads_publicationCard;
        public ImageView  downloads_publicationCover;
        public TextView downloads_publicationTitle;
        public TextView previewLabel;

        public TextView downloads_publicationDescription;
        public ActionProcessButton downloads_publicationDelete;

        public CircularProgressBar downloadProgressView;
        public Button deleteButton;

        private ImageView cloudIconView;
        private TextView download_label;

        /**
         * The cloud icon, the download label and the progress bar are hidden here, and no other
         * line in this adapter shows them again. Every ID looked up here must be in the row
         * layout, or the following setVisibility call throws on null.
         */
        private ViewHolder(View v) {
            super(v);

            cloudIconView = v.findViewById(R.id.cloudImageView);
            download_label = v.findViewById(R.id.downloadLabel);
            previewLabel = v.findViewById(R.id.preview_label);
            previewLabel.setVisibility(View.INVISIBLE);

            download_label.setVisibility(View.INVISIBLE);
            cloudIconView.setVisibility(View.INVISIBLE);
            deleteButton = v.findViewById(R.id.deleteButton);

            downloadProgressView = v.findViewById(R.id.circularPB);
            downloadProgressView.setVisibility(View.INVISIBLE);

            downloads_publicationCard = v.findViewById(R.id.publicationCard);
                // With this off, CardView adds no extra padding to keep content clear of its
                // rounded corners.
                downloads_publicationCard.setPreventCornerOverlap(false);
                float cardElevation = downloads_publicationCard.getCardElevation();
            downloads_publicationCover = v.findViewById(R.id.publicationCover);
            downloads_publicationTitle = v.findViewById(R.id.publicationTitle);
            downloads_publicationDescription = v.findViewById(R.id.publicationDescription);

            // Makes the row accept the long click that starts edit mode and dragging.
            v.setLongClickable(true);
        }

        private void bind(final Publication item, final OnItemClickListener listener) {


        }

    }



}
