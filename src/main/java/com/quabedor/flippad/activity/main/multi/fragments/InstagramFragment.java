/*
 * Shows stored Instagram items in a grid kept current by a background parser. On activity creation
 * it reads all items from DatabaseHandler, builds the grid and adapter, registers a receiver for
 * the "InstagramSync" broadcast and enqueues InstagramParserService with the Instagram address.
 * Swipe-to-refresh enqueues the same work. Each broadcast runs loadItems, which rereads the
 * database off the main thread and swaps the adapter's list on the main thread only when the item
 * links differ. On screens at least 600 dp wide, a rotation resets the grid's span count.
 */
package com.quabedor.flippad.activity.main.multi.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.quabedor.flippad.R;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;
import com.quabedor.flippad.activity.main.multi.InstagramItemDetailActivity;
import com.quabedor.flippad.adapters.CardViewInstagramItem;
import com.quabedor.flippad.database.DatabaseHandler;
import com.quabedor.flippad.database.InstagramItem;
import com.quabedor.flippad.service.InstagramParserService;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class InstagramFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * List the adapter shows and the click handler indexes into. loadItems replaces it as a whole
     * rather than editing it.
     */
    private List<InstagramItem> items_list;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Static, so these fields hold the adapter and view from the most recently created fragment
     * view, which loadItems and onConfigurationChanged reach through them.
     */
    private static CardViewInstagramItem feedAdapter;
    private static RecyclerView feedRecyclerView;
    private DatabaseHandler dbh;
    ProgressBar spinner;
    TextView loadingLabel;
    /**
     * True when the smallest screen side is at least 600 dp. It is set once in onActivityCreated
     * and checked in onConfigurationChanged.
     */
    private boolean rotationEnabled;

    /**
     * Handles the "InstagramSync" action by reloading from the database and clearing the refresh
     * indicator, for both swipe refreshes and the first sync.
     */
    private BroadcastReceiver InsatgramFeedSyncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String message = intent.getStringExtra("InstagramSyncMessage");
            loadItems();
            mSwipeRefreshLayout.setRefreshing(false);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.activity_instagram, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        HomeActivityMultiBottomBar act = (HomeActivityMultiBottomBar) getActivity();

        mSwipeRefreshLayout =  (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        spinner = (ProgressBar) getView().findViewById(R.id.spinner);
        spinner.setVisibility(View.VISIBLE);

        loadingLabel = (TextView) getView().findViewById(R.id.loading_label);
        loadingLabel.setVisibility(View.VISIBLE);

        DisplayMetrics metrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Smallest width in dp is pixels over density. For example, 1440 x 2560 px at density 4
        // gives 360 x 640 dp; 360 is below 600, so rotation handling stays off.
        float x =metrics.widthPixels/metrics.density;
        float y =metrics.heightPixels/metrics.density;
        float smallestWidth = Math.min(x, y);

        if (smallestWidth <600)
            this.rotationEnabled = false;
        else
            this.rotationEnabled = true;

        // The handler stored in dbh is the one loadItems later reads through on its background
        // thread.
        dbh = DatabaseHandler.getInstance(act);
        // An empty table leaves the spinner and label showing until loadItems finds a different
        // list. Otherwise they are hidden at once.
        items_list = dbh.getAllInstagramItems();

        if(items_list.size()==0) {
            items_list = new ArrayList<>();
        }
        else{
            spinner.setVisibility(View.INVISIBLE);
            loadingLabel.setVisibility(View.INVISIBLE);
        }
        // Register the instagram sync broadcast receiver
        act.getApplicationContext().registerReceiver(InsatgramFeedSyncReceiver,
                new IntentFilter("InstagramSync"), Context.RECEIVER_EXPORTED);

        // recycler view
        feedRecyclerView = (RecyclerView) getView().findViewById(R.id.insta_recycler_view);
        RecyclerView.LayoutManager layoutManager;
        // Sets columns by size bucket and orientation. Small and normal screens get 3 in landscape
        // and 2 in portrait, large and xlarge get 4 and 3, and any other bucket gets 3 and 2.
        // onConfigurationChanged keeps its own copy of this table, so both must change together.
        if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                // landscape mode
                layoutManager = new GridLayoutManager(act,3);
            } else{
                // portrait mode
                layoutManager = new GridLayoutManager(act,2);
            }
        }else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                // landscape mode
                layoutManager = new GridLayoutManager(act,3);
            } else{
                // portrait mode
                layoutManager = new GridLayoutManager(act,2);
            }
        } else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                // code for tablets in landscape mode
                layoutManager = new GridLayoutManager(act,4);
            } else{
                // code for tablets in portrait mode
                layoutManager = new GridLayoutManager(act,3);
            }
        }else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                // code for tablets in landscape mode
                layoutManager = new GridLayoutManager(act,4);
            } else{
                // code for tablets in portrait mode
                layoutManager = new GridLayoutManager(act,3);
            }
        }else{
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                // landscape mode
                layoutManager = new GridLayoutManager(act,3);
            } else{
                // portrait mode
                layoutManager = new GridLayoutManager(act,2);
            }
        }
        // The handler looks up the clicked item in items_list at click time, which loadItems keeps
        // equal to the adapter's list; indexOf yields -1 if the item is absent. Only the position
        // and the toolbar title are sent, with no category.
        feedAdapter = new CardViewInstagramItem(items_list, act, new CardViewInstagramItem.OnItemClickListener() {
            @Override
            public void onItemClick(InstagramItem clickedItem) {
                TextView tb_title = (TextView) act.findViewById(R.id.tb_title);
                Intent i = new Intent(act, InstagramItemDetailActivity.class);
                i.putExtra("position", items_list.indexOf(clickedItem));
                i.putExtra("title", tb_title.getText());
                startActivity(i);
            }
        });
        feedRecyclerView.setAdapter(feedAdapter);
        feedRecyclerView.setLayoutManager(layoutManager);
        feedAdapter.notifyDataSetChanged();

        //Sync items
        Data inputData = new Data.Builder()
                .putString("InstagramURL", act.getString(R.string.INSTAGRAM_URL))
                .build();

        // The first sync runs InstagramParserService with the address under "InstagramURL". It is
        // enqueued after the adapter exists, because the broadcast that follows reloads through
        // it.
        OneTimeWorkRequest userSyncWork = new OneTimeWorkRequest.Builder(InstagramParserService.class)
                .setInputData(inputData)
                .build();

        //start sync
        WorkManager.getInstance(act).enqueue(userSyncWork);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onActivityCreated registers the receiver again for the next view.
        getActivity().getApplicationContext().unregisterReceiver(InsatgramFeedSyncReceiver);
    }

    /**
     * Fetches all items on AsyncTask's shared executor, then posts the comparison result to the
     * main looper, where the adapter and views are updated. The spinner is hidden only on an
     * actual change, so an unchanged or still empty list leaves it as it is.
     */
    private void loadItems() {
        // fetch the instagram items in the background

        Runnable runnable = new Runnable() {
            // Kept on the runnable so that the main-thread runnable can read the fetched list.
            List<InstagramItem> newList;
            @Override
            public void run() {
                // Do the fetch
                newList = dbh.getAllInstagramItems();
                // Compared on the background thread against the list on screen at that moment.
                boolean updateRequired = !isTwoArrayListsWithSameValues(newList,items_list);

                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.d("news sync",Integer.toString(newList.size())+ "-"+Integer.toString(items_list.size()) );
                        if (updateRequired) {
                            // The fragment and the adapter get the same list object, so click
                            // positions line up with the grid.
                            items_list = newList;
                            feedAdapter.feedList = items_list;
                            Log.d("insta posts sync",Integer.toString(items_list.size()) + "updated");
                            feedAdapter.notifyDataSetChanged();
                            spinner.setVisibility(View.INVISIBLE);
                            loadingLabel.setVisibility(View.INVISIBLE);
                        }
                        else Log.d("news sync", "no update" );
                    }
                };
                mainHandler.post(myRunnable);

            }
        };
        AsyncTask.execute(runnable);
    }

    /**
     * Builds lazy views that map each item to getLink() and compares them with
     * AbstractList.equals, which needs the same length and equal links in the same order. For
     * example, links [p, q] equal [p, q] but not [q, p] or [p]. Two null links count as equal.
     */
    public boolean isTwoArrayListsWithSameValues(final List<InstagramItem> list1, final List<InstagramItem> list2) {
        // compare both lists by the links of their items, in order
        List<String> l1 = new AbstractList<String>() {
            @Override
            public String get(int index) {
                return list1.get(index).getLink();
            }

            @Override
            public int size() {
                return list1.size();
            }
        };
        List<String> l2 = new AbstractList<String>() {
            @Override
            public String get(int index) {
                return list2.get(index).getLink();
            }

            @Override
            public int size() {
                return list2.size();
            }
        };
        return l1.equals(l2);
    }

    @Override
    public void onRefresh() {
        // Shows the indicator and enqueues the parser with the same input as the first sync. Only
        // InsatgramFeedSyncReceiver turns the indicator off, on the next "InstagramSync"
        // broadcast.
        mSwipeRefreshLayout.setRefreshing(true);
        HomeActivityMultiBottomBar act = (HomeActivityMultiBottomBar) getActivity();

        //Sync items
        Data inputData = new Data.Builder()
                .putString("InstagramURL", act.getString(R.string.INSTAGRAM_URL))
                .build();

        OneTimeWorkRequest userSyncWork = new OneTimeWorkRequest.Builder(InstagramParserService.class)
                .setInputData(inputData)
                .build();

        //start sync
        WorkManager.getInstance(act).enqueue(userSyncWork);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {

        super.onConfigurationChanged(configuration);
        //only screens at least 600dp wide adapt the grid on rotation
        if(this.rotationEnabled) {
            // The cast relies on onActivityCreated always installing a GridLayoutManager. Spans
            // follow the same table as there; below 600 dp, the count chosen at creation stays.
            GridLayoutManager layoutManager = (GridLayoutManager) feedRecyclerView.getLayoutManager();
            int spanCount;
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // landscape mode
                    spanCount = 3;
                } else {
                    // portrait mode
                    spanCount = 2;
                }
            } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // landscape mode
                    spanCount = 3;
                } else {
                    // portrait mode
                    spanCount = 2;
                }
            } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // code for tablets in landscape mode
                    spanCount = 4;
                } else {
                    // code for tablets in portrait mode
                    spanCount = 3;
                }
            } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // code for tablets in landscape mode
                    spanCount = 4;
                } else {
                    // code for tablets in portrait mode
                    spanCount = 3;
                }
            } else {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // landscape mode
                    spanCount = 3;
                } else {
                    // portrait mode
                    spanCount = 2;
                }
            }
            layoutManager.setSpanCount(spanCount);
        }


    }


}
