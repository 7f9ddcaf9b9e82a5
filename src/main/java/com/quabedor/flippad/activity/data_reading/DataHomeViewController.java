/*
 * Shows the data-reading home for one issue: a horizontal strip of sections above a vertical list
 * made of a section header followed by that section's articles. On creation it wires the three
 * adapters and registers for the "XMLDATADidParse" broadcast. It then enqueues an
 * XMLDATAParserService job with the issue's feed URL and local folder. When the broadcast delivers
 * parsed sections, the first section fills the header and article list; tapping a section tab
 * swaps in that section's articles, and tapping an article opens DataArticlesDetailActivity. The
 * adapters live in static fields so the receiver and click listeners reach them.
 */
package com.quabedor.flippad.activity.data_reading;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.quabedor.flippad.R;
import com.quabedor.flippad.database.Publication;
import com.quabedor.flippad.service.XMLDATAParserService;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class DataHomeViewController extends Activity {
    private ArrayList<DataSectionItem> sections = new ArrayList<>();
    private ArrayList<DataArticleItem> articles = new ArrayList<>();
    /**
     * Filled from the "globalWords" extra of the parse broadcast.
     */
    private ArrayList<String> terms = new ArrayList<>();
    private static DataHomeSectionItem sectionItem;
    private static DataHomeSectionHeaderItem sectionHeaderItem;
    private static DataHomeArticleItem articleItem;
    ArrayAdapter<String> adapter;

    /**
     * Close-button handler; finishing the activity leads to onDestroy, where the receiver is
     * unregistered.
     */
    View.OnClickListener myhandler = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    private final BroadcastReceiver XMLDATADidParse = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getSerializableExtra returns null when the extra is absent, which the null and size
            // check below guards against before any adapter is touched.
            sections = (ArrayList<DataSectionItem>) intent.getSerializableExtra("sections");
            terms = intent.getStringArrayListExtra("globalWords");
            // Only a non-empty result replaces the shown data, and the first section becomes the
            // one shown in the header and article list.
            if(sections != null && sections.size() > 0) {
                //RELOAD Nested RecyclerView Data
                sectionItem.sectionsList = sections;
                sectionItem.notifyDataSetChanged();

                articleItem.section = sections.get(0);
                sectionHeaderItem.section = sections.get(0);
                articles = sections.get(0).getArticles();
                articleItem.articlesList = articles;


                sectionHeaderItem.notifyDataSetChanged();
                articleItem.notifyDataSetChanged();

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry a Publication under the "issue" key; missing extras end
        // in a NullPointerException here or at the title lookup.
        Publication issue = (Publication) getIntent().getExtras().get("issue");

        // Window flags are set before setContentView so the layout is laid out fullscreen from the
        // start.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.data_home_layout);

        ImageButton closeButton = findViewById(R.id.closeButton);
        TextView dataHomeTitle = findViewById(R.id.dataHomeTitle);
        SearchView searchBar = findViewById(R.id.searchBar);

        //Set SectionsList
        RecyclerView sectionScrollView = findViewById(R.id.sectionScrollView);
        //Set ArticlesList
        RecyclerView articlesList = findViewById(R.id.articlesList);
        //Set layout managers for both lists
        sectionScrollView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        articlesList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        ((SimpleItemAnimator) sectionScrollView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Detail divider
        DividerItemDecoration itemDecoration = new DividerItemDecoration(articlesList.getContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider_line));

        articlesList.addItemDecoration(itemDecoration);

        //Set issue title
        dataHomeTitle.setText(issue.getTitle());

        //Set myhandler for Close button
        closeButton.setOnClickListener(myhandler);

        //Register intent for ParserService XML
        this.getApplicationContext().registerReceiver(XMLDATADidParse, new IntentFilter("XMLDATADidParse"),Context.RECEIVER_NOT_EXPORTED);

        // Tapping a section points the header and article adapters at it and reloads the article
        // rows with that section's list.
        sectionItem = new DataHomeSectionItem(sections, this, new DataHomeSectionItem.OnItemClickListener() {
            @Override public void onItemClick(DataSectionItem item) {
                articles = item.getArticles();
                articleItem.articlesList = articles;
                sectionHeaderItem.section = item;
                articleItem.section = item;
                articleItem.notifyDataSetChanged();
            }
        });
        // Created with no section; the tab listener and the parse receiver assign its section
        // field later.
        sectionHeaderItem = new DataHomeSectionHeaderItem(null,this);
        // An article tap opens the detail screen with the whole section and the tapped index, so
        // the detail screen can locate the article within the section's list.
        articleItem = new DataHomeArticleItem(new DataHomeArticleItem.OnItemClickListener() {
            @Override public void onItemClick(DataSectionItem section, int articleIndex) {
                Intent intent = new Intent(DataHomeViewController.this, DataArticlesDetailActivity.class);
                Bundle bundleExtras = new Bundle();
                bundleExtras.putSerializable("section", section);
                bundleExtras.putInt("articleIndex", articleIndex);
                intent.putExtras(bundleExtras);

                DataHomeViewController.this.startActivity(intent);
                DataHomeViewController.this.overridePendingTransition(R.anim.slide_from_right,
                        androidx.navigation.ui.R.anim.nav_default_exit_anim);
            }
        });


        // The strip starts empty and is filled when the parse broadcast arrives.
        sectionItem.sectionsList = new ArrayList<>();

        //ArticleList SetAdapter
        ConcatAdapter concatAdapter = new ConcatAdapter(sectionHeaderItem, articleItem);
        // ConcatAdapter stacks the header adapter's rows above the article rows in one list, in
        // the order given.
        articlesList.setAdapter(concatAdapter);

        //sectionList SetAdapter
        sectionScrollView.setAdapter(sectionItem);

        //Parse Remote Service Data
        String dataSource = issue.getDataFeedURL();
        // The worker receives two inputs: the feed URL under "FeedURL" and, under
        // "FeedLocalFolder", a folder inside the app's private files directory.
        String filesDir = getFilesDir().toString();

        Data.Builder data = new Data.Builder();
        data.putString("FeedURL", dataSource);
        // The issue's data goes into a folder named by its slug inside the files folder, e.g.
        // "/files/abc".
        data.putString("FeedLocalFolder", filesDir + File.separator + issue.getSlug());

        OneTimeWorkRequest stringRequest = new OneTimeWorkRequest.Builder(XMLDATAParserService.class)
                .setInputData(data.build())
                .build();

        // Enqueued once per onCreate; WorkManager runs the parse off the main thread.
        WorkManager.getInstance(getApplicationContext()).enqueue(stringRequest);


        // The search bar is hidden, but its suggestions adapter and listeners are still attached
        // below.
        searchBar.setVisibility(View.GONE);
        new SearchSuggestionsAdapter(this);
        SearchSuggestionsAdapter mSearchSuggestionsAdapter = new SearchSuggestionsAdapter(this);
        searchBar.setSuggestionsAdapter(mSearchSuggestionsAdapter);

        searchBar.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Returning false leaves highlighting a suggestion to SearchView's default
                // behavior.
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // Returning true marks the click as handled, so SearchView skips its default
                // action; only the keyboard focus is dropped.
                searchBar.clearFocus();
                return true;
            }
        });

        searchBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted query is only echoed in a toast, then focus is cleared to hide the
                // keyboard.
                Toast.makeText(DataHomeViewController.this, query, Toast.LENGTH_SHORT).show();
                searchBar.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Returning false lets SearchView run its default handling, which feeds the text
                // to the suggestions adapter's filter.
                return false;
            }
        });

    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate on the application context.
        this.getApplicationContext().unregisterReceiver(XMLDATADidParse);
    }

    /**
     * Cursor adapter that maps the "result" column into the single text view of a simple list row;
     * it starts with no cursor and gets one from each filter run.
     */
    public static class SearchSuggestionsAdapter extends SimpleCursorAdapter {
        /**
         * CursorAdapter needs a column named "_id"; the cursor getters below index these names, 0
         * for "_id" and 1 for "result".
         */
        private static final String[] mFields = {"_id", "result"};
        private static final String[] mVisible = {"result"};
        private static final int[] mViewIds = {android.R.id.text1};

        public SearchSuggestionsAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1, null, mVisible, mViewIds, 0);
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // Called on a worker thread for each filter run; every call builds a fresh cursor for
            // the current text.
            return new SuggestionsCursor(constraint);
        }

        private static class SuggestionsCursor extends AbstractCursor {
            public ArrayList<String> mResults = new ArrayList<>(100);

            public SuggestionsCursor(CharSequence constraint) {
                // Builds "Result 1" to "Result 100", then keeps only entries that start with the
                // constraint, ignoring case; "result 1" keeps "Result 1", "Result 10" to "Result
                // 19" and "Result 100", twelve rows in all.
                for (int i = 0; i < 100; i++) {
                    mResults.add("Result " + (i + 1));
                }
                if (!TextUtils.isEmpty(constraint)) {
                    final String lowerConstraint = constraint.toString().toLowerCase(Locale.ROOT);
                    mResults.removeIf(s -> !s.toLowerCase(Locale.ROOT).startsWith(lowerConstraint));
                }
            }

            @Override
            public int getCount() {
                return mResults.size();
            }

            @Override
            public String[] getColumnNames() {
                return mFields;
            }

            @Override
            public long getLong(int column) {
                if (column == 0) {
                    // The row position serves as the "_id" value.
                    return mPos;
                }
                throw new UnsupportedOperationException("unimplemented");
            }

            @Override
            public String getString(int column) {
                if (column == 1) {
                    // Returns the entry at the cursor's current row; only the "_id" and "result"
                    // columns are readable, other reads throw.
                    return mResults.get(getPosition());
                }
                throw new UnsupportedOperationException("unimplemented");
            }

            @Override
            public short getShort(int column) {
                throw new UnsupportedOperationException("unimplemented");
            }

            @Override
            public int getInt(int column) {
                throw new UnsupportedOperationException("unimplemented");
            }

            @Override
            public float getFloat(int column) {
                throw new UnsupportedOperationException("unimplemented");
            }

            @Override
            public double getDouble(int column) {
                throw new UnsupportedOperationException("unimplemented");
            }

            @Override
            public boolean isNull(int column) {
                return false;
            }
        }
    }
}
