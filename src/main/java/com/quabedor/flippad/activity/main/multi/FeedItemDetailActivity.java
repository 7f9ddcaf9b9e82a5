/*
 * Shows stored feed items as a horizontal pager of full-screen cards: the items of the "category"
 * extra, or all feed items when that extra is null. The pager opens at the "position" extra.
 * onCreate loads the list, wires the share icon and attaches a PagerSnapHelper so that one card
 * settles at a time. A "FeedPageDidChange" broadcast goes out each time the snapped card changes.
 * To share, the handler takes the current item's first img src and finds that file under
 * FeedImages. It re-encodes the file as a JPEG in the external cache and offers it through the
 * FileProvider.
 */
package com.quabedor.flippad.activity.main.multi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.quabedor.flippad.R;
import com.quabedor.flippad.adapters.CardViewFeedDetail;
import com.quabedor.flippad.database.DatabaseHandler;
import com.quabedor.flippad.database.FeedItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedItemDetailActivity extends AppCompatActivity {

    /**
     * Handle to the most recently created screen of this type, set in onCreate and returned by
     * getInstance.
     */
    private static FeedItemDetailActivity instance = null;

    /**
     * Cards in adapter order; positions read from the layout manager index straight into this
     * list.
     */
    private List<FeedItem> items_list;
    private RecyclerView feedRecyclerView;
    private CardViewFeedDetail feedAdapter;
    TextView mTitleTextView;
    PagerSnapHelper snapHelper;
    /**
     * Adapter position of the last snapped card; it starts at 0, so the first settle on any other
     * card sends a broadcast.
     */
    int snapPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_detail);

        // Hide the status bar.
        int uiOptions = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().addFlags(uiOptions);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarFeedDetail);
        mTitleTextView = (TextView) findViewById(R.id.feedTitleView);

        DatabaseHandler db = new DatabaseHandler(getApplicationContext());
        items_list = new ArrayList<>();
        // "category" picks the item set, "title" fills the toolbar text, and "position" chooses
        // the starting card, defaulting to 0.
        String category = getIntent().getStringExtra("category");
        String title = getIntent().getStringExtra("title");
        int index = getIntent().getIntExtra("position", 0);

        mTitleTextView.setText(title);

        final ImageView shareButton = (ImageView) findViewById(R.id.share_icon_view);

        // Published so that other classes can reach this screen through getInstance.
        instance = this;

        // A null category falls back to every stored feed item.
        if (category != null) {
            items_list = db.getFeedItemsFromCategory(category);
        } else {
            items_list = db.getAllFeedItems();
        }

        if (toolbar != null) {
            setSupportActionBar(toolbar);

            // The visible title comes from feedTitleView, so the action bar's own title is hidden;
            // the home arrow is handled in onOptionsItemSelected.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


        // Acts only on ACTION_UP but returns true for every event, so the icon consumes the whole
        // gesture.
        shareButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // The snap helper keeps one card across the width, so the first visible
                    // position is the card being read.
                    int index = ((LinearLayoutManager) feedRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    FeedItem item = items_list.get(index);

                    String filesDir = getFilesDir().toString();
                    // Images for feed items are looked up in filesDir/FeedImages under the last
                    // path segment of their URL.
                    File outerFile = new File(filesDir, "FeedImages");
                    String imageUrl = getMainImageForItem(item);
                    try {
                        //Pop intent
                        Intent in1 = new Intent(Intent.ACTION_SEND);
                        in1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        in1.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.app_name)+" : "+item.getTitle());
                        in1.putExtra(Intent.EXTRA_TEXT, item.getTitle()+" : "+item.getLink()+"\n\n\n"+ getResources().getString(R.string.publisher_url));
                        // An item without an image shares its title and link alone.
                        if (imageUrl == null) {
                            startActivity(Intent.createChooser(in1.setType("text/plain"), "PARTAGER"));
                            return true;
                        }

                        // Example: "a/b/photo.jpg" gives "photo.jpg"; a URL without any slash
                        // gives lastIndexOf -1, so the whole string is used.
                        String filename = imageUrl.substring(imageUrl.lastIndexOf('/') + 1);
                        File imageFile = new File(outerFile.getPath(), filename);
                        String imagePath = imageFile.getPath();

                        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                        // Separators in the title become underscores so the name stays a single
                        // file in the cache directory, e.g. title "A/B" gives "A_B.jpg".
                        String shareName = item.getTitle().replace(File.separatorChar, '_').replace('/', '_') + ".jpg";
                        File shareFile = new File(getExternalCacheDir(), shareName);
                        shareFile.setReadable(true, false);

                        //Write file
                        FileOutputStream stream = new FileOutputStream(shareFile);
                        // Quality 100 re-encodes the decoded bitmap at full JPEG quality, whatever
                        // format the source file had.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                        //Cleanup
                        stream.flush();
                        stream.close();

                        // Other apps read the picture through the app's FileProvider, with a read grant.
                        in1.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", shareFile));
                        in1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        in1.setType("image/jpg");
                        startActivity(Intent.createChooser(in1, "PARTAGER"));

                    } catch (Exception x) {
                        x.printStackTrace();
                    }
                }

                return true;
            }
        });

        feedRecyclerView = (RecyclerView) findViewById(R.id.feed_detail_recycler_view);
        feedRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


                // findSnapView returns the child the snap helper would settle on; its adapter
                // position is the card now in focus.
                final View snapView = snapHelper.findSnapView((LinearLayoutManager) feedRecyclerView.getLayoutManager());
                int position = ((LinearLayoutManager) feedRecyclerView.getLayoutManager()).getPosition(snapHelper.findSnapView((LinearLayoutManager) feedRecyclerView.getLayoutManager()));
                // onScrolled fires many times per swipe; comparing with snapPosition sends one
                // broadcast per change of card.
                boolean isPositionChanged = snapPosition != position;
                if (isPositionChanged) {
                    snapPosition = position;
                    // Carries the new adapter position under "position" to any receiver registered
                    // for this action.
                    Intent updateIntent = new Intent("FeedPageDidChange");
                    updateIntent.putExtra("position", position);
                    FeedItemDetailActivity.this.sendBroadcast(updateIntent);
                }
            }
        });
        // The listener above only reads snapHelper once a scroll happens, by which time this line
        // has run.
        snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(feedRecyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        feedAdapter = new CardViewFeedDetail(items_list, this);

        feedRecyclerView.setAdapter(feedAdapter);
        feedRecyclerView.setLayoutManager(layoutManager);

        // Jumps to the starting card without animation; an index past the list end is not checked
        // here.
        feedRecyclerView.scrollToPosition(index);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pager's adapter lets go of its pages' receivers when detached.
        feedRecyclerView.setAdapter(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes this screen; the superclass still gets the event.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the first img tag in the item's encoded HTML, case-insensitively and with single or
     * double quotes, and returns its src. It returns null when there is no match. Example: "<IMG
     * class='x' src='a/b.png'>" yields "a/b.png".
     */
    private String getMainImageForItem(FeedItem feedItem) {
        String content = feedItem.getEncodedContent();

        Pattern p = Pattern.compile("(?i)<img[^>]+?src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
        Matcher m = p.matcher(content);
        while (m.find()) {
            return m.group(1);
        }
        return null;
    }

    /**
     * Returns the last screen created, or null before onCreate has ever run.
     */
    public static FeedItemDetailActivity getInstance() {
        return instance;
    }
}
