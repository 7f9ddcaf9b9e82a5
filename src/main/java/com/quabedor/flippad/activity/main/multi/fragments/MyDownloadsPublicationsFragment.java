/*
 * Shows the user's downloaded publications as a grid and opens a tapped one in the PDF reader.
 * onActivityCreated registers two broadcast receivers, works out the category, sizes the grid, and
 * starts a task whose onPostExecute fills the adapter from the database and the files on disk. The
 * adapter, the touch listener and the item callbacks share the isEditing flag: a long press enters
 * edit mode, and a tap on an item or on empty space leaves it. The broadcast receivers only toggle
 * the "no download" message. GridAutofitLayoutManager is a separate grid manager that derives its
 * column count from a column width.
 */
package com.quabedor.flippad.activity.main.multi.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.quabedor.flippad.R;
import com.quabedor.flippad.activity.main.EditItemTouchHelperCallback;
import com.quabedor.flippad.activity.main.OnStartDragListener;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;
import com.quabedor.flippad.adapters.CardViewTabMyDownloads;
import com.quabedor.flippad.database.DatabaseHandler;
import com.quabedor.flippad.database.Publication;
import com.quabedor.flippad.pdfviewer.PDFReaderActivity;
import com.quabedor.flippad.service.DeleteService;
import com.quabedor.flippad.service.DownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDownloadsPublicationsFragment extends Fragment implements OnStartDragListener {

    private HomeActivityMultiBottomBar homeActivity;
    private RecyclerView recyclerViewPublications;
    /**
     * Filled in onPostExecute with the displayed publications for the saved region; the
     * empty-message check reads it, so it stays null until the task has run.
     */
    private List<Publication> publications;
    private DatabaseHandler databaseHandler;
    private RecyclerView.LayoutManager layoutManagerPublications;
    private View rootView;
    /**
     * Holds only the downloaded issues whose folder exists on disk; it starts empty and is filled
     * by onPostExecute.
     */
    private CardViewTabMyDownloads mAdapter;
    private TextView no_publication;
    public static final String CATEGORY = "";
    public static final String CODE_APP = "";
    public String category;
    private String code_app;
    private Context context;
    private ProgressBar mProgressBar;

    /**
     * Built over mAdapter with EditItemTouchHelperCallback; onStartDrag hands view holders to it
     * so the adapter can start drags.
     */
    ItemTouchHelper mItemTouchHelper;

    /**
     * Listens for DeleteService broadcasts: a "delete_progress" message does nothing, and a
     * "delete_finish" message re-checks whether anything is left to show.
     */
    private BroadcastReceiver delete_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String message = bundle.getString("message");
                if (message.equals(MyDownloadsPublicationsFragment.this.context.getResources().getString(R.string.delete_progress))) {}
                else if (message.equals(MyDownloadsPublicationsFragment.this.context.getResources().getString(R.string.delete_finish))) {
                    Integer position = intent.getIntExtra("position", 0);
                    Log.d("DELETE RECEIVER", Integer.toString(position));
                    // The message appears when either the region's publication list or the adapter
                    // is empty, matching the check in onPostExecute.
                    if (publications.isEmpty() || mAdapter.getItemCount() == 0) {
                        no_publication.setText("Aucun téléchargement");
                        no_publication.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    /**
     * Listens for DownloadService broadcasts and hides the empty message once a file is being
     * opened or extracted. The resource string is compared first, so a missing "message" extra
     * simply fails the match.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String message = bundle.getString("message");
                if (context.getResources().getString(R.string.opening_file).equals(message) || context.getResources().getString(R.string.opening_extract).equals(message)) {
                    no_publication.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    /**
     * doInBackground does nothing, so all loading runs in onPostExecute on the main thread. That
     * step is posted after onActivityCreated returns, which is why it can use mAdapter even though
     * the adapter is created after execute() is called.
     */
    private class InitializeDownloadedPublicationsTask extends AsyncTask<Void, Void, Void> {



        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            return null;
        }

        protected void onPostExecute(Void test) {
            // Swaps the progress bar shown at the end of onActivityCreated for the list.
            recyclerViewPublications.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(homeActivity.getApplicationContext());
            // The saved region is a JSON object with an "id". The default "ClosestRegion" is not
            // JSON, so parsing throws, the exception is caught and region stays 0.
            String regionPref = sharePref.getString("FavouriteRegion", "ClosestRegion");
            int region = 0;
            if (regionPref != null) {
                try {
                    JSONObject regionObj = new JSONObject(regionPref);
                    region = regionObj.getInt("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            publications = databaseHandler.getDisplayedPublications(region);
            List<String> downloads = new ArrayList<String>();
            // Copied into a local list so that reversing it does not reorder the activity's own
            // list; issues are added to the grid in the reverse of the order homeActivity returns
            // them.
            downloads.addAll(homeActivity.getDownloadedIssues());
            Collections.reverse(downloads);
            for(String downloadedIssue : downloads){
                Publication publication = databaseHandler.getDisplayedPublicationWithID(downloadedIssue);
                if(publication != null){
                    // Each issue lives in filesDir/dl_foldername/dl_folderdocs/slug. Issues
                    // without that folder, and IDs with no displayed publication, are skipped.
                    String path = homeActivity.getApplicationContext().getFilesDir().toString()+File.separator+homeActivity.getResources().getString(R.string.dl_foldername)+File.separator+homeActivity.getResources().getString(R.string.dl_folderdocs)+File.separator+publication.getSlug();
                    File directory = new File(path);
                    if (directory.exists()){
                        mAdapter.addPublication(publication);
                    }
                }
            }
            if (publications.isEmpty() || mAdapter.getItemCount() == 0) {
                no_publication.setText("Aucun téléchargement");
                no_publication.setVisibility(View.VISIBLE);
            }
            super.onPostExecute(test);
        }


    }

    /**
     * Creates no arguments, while onActivityCreated reads them for app types 2 and 3; callers must
     * supply them in that case.
     */
    public static Fragment newInstance(Context context) {

        return new MyDownloadsPublicationsFragment();
    }

    /**
     * True while the grid is in edit mode. Set by a long press; cleared by quitEditingMode, by an
     * item tap, or by a touch on empty space.
     */
    private boolean isEditing;

    /**
     * Resets both the fragment's flag and the adapter's and rebinds every item, unlike the touch
     * paths, which rebind only the visible range.
     */
    public void quitEditingMode() {
        isEditing = false;
        mAdapter.isEditing = false;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_home_multi_fragment_downloads, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity();
        homeActivity = (HomeActivityMultiBottomBar) getActivity();
        // Both receivers are not exported, so only the app's own broadcasts reach them;
        // onDestroyView unregisters both.
        context.registerReceiver(delete_receiver, new IntentFilter(DeleteService.NOTIFICATION),
                Context.RECEIVER_NOT_EXPORTED);
        context.registerReceiver(receiver, new IntentFilter(DownloadService.NOTIFICATION),
                Context.RECEIVER_NOT_EXPORTED);
        // App type 2 takes the category straight from the arguments. App type 3 maps the app code
        // to one of two tab categories, and any other code leaves category null. Both values are
        // then normalised to empty strings.
        if(getResources().getString(R.string.app_type).equals("2")) {
            //Get the category
            category = getArguments().getString(CATEGORY);
        }
        else if(getResources().getString(R.string.app_type).equals("3")){
            //Get the app code and map it to its tab category
            code_app = getArguments().getString(CODE_APP);
            if (getResources().getString(R.string.cat_first_code).equals(code_app)){
                category = getResources().getString(R.string.cat_first_tab);
            }
            else if (getResources().getString(R.string.cat_second_code).equals(code_app)){
                category = getResources().getString(R.string.cat_second_tab);
            }
        }
        if(category == null){
            category = "";
        }
        if(code_app == null){
            code_app = "";
        }

        recyclerViewPublications = (RecyclerView) rootView.findViewById(R.id.recycler_view_publications);
        recyclerViewPublications.setHasFixedSize(false);
        GridLayoutManager manager;
        // Column count by screen size and orientation (landscape/portrait): small 3/2, normal 4/3,
        // large and xlarge 5/4, anything else 4/3. onConfigurationChanged repeats this table.
        if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL){
            if((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))
                manager = new GridLayoutManager(context, 3);
            else
                manager = new GridLayoutManager(context, 2);
        }
        else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL){
            if((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))
                manager = new GridLayoutManager(context, 4);
            else
                manager = new GridLayoutManager(context, 3);
        }
        else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE){
            if((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))
                manager = new GridLayoutManager(context, 5);
            else
                manager = new GridLayoutManager(context, 4);
        }
        else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE){
            if((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))
                manager = new GridLayoutManager(context, 5);
            else
                manager = new GridLayoutManager(context, 4);
        }
        else {
            if((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))
                manager = new GridLayoutManager(context, 4);
            else
                manager = new GridLayoutManager(context, 3);
        }
        recyclerViewPublications.setLayoutManager(manager);
        // Removed cards fade out over 500 ms.
        recyclerViewPublications.getItemAnimator().setRemoveDuration(500);

        databaseHandler = DatabaseHandler.getInstance(context);
        no_publication = (TextView) rootView.findViewById(R.id.no_publication);
        no_publication.setVisibility(View.GONE);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // Scheduled before the adapter below exists; see the note on the task class for why that
        // order holds.
        new InitializeDownloadedPublicationsTask().execute();


        mAdapter = new CardViewTabMyDownloads(new ArrayList<Publication>(), R.layout.activity_home_multi_grid, homeActivity, new CardViewTabMyDownloads.OnItemClickListener() {
            @Override
            public void onItemClick(Publication item) {
                // In edit mode a tap only leaves edit mode and redraws the visible cards instead
                // of opening the reader. For example, with first = 2 and last = 7 the range count
                // is 7 + 1 - 2 = 6, covering positions 2 to 7.
                if (isEditing) {
                    isEditing = false;
                    GridLayoutManager layoutManager = (GridLayoutManager) recyclerViewPublications.getLayoutManager();
                    int first = layoutManager.findFirstVisibleItemPosition();
                    int last = layoutManager.findLastVisibleItemPosition();
                    mAdapter.notifyItemRangeChanged(first, last + 1 - first);
                } else {
                    launchPDFReaderActivity(item);
                }
            }

            @Override
            public void onItemLongClick(Publication item) {
                // A long press redraws the visible cards and then sets the fragment's flag; a long
                // press already in edit mode does nothing.
                if (!isEditing) {
                    GridLayoutManager layoutManager = (GridLayoutManager) recyclerViewPublications.getLayoutManager();
                    int first = layoutManager.findFirstVisibleItemPosition();
                    int last = layoutManager.findLastVisibleItemPosition();
                    mAdapter.notifyItemRangeChanged(first, last + 1 - first);
                    isEditing = true;
                }
            }
        }, this);

        ItemTouchHelper.Callback callback =
                new EditItemTouchHelperCallback(mAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerViewPublications);

        // The list stays hidden behind the progress bar until onPostExecute makes it visible.
        recyclerViewPublications.setAdapter(mAdapter);
        recyclerViewPublications.setVisibility(View.GONE);

        recyclerViewPublications.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press that lands on no card ends edit mode and redraws the visible range.
                // Returning false lets the RecyclerView go on handling the touch, so scrolling
                // still works.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (recyclerViewPublications.findChildViewUnder(event.getX(), event.getY()) == null) {
                        if (isEditing) {
                            isEditing = false;
                            mAdapter.isEditing = false;
                            GridLayoutManager layoutManager = (GridLayoutManager) recyclerViewPublications.getLayoutManager();
                            int first = layoutManager.findFirstVisibleItemPosition();
                            int last = layoutManager.findLastVisibleItemPosition();
                            mAdapter.notifyItemRangeChanged(first, last + 1 - first);
                        }
                    }
                }

                return false;
            }
        });

        mProgressBar.setVisibility(View.VISIBLE);

    }
    /**
     * React to configuration change :
     * grid layout change, number of columns change
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // The span count is taken from getResources() rather than from config. The starting value
        // 3 is always overwritten by one of the branches.
        GridLayoutManager manager = (GridLayoutManager) recyclerViewPublications.getLayoutManager();
        int newSpanCount = 3;
        if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL){
            if((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))
                newSpanCount = 3;
            else
                newSpanCount = 2;
        }
        else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL){
            if((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))
                newSpanCount = 4;
            else
                newSpanCount = 3;
        }
        else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE){
            if((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))
                newSpanCount = 5;
            else
                newSpanCount = 4;
        }
        else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE){
            if((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))
                newSpanCount = 5;
            else
                newSpanCount = 4;
        }else {
            if((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))
                newSpanCount = 4;
            else
                newSpanCount = 3;
        }
        manager.setSpanCount(newSpanCount);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onActivityCreated registers both receivers again for the next view; the adapter lets go of its own when detached.
        context.unregisterReceiver(delete_receiver);
        context.unregisterReceiver(receiver);
        recyclerViewPublications.setAdapter(null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onActivityCreated later replaces this with the shared instance from
        // DatabaseHandler.getInstance.
        databaseHandler = new DatabaseHandler(activity);
    }

    /**
     * Passes the reader the issue's folder and the file name to open inside it. The name is the
     * last path segment of the download URL for a full issue, or of the sample URL otherwise. For
     * "a/b/issue.pdf", lastIndexOf('/') + 1 starts just past the last slash, giving "issue.pdf"; a
     * URL with no slash yields the whole string.
     */
    private void launchPDFReaderActivity(Publication publication) {
        Intent intent = new Intent(homeActivity, PDFReaderActivity.class);
        String path = homeActivity.getApplicationContext().getFilesDir().toString()+File.separator+homeActivity.getResources().getString(R.string.dl_foldername)+File.separator+homeActivity.getResources().getString(R.string.dl_folderdocs)+File.separator+publication.getSlug();
        File file = new File(path);
        String fileName = "";
        //send main or sample
        if(isFull(publication)){
            fileName = publication.getDownloadurl().substring(publication.getDownloadurl().lastIndexOf('/')+1);
            // A zip is unpacked into the folder, so the name opened is main.pdf for a full issue,
            // or sample.pdf at the matching step for a sample.
            if(FilenameUtils.getExtension(fileName).equals("zip")) {
                fileName = "main.pdf";
            }
        }
        else {
            fileName = publication.getSampleurl().substring(publication.getSampleurl().lastIndexOf('/')+1);
            if(FilenameUtils.getExtension(fileName).equals("zip")) {
                fileName = "sample.pdf";
            }
        }
        file = new File(publication.getDownloadurl());
        String folder_name = homeActivity.getResources().getString(R.string.dl_foldername);
        String directory_path = homeActivity.getApplicationContext().getFilesDir().toString()+File.separator+folder_name+File.separator+homeActivity.getResources().getString(R.string.dl_folderdocs);
        String file_name = publication.getSlug();
        intent.putExtra("filename", fileName);
        intent.putExtra("filepath", directory_path+File.separator+file_name);
        intent.putExtra("issue", publication);
        // Computed again here, so the file check in isFull runs twice for each launch.
        intent.putExtra("full", isFull(publication));
        homeActivity.startActivity(intent);
    }

    /**
     * Counts an issue as full when its full file exists in the slug folder. The name comes from
     * the download URL's last segment, becomes main.pdf for zips, and has spaces turned into
     * dashes, so "my issue.pdf" is looked up as "my-issue.pdf".
     */
    private boolean isFull(Publication publication){
        String path = homeActivity.getApplicationContext().getFilesDir().toString()+File.separator+homeActivity.getResources().getString(R.string.dl_foldername)+File.separator+homeActivity.getResources().getString(R.string.dl_folderdocs)+File.separator+publication.getSlug();
        String fileName = publication.getDownloadurl().substring(publication.getDownloadurl().lastIndexOf('/')+1);
        // A zip is unpacked and removed after download: its full issue is main.pdf.
        if (fileName.endsWith(".zip")) fileName = "main.pdf";
        String fileFullPath = homeActivity.getApplicationContext().getFilesDir().toString()+File.separator+homeActivity.getResources().getString(R.string.dl_foldername)+File.separator+homeActivity.getResources().getString(R.string.dl_folderdocs)+File.separator+publication.getSlug()+File.separator+fileName.replace(" ", "-");
        File file = new File(fileFullPath);
        if (file.exists()){
            return true;
        }
        else
            return false;
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Called by the adapter, which received this fragment as its OnStartDragListener, to begin
        // dragging the given card.
        mItemTouchHelper.startDrag(viewHolder);
    }
    /**
     * A grid manager that derives its span count from a target column width instead of a fixed
     * number.
     */
    public static class GridAutofitLayoutManager extends GridLayoutManager
    {
        private int mColumnWidth;
        /**
         * Starts true so the first layout computes a span count. It is raised only when
         * setColumnWidth accepts a new width, and cleared after the count is recomputed.
         */
        private boolean mColumnWidthChanged = true;

        public GridAutofitLayoutManager(Context context, int columnWidth) {
            /* Initially set spanCount to 1, will be changed automatically later. */
            super(context, 1);
            setColumnWidth(checkedColumnWidth(context, columnWidth));
        }

        public GridAutofitLayoutManager(Context context, int columnWidth, int orientation, boolean reverseLayout) {
            /* Initially set spanCount to 1, will be changed automatically later. */
            super(context, 1, orientation, reverseLayout);
            setColumnWidth(checkedColumnWidth(context, columnWidth));
        }

        public void setColumnWidth(int newColumnWidth) {
            // Non-positive widths and the current width are ignored, so neither triggers a
            // recount.
            if (newColumnWidth > 0 && newColumnWidth != mColumnWidth) {
                mColumnWidth = newColumnWidth;
                mColumnWidthChanged = true;
            }
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // Available space is the width for vertical grids or the height for horizontal ones,
            // minus padding, divided by the column width and rounded down. For example, 1000 px
            // wide with 20 px padding on each side gives 960 / 180 = 5 spans, and space narrower
            // than one column still gives 1.
            if (mColumnWidthChanged && mColumnWidth > 0) {
                int totalSpace;
                if (getOrientation() == VERTICAL) {
                    totalSpace = getWidth() - getPaddingRight() - getPaddingLeft();
                } else {
                    totalSpace = getHeight() - getPaddingTop() - getPaddingBottom();
                }
                int spanCount = Math.max(1, totalSpace / mColumnWidth);
                setSpanCount(spanCount);
                mColumnWidthChanged = false;
            }
            super.onLayoutChildren(recycler, state);
        }

        private int checkedColumnWidth(Context context, int columnWidth) {
            // Widths of zero or less become 180, so the division in onLayoutChildren never divides
            // by zero.
            if (columnWidth <= 0) {
                /* Fall back to a default column width. */
                columnWidth = 180;
            }
            return columnWidth;
        }
    }
}
