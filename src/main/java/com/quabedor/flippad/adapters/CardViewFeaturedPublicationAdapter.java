/*
 * Shows one featured publication as a single RecyclerView card and drives reading, buying, signing
 * in and downloading from it. onBindViewHolder derives the local file paths from the publication's
 * URLs and then calls ViewHolder.refresh, which reads subscription state from default shared
 * preferences and picks the action button's label. The click handlers apply the same state to open
 * PDFReaderActivity, start a purchase, open AccountActivity or enqueue a DownloadService work
 * request. The holder's constructor stores its views in adapter fields, so the adapter, the holder
 * and the receivers all act on the views of the most recently created holder. Three broadcast
 * receivers update that card as download progress, deletion and purchase updates arrive; they are
 * registered in onAttachedToRecyclerView and unregistered in onDetachedFromRecyclerView.
 */
package com.quabedor.flippad.adapters;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quabedor.flippad.R;
import com.quabedor.flippad.activity.main.ReadMoreActivity;
import com.quabedor.flippad.activity.main.ReadingModeDialogActivity;
import com.quabedor.flippad.activity.main.SubscriptionActivity;
import com.quabedor.flippad.activity.main.connection.AccountActivity;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;
import com.quabedor.flippad.activity.main.multi.PublicationDescription;
import com.quabedor.flippad.circularprogressbar.CircularProgressBar;
import com.quabedor.flippad.database.DatabaseHandler;
import com.quabedor.flippad.database.Publication;
import com.quabedor.flippad.function.HtmlTagHandler;
import com.quabedor.flippad.pdfviewer.PDFReaderActivity;
import com.quabedor.flippad.service.DeleteService;
import com.quabedor.flippad.service.DownloadService;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class CardViewFeaturedPublicationAdapter extends RecyclerView.Adapter<CardViewFeaturedPublicationAdapter.ViewHolder> {

    /**
     * The only item shown. After clear() it is null, and a bind then leaves the card as it was.
     */
    private Publication publication;
    private int rowLayout;
    private HomeActivityMultiBottomBar mAct;
    /**
     * False from construction until a purchasesUpdate broadcast lists this publication's in-app
     * id. Together with isUnderUserSubscription it decides whether a paid publication is offered
     * for sale or for download.
     */
    private Boolean isPurchased;
    /**
     * Recomputed by ViewHolder.refresh on each bind and on each purchases update. It is true for
     * admin accounts, and for user accounts whose stored subscription window covers the
     * publication.
     */
    private Boolean isUnderUserSubscription;
    private String local_file;
    /**
     * Expected location of the full document, set in onBindViewHolder. Whether this file exists
     * switches the card between reading and acquiring.
     */
    private String local_full_path;
    private String url_full_path;
    /**
     * Sample location. onBindViewHolder sets it from the download URL's name, and the bouton_2
     * handler resets it from the sample URL's name before checking it.
     */
    private String local_extract_path;
    private String url_extract_path;
    private String local_extract;
    private String local_folder;
    /**
     * These view fields, with download_label, publicationCover, circularProgressBar and
     * arrow_button, are filled by the ViewHolder constructor, not by the adapter. The buttons,
     * arrow_button and download_icon are null-checked before each use, so rowLayout may leave them
     * out.
     */
    private ImageView download_icon;
    private Button bouton_action;
    private Button bouton_2;
    private Button bouton_3;
    private Button bouton_4;
    private RelativeLayout testLabel;
    private TextView publicationDescription;

    boolean acces;
    private boolean isExtract;
    private Button arrow_button;


    private TextView download_label;
    public ImageView publicationCover;

    /**
     * Shows the download percentage on the 0 to 100 scale set in the holder constructor, and stays
     * hidden until a download starts.
     */
    public CircularProgressBar circularProgressBar;
    RecyclerView myRecyclerView;
    SharedPreferences settings;

    boolean isconnected;

    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(Publication item);
    }

    /**
     * mAct must be non-null, because binding, the click handlers and receiver registration all
     * dereference it directly.
     */
    public CardViewFeaturedPublicationAdapter (Publication publication, int rowLayout, HomeActivityMultiBottomBar mAct, OnItemClickListener listener) {
        this.publication = publication;
        this.rowLayout = rowLayout;
        this.mAct = mAct;
        this.isPurchased = false;
        this.listener = listener;
    }

    /**
     * Passes the publication's in-app id to the host activity's purchase flow. isPurchased changes
     * only when a purchasesUpdate broadcast later reaches purchasesUpdateReceiver.
     */
    private void buyPublication() {
        Log.d("Chiasse 1",publication.getInappId());
        if(mAct != null) {
            mAct.buyPublication(publication.getInappId());
        }
    }

    /**
     * Drops the publication without notifying. onBindViewHolder skips all work for a null
     * publication, so the card keeps its last content until a new one is set.
     */
    public void clear() {
        publication = null;
    }

    /**
     * notifyDataSetChanged rebinds the single holder, so paths, labels and subscription state are
     * recomputed for the new publication.
     */
    public void setFeaturedPublication(Publication p) {
        publication = p;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Local copy for the anonymous runnables below, which need an effectively final reference
        // and keep the publication that was current at bind time.
        final Publication publication = this.publication;
        if (publication != null) {
            if (publicationCover != null) {
                Log.d("Shiiiit",publication.getCoverurl());
                // The background task only posts the Glide call back to the main looper, so the
                // load starts on the main thread after this bind returns. The placeholder shows
                // until the image arrives, and RESOURCE caching keeps the decoded image on disk.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable(){
                            public void run(){
                                Glide.with(mAct).load(publication.getCoverurl()).placeholder(R.drawable.cover_placeholder).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(publicationCover);
                            }
                        });
                    }
                });
            }

            // Takes the last URL segment, and a .zip download is looked for as main.pdf. For a
            // download URL ending in /Issue 12.pdf, the path below ends in <slug>/Issue-12.pdf,
            // with spaces turned into dashes.
            String file_name = publication.getDownloadurl().substring(publication.getDownloadurl().lastIndexOf('/') + 1);
            if (file_name.endsWith(".zip")) {
                file_name = "main.pdf";
            }

            // refresh, the click handlers and the cover action all test this path for existence,
            // so it must be set before holder.refresh() at the end of this method.
            local_full_path = mAct.getApplicationContext().getFilesDir().toString() + File.separator + mAct.getResources().getString(R.string.dl_foldername) + File.separator + mAct.getResources().getString(R.string.dl_folderdocs) + File.separator + publication.getSlug() + File.separator + file_name.replace(" ","-");
            // Derived from the download URL like the path above, but .zip maps to sample.pdf. The
            // bouton_2 handler recomputes local_extract_path from the sample URL before using it.
            String file_name_extract = publication.getDownloadurl().substring(publication.getDownloadurl().lastIndexOf('/') + 1);
            if (file_name_extract.endsWith(".zip")) {
                file_name_extract = "sample.pdf";
            }

            local_extract_path = mAct.getApplicationContext().getFilesDir().toString() + File.separator + mAct.getResources().getString(R.string.dl_foldername) + File.separator + mAct.getResources().getString(R.string.dl_folderdocs) + File.separator + publication.getSlug() + File.separator + file_name_extract.replace(" ","-");

            if(holder.publicationTitle != null) {
                holder.publicationTitle.setText(this.publication.getTitle().toUpperCase());
            }

            if(holder.publicationSubtitle != null) {
                holder.publicationSubtitle.setText(this.publication.getSubtitle());
            }

            if(this.publicationDescription != null) {
                // Lifts any clamp from a previous bind, so the layout pass below measures the full
                // text.
                this.publicationDescription.setMaxLines(Integer.MAX_VALUE);
                // The lazy .*? stops each match at the first closing quote. For example, <font
                // color="#123456"> becomes <font color="#ffffff">, and <u style="..."> opening
                // tags are dropped before Html.fromHtml parses the text with HtmlTagHandler.
                String modifiedString = this.publication.getDescription().replaceAll("<font color=\".*?\">","<font color=\"#ffffff\">").replaceAll("<u style=\".*?\">","");
                this.publicationDescription.setText(Html.fromHtml(modifiedString, null, new HtmlTagHandler()));

                // Once laid out, clamp the description to the lines that fit and show "read more" if it is cut
                this.publicationDescription.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @SuppressWarnings("deprecation")
                            @Override
                            public void onGlobalLayout() {
                                // Integer division already truncates. A 300-pixel-high view with
                                // 48-pixel lines gives 6, so a 9-line description makes bouton_4
                                // visible and is cut to 6 lines.
                                int maxLines = (int) Math.floor(publicationDescription.getHeight() / publicationDescription.getLineHeight());
                                if(bouton_4!=null) {
                                    if (publicationDescription.getLineCount() > maxLines) {
                                        bouton_4.setVisibility(View.VISIBLE);
                                    } else {
                                        bouton_4.setVisibility(View.INVISIBLE);
                                    }
                                }
                                publicationDescription.setMaxLines(maxLines);
                                // Removing the listener makes this run once per bind instead of on
                                // every later layout of the view tree.
                                publicationDescription.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                );
            }

            // Both secondary buttons start hidden on each bind. bouton_3 may be shown again below,
            // and refresh may show bouton_2 for a purchasable sample.
            if(bouton_2!=null)
                bouton_2.setVisibility(View.GONE);
            if(bouton_3!=null)
                bouton_3.setVisibility(View.GONE);

            // An empty inapp_app_subscription string keeps the subscription button hidden.
            // Otherwise it appears only for publications whose categories value equals
            // inapp_app_subscription_category, and refresh can still hide it again.
            if (mAct.getApplicationContext().getResources().getString(R.string.inapp_app_subscription).length() > 0) {
                if (mAct.getApplicationContext().getResources().getString(R.string.inapp_app_subscription_category).equals(publication.getCategories())) {
                    if (bouton_3 != null) {
                        bouton_3.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The progress text stays hidden until a download starts or the receiver reports
            // progress.
            download_label.setVisibility(View.GONE);

            // Runs last because it reads local_full_path set above and may override the button
            // visibility chosen here.
            holder.refresh();
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Kept for purchasesUpdateReceiver, which walks this view's visible holders. The receivers
        // are registered only here, so this field is set whenever they are registered.
        myRecyclerView = recyclerView;
        // Registered on the application context with RECEIVER_NOT_EXPORTED, so only broadcasts
        // sent from within the app reach them. DownloadService and DeleteService report under
        // their NOTIFICATION actions, and purchasesUpdate carries the purchase list.
        mAct.getApplicationContext().registerReceiver(this.receiver, new IntentFilter(DownloadService.NOTIFICATION),Context.RECEIVER_NOT_EXPORTED);
        mAct.getApplicationContext().registerReceiver(this.delete_receiver, new IntentFilter(DeleteService.NOTIFICATION),Context.RECEIVER_NOT_EXPORTED);
        mAct.getApplicationContext().registerReceiver(this.purchasesUpdateReceiver, new IntentFilter("purchasesUpdate"),Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Registered again when the adapter is attached again.
        mAct.getApplicationContext().unregisterReceiver(this.receiver);
        mAct.getApplicationContext().unregisterReceiver(this.delete_receiver);
        mAct.getApplicationContext().unregisterReceiver(this.purchasesUpdateReceiver);
    }

    /**
     * Builds WorkManager input for DownloadService and enqueues it, and progress comes back
     * through receiver. When dlcomplete is true the full document comes from the download URL;
     * when false the sample comes from the sample URL. checkextract tells the worker which one was
     * requested.
     */
    private void downloadPublication(Publication issue, Boolean dlcomplete) {
        Data.Builder dataBuilder = new Data.Builder();

        dataBuilder.putBoolean("checkextract", !dlcomplete);

        if (dlcomplete) {

            // Only https URLs are enqueued. Any other value shows an error dialog and returns
            // without starting work.
            if (!(issue.getDownloadurl().startsWith("https://"))) {

                // The dialog is built on the activity's static instance. Its OK listener can stay
                // empty because AlertDialog buttons dismiss the dialog themselves.
                new AlertDialog.Builder(HomeActivityMultiBottomBar.getInstance())
                        .setTitle("Erreur de téléchargement")
                        .setMessage(null)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .create()
                        .show();
                return;

            } else {
                // The worker gets only the last URL segment, without the main.pdf mapping used for
                // reading. For a URL ending in /issue-12.zip it receives issue-12.zip.
                String filename = issue.getDownloadurl().substring(issue.getDownloadurl().lastIndexOf('/') + 1);
                dataBuilder.putString("filename",filename);
            }
        } else {

                if (!(issue.getSampleurl().startsWith("https://"))) {

                    new AlertDialog.Builder(HomeActivityMultiBottomBar.getInstance())
                            .setTitle("Erreur de téléchargement")
                            .setMessage(null)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .create()
                            .show();
                    return;

                } else {
                    String filename = issue.getSampleurl().substring(issue.getSampleurl().lastIndexOf('/') + 1);
                    dataBuilder.putString("filename",filename);
                }
        }

        dataBuilder.putString("extractpath", issue.getSampleurl());


        File local_extract = new File(issue.getDownloadurl());

        // Whichever part is requested, the worker receives the sample URL under extractpath and
        // the download URL under urlpath. filepath is the publication's folder,
        // filesDir/dl_foldername/dl_folderdocs/slug, the same folder onBindViewHolder looks in.
        String dl_folder_name = mAct.getResources().getString(R.string.dl_foldername);
        String dl_folder_path = mAct.getApplicationContext().getFilesDir().toString() + File.separator + dl_folder_name + File.separator + mAct.getResources().getString(R.string.dl_folderdocs);
        String subfolder_name = issue.getSlug();

        String sample_filepath = issue.getSampleurl();
        dataBuilder.putString("urlpath",issue.getDownloadurl());
        dataBuilder.putString("filepath",dl_folder_path + File.separator + subfolder_name);
        dataBuilder.putString("extractpath",sample_filepath);
        // The receivers match the publication_id of incoming broadcasts against this card's in-app
        // id.
        dataBuilder.putString("publication_id",issue.getInappId());
        dataBuilder.putString("publication_title",issue.getTitle());
        dataBuilder.putString("publication_subtitle",issue.getSubtitle());

        OneTimeWorkRequest downloadRequest = new OneTimeWorkRequest.Builder(DownloadService.class)
                .setInputData(dataBuilder.build())
                .build();

        // A one-time request with no constraints, so it runs as soon as WorkManager schedules it.
        WorkManager.getInstance(mAct).enqueue(downloadRequest);
    }

    /**
     * Publications with a data feed URL open ReadingModeDialogActivity instead of a PDF. The feed
     * check reads the adapter's field while the extras use issue; every caller here passes that
     * same field.
     */
    public void launchPDFReaderActivity(Publication issue, Boolean fulldoc) {

        Log.d("Chiasse",publication.getDataFeedURL());
        if(publication.getDataFeedURL().length()>0) {
            Intent intent = new Intent(mAct, ReadingModeDialogActivity.class);
            intent.putExtra("publication", issue);
            mAct.startActivity(intent);
            mAct.overridePendingTransition(R.anim.short_fade_in, R.anim.short_fade_out);

        } else {
            Intent intent = new Intent(mAct, PDFReaderActivity.class);
            String file_name;

            // The reader gets a bare file name plus the folder. .zip downloads are read as
            // main.pdf or sample.pdf, matching what onBindViewHolder and bouton_2 test for.
            if (fulldoc) {
                file_name = issue.getDownloadurl().substring(issue.getDownloadurl().lastIndexOf('/') + 1);
                String f = FilenameUtils.getExtension(file_name);
                if (f.equals("zip")) {
                    file_name = "main.pdf";
                }

            } else {
                file_name = issue.getSampleurl().substring(issue.getSampleurl().lastIndexOf('/') + 1);
                String f = FilenameUtils.getExtension(file_name);
                if (f.equals("zip")) {
                    file_name = "sample.pdf";
                }

            }

            File local_extract = new File(issue.getDownloadurl());

            String dl_folder_name = mAct.getResources().getString(R.string.dl_foldername);
            String dl_folder_path = mAct.getApplicationContext().getFilesDir().toString() + File.separator + dl_folder_name + File.separator + mAct.getResources().getString(R.string.dl_folderdocs);
            String subfolder_name = issue.getSlug();

            intent.putExtra("filename", file_name);
            intent.putExtra("filepath", dl_folder_path + File.separator + subfolder_name);
            intent.putExtra("issue", issue);
            // full tells the reader whether it opened the whole document or the sample.
            intent.putExtra("full", fulldoc);
            mAct.startActivity(intent);
        }
    }

    /**
     * Scans running tasks for one whose top activity is PDFReaderActivity. It compares
     * ComponentName.toString() text, ignoring case, with
     * ComponentInfo{<app_package>/...PDFReaderActivity}, so app_package must equal the installed
     * package for a match. Callers skip opening a reader when this returns true. getRunningTasks
     * is deprecated, and on current Android it returns only this app's own tasks.
     */
    public boolean isReaderRunning() {
        ActivityManager am = (ActivityManager) mAct.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
        Boolean status = false;

        for(int i=0;i<taskInfo.size();i++) {
            if(taskInfo.get(i).topActivity.toString().equalsIgnoreCase("ComponentInfo{" + mAct.getResources().getString(R.string.app_package) + "/com.quabedor.flippad.pdfviewer.PDFReaderActivity}")) {
                status = true;
            }
        }

        return status;
    }

    /**
     * Always one card, even when publication is null; binding then does nothing.
     */
    @Override
    public int getItemCount() {
        return 1;
    }

    /**
     * Apart from its own title, subtitle and card views, the constructor writes every view into
     * adapter fields and wires all click handlers. The handlers therefore read the adapter's
     * current publication and paths at click time, not at construction.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView publicationTitle;
        public TextView publicationSubtitle;
        public RelativeLayout publicationCard;

        ViewHolder(View itemView) {
            super(itemView);
            publicationCard = (RelativeLayout) itemView.findViewById(R.id.publicationCardFeatured);
            // publicationCover and circularProgressBar are used below without a null check, so
            // rowLayout must contain both.
            publicationCover = (ImageView) itemView.findViewById(R.id.publicationCover);
            publicationTitle = (TextView) itemView.findViewById(R.id.publicationTitle);
            publicationSubtitle = (TextView) itemView.findViewById(R.id.publicationSubtitle);
            download_icon = (ImageView) itemView.findViewById(R.id.downloadIcon);

            circularProgressBar=(CircularProgressBar)itemView.findViewById(R.id.circularPB);
            circularProgressBar.setBackgroundColor(ContextCompat.getColor(mAct, android.R.color.darker_gray));
            circularProgressBar.setColor(ContextCompat.getColor(mAct, android.R.color.white));
            // The receiver sets progress straight from the percent text, so the maximum is 100.
            circularProgressBar.setProgressMax(100f);
            circularProgressBar.setVisibility(View.INVISIBLE);

            publicationDescription = (TextView) itemView.findViewById(R.id.publicationDescription);

            download_label = (TextView) itemView.findViewById(R.id.downloadLabel);

            bouton_2 = itemView.findViewById(R.id.button2);
            bouton_3 = itemView.findViewById(R.id.button3);
            bouton_4 = itemView.findViewById(R.id.button4);
            bouton_action = itemView.findViewById(R.id.button1);

            arrow_button = itemView.findViewById(R.id.detail_button);

            testLabel = itemView.findViewById(R.id.testLabel);

            // Stays hidden until the description layout pass finds text that doesn't fit.
            if(bouton_4!=null) {
                bouton_4.setVisibility(View.INVISIBLE);
            }

            // Returning true consumes every touch event. The action runs once per finger release,
            // and no other touch handling on the cover sees the gesture.
            publicationCover.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_UP){
                        handleCoverAction();
                    }
                    return true;
                }
            });

            if(arrow_button!=null) {
                arrow_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleCoverAction();
                    }
                });
            }

            if(bouton_action!=null) {
                bouton_action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // An existing full file means the publication is already available, so it
                        // opens unless a reader is already on top of a task.
                        File local_extract = new File(local_full_path);
                        if (local_extract.exists()) {

                            if(!isReaderRunning()) {
                                launchPDFReaderActivity(publication,true);
                            }

                        }
                        else {
                            // Take price 2.99, PrivateAccessOnly false, no purchase and no
                            // subscription: the tap starts a purchase. Once isPurchased is true,
                            // the same tap falls through to the download branch. In private-only
                            // mode only subscribed users download, and the others go to
                            // AccountActivity.
                            if (publication.getPrice() > 0 && !mAct.getResources().getBoolean(R.bool.PrivateAccessOnly) && (!isPurchased && !isUnderUserSubscription)) {
                                buyPublication();
                            } else if(mAct.getResources().getBoolean(R.bool.PrivateAccessOnly) && !isUnderUserSubscription) {
                                Intent intent = new Intent(mAct, AccountActivity.class);
                                mAct.startActivity(intent);
                            } else {
                                // Locks the card before enqueuing: the cover dims to 30% and the
                                // action button and cover become unclickable. The receiver unlocks
                                // them when an opening message or a failure for this publication
                                // arrives.
                                download_label.setVisibility(View.VISIBLE);

                                if(download_icon!=null) {
                                    download_icon.setVisibility(View.GONE);
                                }

                                download_label.setText("0%");
                                circularProgressBar.setVisibility(View.VISIBLE);
                                publicationCover.setAlpha(0.3f);
                                if(bouton_action!=null) {
                                    bouton_action.setClickable(false);
                                }
                                publicationCover.setClickable(false);

                                downloadPublication(publication,true);
                            }

                        }
                    }
                });
            }

            if(bouton_2 != null) {
                bouton_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Recomputes the sample path from the sample URL, and a .zip sample is
                        // looked for as sample.pdf.
                        String file_name_extract = publication.getSampleurl().substring(publication.getSampleurl().lastIndexOf('/') + 1);
                        if (file_name_extract.endsWith(".zip")) {
                            file_name_extract = "sample.pdf";
                        }

                        local_extract_path = mAct.getApplicationContext().getFilesDir().toString() + File.separator + mAct.getResources().getString(R.string.dl_foldername) + File.separator + mAct.getResources().getString(R.string.dl_folderdocs) + File.separator + publication.getSlug() + File.separator + file_name_extract.replace(" ","-");

                        File local_issue = new File(local_extract_path);
                        if (local_issue.exists()) {
                            if(!isReaderRunning()) {
                                launchPDFReaderActivity(publication,false);
                            }
                        }
                        else {
                            // The sample download starts without locking the card here. The
                            // receiver locks it once a download_progress message for this
                            // publication arrives.
                            downloadPublication(publication,false);
                        }
                    }
                });
            }

            if (bouton_3 != null) {
                bouton_3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mAct, SubscriptionActivity.class);
                        mAct.startActivity(intent);
                    }
                });
            }

            if(bouton_4!=null) {
                bouton_4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mAct, ReadMoreActivity.class);
                        intent.putExtra("publication",publication);
                        mAct.startActivity(intent);
                        mAct.overridePendingTransition(R.anim.short_fade_in, R.anim.short_fade_out);
                    }
                });
            }
        }

        /**
         * Cover and arrow taps are ignored while a reader is on top of a task. Otherwise a data
         * feed publication opens ReadingModeDialogActivity, and an existing full file opens the
         * reader. An unowned paid or private-only publication opens PublicationDescription;
         * anything else downloads the full document. Unlike bouton_action, this never starts a
         * purchase directly.
         */
        private void handleCoverAction() {

            File local_extract = new File(local_full_path);
            if(!isReaderRunning()) {
                if (publication.getDataFeedURL()!=null && publication.getDataFeedURL().length()>0) {
                    Intent intent = new Intent(mAct, ReadingModeDialogActivity.class);
                    intent.putExtra("publication", publication);
                    mAct.startActivity(intent);
                    mAct.overridePendingTransition(R.anim.short_fade_in, R.anim.short_fade_out);

                } else if (local_extract.exists()) {
                    launchPDFReaderActivity(publication,true);
                } else if ((publication.getPrice() > 0 || mAct.getResources().getBoolean(R.bool.PrivateAccessOnly)) && (!isPurchased && !isUnderUserSubscription)) {
                    final Intent intent = new Intent(mAct, PublicationDescription.class);
                    intent.putExtra("publication", publication);
                    mAct.startActivity(intent);
                } else if(mAct.getResources().getBoolean(R.bool.PrivateAccessOnly) && !isUnderUserSubscription) {
                    Intent intent = new Intent(mAct, AccountActivity.class);
                    mAct.startActivity(intent);
                } else {
                    // Same lock as in the action button handler, applied before the full download
                    // is enqueued.
                    download_label.setVisibility(View.VISIBLE);

                    if (download_icon != null) {
                        download_icon.setVisibility(View.GONE);
                    }

                    download_label.setText("0%");
                    circularProgressBar.setVisibility(View.VISIBLE);
                    publicationCover.setAlpha(0.3f);
                    if (bouton_action != null) {
                        bouton_action.setClickable(false);
                    }
                    publicationCover.setClickable(false);
                    downloadPublication(publication, true);
                }

            }
        }

        /**
         * Recomputes isUnderUserSubscription from default shared preferences, then redraws the
         * action button, icons and secondary buttons from it, isPurchased and local_full_path.
         * Called at the end of each bind, and for every visible holder on a purchases update.
         */
        public void refresh() {

            isUnderUserSubscription = false;

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mAct);
            Boolean accountIsAdmin = sharedPref.getBoolean("accountIsAdmin", false);
            Boolean accountIsUser = sharedPref.getBoolean("accountIsUser", false);

            // The global startDate and endDate keys take precedence. Only when both are absent are
            // the per-category keys such as <categoryID>-startDate used.
            String startDateString = sharedPref.getString("startDate",null);
            String endDateString = sharedPref.getString("endDate", null);

            String categoryID = publication.getCategories();

            if (startDateString == null && endDateString == null) {
                startDateString = sharedPref.getString(categoryID+"-startDate",null);
                endDateString = sharedPref.getString(categoryID+"-endDate", null);
            }

            if(arrow_button!=null) {
                // Resets the arrow to the next icon so a download icon from an earlier state
                // doesn't remain; the free-download branch below switches it back.
                arrow_button.setBackground(mAct.getResources().getDrawable(R.drawable.next_white_48));
            }

            if (accountIsAdmin) {
                isUnderUserSubscription = true;
            }

            // Both values are parsed as integers and compared with publication.getDate(). A user
            // with no end date counts as subscribed whatever the start. With startDate "100" and
            // endDate "200", a publication dated 150 is covered and one dated 250 is not. A
            // non-numeric stored value makes Integer.parseInt throw NumberFormatException.
            if (accountIsUser && (endDateString == null || (startDateString != null && Integer.parseInt(startDateString) <= publication.getDate() && endDateString != null && Integer.parseInt(endDateString) >= publication.getDate()))){
                isUnderUserSubscription = true;
            }

            File f = new File(local_full_path);
            // A downloaded full file always shows read_file, whatever the price or subscription
            // state.
            if (f.exists()) {
                if(download_icon!=null) {
                    download_icon.setVisibility(View.GONE);
                }

                if(bouton_2!=null) {
                    bouton_2.setVisibility(View.GONE);
                }

                if(bouton_3!=null) {
                    bouton_3.setVisibility(View.GONE);
                }

                if(bouton_action!=null) {
                    bouton_action.setText(mAct.getApplicationContext().getResources().getString(R.string.read_file));
                }
            } else {
                // A missing file has three outcomes. An unowned paid publication shows its price.
                // Private-only mode without a subscription shows connexion, even when purchased.
                // Anything else shows download with the download arrow and icon.
                if (publication.getPrice() > 0 && (!isPurchased && !isUnderUserSubscription)) {

                    if(download_icon!=null) {
                        download_icon.setVisibility(View.GONE);
                    }

                    if(bouton_action!=null) {
                        // The pattern adds a literal euro suffix and uses the locale's separators.
                        // With a dot decimal separator, 4.9 shows as 4.90€, and with comma
                        // grouping, 1234.5 shows as 1,234.50€.
                        bouton_action.setText(new DecimalFormat("##,##0.00€").format(publication.getPrice()));
                    }
                } else if(mAct.getResources().getBoolean(R.bool.PrivateAccessOnly) && !isUnderUserSubscription) {

                    if(bouton_action!=null) {
                        bouton_action.setText(mAct.getApplicationContext().getResources().getString(R.string.connexion));
                    }

                    if(download_icon!=null) {
                        download_icon.setVisibility(View.GONE);
                    }
                } else {

                    if(bouton_action!=null) {
                        bouton_action.setText(mAct.getApplicationContext().getResources().getString(R.string.download));
                    }
                    if(arrow_button!=null) {
                        arrow_button.setBackground(mAct.getResources().getDrawable(R.drawable.download_white_48));
                    }

                    if(bouton_2!=null) {
                        bouton_2.setVisibility(View.GONE);
                    }

                    if(bouton_3!=null) {
                        bouton_3.setVisibility(View.GONE);
                    }

                    if(download_icon!=null) {
                        download_icon.setVisibility(View.VISIBLE);
                    }
                }
            }

            // A release value of 0 shows testLabel; other values hide it.
            testLabel.setVisibility((publication.getRelease() == 0) ? View.VISIBLE : View.INVISIBLE);

            // Runs after the label block so it can reveal bouton_2 again. A non-empty sample URL
            // on an unowned paid publication whose full file is absent offers the sample.
            if (publication.getSampleurl().length() > 0 && publication.getPrice() > 0 && (!isPurchased && !isUnderUserSubscription)) {
                File fex = new File(local_full_path);
                if (!fex.exists()) {
                    if(bouton_2!=null) {
                        bouton_2.setVisibility(View.VISIBLE);
                    }
                }
            }

        }
    }

    /**
     * Handles DownloadService notifications for any publication. Each branch compares the
     * broadcast's publication_id with this card's in-app id, so progress for other publications is
     * ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String message = bundle.getString("message");
                String publicationId = bundle.getString("publication_id");
                DatabaseHandler databaseHandler = DatabaseHandler.getInstance(context.getApplicationContext());

                // download_progress marks the start: the card locks at 0% just as a tap would lock
                // it. This also covers sample downloads started from bouton_2, which don't lock
                // the card themselves.
                if (context.getResources().getString(R.string.download_progress).equals(message)) {
                    if (publicationId != null) {
                        // The id is resolved through the database to a displayed publication
                        // before the in-app ids are compared.
                        Publication issue = databaseHandler.getDisplayedPublicationWithID(publicationId);
                        Log.d("téléchargement...", "téléchargement...");
                        if (publication.getInappId().equals(issue.getInappId())) {
                            download_label.setVisibility(View.VISIBLE);
                            if(download_icon!=null) {
                                download_icon.setVisibility(View.GONE);
                            }
                            download_label.setText("0%");
                            circularProgressBar.setVisibility(View.VISIBLE);
                            publicationCover.setAlpha(0.3f);
                            if (bouton_action != null) {
                                bouton_action.setClickable(false);
                            }
                            if (bouton_2 != null) {
                                bouton_2.setClickable(false);
                            }
                            publicationCover.setClickable(false);
                        }
                    }
                }

                // Percent messages drive the bar: "42%" shows that text and sets progress to 42
                // out of the maximum 100.
                if (message.endsWith("%")) {
                    if (publicationId != null) {
                        Publication issue = databaseHandler.getDisplayedPublicationWithID(publicationId);
                        if (publication.getInappId().equals(issue.getInappId())) {
                            download_label.setVisibility(View.VISIBLE);
                            download_label.setText(message);
                            circularProgressBar.setVisibility(View.VISIBLE);
                            circularProgressBar.setProgress(Float.parseFloat(message.replace("%","")));
                            publicationCover.setAlpha(0.3f);
                            if (bouton_action != null) {
                                bouton_action.setClickable(false);
                            }
                            if (bouton_2 != null) {
                                bouton_2.setClickable(false);
                            }
                            publicationCover.setClickable(false);
                        }
                    }
                }

                // Either opening message means the file is on disk, so the card is unlocked and
                // reset. Only opening_file, the full document, switches the action label to
                // read_file.
                if ((context.getResources().getString(R.string.opening_file).equals(message) || context.getResources().getString(R.string.opening_extract).equals(message)) && publicationId != null) {
                    Publication issue = databaseHandler.getDisplayedPublicationWithID(publicationId);

                    if (publication.getInappId().equals(issue.getInappId())) {
                        publicationCover.setAlpha(1.0f);
                        download_label.setVisibility(View.GONE);
                        download_label.setText("0%");
                        circularProgressBar.setVisibility(View.INVISIBLE);
                        if(arrow_button!=null) {
                            arrow_button.setBackground(mAct.getResources().getDrawable(R.drawable.next_white_48));
                        }
                        if (bouton_action != null) {
                            bouton_action.setClickable(true);
                        }
                        if (bouton_2 != null) {
                            bouton_2.setClickable(true);
                        }
                        publicationCover.setClickable(true);
                        if (context.getResources().getString(R.string.opening_file).equals(message)) {
                            if (bouton_action != null) {
                                bouton_action.setText(mAct.getApplicationContext().getResources().getString(R.string.read_file));
                            }
                        }
                        if (bouton_2 != null) {
                            bouton_2.setVisibility(View.GONE);
                        }
                        if (bouton_3 != null) {
                            bouton_3.setVisibility(View.GONE);
                        }

                        if(download_icon!=null) {
                            download_icon.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // A reported failure unlocks the card; the rebind restores its labels and icons.
                if ((context.getResources().getString(R.string.no_internet_title).equals(message) || context.getResources().getString(R.string.dialog_internet_lost_title).equals(message) || "error".equals(message)) && publication.getInappId().equals(publicationId)) {
                    publicationCover.setAlpha(1.0f);
                    circularProgressBar.setVisibility(View.INVISIBLE);
                    if (bouton_action != null) {
                        bouton_action.setClickable(true);
                    }
                    if (bouton_2 != null) {
                        bouton_2.setClickable(true);
                    }
                    publicationCover.setClickable(true);
                    // Unlike the branches above, this one compares publication_id directly,
                    // without a database lookup. The rebind through onBindViewHolder also hides
                    // download_label, which this branch leaves unchanged.
                    notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * On delete_finish for this card's publication, only the action label is reset to download;
     * the other views keep their state until the next bind.
     */
    private BroadcastReceiver delete_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String message = bundle.getString("message");

                message.equals(context.getResources().getString(R.string.delete_progress));

                if (message.equals(context.getResources().getString(R.string.delete_finish))) {

                    String publication_id = bundle.getString("publication_id");

                    if (publication.getInappId().equals(publication_id)) {
                        if (bouton_action != null) {
                            bouton_action.setText(mAct.getApplicationContext().getResources().getString(R.string.download));
                        }
                    }
                }
            }
        }
    };


    /**
     * Purchase ids are matched in lower case, so an in-app id Issue_12 counts as bought when the
     * list holds issue_12. A missing list leaves isPurchased unchanged, but the visible holders
     * are still refreshed.
     */
    private BroadcastReceiver purchasesUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                ArrayList<String> purchases = intent.getStringArrayListExtra("purchases");
                if (purchases != null) {
                    if(publication.getInappId()!=null) {
                        isPurchased = purchases.contains(publication.getInappId().toLowerCase());
                    }
                }

                // myRecyclerView is set in onAttachedToRecyclerView before this receiver is
                // registered, and the cast requires a LinearLayoutManager. Each visible position
                // from first to last, inclusive, is refreshed in place without a rebind, so the
                // file paths are not recomputed.
                LinearLayoutManager layoutManager = (LinearLayoutManager)myRecyclerView.getLayoutManager();
                int first = layoutManager.findFirstVisibleItemPosition();
                int last = layoutManager.findLastVisibleItemPosition();

                for(int i = first; i < last + 1; i++) {

                    ViewHolder v = (ViewHolder) myRecyclerView.findViewHolderForAdapterPosition(i);

                    if (v != null) {
                        v.refresh();
                    }
                }
        }
    };
}
