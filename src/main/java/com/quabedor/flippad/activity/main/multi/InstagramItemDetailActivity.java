/*
 * Shows every stored Instagram item as a horizontal, snapping pager of full-screen cards. It opens
 * at the "position" extra and broadcasts "InstagramPageDidChange" when the snapped card changes.
 * The image URL comes straight from the item, and the local copy is looked up under InstaImages.
 * The shared JPEG is named after the item ID, and the picture is written before the intent is
 * built. The share text is the item link plus the publisher URL, with the app name as subject. The
 * static instance is set in onCreate for getInstance.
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
import com.quabedor.flippad.adapters.CardViewInstagramDetail;
import com.quabedor.flippad.database.DatabaseHandler;
import com.quabedor.flippad.database.InstagramItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class InstagramItemDetailActivity extends AppCompatActivity {

    /**
     * Most recently created screen of this type, handed out by getInstance.
     */
    private static InstagramItemDetailActivity instance = null;

    /**
     * Pager data in adapter order; layout-manager positions index it directly.
     */
    private List<InstagramItem> items_list;
    private RecyclerView feedRecyclerView;
    private CardViewInstagramDetail feedAdapter;
    TextView mTitleTextView;
    PagerSnapHelper snapHelper;
    /**
     * Last snapped adapter position; it starts at 0, so the first settle elsewhere broadcasts.
     */
    int snapPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instagram_detail);

        // Hide the status bar.
        int uiOptions = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().addFlags(uiOptions);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarFeedDetail);


        mTitleTextView = (TextView) findViewById(R.id.feedTitleView);

        DatabaseHandler db = new DatabaseHandler(getApplicationContext());
        items_list = new ArrayList<>();

        // No category extra here; "title" sets the header and "position" the starting card, 0 by
        // default.
        String title = getIntent().getStringExtra("title");
        int index = getIntent().getIntExtra("position", 0);

        mTitleTextView.setText(title);

        final ImageView shareButton = (ImageView) findViewById(R.id.share_icon_view);

        instance = this;
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // This screen pages through every stored Instagram item, whatever opened it.
        items_list = db.getAllInstagramItems();


        feedRecyclerView = (RecyclerView) findViewById(R.id.feed_detail_recycler_view);
        feedRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


                final View snapView = snapHelper.findSnapView((LinearLayoutManager) feedRecyclerView.getLayoutManager());
                // The adapter position of the view the snap helper would settle on is the card in
                // focus.
                int position = ((LinearLayoutManager) feedRecyclerView.getLayoutManager()).getPosition(snapHelper.findSnapView((LinearLayoutManager) feedRecyclerView.getLayoutManager()));
                // Scroll callbacks repeat during a swipe; only a change of card sends a broadcast.
                boolean isPositionChanged = snapPosition != position;
                if (isPositionChanged) {
                    snapPosition = position;
                    // Sends the new position under "position" to receivers registered for this
                    // action.
                    Intent updateIntent = new Intent("InstagramPageDidChange");
                    updateIntent.putExtra("position", position);
                    InstagramItemDetailActivity.this.sendBroadcast(updateIntent);
                }
            }
        });
        // Attached after the listener is added, which is safe because the listener needs it only
        // once a scroll occurs.
        snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(feedRecyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        feedAdapter = new CardViewInstagramDetail(items_list, this);

        feedRecyclerView.setAdapter(feedAdapter);
        feedRecyclerView.setLayoutManager(layoutManager);

        // Starts on the requested card without animation.
        feedRecyclerView.scrollToPosition(index);

        // Consumes every touch event and shares only on ACTION_UP.
        shareButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // With one snapped card across the width, the first visible position is the
                    // current card.
                    int index = ((LinearLayoutManager) feedRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    InstagramItem item = items_list.get(index);

                    String filesDir = getFilesDir().toString();
                    File outerFile = new File(filesDir, "InstaImages");
                    String imageUrl = item.getImageURL();
                    // The local image name is the URL's last path segment, e.g. "x/y/pic.jpg"
                    // gives InstaImages/pic.jpg.
                    String filename = imageUrl.substring(imageUrl.lastIndexOf('/') + 1);
                    File imageFile = new File(outerFile.getPath(), filename);
                    String imagePath = imageFile.getPath();

                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                    // Naming the cache file by item ID gives each item its own file and overwrites
                    // an earlier share of the same item.
                    File shareFile = new File(getExternalCacheDir(), item.getID() + ".jpg");
                    shareFile.setReadable(true, false);

                    try {
                        //Write file
                        FileOutputStream stream = new FileOutputStream(shareFile);
                        // Re-encodes at full JPEG quality into the cache file that the
                        // FileProvider exposes.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                        //Cleanup
                        stream.flush();
                        stream.close();

                        //Pop intent
                        Intent in1 = new Intent(Intent.ACTION_SEND);
                        in1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Other apps read the picture through the app's FileProvider, with a read grant.
                        in1.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", shareFile));
                        in1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        in1.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.app_name));
                        // The body is the item link followed by the publisher URL; the subject is
                        // only the app name.
                        in1.putExtra(Intent.EXTRA_TEXT, item.getLink()+"\n\n\n"+ getResources().getString(R.string.publisher_url));
                        in1.setType("image/jpg");
                        startActivity(Intent.createChooser(in1, "PARTAGER"));

                    } catch (Exception x) {
                        x.printStackTrace();
                    }
                }
                return true;
            }
        });


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pager's adapter lets go of its pages' receivers when detached.
        feedRecyclerView.setAdapter(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes the screen before the superclass sees the event.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Null until the first onCreate of this screen.
     */
    public static InstagramItemDetailActivity getInstance() {
        return instance;
    }
}
