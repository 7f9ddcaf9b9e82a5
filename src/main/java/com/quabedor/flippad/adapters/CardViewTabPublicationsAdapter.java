/*
 * Shows a list of publications as cards with cover, title, description, a cloud icon and download
 * progress. onBindViewHolder fills a recycled holder and then calls refresh, which decides whether
 * the cloud icon shows. That decision uses whether the local file exists, the price, the
 * activity's purchase set and subscription dates kept in shared preferences. Three broadcast
 * receivers are registered when the adapter is attached to its RecyclerView and removed on detach.
 * They update only the rows on screen: one re-runs refresh after purchase changes, one shows
 * download progress and one shows the cloud icon again after a delete. The receivers read
 * myRecyclerView and cast its layout manager to GridLayoutManager, so they depend on the attach
 * step having run.
 */
package com.quabedor.flippad.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quabedor.flippad.R;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;
import com.quabedor.flippad.circularprogressbar.CircularProgressBar;
import com.quabedor.flippad.database.DatabaseHandler;
import com.quabedor.flippad.database.Publication;
import com.quabedor.flippad.function.HtmlTagHandler;
import com.quabedor.flippad.service.DeleteService;
import com.quabedor.flippad.service.DownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CardViewTabPublicationsAdapter extends RecyclerView.Adapter<CardViewTabPublicationsAdapter.ViewHolder> {

    /**
     * The adapter keeps the caller's list object as given and changes it in place. Each change
     * below is paired with the matching notify call so the RecyclerView stays in step with the
     * list.
     */
    public List<Publication> catalogsList;
    private int rowLayout;
    private HomeActivityMultiBottomBar mAct;
    private boolean isLinear;
    /**
     * Of these, onBindViewHolder assigns only local_full_path, overwriting it on each bind. The
     * click handler and refresh each build their own local copy of the path.
     */
    private String url_full_path, local_file, local_extract, url_extract_path, local_full_path, local_extract_path;
    private boolean isExtract;
    private ArrayList<String> cachedPurchases;
    private final OnItemClickListener listener;

    /**
     * Besides the row views, each holder carries publicationID. onBindViewHolder sets it, refresh
     * reads it, and the download and delete receivers use it to find which on-screen row a
     * broadcast is about.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public CardView publicationCard;
        public ImageView publicationCover;
        public TextView publicationTitle;
        public TextView publicationDescription;
        public ProgressBar progressbar;

        public CircularProgressBar circularProgressBar;
        private ImageView cloudIconView;
        private TextView download_label;

        public Button deleteButton;
        private RelativeLayout testLabel;

        private Boolean isPurchased = false;
        private Boolean isUnderUserSubscription = false;
        private String publicationID;

        /**
         * This reads colours from mAct, so the adapter constructor must have stored the activity
         * before any holder is created. The progress maximum of 100 matches the percentage values
         * that the download receiver feeds in.
         */
        private ViewHolder(View v) {
            super(v);
            publicationCard = (CardView) v.findViewById(R.id.publicationCard);
            publicationCard.setPreventCornerOverlap(false); // Remove left padding of CardView

            publicationCard.getCardElevation();
            publicationCover = (ImageView) v.findViewById(R.id.publicationCover);
            publicationTitle = (TextView) v.findViewById(R.id.publicationTitle);
            publicationDescription = (TextView) v.findViewById(R.id.publicationDescription);
            circularProgressBar = (CircularProgressBar) v.findViewById(R.id.circularPB);
            circularProgressBar.setBackgroundColor(ContextCompat.getColor(mAct, android.R.color.darker_gray));
            circularProgressBar.setColor(ContextCompat.getColor(mAct, android.R.color.white));
            circularProgressBar.setProgressMax(100f);
            circularProgressBar.setVisibility(View.INVISIBLE);

            isPurchased = false;
            isUnderUserSubscription = false;

            cloudIconView = (ImageView) v.findViewById(R.id.cloudImageView);
            download_label = (TextView) v.findViewById(R.id.downloadLabel);

            deleteButton = (Button) v.findViewById(R.id.deleteButton);
            testLabel = (RelativeLayout) v.findViewById(R.id.testLabel);

            deleteButton.setVisibility(View.INVISIBLE);
        }

        /**
         * Clicks reach the listener only while the cover ImageView holds a drawable, which is
         * either Glide's placeholder or the loaded cover.
         */
        private void bind(final Publication item, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Builds the same local path as refresh: the last URL segment becomes the file
                    // name, a .zip archive maps to main.pdf, and spaces become dashes. For
                    // example, "a/b/Issue 1.pdf" gives "Issue-1.pdf" and "a/b/pack.zip" gives
                    // "main.pdf". If the URL has no '/', the whole string is used.
                    String zipname = item.getDownloadurl().substring(item.getDownloadurl().lastIndexOf('/') + 1);
                    if (zipname.endsWith(".zip") == true) {
                        zipname = "main.pdf";
                    }
                    String local_full_path = mAct.getApplicationContext().getFilesDir().toString() +
                            File.separator + mAct.getResources().getString(R.string.dl_foldername) +
                            File.separator + mAct.getResources().getString(R.string.dl_folderdocs) + File.separator + item.getSlug() +
                            File.separator + zipname.replace(" ", "-");

                    File local_file = new File(local_full_path);
                    boolean hasIcon = publicationCover.getDrawable() != null;
                    if (hasIcon) {
                        if (!local_file.exists() && (item.getPrice() < 1.0)) {
                            mAct.getResources().getBoolean(R.bool.PrivateAccessOnly);
                        }
                        listener.onItemClick(item);
                    }
                }
            });
        }

        /**
         * Recomputes purchase and subscription state on every call, so it can be re-run from the
         * receivers whenever purchases or a download change. publicationID must already be set,
         * because it is lowercased here.
         */
        public void refresh(int position) {
            final Publication publication = catalogsList.get(position);

            // Purchases are matched on the lowercased in-app ID.
            isPurchased = mAct.purchasedIssues.contains(publicationID.toLowerCase());
            isUnderUserSubscription = false;

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mAct);
            boolean user_isAdmin = settings.getBoolean("accountIsAdmin", false);
            boolean user_isUser = settings.getBoolean("accountIsUser", false);

            String start_date = settings.getString("startDate", null);
            String end_date = settings.getString("endDate", null);

            String newsstand_categories = publication.getCategories();

            // if no global start_date / end_date was set, then maybe publication category specific values exist
            if ((start_date == null) && (end_date == null)) {
                start_date = settings.getString(newsstand_categories + "-startDate", null);
                end_date = settings.getString(newsstand_categories + "-endDate", null);
            }
            // An admin account counts as subscribed to every publication, regardless of dates.
            if (user_isAdmin)
                isUnderUserSubscription = true;

            // A user with no end date is treated as subscribed. Otherwise both dates must be set
            // and numeric, and the publication date must lie between them inclusive. For start 100
            // and end 200, dates 100, 150 and 200 qualify and 250 does not. Integer.parseInt
            // throws NumberFormatException on a non-numeric stored value.
            if (user_isUser) {
                if (end_date == null)
                    isUnderUserSubscription = true;
                else if ((start_date != null) && (Integer.parseInt(start_date) <= publication.getDate())) {
                    if ((end_date != null) &&
                            (Integer.parseInt(end_date) >= publication.getDate()))
                        isUnderUserSubscription = true;
                }
            }
            String zipname = publication.getDownloadurl().substring(publication.getDownloadurl().lastIndexOf('/') + 1);
            if (zipname.endsWith(".zip") == true) {
                zipname = "main.pdf";
            }
            String local_full_path = mAct.getApplicationContext().getFilesDir().toString() +
                    File.separator + mAct.getResources().getString(R.string.dl_foldername) +
                    File.separator + mAct.getResources().getString(R.string.dl_folderdocs) +
                    File.separator + publication.getSlug() +
                    File.separator + zipname.replace(" ", "-");

            File local_file = new File(local_full_path);
            // The first matching case wins. A file that is already downloaded hides the cloud
            // icon. A paid issue that is neither bought nor covered by a subscription hides it.
            // Under PrivateAccessOnly, only a subscription shows it, so a purchase alone does not.
            // In every other case the icon shows, meaning the issue can be downloaded.
            if (local_file.exists()) {
                cloudIconView.setVisibility(View.GONE);
            } else if ((publication.getPrice() > 0.0) && (isPurchased == false) && (isUnderUserSubscription == false)) {
                cloudIconView.setVisibility(View.GONE);
            } else if (mAct.getResources().getBoolean(R.bool.PrivateAccessOnly) && (isUnderUserSubscription == false)) {
                cloudIconView.setVisibility(View.GONE);
            } else {
                cloudIconView.setVisibility(View.VISIBLE);
            }

            // Show test label for unreleased publications
            if (publication.getRelease() == 0)
                testLabel.setVisibility(View.VISIBLE);
            else
                testLabel.setVisibility(View.GONE);
        }
    }

    /**
     * The publication must be in the list. indexOf matches with equals, and a result of -1 makes
     * the remove call throw.
     */
    public void remove(Publication publication) {

        int position = catalogsList.indexOf(publication);
        catalogsList.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Empties the list from the front and then sends a single range notification. For an empty
     * list nothing is notified.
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

    public void addPublication(Publication publication) {

        int position = catalogsList.size();
        catalogsList.add(publication);
        notifyItemInserted(position);
    }

    /**
     * The start position is taken before addAll so the range covers only the new items. With 5
     * existing items and 3 added, this notifies positions 5 to 7.
     */
    public void addPublications(List<Publication> list) {

        int positionStart = catalogsList.size();
        catalogsList.addAll(list);
        notifyItemRangeInserted(positionStart, list.size());
    }

    public CardViewTabPublicationsAdapter(List<Publication> catalogsList, int rowLayout, HomeActivityMultiBottomBar myActivity, OnItemClickListener listener, boolean isLinear) {
        this.catalogsList = catalogsList;
        this.rowLayout = rowLayout;
        this.mAct = myActivity;
        this.listener = listener;
        this.isLinear = isLinear;
    }

    /**
     * Re-runs refresh on each visible row so that cloud icons follow a changed purchase set. Rows
     * scrolled off screen pick up the change when they are bound again.
     */
    private BroadcastReceiver purchasesUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getStringArrayListExtra("purchases");

            GridLayoutManager mLayoutManager = (GridLayoutManager) myRecyclerView.getLayoutManager();
            int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
            int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();

            // The last visible position is inclusive, hence the +1.
            for (int i = firstVisibleItem; i < (lastVisibleItem + 1); i++) {
                ViewHolder holder = (ViewHolder) myRecyclerView.findViewHolderForAdapterPosition(i);
                if (holder != null)
                    holder.refresh(i);
            }
        }
    };

    /**
     * Set in onAttachedToRecyclerView. All three receivers read it to reach the on-screen holders.
     */
    RecyclerView myRecyclerView;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        myRecyclerView = recyclerView;

        // Registered on the application context with RECEIVER_NOT_EXPORTED, so only broadcasts
        // from this app's own package arrive. Each registration is matched by an unregister in
        // onDetachedFromRecyclerView.
        mAct.getApplicationContext().registerReceiver(purchasesUpdateReceiver, new IntentFilter("purchasesUpdate"), Context.RECEIVER_NOT_EXPORTED);
        mAct.getApplicationContext().registerReceiver(receiver, new IntentFilter(DownloadService.NOTIFICATION), Context.RECEIVER_NOT_EXPORTED);
        mAct.getApplicationContext().registerReceiver(delete_receiver, new IntentFilter(DeleteService.NOTIFICATION), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Registered again when the adapter is attached again.
        mAct.getApplicationContext().unregisterReceiver(purchasesUpdateReceiver);
        mAct.getApplicationContext().unregisterReceiver(receiver);
        mAct.getApplicationContext().unregisterReceiver(delete_receiver);
    }

    @Override
    public int getItemCount() {
        // A null list shows as zero rows.
        return catalogsList == null ? 0 : catalogsList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflates without attaching. The parent is passed only so the row layout gets its layout
        // parameters.
        View view = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final Publication publication = catalogsList.get(position);

        // publicationID is set before bind and refresh, because refresh and the receivers read it.
        holder.publicationID = publication.getInappId();
        holder.bind(publication, listener);

        String zipname = publication.getDownloadurl().substring(publication.getDownloadurl().lastIndexOf('/') + 1);
        if (zipname.endsWith(".zip") == true) {
            zipname = "main.pdf";
        }
        local_full_path = mAct.getApplicationContext().getFilesDir().toString() +
                File.separator + mAct.getResources().getString(R.string.dl_foldername) +
                File.separator + mAct.getResources().getString(R.string.dl_folderdocs) +
                File.separator + publication.getSlug() + File.separator + zipname.replace(" ", "-");

        // The Glide request is posted back to the main looper, since into() must run on the main
        // thread. The placeholder stays until the cover loads, and RESOURCE caches the decoded
        // cover on disk.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        Glide.with(mAct)
                                .load(publication.getCoverurl())
                                .placeholder(R.drawable.cover_placeholder)
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .into(holder.publicationCover);
                    }
                });

            }
        });

        // Holders are recycled. Without this reset, a row could keep the label or progress left
        // over from another publication's download.
        holder.download_label.setVisibility(View.GONE); // Hide the download percentage label
        holder.circularProgressBar.setProgress(0); // Reset the progress bar
        // The title and description views may be absent in some row layouts, hence the null
        // checks. Title and subtitle are joined with a line break inside the HTML.
        if (holder.publicationTitle != null)
            holder.publicationTitle.setText(Html.fromHtml(publication.getTitle() + "<br>" + publication.getSubtitle()));
        if (holder.publicationDescription != null) {
            holder.publicationDescription.setEllipsize(TextUtils.TruncateAt.END);
            // Html.fromHtml hands tags it does not handle itself to the HtmlTagHandler.
            holder.publicationDescription.setText(Html.fromHtml(publication.getDescription(), null, new HtmlTagHandler()));
        }

        // Runs last so the cloud icon and test label reflect the publication just bound.
        holder.refresh(position);

    }

    /**
     * Called with the row's publication when a card with a cover drawable is clicked.
     */
    public static interface OnItemClickListener {
        void onItemClick(Publication item);
    }

    /**
     * Handles download notifications for a single publication. It ignores broadcasts without
     * extras, without a publication_id, or whose ID matches no displayed publication in the
     * database. It then updates the first visible row whose in-app ID matches: a start message, a
     * percentage, an opening message or a failure each set the progress views, the cover alpha and
     * the cloud icon.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String msg = bundle.getString("message");
                String publication_id = bundle.getString("publication_id");
                if (publication_id == null)
                    return;

                DatabaseHandler db = DatabaseHandler.getInstance(context.getApplicationContext());
                final Publication publication = db.getDisplayedPublicationWithID(intent.getStringExtra("publication_id"));
                if (publication == null)
                    return;

                intent.getStringArrayListExtra("purchases");

                GridLayoutManager mLayoutManager = (GridLayoutManager) myRecyclerView.getLayoutManager();
                int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();

                for (int i = firstVisibleItem; i < (lastVisibleItem + 1); i++) {
                    final ViewHolder holder = (ViewHolder) myRecyclerView.findViewHolderForAdapterPosition(i);
                    // Rows are matched by in-app ID rather than by position, because each holder
                    // carries its own ID from the last bind.
                    if ((holder == null) || (!holder.publicationID.equals(publication.getInappId())))
                        continue;

                    if (context.getResources().getString(R.string.download_progress).equals(msg)) {
                        // If download progress indication label is hidden, then show and set to 0%
                        holder.download_label.setVisibility(View.VISIBLE);
                        holder.download_label.setText("0%");
                        // If circle progressbar is hidden, then show and set progress to 0%
                        holder.circularProgressBar.setVisibility(View.VISIBLE);
                        // Hide cloud icon in case download progress is shown
                        holder.cloudIconView.setVisibility(View.INVISIBLE);
                        // The cover is dimmed to 30% while a download is in progress.
                        holder.publicationCover.setAlpha(0.3f);
                    }

                    if (msg.endsWith("%")) {
                        holder.download_label.setVisibility(View.VISIBLE);
                        holder.download_label.setText(msg);
                        holder.circularProgressBar.setVisibility(View.VISIBLE);
                        // For example, "42%" becomes 42f on the 0 to 100 scale set in the holder
                        // constructor.
                        holder.circularProgressBar.setProgress(Float.parseFloat(msg.replace("%", "")));
                        holder.cloudIconView.setVisibility(View.INVISIBLE);
                        holder.publicationCover.setAlpha(0.3f);
                    }

                    // Either opening message means the download has finished. The cover returns to
                    // full opacity and the progress views go away, while the cloud icon stays
                    // hidden.
                    if (context.getResources().getString(R.string.opening_file).equals(msg) || context.getResources().getString(R.string.opening_extract).equals(msg)) {
                        holder.publicationCover.setAlpha(1.0f);

                        holder.download_label.setVisibility(View.GONE);
                        holder.download_label.setText("0%");
                        holder.circularProgressBar.setVisibility(View.INVISIBLE);
                        holder.cloudIconView.setVisibility(View.INVISIBLE);
                    }

                    // A reported failure hides the progress and gives the cover and cloud back.
                    if (context.getResources().getString(R.string.no_internet_title).equals(msg) || context.getResources().getString(R.string.dialog_internet_lost_title).equals(msg) || "error".equals(msg)) {
                        holder.publicationCover.setAlpha(1.0f);
                        holder.download_label.setVisibility(View.GONE);
                        holder.circularProgressBar.setVisibility(View.INVISIBLE);
                        // refresh decides the cloud icon from the current state instead of forcing
                        // it visible, so a paid, unbought issue still shows no icon.
                        holder.refresh(i);
                    }
                    // Only the first matching visible row is updated.
                    break;
                }
            }
        }
    };

    /**
     * Shows the cloud icon again on the visible row whose ID matches once a delete_finish message
     * arrives, so the publication can be downloaded again. Broadcasts missing either the message
     * or the ID are ignored.
     */
    private BroadcastReceiver delete_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String msg = bundle.getString("message");
                String publication_id = bundle.getString("publication_id");
                if ((msg == null) || (publication_id == null))
                    return;
                intent.getStringArrayListExtra("purchases");

                GridLayoutManager mLayoutManager = (GridLayoutManager) myRecyclerView.getLayoutManager();
                int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();

                for (int i = firstVisibleItem; i < (lastVisibleItem + 1); i++) {
                    ViewHolder holder = (ViewHolder) myRecyclerView.findViewHolderForAdapterPosition(i);
                    if ((holder == null) || (!holder.publicationID.equals(publication_id)))
                        continue;

                    if (msg.equals(context.getResources().getString(R.string.delete_finish)) &&
                            publication_id.equals(bundle.getString("publication_id"))) {
                        holder.cloudIconView.setVisibility(View.VISIBLE);
                    }
                    break;
                }
            }
        }
    };
}
