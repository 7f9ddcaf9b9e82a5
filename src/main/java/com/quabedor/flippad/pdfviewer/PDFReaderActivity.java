/*
 * Runs a PDF reading screen: onCreate resolves the document file from intent extras, wires a side
 * drawer whose sections hold the outline, full-text search, page bookmarks and sharing, then loads
 * the PDF into the reader view with this activity as its listener for load, page change, scroll
 * and swipe events. loadComplete fills the thumbnail strip and the outline once the document is
 * open. Each page change re-centres the thumbnail strip and calls refreshLinks, which on a worker
 * thread builds overlay containers of clickable views for the shown page or page pair, posting
 * each view change to the main thread in order. onPageScrolled keeps those overlays aligned with
 * pan and zoom. Page texts for search come from a serialized file beside the document, produced by
 * a background work request and picked up through a broadcast when absent, and bookmarks persist
 * in another serialized file in the same directory.
 */
package com.quabedor.flippad.pdfviewer;

import android.animation.ArgbEvaluator;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.util.SizeF;
import com.quabedor.flippad.R;
import com.quabedor.flippad.activity.main.OnStartDragListener;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;
import com.quabedor.flippad.database.DatabaseHandler;
import com.quabedor.flippad.database.Publication;
import com.quabedor.flippad.database.URI;
import com.quabedor.flippad.pdfviewer.listener.OnDrawListener;
import com.quabedor.flippad.pdfviewer.listener.OnLoadCompleteListener;
import com.quabedor.flippad.pdfviewer.listener.OnPageChangeListener;
import com.quabedor.flippad.pdfviewer.listener.OnPageErrorListener;
import com.quabedor.flippad.pdfviewer.listener.OnPageScrollListener;
import com.quabedor.flippad.pdfviewer.listener.OnSwipeDownListener;
import com.quabedor.flippad.pdfviewer.listener.OnSwipeUpListener;
import com.quabedor.flippad.pdfviewer.util.FitPolicy;
import com.quabedor.flippad.service.PDFTextExtractionService;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity implements the reader view's listener interfaces itself, so the builder chain in
 * onCreate passes this for every callback, and the bookmark adapter receives it as its drag
 * starter.
 */
public class PDFReaderActivity extends AppCompatActivity implements OnPageChangeListener, OnLoadCompleteListener,
        OnPageErrorListener, OnSwipeDownListener, OnSwipeUpListener, OnStartDragListener, OnDrawListener, OnPageScrollListener {

    /**
     * Intent extra keys: KEY_PATH names the resources directory holding the PDF and its side
     * files, KEY_FILENAME the document file name, KEY_ISSUE a serialized Publication used for
     * titles and link lookups, and KEY_FULL a flag that selects between the main and sample
     * documents and enables database link areas.
     */
    public static final String KEY_PATH = "filepath";
    public static final String KEY_FILENAME = "filename";
    public static final String KEY_ISSUE = "issue";
    public static final String KEY_FULL = "full";
    /**
     * Indices into the two-element array returned by calculateDistanceToFinalSnap: slot 0 holds
     * the horizontal distance and slot 1 the vertical one.
     */
    private static final int HORIZONTAL = 0;
    private static final int VERTICAL = 1;
    private static final int DIMENSION = 2;
    float downX, downY, upX, upY;
    private PDFView pdf_view;
    private RecyclerView thumbsView;
    /**
     * Last state reported by the bottom sheet callback; the thumbnail arrow button reads it to
     * decide whether to expand or collapse the sheet.
     */
    private int thumbsState;
    private BottomSheetBehavior mBottomSheetBehavior;
    /**
     * Resolved PDF file; its path is also compared with the path in the extraction broadcast and
     * sent as input to the extraction work request, so both must use the same string form.
     */
    private File pathpdf;
    private String resourcesPath;
    public ImageView thumbCoverImageView;
    public SearchView searchview;
    List<URI> uris;
    boolean isFull;
    Publication issue;
    /**
     * One string per page, in page order; searchText uses each entry's position as the page value
     * of its results. It stays null until loadPDFText reads the serialized file.
     */
    List<String> PDFText;
    /**
     * Backing list of the search results adapter; the adapter's clear and add calls change this
     * list directly, so it is not edited anywhere else.
     */
    LinkedList<SearchResultItem> searchResultsList;
    MyListView expandableListView;
    RelativeLayout searchToolHeader, summaryToolHeader, searchToolContainer;
    ListView searchResultsListView;
    ExpandableListAdapter expandableListAdapter;
    DrawerLayout mDrawerLayout;
    /**
     * Top-level outline entries of the document, filled in loadComplete; childList holds an entry
     * only for those that have children, so a lookup for a leaf returns null.
     */
    List<PdfDocument.Bookmark> headerList = new ArrayList<>();
    HashMap<PdfDocument.Bookmark, List<PdfDocument.Bookmark> > childList = new HashMap<>();
    private Button thumbsArrowIcon;
    int lastAction;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Overlay of clickable views for the current page; secondLinksOverlayContainer covers the
     * following page when the document shows pages in pairs. Both are replaced on every
     * refreshLinks and repositioned in onPageScrolled.
     */
    FrameLayout firstLinksOverlayContainer;
    FrameLayout secondLinksOverlayContainer;
    /**
     * Assigned in onCreate so other components can reach the running reader through getInstance;
     * it keeps pointing at the most recently created instance.
     */
    private static PDFReaderActivity instance;
    RelativeLayout thumbsContainer;
    /**
     * Zero-based page indices saved as bookmarks, newest first. loadBookmarks may replace this
     * object, so BookmarkAdapter must be built after it runs to share the same list.
     */
    List<Integer> bookmarks = new ArrayList<Integer>();

    RelativeLayout bookmarksToolHeader, bookmarksToolContainer;
    RecyclerView bookmarksRecyclerView;
    /**
     * Activity-side editing flag, kept apart from BookmarkAdapter.isEditing; the section headers
     * and the empty-area touch handler clear it, while the delete button toggles only the
     * adapter's flag.
     */
    boolean isBookmarksEditing;
    ItemTouchHelper mItemTouchHelper;
    Button addBookmarkButton, deleteBookmarkButton;

    /**
     * A downward swipe on the reader expands the thumbnail sheet and an upward swipe in onSwipeUp
     * collapses it; the sheet callback then records the state in thumbsState and updates the arrow
     * button.
     */
    @Override
    public void onSwipeDown() {
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void onSwipeUp() {
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Detaches the thumbnail adapter and unregisters the extraction receiver that onCreate
     * registered; the receiver field is set when the activity is constructed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        pdf_view.destroyDrawingCache();
        thumbsView.setAdapter(null);

        if(text_extraction_receiver != null)
            unregisterReceiver(text_extraction_receiver);
    }

    /**
     * Fires on the PDFTextExtraction action; only a Done status for this reader's own PDF path
     * reloads the page texts, so a finished extraction for another document does not touch this
     * screen.
     */
    private BroadcastReceiver text_extraction_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String stats = intent.getStringExtra("PDFTextExtractionDone");
            final String path = intent.getStringExtra("PDF_path");

            if(stats.equals("Done") && path.equals(pathpdf.getPath())) {
                loadPDFText();
            }
        }
    };

    /**
     * Returns the reader stored by the last onCreate, or null if none has run yet.
     */
    public static PDFReaderActivity getInstance() {
        return PDFReaderActivity.instance;
    }

    /**
     * Builds the whole screen. Order matters: the receiver is registered before loadPDFText can
     * start an extraction, the PDF path is resolved before bookmarks, texts and the reader load,
     * and loadBookmarks runs before BookmarkAdapter receives the bookmarks list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // Exported registration also accepts broadcasts sent from outside the app; the handler
        // checks status and path before acting.
        registerReceiver(text_extraction_receiver, new IntentFilter("PDFTextExtraction"), Context.RECEIVER_EXPORTED);
        instance = this;

        // Spaces in the file name become dashes before the path is built, so a name "My Issue.pdf"
        // is looked up as "My-Issue.pdf".
        String filepath = intent.getStringExtra(KEY_FILENAME);
        String filename = filepath.replace(" ", "-");
        this.issue = (Publication) intent.getSerializableExtra(KEY_ISSUE);

        PDFBoxResourceLoader.init(getApplicationContext());

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        // Logs one Actions event per opening, with title and subtitle joined without a separator.
        bundle.putString("Consultation", this.issue.getTitle()+this.issue.getSubtitle());
        mFirebaseAnalytics.logEvent("Actions", bundle);

        this.isFull = intent.getBooleanExtra(KEY_FULL, false);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The layout root is inflated as a DrawerLayout and kept in a field so open, close and
        // listener calls can target it.
        this.mDrawerLayout = (DrawerLayout) LayoutInflater.from(this).inflate(R.layout.reader, null);
        setContentView(this.mDrawerLayout);

        pdf_view = (PDFView) mDrawerLayout.findViewById(R.id.pdfView);
        thumbsView = (RecyclerView) mDrawerLayout.findViewById(R.id.thumbs_view);
        thumbsArrowIcon = (Button) mDrawerLayout.findViewById(R.id.thumbs_button);
        thumbsContainer  = (RelativeLayout) mDrawerLayout.findViewById(R.id.thumbsContainer);
        searchview = (SearchView) findViewById(R.id.searchView);
        thumbCoverImageView = mDrawerLayout.findViewById(R.id.coverImageView);

        // The bottom sheet behaviour is taken from the thumbnail list's parent, which the layout
        // must declare as a RelativeLayout carrying that behaviour.
        mBottomSheetBehavior =  BottomSheetBehavior.from((RelativeLayout) thumbsView.getParent());

        expandableListView = (MyListView) findViewById(R.id.navigationmenu);
        expandableListView.setVisibility(View.GONE);
        // Animates size changes of the outline list as groups expand and collapse; the tools stack
        // below gets the same so sections slide when shown or hidden.
        expandableListView.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        addBookmarkButton = (Button) findViewById(R.id.addBookmarkButton);
        deleteBookmarkButton = (Button) findViewById(R.id.deleteBookmarkButton);

        LinearLayout drawerLayout = (LinearLayout) findViewById(R.id.reader_tools_stack);
        drawerLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        ScrollView sv = (ScrollView) findViewById(R.id.reader_tools_scrollview);
        // Starts the drawer's scroll view at its top.
        sv.fullScroll(ScrollView.FOCUS_UP);

        ImageView drawerHeader  = (ImageView) findViewById(R.id.drawer_header);
        searchResultsList = new LinkedList<>();

        this.resourcesPath = intent.getStringExtra(KEY_PATH);
        // Tries the named file in the resources directory first; if it is absent, falls back to
        // main.pdf when isFull is set and to sample.pdf otherwise.
        this.pathpdf = new File(intent.getStringExtra(KEY_PATH) + File.separator + filename);

        if(!this.pathpdf.exists()) {
            if(isFull)
                this.pathpdf = new File(intent.getStringExtra(KEY_PATH) + File.separator + "main.pdf");
            else
                this.pathpdf = new File(intent.getStringExtra(KEY_PATH) + File.separator + "sample.pdf");
        }

        // Must run before the bookmark adapter is created further down, because it can swap in a
        // new list object.
        loadBookmarks();
        // Adds the shown page as the newest bookmark. A page already present is swapped with the
        // entry at position 0 instead of being duplicated: with [3, 7, 9] and page 9 shown, index
        // 2 swaps with 0, giving [9, 7, 3], and only those two positions are redrawn. Every change
        // is saved at once.
        addBookmarkButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if(!bookmarks.contains(pdf_view.getCurrentPage())) {
                            bookmarks.add(0, pdf_view.getCurrentPage());
                            saveBookmarks();
                            bookmarksRecyclerView.getAdapter().notifyItemInserted(0);
                        } else {
                            int old_position = bookmarks.indexOf(pdf_view.getCurrentPage());
                            Collections.swap(bookmarks, old_position, 0);
                            saveBookmarks();
                            bookmarksRecyclerView.getAdapter().notifyItemChanged(old_position);
                            bookmarksRecyclerView.getAdapter().notifyItemChanged(0);
                        }
                    }
                }
        );

        // Toggles the adapter's editing flag and redraws every item so all switch their look
        // together; isBookmarksEditing on the activity is left as it is.
        deleteBookmarkButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if(((BookmarkAdapter) bookmarksRecyclerView.getAdapter()).isEditing) {
                            ((BookmarkAdapter) bookmarksRecyclerView.getAdapter()).isEditing = false;
                            bookmarksRecyclerView.getAdapter().notifyDataSetChanged();
                        } else {
                            ((BookmarkAdapter) bookmarksRecyclerView.getAdapter()).isEditing = true;
                            bookmarksRecyclerView.getAdapter().notifyDataSetChanged();
                        }

                    }
                }
        );

        // Keeps the search field expanded; a tap on it also clears the iconified state in case the
        // field was collapsed.
        searchview.setIconifiedByDefault(false);

        searchview.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        searchview.setIconified(false);
                    }
                }
        );

        // Search runs on every text change; submit is consumed without further action since
        // results are already listed.
        searchview.setOnQueryTextListener(
            new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    searchText(newText);
                    return true;
                }
            }
        );

        // Tapping the drawer header image closes the reader.
        drawerHeader.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );

        mDrawerLayout.addDrawerListener(
            new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                }

                // When the drawer opens with every section collapsed, the summary section is shown
                // by default; the menu button applies the same check when it opens the drawer.
                @Override
                public void onDrawerOpened(@NonNull View drawerView) {
                    if(expandableListView.getVisibility() == View.GONE && searchToolContainer.getVisibility() == View.GONE && bookmarksRecyclerView.getVisibility() == View.GONE)
                    {
                        ImageView summaryArrowView = findViewById(R.id.summary_tool_header_arrow);

                        expandableListView.setVisibility(View.VISIBLE);
                        summaryArrowView.setImageResource(R.drawable.down_white_48);
                    }
                }

                // Closing the drawer ends adapter editing so the items show their normal look next
                // time.
                @Override
                public void onDrawerClosed(@NonNull View drawerView) {
                    if(((BookmarkAdapter) bookmarksRecyclerView.getAdapter()).isEditing) {
                        ((BookmarkAdapter) bookmarksRecyclerView.getAdapter()).isEditing = false;
                        bookmarksRecyclerView.getAdapter().notifyDataSetChanged();
                    }
                }

                @Override
                public void onDrawerStateChanged(int newState) {

                }
            });

        // While a finger is on the outline list, the enclosing scroll view is asked not to
        // intercept, so vertical drags scroll the list; the request is lifted on ACTION_UP.
        // Returning false lets the list itself handle the event.
        expandableListView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                sv.requestDisallowInterceptTouchEvent(true);
                int action = event.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        sv.requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });

        // Sets up the outline adapter over the still-empty header and child lists; loadComplete
        // fills them and calls this again.
        populateExpandableList();

        ImageView summaryArrowView = (ImageView) findViewById(R.id.summary_tool_header_arrow);
        ImageView searchArrowView = (ImageView) findViewById(R.id.searching_tool_header_arrow);
        ImageView bookmarksArrowView = (ImageView) findViewById(R.id.bookmarks_tool_header_arrow);

        summaryToolHeader = (RelativeLayout) findViewById(R.id.summary_tool_header);

        // The summary section is offered only when isFull is set; loadComplete also hides it when
        // the document has no outline.
        if(!isFull) {
            summaryToolHeader.setVisibility(View.GONE);
        }

        // Accordion behaviour: opening the summary collapses search and bookmarks, resets their
        // arrows and backgrounds and ends bookmark editing; tapping it again only collapses the
        // summary.
        summaryToolHeader.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(expandableListView.getVisibility() == View.GONE)
                    {
                        expandableListView.setVisibility(View.VISIBLE);
                        searchResultsListView.setVisibility(View.GONE);
                        searchToolContainer.setVisibility(View.GONE);
                        bookmarksRecyclerView.setVisibility(View.GONE);
                        bookmarksToolContainer.setVisibility(View.GONE);

                        if(isBookmarksEditing) {
                            isBookmarksEditing = false;
                            bookmarksRecyclerView.getAdapter().notifyDataSetChanged();
                        }

                        searchArrowView.setImageResource(R.drawable.next_white_48);
                        summaryArrowView.setImageResource(R.drawable.down_white_48);
                        bookmarksArrowView.setImageResource(R.drawable.next_white_48);
                        summaryToolHeader.setBackgroundColor(ContextCompat.getColor(summaryToolHeader.getContext(), androidx.cardview.R.color.cardview_dark_background));
                        searchToolHeader.setBackgroundColor(Color.TRANSPARENT);
                        bookmarksToolHeader.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        expandableListView.setVisibility(View.GONE);

                        summaryArrowView.setImageResource(R.drawable.next_white_48);
                        summaryToolHeader.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        );

        // Search stays hidden until loadPDFText has read the page texts and reveals this header.
        searchToolHeader = (RelativeLayout) findViewById(R.id.searching_tool_header);
        searchToolContainer = (RelativeLayout) findViewById(R.id.searchToolContainer);
        searchResultsListView = (ListView) findViewById(R.id.searchResultsList);
        searchResultsListView.setVisibility(View.GONE);
        searchToolContainer.setVisibility(View.GONE);
        searchToolHeader.setVisibility(View.GONE);

        // Opening search collapses the other sections, ends bookmark editing and expands the
        // search field; closing hides both the result list and its container.
        searchToolHeader.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(searchResultsListView.getVisibility() == View.GONE)
                    {
                        searchResultsListView.setVisibility(View.VISIBLE);
                        searchToolContainer.setVisibility(View.VISIBLE);
                        expandableListView.setVisibility(View.GONE);
                        bookmarksRecyclerView.setVisibility(View.GONE);
                        bookmarksToolContainer.setVisibility(View.GONE);

                        if(isBookmarksEditing)
                        {
                            isBookmarksEditing = false;
                            bookmarksRecyclerView.getAdapter().notifyDataSetChanged();
                        }

                        searchview.setIconified(false);
                        searchArrowView.setImageResource(R.drawable.down_white_48);
                        summaryArrowView.setImageResource(R.drawable.next_white_48);
                        bookmarksArrowView.setImageResource(R.drawable.next_white_48);
                        searchToolHeader.setBackgroundColor(ContextCompat.getColor(searchToolHeader.getContext(), androidx.cardview.R.color.cardview_dark_background));
                        summaryToolHeader.setBackgroundColor(Color.TRANSPARENT);
                        bookmarksToolHeader.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        searchResultsListView.setVisibility(View.GONE);
                        searchToolContainer.setVisibility(View.GONE);

                        searchArrowView.setImageResource(R.drawable.next_white_48);
                        searchToolHeader.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        );

        bookmarksToolHeader = (RelativeLayout) findViewById(R.id.bookmarks_tool_header);
        bookmarksRecyclerView = (RecyclerView) findViewById(R.id.bookmarks_recycler_view);
        bookmarksToolContainer = (RelativeLayout) findViewById(R.id.bookmarks_tool_header_container);
        bookmarksRecyclerView.setVisibility(View.GONE);
        bookmarksToolContainer.setVisibility(View.GONE);

        // A bookmark tap jumps to the stored zero-based page and closes the drawer, unless the
        // activity flag says editing, in which case the tap only clears that flag. A long press
        // only sets the flag.
        final BookmarkAdapter bookmarkAdapter = new BookmarkAdapter(bookmarks, R.layout.bookmark_item, this, resourcesPath,
            new BookmarkAdapter.OnItemClickListener() {
                @Override public void onItemClick(Integer item) {
                    if(isBookmarksEditing){
                        isBookmarksEditing = false;
                    } else {
                        mDrawerLayout.closeDrawer(Gravity.START);
                        pdf_view.jumpTo(item);
                    }
                }

                @Override public void onItemLongClick(Integer item) {
                    if(!isBookmarksEditing){
                        isBookmarksEditing = true;
                    }
                }
            }, PDFReaderActivity.this);

        // Drag and swipe gestures on bookmark items go through
        // EditBookmarkItemTouchHelperCallback, which works on the adapter; onStartDrag forwards
        // drags that the adapter starts.
        ItemTouchHelper.Callback callback = new EditBookmarkItemTouchHelperCallback(bookmarkAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(bookmarksRecyclerView);

        // Bookmarks appear as a three-column grid.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        bookmarksRecyclerView.setLayoutManager(gridLayoutManager);
        bookmarksRecyclerView.setAdapter(bookmarkAdapter);

        // A press on empty space in the grid, where no child lies under the finger, ends editing
        // on both flags and redraws only the visible items: with items 0 to 5 on screen, first is
        // 0, last is 5 and range is 6. Returning false leaves scrolling and item touches to the
        // list.
        bookmarksRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    View child = bookmarksRecyclerView.findChildViewUnder(event.getX(), event.getY());
                    if (child == null) {
                        if(isBookmarksEditing){
                            isBookmarksEditing = false;
                            bookmarkAdapter.isEditing = false;
                            GridLayoutManager layoutManager = (GridLayoutManager) bookmarksRecyclerView.getLayoutManager();
                            int first = layoutManager.findFirstVisibleItemPosition();
                            int last  = layoutManager.findLastVisibleItemPosition();
                            int range = last + 1 - first;
                            bookmarkAdapter.notifyItemRangeChanged(first, range);
                        }
                    }
                }
                return false;
            }
        });

        // Same accordion pattern for bookmarks: opening collapses the summary and search sections,
        // and tapping again collapses only the bookmarks.
        bookmarksToolHeader.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (bookmarksRecyclerView.getVisibility() == View.GONE) {
                            bookmarksRecyclerView.setVisibility(View.VISIBLE);
                            bookmarksToolContainer.setVisibility(View.VISIBLE);

                            searchResultsListView.setVisibility(View.GONE);
                            searchToolContainer.setVisibility(View.GONE);
                            expandableListView.setVisibility(View.GONE);

                            searchArrowView.setImageResource(R.drawable.next_white_48);
                            summaryArrowView.setImageResource(R.drawable.next_white_48);
                            bookmarksArrowView.setImageResource(R.drawable.down_white_48);
                            bookmarksToolHeader.setBackgroundColor(ContextCompat.getColor(bookmarksToolHeader.getContext(), com.google.android.material.R.color.cardview_dark_background));
                            searchToolHeader.setBackgroundColor(Color.TRANSPARENT);
                            summaryToolHeader.setBackgroundColor(Color.TRANSPARENT);
                        } else {
                            bookmarksRecyclerView.setVisibility(View.GONE);
                            bookmarksToolContainer.setVisibility(View.GONE);

                            bookmarksArrowView.setImageResource(R.drawable.next_white_48);
                            bookmarksToolHeader.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                }
        );

        // Sharing collapses every section, ends bookmark editing, closes the drawer and shares a
        // PNG image of the first page rather than the PDF.
        RelativeLayout shareToolHeader = (RelativeLayout) findViewById(R.id.sharing_tool_header);
        shareToolHeader.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchArrowView.setImageResource(R.drawable.next_white_48);
                    summaryArrowView.setImageResource(R.drawable.next_white_48);
                    bookmarksArrowView.setImageResource(R.drawable.next_white_48);
                    expandableListView.setVisibility(View.GONE);
                    searchResultsListView.setVisibility(View.GONE);
                    searchToolContainer.setVisibility(View.GONE);
                    bookmarksRecyclerView.setVisibility(View.GONE);
                    bookmarksToolContainer.setVisibility(View.GONE);

                    if(isBookmarksEditing)
                    {
                        isBookmarksEditing = false;
                        bookmarksRecyclerView.getAdapter().notifyDataSetChanged();
                    }

                    summaryToolHeader.setBackgroundColor(Color.TRANSPARENT);
                    searchToolHeader.setBackgroundColor(Color.TRANSPARENT);
                    bookmarksToolHeader.setBackgroundColor(Color.TRANSPARENT);

                    mDrawerLayout.closeDrawer(Gravity.START);

                    // A failure while opening, rendering, writing or starting the chooser is
                    // printed and nothing is shared.
                    try {
                        ParcelFileDescriptor fileDescriptor;
                        fileDescriptor = getContentResolver().openFileDescriptor(Uri.fromFile(pathpdf), "r");
                        PdfRenderer renderer = new PdfRenderer(fileDescriptor);
                        final PdfRenderer.Page page = renderer.openPage(0);

                        // The image is 1024 pixels tall and keeps the page's aspect ratio; for a
                        // 595 by 842 page the width is 1024 * 595 / 842 = 723 after integer
                        // division. Multiplying before dividing keeps the precision that dividing
                        // first would lose.
                        int width = 1024 * page.getWidth() / page.getHeight();
                        int height = 1024;
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        // Filling with white before rendering gives the PNG an opaque background,
                        // as the renderer paints only what the page draws.
                        bitmap.eraseColor(Color.WHITE);

                        final Canvas canvas = new Canvas(bitmap);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        page.close();
                        renderer.close();

                        canvas.drawBitmap(bitmap, 0, 0, null);

                        // The image goes to the external cache directory under the issue title, so
                        // a later share of the same title overwrites it.
                        File file = new File(getApplicationContext().getExternalCacheDir(), issue.getTitle() + ".png");
                        FileOutputStream fOut = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                        fOut.flush();
                        fOut.close();

                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Other apps read the picture through the app's FileProvider, with a read grant.
                        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", file));
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        share.putExtra(Intent.EXTRA_SUBJECT, issue.getTitle());
                        share.setType("image/png");
                        // The flags added above let the receiving app read the content URI and
                        // start from the application context.
                        startActivity(Intent.createChooser(share, "PARTAGER"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        );

        // Toggles the thumbnail sheet based on the last state the sheet reported.
        thumbsArrowIcon.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBottomSheetBehavior.setState(thumbsState == BottomSheetBehavior.STATE_EXPANDED ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        );

        Button menuCloseButton = (Button) findViewById(R.id.reader_close_button);
        menuCloseButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
        });

        Button menuButton = (Button) findViewById(R.id.reader_menu_button);
        menuButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mDrawerLayout.isDrawerOpen(Gravity.START))
                    {
                        mDrawerLayout.closeDrawer(Gravity.START);
                    } else {
                        mDrawerLayout.openDrawer(Gravity.START);
                        if(expandableListView.getVisibility() == View.GONE && searchToolContainer.getVisibility() == View.GONE && bookmarksRecyclerView.getVisibility() == View.GONE)
                        {
                            ImageView summaryArrowView = findViewById(R.id.summary_tool_header_arrow);

                            expandableListView.setVisibility(View.VISIBLE);
                            summaryArrowView.setImageResource(R.drawable.down_white_48);
                        }
                    }
                }
        });

        // Records each new sheet state and hides the arrow button while the sheet is expanded.
        if (mBottomSheetBehavior != null) {
            mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    thumbsArrowIcon.setVisibility(newState == BottomSheetBehavior.STATE_EXPANDED ? View.INVISIBLE : View.VISIBLE);
                    thumbsState = newState;
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            });
        }

        // Either reads saved page texts now or starts extraction; the receiver registered above
        // reacts to its completion.
        loadPDFText();

        // Loads the document at page 0, laid out horizontally with page snapping and page fling,
        // each page fitted in both directions; this activity receives load, page change, scroll,
        // draw, error and swipe events. Annotation rendering is off, and link areas are added as
        // overlay views by refreshLinks.
        pdf_view.fromFile(pathpdf)
                .defaultPage(0)
                .onPageChange(this)
                .onSwipeUp(this)
                .onSwipeDown(this)
                .enableAnnotationRendering(false)
                .onLoad(this)
                .spacing(0)
                .onPageError(this)
                .pageFitPolicy(FitPolicy.BOTH)
                .swipeHorizontal(true)
                .pageSnap(true)
                .autoSpacing(true)
                .pageFling(true)
                .onDraw(this)
                .onPageScroll(this)
                .load();

        /* THUMB IMAGE */

        pdf_view.ResourcesPath = this.resourcesPath;

        // The cover thumbnail is the file thumb-1 in the resources directory, built as page 0 plus
        // one; it is shown only if present, and tapping it returns to page 0.
        File file = new File(this.resourcesPath, "thumb-" + Integer.toString(0+1));

        if(file.exists()) {

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);
            thumbCoverImageView.setImageBitmap(bitmap);
        }

        thumbCoverImageView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pdf_view.jumpTo(0);
                }
            });

        // The results adapter is built over searchResultsList, so search updates go through the
        // adapter and the list view stays in step with the data.
        SearchResultsAdapter searchResultAdapter = new SearchResultsAdapter(getApplicationContext(), R.layout.search_result_adapter, this.searchResultsList);

        searchResultsListView.setAdapter(searchResultAdapter);
        // A tapped result fades from dark grey to the card background over 500 ms, then the reader
        // jumps to the page parsed from the item's page label minus one, and the drawer closes.
        searchResultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View itemView, final int position, long id) {

                ValueAnimator colorAnim = new ValueAnimator();
                colorAnim.setIntValues(Color.DKGRAY, ContextCompat.getColor(itemView.getContext(),
                        androidx.cardview.R.color.cardview_dark_background));
                colorAnim.setEvaluator(new ArgbEvaluator());
                colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        itemView.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
                    }
                });
                colorAnim.setDuration(500);
                colorAnim.start();

                pdf_view.jumpTo(Integer.parseInt(((SearchResultsAdapter)searchResultsListView.getAdapter()).getItem(position).getPage()) - 1);
                searchview.clearFocus();
                mDrawerLayout.closeDrawer(Gravity.START);
            }
        });
    }

    /**
     * Called by the bookmark adapter to begin a drag through the shared ItemTouchHelper.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Both overlays are removed at once, since their sizes and positions belong to the old
     * configuration, and rebuilt 100 ms later on the main thread.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(firstLinksOverlayContainer != null) {
            pdf_view.removeView(firstLinksOverlayContainer);
        }

        if(secondLinksOverlayContainer != null) {
            pdf_view.removeView(secondLinksOverlayContainer);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLinks();
            }
        }, 100);
    }

    /**
     * Rebuilds the clickable overlays for the current page and, in double-page mode, the next
     * page. The work runs on a background executor, but each view change is posted to the main
     * looper; those posts run in the order made, so old containers go before new ones are created,
     * and each container exists before its children are added and before it is attached. For
     * isFull with stored areas the database supplies the areas; otherwise the PDF page's own links
     * do.
     */
    private void refreshLinks() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // The page is read once so both overlays describe the same spread even if paging
                // continues meanwhile.
                int pageNumber = pdf_view.getCurrentPage();

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if(firstLinksOverlayContainer != null) {
                            pdf_view.removeView(firstLinksOverlayContainer);
                        }

                        if(secondLinksOverlayContainer != null) {
                            pdf_view.removeView(secondLinksOverlayContainer);
                        }
                    }
                });

                // Page size and offsets are read here, off the main thread; without a loaded
                // document both offsets stay 0.
                final SizeF pageSize = pdf_view.getPageSize(pageNumber);
                int pageY = 0;
                int pageX = 0;

                if(pdf_view.pdfFile != null) {
                    pageY = (int) pdf_view.pdfFile.getSecondaryPageOffset(pageNumber, pdf_view.getZoom());
                    pageX = (int) pdf_view.pdfFile.getPageOffset(pageNumber, pdf_view.getZoom());
                }

                final int finalPageX = pageX;
                final int finalPageY = pageY;

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        firstLinksOverlayContainer = new FrameLayout(PDFReaderActivity.this);
                        FrameLayout.LayoutParams parentLayoutParams = new FrameLayout.LayoutParams((int)pageSize.getWidth(), (int)pageSize.getHeight());
                        firstLinksOverlayContainer.setLayoutParams(parentLayoutParams);
                        firstLinksOverlayContainer.setX((int) pdf_view.getCurrentXOffset() + finalPageX);
                        firstLinksOverlayContainer.setY((int) pdf_view.getCurrentYOffset() + finalPageY);
                        firstLinksOverlayContainer.setScaleX(pdf_view.getZoom());
                        firstLinksOverlayContainer.setScaleY(pdf_view.getZoom());
                    }
                });

                // Pages are looked up one-based in the database, hence pageNumber + 1 here and
                // pageNumber + 2 for the second page.
                DatabaseHandler db = DatabaseHandler.getInstance(PDFReaderActivity.this);
                List<URI> uris = db.getUrisByPage(issue.getInappId(), pageNumber+1);
                // Stored areas are used only when at least one exists and isFull is set; otherwise
                // the PDF's link annotations are used.
                if(uris.size() > 0 && isFull) {
                    for (final URI uri : uris) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                InteractiveView iv = new InteractiveView(PDFReaderActivity.this, uri.getFunctionURI(), resourcesPath);
                                RelativeLayout.LayoutParams layoutParams;

                                // Stored positions and sizes are percentages of the page: a width
                                // of 25 on a page 800 pixels wide gives a view 200 pixels wide,
                                // and an x of 50 puts its left margin at 400.
                                layoutParams = new RelativeLayout.LayoutParams(
                                        Math.round((uri.getWidthURI() * pageSize.getWidth()) / 100f),
                                        Math.round((uri.getHeightURI() * pageSize.getHeight()) / 100f)
                                );

                                layoutParams.leftMargin = Math.round((pageSize.getWidth() * uri.getXURI()) / 100f);
                                layoutParams.topMargin = Math.round((pageSize.getHeight() * uri.getYURI()) / 100f);

                                firstLinksOverlayContainer.addView(iv, layoutParams);
                                iv.reload();
                            }
                        });
                    }

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted after all child posts, so the container is attached already
                            // filled.
                            pdf_view.addView(firstLinksOverlayContainer);
                        }
                    });

                    // A second overlay is built only when the document pairs pages and a following
                    // page exists, so the last page of an odd count gets none.
                    if(pdf_view.pdfFile != null && pdf_view.pdfFile.doublePage && (pageNumber+1) < pdf_view.getPageCount()) {
                        uris = db.getUrisByPage(issue.getInappId(), pageNumber+2);

                        if(uris.size() > 0) {
                            final SizeF pageSize2 = pdf_view.getPageSize(pageNumber+1);

                            final int pageY2;
                            final int pageX2;

                            pageY2 = (int) pdf_view.pdfFile.getSecondaryPageOffset(pageNumber+1, pdf_view.getZoom());
                            pageX2 = (int) pdf_view.pdfFile.getPageOffset(pageNumber+1, pdf_view.getZoom());

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    secondLinksOverlayContainer = new FrameLayout(PDFReaderActivity.this);
                                    FrameLayout.LayoutParams parent2LayoutParams = new FrameLayout.LayoutParams((int) pageSize2.getWidth(), (int) pageSize2.getHeight());
                                    secondLinksOverlayContainer.setLayoutParams(parent2LayoutParams);
                                    secondLinksOverlayContainer.getLayoutParams().width = (int) (pageSize2.getWidth());
                                    secondLinksOverlayContainer.getLayoutParams().height = (int) (pageSize2.getHeight());
                                    secondLinksOverlayContainer.setX((int) pdf_view.getCurrentXOffset() + pageX2);
                                    secondLinksOverlayContainer.setY((int) pdf_view.getCurrentYOffset() + pageY2);
                                    secondLinksOverlayContainer.setScaleX(pdf_view.getZoom());
                                    secondLinksOverlayContainer.setScaleY(pdf_view.getZoom());
                                }
                            });

                            for (final URI uri1 : uris) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        InteractiveView iv = new InteractiveView(PDFReaderActivity.this, uri1.getFunctionURI(), resourcesPath);
                                        RelativeLayout.LayoutParams layoutParams;

                                        layoutParams = new RelativeLayout.LayoutParams(Math.round((uri1.getWidthURI() * pageSize2.getWidth()) / 100f), Math.round((uri1.getHeightURI() * pageSize2.getHeight()) / 100f));
                                        layoutParams.leftMargin = Math.round((uri1.getXURI() * pageSize2.getWidth()) / 100f);
                                        layoutParams.topMargin = Math.round((uri1.getYURI() * pageSize2.getHeight()) / 100f);
                                        secondLinksOverlayContainer.addView(iv, layoutParams);
                                        iv.reload();
                                    }
                                });
                            }

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    pdf_view.addView(secondLinksOverlayContainer);
                                }
                            });
                        }
                    }
                } else {
                    // Each PDF link becomes an InteractiveView: an internal link gets the text
                    // page:N with N one-based, an external link its URI.
                    for (final PdfDocument.Link link : pdf_view.getLinks(pageNumber)) {
                        final int finalPageY1 = pageY;
                        final int finalPageNumber = pageNumber;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                String linkText = link.getDestPageIdx() != null ? "page:" + (link.getDestPageIdx() + 1) : link.getUri();

                                InteractiveView iv = new InteractiveView(PDFReaderActivity.this, linkText, resourcesPath);
                                RectF bounds;
                                RelativeLayout.LayoutParams layoutParams;

                                // mapRectToDevice converts the link's page-space bounds into
                                // pixels inside a page drawn at the given size, starting at x 0
                                // and the page's cross-axis offset; sort then swaps edges where
                                // needed so width and height are not negative.
                                bounds = pdf_view.pdfFile.mapRectToDevice(finalPageNumber, 0, finalPageY1, (int)pageSize.getWidth(), (int)pageSize.getHeight(), link.getBounds());
                                bounds.sort();

                                layoutParams = new RelativeLayout.LayoutParams(Math.round(bounds.width()), Math.round(bounds.height()));

                                layoutParams.leftMargin = Math.round( bounds.left);
                                layoutParams.topMargin = Math.round(bounds.top);

                                firstLinksOverlayContainer.addView(iv, layoutParams);
                                iv.reload();
                            }
                        });
                    }

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            pdf_view.addView(firstLinksOverlayContainer);
                        }
                    });

                    // doublePage counts as false when no document is loaded.
                    Boolean doublePages = null;

                    if(pdf_view.pdfFile != null)
                        doublePages = pdf_view.pdfFile.doublePage;
                    else
                        doublePages = false;

                    if(doublePages == true && (pageNumber+1) < pdf_view.getPageCount()) {
                        final SizeF pageSize2 = pdf_view.getPageSize(pageNumber+1);

                        final int pageY2;
                        final int pageX2;

                        pageY2 = (int) pdf_view.pdfFile.getSecondaryPageOffset(pageNumber+1, pdf_view.getZoom());
                        pageX2 = (int) pdf_view.pdfFile.getPageOffset(pageNumber+1, pdf_view.getZoom());

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                secondLinksOverlayContainer = new FrameLayout(PDFReaderActivity.this);
                                FrameLayout.LayoutParams parent2LayoutParams = new FrameLayout.LayoutParams((int) pageSize2.getWidth(), (int) pageSize2.getHeight());
                                secondLinksOverlayContainer.setLayoutParams(parent2LayoutParams);
                                secondLinksOverlayContainer.getLayoutParams().width = (int) (pageSize2.getWidth());
                                secondLinksOverlayContainer.getLayoutParams().height = (int) (pageSize2.getHeight());
                                secondLinksOverlayContainer.setX((int) pdf_view.getCurrentXOffset() + pageX2);
                                secondLinksOverlayContainer.setY((int) pdf_view.getCurrentYOffset() + pageY2);
                                secondLinksOverlayContainer.setScaleX(pdf_view.getZoom());
                                secondLinksOverlayContainer.setScaleY(pdf_view.getZoom());
                            }
                        });

                        for (final PdfDocument.Link link : pdf_view.getLinks(pageNumber+1)) {
                            final int finalPageNumber1 = pageNumber;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    String linkText = link.getDestPageIdx() != null ? "page:" + (link.getDestPageIdx() + 1) : link.getUri();

                                    InteractiveView iv = new InteractiveView(PDFReaderActivity.this, linkText, resourcesPath);
                                    RectF bounds;
                                    RelativeLayout.LayoutParams layoutParams;

                                    // Maps against page pageNumber + 1 with its own size and
                                    // offset, so the areas fall inside the second container's
                                    // frame.
                                    bounds = pdf_view.pdfFile.mapRectToDevice(finalPageNumber1+1, 0, pageY2, (int)pageSize2.getWidth(), (int)pageSize2.getHeight(), link.getBounds());
                                    bounds.sort();

                                    layoutParams = new RelativeLayout.LayoutParams(Math.round(bounds.width()), Math.round(bounds.height()));

                                    layoutParams.leftMargin = Math.round(bounds.left);
                                    layoutParams.topMargin = Math.round(bounds.top);

                                    secondLinksOverlayContainer.addView(iv, layoutParams);
                                    iv.reload();
                                }
                            });
                        }

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                pdf_view.addView(secondLinksOverlayContainer);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Registered through onDraw but draws nothing over the pages.
     */
    @Override
    public void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage) { }

    @Override
    public void onPageError(int page, Throwable error) {}

    /**
     * Keeps overlays on their pages during scroll and zoom. Scaling happens about the view's
     * centre, so at zoom z a container of width w grows by (w * z - w) / 2 on each side; that
     * amount is added back so its left edge meets the page's left edge. With w 500 and z 2 the
     * shift is 250. Offsets come from the reader's current page, not from the page argument.
     */
    @Override public void onPageScrolled(int page, float positionOffset) {
        if(this.firstLinksOverlayContainer != null) {
            float pageY = pdf_view.pdfFile.getSecondaryPageOffset(pdf_view.getCurrentPage(), pdf_view.getZoom());
            float pageX = pdf_view.pdfFile.getPageOffset(pdf_view.getCurrentPage(), pdf_view.getZoom());

            firstLinksOverlayContainer.setScaleX(pdf_view.getZoom());
            firstLinksOverlayContainer.setScaleY(pdf_view.getZoom());
            firstLinksOverlayContainer.setX((int) ((pdf_view.getCurrentXOffset() + pageX) + ((firstLinksOverlayContainer.getWidth() * pdf_view.getZoom()) - firstLinksOverlayContainer.getWidth()) / 2f));
            firstLinksOverlayContainer.setY((int) ((pdf_view.getCurrentYOffset() + pageY) + ((firstLinksOverlayContainer.getHeight() * pdf_view.getZoom()) - firstLinksOverlayContainer.getHeight()) / 2f));
        }

        // The second overlay moves only while a following page exists in double-page mode.
        if(pdf_view.pdfFile.doublePage && ((pdf_view.getCurrentPage() + 1) < pdf_view.getPageCount())) {
            if(this.secondLinksOverlayContainer != null) {
                float pageY = pdf_view.pdfFile.getSecondaryPageOffset(pdf_view.getCurrentPage() + 1, pdf_view.getZoom());
                float pageX = pdf_view.pdfFile.getPageOffset(pdf_view.getCurrentPage() + 1, pdf_view.getZoom());

                secondLinksOverlayContainer.setScaleX(pdf_view.getZoom());
                secondLinksOverlayContainer.setScaleY(pdf_view.getZoom());
                secondLinksOverlayContainer.setX((int) ((pdf_view.getCurrentXOffset() + pageX) + ((secondLinksOverlayContainer.getWidth() * pdf_view.getZoom()) - secondLinksOverlayContainer.getWidth()) / 2f));
                secondLinksOverlayContainer.setY((int) ((pdf_view.getCurrentYOffset() + pageY) + ((secondLinksOverlayContainer.getHeight() * pdf_view.getZoom()) - secondLinksOverlayContainer.getHeight()) / 2f));
            }
        }
    }

    /**
     * For pages other than the first and last, centres thumbnail page - 1 and collapses the sheet;
     * posting defers this until the strip's pending layout is done. With 10 pages, only pages 1 to
     * 8 scroll the strip.
     */
    @Override
    public void onPageChanged(final int page, int pageCount) {
        if(page>0 && page < (pageCount - 1) ) {
            thumbsView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) thumbsView.getLayoutManager();
                        scrollToCenter(layoutManager, thumbsView, page - 1);
                        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
            });
        }

        // Each visible thumbnail holder is marked selected only if its adapter position equals
        // page - 1, and the adapter keeps that position for holders bound later: on page 5,
        // thumbnail 4 is highlighted.
        int childCount = thumbsView.getChildCount();
        for (int i=0; i<childCount; i++) {
            ThumbsViewAdapter.MyRecyclerHolder holder =(ThumbsViewAdapter.MyRecyclerHolder) thumbsView.getChildViewHolder(thumbsView.getChildAt(i));
            holder.setSelected(holder.getAdapterPosition() == (page -1));
            ((ThumbsViewAdapter)thumbsView.getAdapter()).selectedPosition = (page -1);
        }

        // Reaching the last page without isFull opens a dialog naming the title and, when
        // non-empty, the subtitle; its positive button closes the reader and passes the issue's
        // in-app id to buyPublication on the home screen.
        if(page == (pageCount - 1) && this.isFull != true) {
            new AlertDialog.Builder(this)
                .setTitle("Acheter")
                .setMessage("Voulez-vous acheter la version complète de " + this.issue.getTitle() + (this.issue.getSubtitle().length() > 0 ? " " + this.issue.getSubtitle() : "") +" ?")
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton("Acheter", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                        HomeActivityMultiBottomBar.getInstance().buyPublication(issue.getInappId());
                    }
                })
        .create().show();
        }

        // Overlays are rebuilt on every page change.
        refreshLinks();
    }

    /**
     * If the serialized page text list exists it is read and the search section is revealed; a
     * read error is printed and leaves PDFText and the header as they were. Otherwise a one-time
     * work request runs PDFTextExtractionService with the PDF path as input, and its completion
     * broadcast brings control back here through the receiver.
     */
    void loadPDFText() {
        File PDFTxt = new File(this.resourcesPath, "PagesText.srl");

        if(PDFTxt.exists()) {
            try (FileInputStream fis = new FileInputStream(PDFTxt)) {
                ObjectInputStream ois = new ObjectInputStream(fis);

                PDFText = (List<String>) ois.readObject();
                ois.close();
                searchToolHeader.setVisibility(View.VISIBLE);
            } catch (final java.io.IOException e) {
                e.printStackTrace();
            } catch (final ClassNotFoundException e) {
                System.out.println("Class not found");
                e.printStackTrace();
            }

        } else {
            Data.Builder svc = new Data.Builder();
            svc.putString("PDF_path", pathpdf.getPath());
            WorkManager.getInstance(getApplicationContext()).enqueue(new OneTimeWorkRequest.Builder(PDFTextExtractionService.class).setInputData(svc.build()).build());
        }
    }

    /**
     * Reads the serialized bookmark list, which holds zero-based page indices with the newest
     * first. A missing or unreadable file gives an empty list.
     */
    void loadBookmarks() {
        File Bookmarks = new File(this.resourcesPath, "bookmarks.srl");
        System.out.println("-- loading bookmarks " + Bookmarks.getPath());

        if(Bookmarks.exists()) {
            try {
                FileInputStream fis = new FileInputStream(Bookmarks);
                ObjectInputStream ois = new ObjectInputStream(fis);

                // The object read replaces the field; onCreate calls this before creating the
                // adapter so both work on the same list.
                bookmarks = (List<Integer>) ois.readObject();
                System.out.println("-- bookmarks loaded" + bookmarks.toString());
                ois.close();
            } catch (final java.io.IOException e) {
                e.printStackTrace();
            } catch (final ClassNotFoundException e) {
                System.out.println("Class not found");
                e.printStackTrace();
            }

        } else {
            bookmarks = new ArrayList<Integer>();
        }
    }

    /**
     * Overwrites bookmarks.srl in the resources directory with the whole list on each call; a
     * failure is printed and the in-memory list is kept.
     */
    void saveBookmarks() {
        ObjectOutput out = null;

        try {
            out = new ObjectOutputStream(new FileOutputStream(this.resourcesPath + File.separator + "bookmarks.srl"));
            out.writeObject(bookmarks);
            out.close();
            System.out.println("-- bookmarks saved " + this.resourcesPath + File.separator + "bookmarks.srl");
        } catch (final IOException e) {
            System.out.println("--" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Takes a one-based page number, the same numbering as the page:N link texts, and jumps to the
     * zero-based index: gotoPage(1) shows page 0.
     */
    public void gotoPage(int index) {
        pdf_view.jumpTo(index-1);
    }

    /**
     * Builds a new outline adapter over the shared header and child lists and sets the click
     * handlers; it runs once in onCreate with empty lists and again from loadComplete after they
     * are filled.
     */
    private void populateExpandableList() {
        expandableListAdapter = new ExpandableListAdapter(this, headerList, childList);
        expandableListView.setAdapter(expandableListAdapter);

        expandableListView.setOnGroupClickListener(
            new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, final View v, int groupPosition, long id) {
                    // Tapped rows fade from dark grey to the card background over 500 ms.
                    ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), Color.DKGRAY, ContextCompat.getColor(v.getContext(),
                            com.google.android.material.R.color.cardview_dark_background));
                    colorAnim.setDuration(500);
                    colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            v.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
                        }
                    });
                    colorAnim.start();

                    // Only a group without children jumps to its page; groups with children just
                    // expand or collapse, which the false return leaves to the list view.
                    if (headerList.get(groupPosition).getChildren().size() < 1) {
                        PdfDocument.Bookmark d = headerList.get(groupPosition);
                        pdf_view.jumpTo((int) d.getPageIdx());
                        mDrawerLayout.closeDrawer(Gravity.START);
                    }

                return false;
            }
        });

        expandableListView.setOnChildClickListener(
            new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, final View v, int groupPosition, int childPosition, long id) {
                    ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), Color.DKGRAY,
                            ContextCompat.getColor(v.getContext(), com.google.android.material.R.color.cardview_dark_background));
                    colorAnim.setDuration(500);
                    colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            v.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
                        }
                    });
                    colorAnim.start();

                    Log.d("Click", "Click");

                    // The null check covers groups with no children, which childList never holds.
                    if (childList.get(headerList.get(groupPosition)) != null) {
                        PdfDocument.Bookmark d = childList.get(headerList.get(groupPosition)).get(childPosition);
                        pdf_view.jumpTo((int) d.getPageIdx());
                        mDrawerLayout.closeDrawer(Gravity.START);
                    }

                    return false;
                }
            });
    }


    /**
     * Smooth-scrolls the list so the item at position ends centred; nothing happens when the
     * layout manager cannot supply scroll vectors.
     */
    public void scrollToCenter(LinearLayoutManager layoutManager, RecyclerView recyclerView, int position)  {
        RecyclerView.SmoothScroller smoothScroller = createSnapScroller(recyclerView, layoutManager);
        if (smoothScroller != null) {
            smoothScroller.setTargetPosition(position);
            layoutManager.startSmoothScroll(smoothScroller);
        }
    }

    /**
     * Once the target view is laid out, the default final move is replaced by a 100 ms
     * decelerating move that centres it. Travel before the target appears runs at
     * MILLISECONDS_PER_INCH / (10 * densityDpi) ms per pixel: at 420 dpi that is 70 / 4200, about
     * 0.017 ms per pixel, ten times faster than without the factor.
     */
    private LinearSmoothScroller createSnapScroller(RecyclerView recyclerView, RecyclerView.LayoutManager manager) {
        if (!(manager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) { return null; }

        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected void onTargetFound(View targetView, RecyclerView.State state, Action action) {
                int[] snapDistances = calculateDistanceToFinalSnap(manager, targetView);
                int dx = snapDistances[0];
                int dy = snapDistances[1];
                int time = 100;
                action.update(dx, dy, time, mDecelerateInterpolator);
            }

            @Override protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return  MILLISECONDS_PER_INCH / ( 10 *displayMetrics.densityDpi);
            }
        };

        return smoothScroller;
    }

    /**
     * Returns dx and dy that centre the target; an axis the layout manager cannot scroll stays 0.
     * The thumbnail strip scrolls only horizontally, so only slot HORIZONTAL is filled for it.
     */
    private int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {

        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            out[HORIZONTAL] = distanceToCenter(layoutManager, targetView,
                    OrientationHelper.createHorizontalHelper(layoutManager));

        }

        if (layoutManager.canScrollVertically()) {
            out[VERTICAL] = distanceToCenter(layoutManager, targetView,
                    OrientationHelper.createHorizontalHelper(layoutManager));
        }
        return out;
    }

    /**
     * Positive when the child's centre lies past the container's centre. The container centre
     * respects padding when the list clips to it and is half the end otherwise. A child starting
     * at 300 and 100 wide has centre 350; with no padding and 600 of space the container centre is
     * 300, so the result 50 scrolls 50 pixels forward.
     */
    private int distanceToCenter(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView, OrientationHelper helper) {

        final int childCenter = helper.getDecoratedStart(targetView) + (helper.getDecoratedMeasurement(targetView) / 2);
        final int containerCenter;

        if (layoutManager.getClipToPadding()) {
            containerCenter = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
        } else {
            containerCenter = helper.getEnd() / 2;
        }
        return childCenter - containerCenter;
    }

    /**
     * Base value for the scroller speed in createSnapScroller.
     */
    private static final float MILLISECONDS_PER_INCH = 70f;

    /**
     * Runs once the reader has opened the document. It builds the thumbnail adapter over a fresh
     * read-only descriptor, gives the strip a horizontal layout, copies the outline into
     * headerList and childList, and expands the thumbnail sheet after 500 ms. If the file cannot
     * be opened, the strip gets its layout manager but no adapter.
     */
    @Override
    public void loadComplete(int nbPages) {
        try {
            ParcelFileDescriptor fileDescriptor;
            fileDescriptor = getContentResolver().openFileDescriptor(Uri.fromFile(this.pathpdf), "r");
            ThumbsViewAdapter thumbsViewAdapter = new ThumbsViewAdapter(this, fileDescriptor, nbPages, resourcesPath, pathpdf,
                                                                        this, new ThumbsViewAdapter.OnItemClickListener() {
                // A thumbnail tap uses the item's value directly as the zero-based page to jump
                // to.
                public void onItemClick(Integer item) {
                    pdf_view.jumpTo(item);
                }});

            thumbsView.setAdapter(thumbsViewAdapter);

            // Reusing the same holder for updates lets a selection change redraw in place instead
            // of cross-fading between two holders.
            final RecyclerView.ItemAnimator animator = new DefaultItemAnimator() {
            @Override
            public boolean canReuseUpdatedViewHolder(@NonNull RecyclerView.ViewHolder viewHolder) {
                return true;
            }};
                thumbsView.setItemAnimator(animator);
            } catch(FileNotFoundException e) {
                e.printStackTrace();
            }

        LinearLayoutManager horizontalLayoutManagaer = new LinearLayoutManager(this);
        horizontalLayoutManagaer.setOrientation(LinearLayoutManager.HORIZONTAL);
        thumbsView.setLayoutManager(horizontalLayoutManagaer);

        final LinearSmoothScroller smoothScroller = new LinearSmoothScroller(this) {
            @Override protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };

        // Top-level entries become groups; only entries with children get a childList entry, which
        // the adapter and click handlers treat as absent otherwise.
        List<PdfDocument.Bookmark> bookmarks = pdf_view.getTableOfContents();

        for (PdfDocument.Bookmark title : bookmarks) {
            headerList.add(title);

            if (title.getChildren().size() > 0) {
                childList.put(title, title.getChildren());
            }
        }

        // With outline entries the adapter is rebuilt over the filled lists; a document without an
        // outline loses the summary section.
        if(headerList.size() > 0) {
            populateExpandableList();
        } else {
            summaryToolHeader.setVisibility(View.GONE);
        }

        new Handler().postDelayed(new Runnable() {
            public void run() {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }}, 500);

    }

    /**
     * Shows each result's snippet as HTML, so the bold tags added by searchText render as bold,
     * next to the page label. ArrayAdapter edits the list it was built over, so clear and add
     * change searchResultsList directly.
     */
    public class SearchResultsAdapter extends ArrayAdapter<SearchResultItem> {
        private LinkedList<SearchResultItem> _results;
        private final Context _context;

        public SearchResultsAdapter(Context context, int resource, LinkedList<SearchResultItem> objects) {
            super(context, resource, objects);
            this._context = context;
            this._results = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;

            // A recycled row is reused when given; a new one is inflated only when none is.
            if (itemView == null) {
                LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.search_result_adapter, parent, false);
            }

            TextView textLabelView = itemView.findViewById(R.id.textLabel);
            textLabelView.setText(Html.fromHtml(_results.get(position).getText(), Html.FROM_HTML_MODE_LEGACY));

            TextView pageIndexView = itemView.findViewById(R.id.pageIndexLabel);
            pageIndexView.setText(_results.get(position).getPage());

            return itemView;
        }

    }
    /**
     * Finds pages containing any space-separated word of the query, case-insensitively and as
     * substrings, and lists one result per matching page with a snippet for each occurrence. The
     * scan runs on a background executor; the clear and each add are posted to the main looper
     * from the same thread, so a search's own results follow its clear. A query of one character
     * or less only clears the list.
     */
    public void searchText(String searchText) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((SearchResultsAdapter) searchResultsListView.getAdapter()).clear();
                    }
                });

                if(searchText.length() > 1) {
                    // Splitting on single spaces yields empty words for repeated spaces; those are
                    // skipped below.
                    String[] searchWords = searchText.split(" ");

                    int i = 0;
                    // i counts pages from 0 and becomes the page value of each result.
                    for (String pageText : PDFText) {
                        final Integer page = i;
                        StringBuilder snippet = new StringBuilder();
                        Boolean addItem = false;

                        for (String searchWord : searchWords) {
                            if (searchWord.length() > 0) {
                                // Each page is first tested per search word; only a match splits
                                // it into words, with carriage returns and line breaks turned into
                                // spaces so words on different lines come apart.
                                if (pageText.toLowerCase().contains(searchWord.toLowerCase())) {
                                    String text = pageText.replace("\r", " ").replace("\n", " ");
                                    String[] words = text.split(" ");

                                    // For each page word containing the search word, up to three
                                    // neighbouring words are joined. In [a, b, c, d, e] a match at
                                    // index 2 gives b c d, at index 3 also b c d, at index 4 c d
                                    // e, and at index 0 a b c; shorter pages give fewer words.
                                    int index = 0;
                                    int snippetWordsLength = 2;
                                    for (String word : words) {
                                        if (word.toLowerCase().contains(searchWord.toLowerCase())) {
                                            List<String> snippetWords = new ArrayList<String>();

                                            snippetWords.add(word);

                                            if (index > 0) {
                                                snippetWords.add(0, words[index - 1]);

                                                if (index < (words.length - snippetWordsLength)) {
                                                    snippetWords.add(snippetWordsLength, words[index + 1]);
                                                } else if (index > snippetWordsLength - 1) {
                                                    snippetWords.add(0, words[index - 2]);
                                                }
                                            } else {
                                                if (index < (words.length - 1)) {
                                                    snippetWords.add(1, words[index + 1]);
                                                }

                                                if (index < (words.length - 2)) {
                                                    snippetWords.add(snippetWordsLength, words[index + 2]);
                                                }
                                            }

                                            // Snippets for several occurrences on one page are
                                            // separated by line breaks.
                                            if (snippet.toString().length() > 0) {
                                                snippet.append("\n");
                                            }
                                            String snippetText = TextUtils.join(" ", snippetWords);

                                            // The search word is user input, so it is matched literally
                                            Pattern re = Pattern.compile(searchWord, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
                                            Matcher m = re.matcher(snippetText);
                                            // The first match fixes the exact text to bold, and
                                            // String.replace then wraps every occurrence of that
                                            // same text in the snippet; occurrences differing in
                                            // case stay plain.
                                            if (m.find()) {
                                                snippetText = snippetText.replace(m.group(), "<b>" + m.group() + "</b>");
                                            }

                                            snippet.append("... " + snippetText + " ...");
                                        }
                                        index++;
                                    }
                                    // A page matched by several search words still yields one
                                    // result, whose snippet holds the occurrences of all of them.
                                    addItem = true;
                                }
                            }
                        }

                        // Each matching page is posted as its own result, so results appear page
                        // by page while the scan goes on.
                        if (addItem) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    SearchResultItem item = new SearchResultItem(snippet.toString(), page);
                                    ((SearchResultsAdapter) searchResultsListView.getAdapter()).add(item);
                                }
                            });
                        }

                        i++;
                    }
                }
            }
        });
    }

    /**
     * Outline adapter: groups are the top-level entries and children come from the map, which
     * holds no entry for leaves, so getChildrenCount returns 0 for them. Ids are plain positions
     * and are declared unstable.
     */
    public class ExpandableListAdapter extends BaseExpandableListAdapter {
        private Context context;
        private List<PdfDocument.Bookmark> listDataHeader;
        private HashMap<PdfDocument.Bookmark, List<PdfDocument.Bookmark> > listDataChild;

        public ExpandableListAdapter(Context context, List<PdfDocument.Bookmark> listDataHeader,
                                     HashMap<PdfDocument.Bookmark, List<PdfDocument.Bookmark> > listDataChild) {
            this.context = context;
            this.listDataHeader = listDataHeader;
            this.listDataChild = listDataChild;
        }

        @Override
        public PdfDocument.Bookmark getChild(int groupPosition, int childPosititon) {
            // Called only for groups that report children, so the map lookup finds a list here.
            return this.listDataChild.get(this.listDataHeader.get(groupPosition)).get(childPosititon);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final String childText = getChild(groupPosition, childPosition).getTitle();
            // Outline page indices are zero-based and shown one-based: index 4 is displayed as 5.
            final String pageNb = Integer.toString((int)getChild(groupPosition, childPosition).getPageIdx()+1);

            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.list_group_child, null);
            }

            TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);
            TextView txtPageNb = (TextView) convertView.findViewById(R.id.page_nb);

            txtListChild.setText(childText);
            txtPageNb.setText(pageNb);

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if(this.listDataChild.get(this.listDataHeader.get(groupPosition)) == null)
                return 0;
            else
                return this.listDataChild.get(this.listDataHeader.get(groupPosition)).size();
        }

        @Override
        public PdfDocument.Bookmark getGroup(int groupPosition) {
            return this.listDataHeader.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this.listDataHeader.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String headerTitle = getGroup(groupPosition).getTitle();
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.list_group_header, null);
            }

            TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
            ImageView summaryArrow = (ImageView) convertView.findViewById(R.id.summary_arrow_view);

            lblListHeader.setText(headerTitle);
            TextView txtPageNb = (TextView) convertView.findViewById(R.id.page_nb);
            txtPageNb.setText("");

            String imageUri = "";

            // A group with children shows an arrow matching its expanded state and no page number;
            // a leaf group shows its one-based page and a neutral icon. headerList is the same
            // list that was passed in as listDataHeader.
            if(headerList.get(groupPosition).getChildren().size() > 0) {
                if(isExpanded) {
                    imageUri = "@drawable/summary_arrow_down";
                } else {
                    imageUri = "@drawable/summary_arrow_forward";
                }
            } else {
                txtPageNb.setText(Integer.toString((int) headerList.get(groupPosition).getPageIdx() + 1));
                imageUri = "@drawable/summary_arrow_off";
            }

            // The drawable is resolved from its resource name string within the app's package.
            int imageResource = getResources().getIdentifier(imageUri, null, getPackageName());
            Drawable image = getResources().getDrawable(imageResource);

            summaryArrow.setImageDrawable(image);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }


}
