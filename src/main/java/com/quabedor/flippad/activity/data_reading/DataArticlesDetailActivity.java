/*
 * Full-screen activity that pages horizontally through every article of one section, one article
 * per swipe, starting at the tapped article. It reads the section and the start index from the
 * launching Intent and hands the section's article list to a DataArticlesDetailItem adapter. It
 * keeps itself in a static field so that adapter's web client can launch link pages from it. The
 * close button finishes the activity with a slide transition.
 */
package com.quabedor.flippad.activity.data_reading;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.navigation.ui.R;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import java.util.ArrayList;

public class DataArticlesDetailActivity extends Activity {
    private ArrayList<DataArticleItem> articles = new ArrayList<DataArticleItem>();
    private static DataArticlesDetailItem articleItem;
    private static DataArticlesDetailActivity instance;
    private DataSectionItem section;
    private int articleIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(com.quabedor.flippad.R.layout.data_articles_detail);

        ImageButton closeButton = findViewById(com.quabedor.flippad.R.id.closeButton2);
        closeButton.setOnClickListener(myhandler);

        // This is set before the adapter is attached, because link taps inside the pages start
        // activities through getInstance().
        instance = this;
        RecyclerView lv = (RecyclerView) findViewById(com.quabedor.flippad.R.id.dataArticlesDetailRecyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        lv.setLayoutManager(linearLayoutManager);
        SnapHelper helper = new PagerSnapHelper();
        // PagerSnapHelper settles scrolling on exactly one item, which turns the horizontal list
        // into a pager.
        helper.attachToRecyclerView(lv);

        Bundle extras = getIntent().getExtras();
        // A missing index defaults to 0, the first article. The Intent must also carry a
        // serializable "section" extra for the next lines to work.
        articleIndex = extras.getInt("articleIndex", 0);
        section = (DataSectionItem)extras.getSerializable("section");
        articles = section.getArticles();

        articleItem = new DataArticlesDetailItem(articles);
        lv.setAdapter(articleItem);
        // Jumps straight to the tapped article without animating through the earlier pages.
        lv.scrollToPosition(articleIndex);
    }

    public static DataArticlesDetailActivity getInstance() {
        return instance;
    }

    View.OnClickListener myhandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
            overridePendingTransition(R.anim.nav_default_enter_anim, com.quabedor.flippad.R.anim.slide_to_right);
        }
    };
}
