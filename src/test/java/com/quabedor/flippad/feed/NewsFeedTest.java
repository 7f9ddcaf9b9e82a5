/*
 * Robolectric tests for the news feed, with static helpers that the Instagram tests reuse. Every
 * test starts with the stub server running and a fresh process from the harness. The helpers open
 * a drawer screen, pull to refresh, read the HTML a detail page loaded and share from the detail;
 * two of them rely on AsyncTask.execute running one task at a time: bindsEnd waits for the tasks
 * that rows' binds queued, and rebindBeforeTheResults holds those tasks' results back while the
 * list scrolls, to check that a reused row never shows its earlier item's result. The tests run
 * XMLParserService and FeedImagesSyncService through WorkManager and check stored rows, sent
 * broadcasts, image files and views.
 */
package com.quabedor.flippad.feed;

import static com.quabedor.flippad.AppHarness.*;
import static com.quabedor.flippad.KioskTest.receiversOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.quabedor.flippad.R;
import com.quabedor.flippad.TestHttpServer;
import com.quabedor.flippad.activity.main.multi.FeedItemDetailActivity;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;
import com.quabedor.flippad.activity.pdf.GalleryActivity;
import com.quabedor.flippad.activity.pdf.LinkWebView;
import com.quabedor.flippad.adapters.CardViewFeedDetail;
import com.quabedor.flippad.database.DatabaseHandler;
import com.quabedor.flippad.database.FeedItem;
import com.quabedor.flippad.service.FeedImagesSyncService;
import com.quabedor.flippad.service.XMLParserService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The news feed: the RSS worker, the drawer's news screen, its detail pager and the detail's links. */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {
    /**
     * The served RSS feed of six items that the worker tests and the detail test sync.
     */
    static final String FEED = "https://localhost:8443/kiosk/feed.xml";

    @Before
    public void setUp() throws Exception {
        startServer();
        startProcess();
    }

    /** Taps the home drawer's item and gives back the fragment it shows. */
    static Fragment openDrawerItem(HomeActivityMultiBottomBar home, int itemId, String tag) {
        // The callers find the news fragment under tag "test3" and the Instagram fragment under
        // "test4".
        drawer(home, itemId);
        return home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Pulls the list down, as the SwipeRefreshLayout does, and waits for the sync's broadcast. */
    static void pullToRefresh(Fragment screen) throws InterruptedException {
        SwipeRefreshLayout swipe = screen.getView().findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) screen).onRefresh();
        assertTrue(swipe.isRefreshing());
        waitUntil(() -> !swipe.isRefreshing(), 20000);
    }

    /**
     * False when the row is not laid out, when its image view holds another kind of drawable, or
     * when the BitmapDrawable has no bitmap.
     */
    static boolean showsImage(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        ImageView image = holder == null ? null : holder.itemView.findViewById(R.id.image_view);
        return image != null && image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
    }

    static WebView page(Activity detail, int position) {
        RecyclerView pager = detail.findViewById(R.id.feed_detail_recycler_view);
        // Idling first lets the pager lay out and bind the page; if the position still has no
        // holder, the lookup gives null and the call throws NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();
        return pager.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.feed_detail_webview);
    }

    static String html(WebView page) {
        // Reads the HTML of the page's last loadDataWithBaseURL call as the WebView shadow
        // recorded it.
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    /** Taps the detail's share icon and gives back the shared intent. */
    static Intent share(Activity detail) throws IOException {
        // touchUp sends the tap; the next started activity must be a chooser wrapping an
        // ACTION_SEND intent.
        touchUp(detail.findViewById(R.id.share_icon_view));
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // the picture goes out as a content URI that the receiving app may read
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Decoding what the content resolver returns for the URI shows it resolves to a readable
        // image, not just a well-formed address.
        try (InputStream in = detail.getContentResolver().openInputStream(stream)) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }
        return send;
    }

    /**
     * Binds the list's rows again and lets their tasks end; before the tasks' results are handled on the main thread, the
     * list scrolls by (dx, dy), while the tasks of the rows that scroll binds wait. The rows bound anew for another position
     * (there must be some) must then show what they showed before the scroll, none of their earlier item's result.
     */
    static void rebindBeforeTheResults(RecyclerView list, int dx, int dy, Function<RecyclerView.ViewHolder, Object> shown) throws Exception {
        // go holds a first blocking task so the rebind's tasks queue behind it; ended tells that a
        // second task reached the head of the queue, so every earlier task has ended; release
        // holds that second task so the tasks the scroll's binds queue cannot run.
        CountDownLatch go = new CountDownLatch(1), ended = new CountDownLatch(1), release = new CountDownLatch(1);
        list.setItemViewCacheSize(0); // a row scrolled off goes to the pool at once, to be bound for another position
        AsyncTask.execute(() -> await(go)); // AsyncTask.execute runs its tasks one after the other
        // A change with a payload for every item binds each visible row again, each bind queuing
        // its task behind the blocker.
        list.getAdapter().notifyItemRangeChanged(0, list.getAdapter().getItemCount(), "again");
        // 100 ms of looper time runs the layout that performs those binds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Map<RecyclerView.ViewHolder, Integer> bound = new HashMap<>();
        Map<RecyclerView.ViewHolder, Object> before = new HashMap<>();
        // Records, while no result has been handled, each visible holder's position and what it
        // shows.
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
            bound.put(h, h.getAdapterPosition());
            before.put(h, shown.apply(h));
        }
        go.countDown();
        // This task only starts after every task queued before it has ended; it signals ended and
        // then blocks, keeping all later tasks waiting.
        AsyncTask.execute(() -> {
            ended.countDown();
            await(release);
        });
        try {
            // From here the earlier tasks' results sit on the main looper, not handled until it is
            // idled below.
            ended.await();
            // Scrolling before the looper idles rebinds rows first; with no view cache each row
            // leaving the screen is reused at once for an incoming position.
            list.scrollBy(dx, dy);
            List<RecyclerView.ViewHolder> moved = new ArrayList<>();
            for (int i = 0; i < list.getChildCount(); i++) {
                RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
                // A holder seen before and now at another position was rebound; holders newly
                // created are not in bound and are skipped.
                if (bound.containsKey(h) && bound.get(h) != h.getAdapterPosition()) moved.add(h);
            }
            // Handles the held results now; a rebound row must ignore the one meant for its
            // earlier item.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(bound.toString(), !moved.isEmpty());
            // Each moved row must show the very value captured before the scroll, not its old
            // item's result.
            for (RecyclerView.ViewHolder h : moved) assertSame("row " + bound.get(h) + " now " + h.getAdapterPosition(), before.get(h), shown.apply(h));
        } finally {
            // Releasing in finally keeps the serial executor from staying blocked when an
            // assertion fails, which would stall later tasks.
            release.countDown();
        }
    }

    /** Lets the list lay out its rows and waits for the tasks that their binds started (AsyncTask.execute runs them in turn). */
    static void bindsEnd() {
        // 100 ms of looper time lets the rows lay out and bind; the marker task then runs only
        // after every task queued before it, and the last idle handles their results on the main
        // thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        await(done);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Rethrows interruption unchecked so the helper can be used inside lambdas such as the
            // ones handed to AsyncTask.execute.
            throw new RuntimeException(e);
        }
    }

    static void runFeedWorker(String url) throws Exception {
        // The worker takes the feed address under the "FeedURL" key; settle waits for the enqueued
        // work to end.
        OneTimeWorkRequest run = new OneTimeWorkRequest.Builder(XMLParserService.class)
                .setInputData(new Data.Builder().putString("FeedURL", url).build()).build();
        WorkManager.getInstance(RuntimeEnvironment.getApplication()).enqueue(run);
        settle();
    }

    static List<String> titles(List<FeedItem> items) {
        return Arrays.asList(items.stream().map(FeedItem::getTitle).toArray(String[]::new));
    }

    @Test
    public void theWorkerStoresTheFeedsItemsAndASecondRunReplacesThem() throws Exception {
        DatabaseHandler db = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        // A stored row missing from the feed; after two runs exactly the six served titles remain,
        // so each run replaces the table instead of adding to it.
        db.replaceFeedItems(Collections.singletonList(new FeedItem("Ancien", null, "", "https://www.example.org/ancien", "Actualités")));
        runFeedWorker(FEED);
        runFeedWorker(FEED);
        List<FeedItem> items = db.getAllFeedItems();
        assertEquals(Arrays.asList("Le tramway T3 entre en service", "Travaux sur le pont de la rivière", "Le budget 2027 adopté",
                "Festival des lumières : le programme", "Exposition photo à la médiathèque", "Concert du nouvel an"), titles(items));
        FeedItem first = items.get(0);
        assertEquals(Arrays.asList("Mon, 14 Dec 2026 08:30:00 +0000", "https://www.example.org/actu/tramway", "Actualités"),
                Arrays.asList(first.getDate(), first.getLink(), first.getCategory()));
        assertTrue(first.getEncodedContent().startsWith("<p><img src=\"https://localhost:8443/kiosk/feed/tramway.jpg\""));
        // Three of the six items are stored under the Culture category.
        assertEquals(3, db.getFeedItemsFromCategory("Culture").size());
    }

    @Test
    public void aMalformedFeedLeavesTheStoredItemsAndStillEndsTheSync() throws Exception {
        DatabaseHandler db = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        runFeedWorker(FEED);
        // The broken feed leaves the first run's six rows, and the last broadcast still ends the
        // sync with a not-updated message.
        runFeedWorker("https://localhost:8443/kiosk/feed-broken.xml");
        assertEquals(6, db.getAllFeedItems().size());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("FeedSync", last.getAction());
        assertEquals("Feed not updated", last.getStringExtra("FeedSyncMessage"));
    }

    @Test
    public void anImageCutShortIsNotKeptAndTheNextSyncFetchesIt() throws Exception {
        byte[] jpg = Files.readAllBytes(Paths.get("stubs/content/kiosk/feed/tramway.jpg"));
        String url = TestHttpServer.serve("/feed/cut.jpg", jpg, true);
        // A single item whose content is only the cut image, so the images sync has exactly one
        // file to fetch.
        DatabaseHandler.getInstance(RuntimeEnvironment.getApplication()).replaceFeedItems(Collections.singletonList(
                new FeedItem("Coupée", null, "<img src=\"" + url + "\"/>", "https://www.example.org/coupee", "Actualités")));
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "FeedImages/cut.jpg");
        // First pass serves the image cut short and no file may remain; second pass serves it
        // whole, and the kept file must match byte for byte.
        for (boolean cut : new boolean[]{true, false}) {
            TestHttpServer.serve("/feed/cut.jpg", jpg, cut);
            WorkManager.getInstance(RuntimeEnvironment.getApplication()).enqueue(OneTimeWorkRequest.from(FeedImagesSyncService.class));
            settle();
            if (cut) assertFalse(image.exists());
        }
        assertArrayEquals(jpg, Files.readAllBytes(image.toPath()));
    }

    @Test
    public void theNewsItemShowsTheServedFeedAndPullToRefreshSyncsItAgain() throws Exception {
        HomeActivityMultiBottomBar home = launchHome();
        Fragment news = openDrawerItem(home, R.id.activity_main_drawer_news, "test3");
        RecyclerView grid = news.getView().findViewById(R.id.feed_recycler_view);
        // Six rows, with the first row's image decoded, show the opening sync has stored the feed
        // and its images.
        waitUntil(() -> grid.getAdapter().getItemCount() == 6 && showsImage(grid, 0), 20000);
        List<String> card = texts(grid.findViewHolderForAdapterPosition(0).itemView);
        assertEquals("Le tramway T3 entre en service", card.get(0));
        assertTrue(card.get(1), card.get(1).matches("1[34] Dec 2026"));
        assertEquals("La nouvelle ligne relie la gare au campus en douze minutes. Voir le plan", card.get(2));

        // Lets the opening sync's work end first, so it cannot run again after the old row is
        // written below.
        settle();
        DatabaseHandler db = DatabaseHandler.getInstance(home);
        db.replaceFeedItems(Collections.singletonList(new FeedItem("Ancien", null, "", "https://www.example.org/ancien", "Actualités")));
        pullToRefresh(news);
        assertEquals(6, db.getAllFeedItems().size());

        // a row bound for another item while its task ran shows nothing of the earlier item
        rebindBeforeTheResults(grid, 0, grid.getHeight(), row -> ((TextView) row.itemView.findViewById(R.id.title_view)).getText().toString());

        // an image not synced yet shows from the server
        new File(home.getFilesDir(), "FeedImages/lumieres-4.jpg").delete();
        tapRow(grid, 3);
        // The detail pager opens at the tapped position, so page 3 holds the tapped item.
        String html = html(page(startNext(home, FeedItemDetailActivity.class), 3));
        assertTrue(html, html.contains("<center>Festival des lumières : le programme</center>")
                && html.contains("src='https://localhost:8443/kiosk/feed/lumieres-4.jpg'/>"));

        // a row's image cut short leaves no partial file, and the row's next bind fetches it whole
        byte[] jpg = Files.readAllBytes(Paths.get("stubs/content/kiosk/feed/tramway.jpg"));
        String url = TestHttpServer.serve("/news/cut.jpg", jpg, true);
        db.replaceFeedItems(Collections.singletonList(new FeedItem("Coupée", null, "<img src=\"" + url + "\"/>", "https://www.example.org/coupee", "Actualités")));
        // Broadcasting the worker's NOTIFICATION action makes the screen reload its list from the
        // database, as the wait for one row confirms.
        home.sendBroadcast(new Intent(XMLParserService.NOTIFICATION));
        waitUntil(() -> grid.getAdapter().getItemCount() == 1, 5000);
        bindsEnd();
        File image = new File(home.getFilesDir(), "FeedImages/cut.jpg");
        assertFalse(image.exists());
        TestHttpServer.serve("/news/cut.jpg", jpg, false);
        // Rebinding row 0 after the server sends the file whole fetches it again.
        grid.getAdapter().notifyItemChanged(0);
        waitUntil(() -> showsImage(grid, 0), 5000);
        assertArrayEquals(jpg, Files.readAllBytes(image.toPath()));
    }

    @Test
    public void theDetailPagerLinksToLinkWebViewAndTheGalleryAndShares() throws Exception {
        runFeedWorker(FEED); // a previous run stored the feed: this start syncs its images
        HomeActivityMultiBottomBar home = launchHome();
        File images = new File(home.getFilesDir(), "FeedImages");
        // Waits until the start-up image sync has stored the image the detail page shows from a
        // local file.
        waitUntil(() -> new File(images, "lumieres-4.jpg").exists(), 20000);
        Fragment news = openDrawerItem(home, R.id.activity_main_drawer_news, "test3");
        RecyclerView grid = news.getView().findViewById(R.id.feed_recycler_view);
        waitUntil(() -> grid.getAdapter().getItemCount() == 6, 20000);
        tapRow(grid, 3);
        FeedItemDetailActivity detail = startNext(home, FeedItemDetailActivity.class);
        WebView page = page(detail, 3);
        String html = html(page);

        assertTrue(html.contains("<a href=\"https://www.example.org/culture/lumieres-carte\">La carte</a>"));
        page.getWebViewClient().shouldOverrideUrlLoading(page, "https://www.example.org/culture/lumieres-carte");
        LinkWebView web = startNext(detail, LinkWebView.class);
        assertEquals("https://www.example.org/culture/lumieres-carte", shadowOf((WebView) web.findViewById(R.id.linkWebView)).getLastLoadedUrl());

        // The gallery link is an anchor with an "open:" target around a local copy of
        // lumieres-2.jpg; group 1 is that target, handed to the WebViewClient as a tap would.
        Matcher galleryLink = Pattern.compile("<a href='(open:[^']+)'><img [^>]+src='file://[^']+/lumieres-2.jpg'").matcher(html);
        assertTrue(html, galleryLink.find());
        page.getWebViewClient().shouldOverrideUrlLoading(page, galleryLink.group(1));
        GalleryActivity gallery = startNext(detail, GalleryActivity.class);
        // The gallery gets the images folder and the file names under it, each with a leading
        // slash, and shows one page for the one file.
        assertEquals(images.getPath(), gallery.getIntent().getStringExtra("path"));
        assertEquals(Collections.singletonList("/lumieres-2.jpg"), gallery.getIntent().getStringArrayListExtra("files"));
        assertEquals(1, ((ViewPager) gallery.findViewById(R.id.view_pager)).getAdapter().getCount());

        Intent send = share(detail);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Festival des lumières : le programme : https://www.example.org/culture/lumieres\n"));
        // an item without an image shares its title and link, without a picture
        ((RecyclerView) detail.findViewById(R.id.feed_detail_recycler_view)).scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(detail).getNextStartedActivity() != null) ;
        touchUp(detail.findViewById(R.id.share_icon_view));
        send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(detail.getString(R.string.app_name) + " : Le budget 2027 adopté", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Le budget 2027 adopté : https://www.example.org/actu/budget\n"));
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // the pager's pages let go of their receivers when the screen is destroyed
        assertTrue(receiversOf(CardViewFeedDetail.class) > 0);
        // Destroying through reflection runs the destroy path; KioskTest's count of registered
        // CardViewFeedDetail receivers must then be zero.
        ReflectionHelpers.callInstanceMethod(Activity.class, detail, "performDestroy");
        assertEquals(0, receiversOf(CardViewFeedDetail.class));
    }
}
