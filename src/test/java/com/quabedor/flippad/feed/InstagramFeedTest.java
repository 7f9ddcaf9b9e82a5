/*
 * Robolectric tests for the Instagram screen opened from the home drawer, the Instagram feed
 * worker and the detail pager, built on the app harness and on helpers shared from NewsFeedTest.
 * openInstagram opens the screen and waits for its first sync to fill the grid, and ids reads back
 * the stored item IDs so a test can compare them as one string. Each test reseeds or checks the
 * database, starts a sync by pull-to-refresh, by broadcast or through WorkManager, and then checks
 * the stored rows, the image files and the views.
 */
package com.quabedor.flippad.feed;

import static com.quabedor.flippad.AppHarness.*;
import static com.quabedor.flippad.KioskTest.receiversOf;
import static com.quabedor.flippad.feed.NewsFeedTest.bindsEnd;
import static com.quabedor.flippad.feed.NewsFeedTest.html;
import static com.quabedor.flippad.feed.NewsFeedTest.openDrawerItem;
import static com.quabedor.flippad.feed.NewsFeedTest.page;
import static com.quabedor.flippad.feed.NewsFeedTest.pullToRefresh;
import static com.quabedor.flippad.feed.NewsFeedTest.rebindBeforeTheResults;
import static com.quabedor.flippad.feed.NewsFeedTest.share;
import static com.quabedor.flippad.feed.NewsFeedTest.showsImage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.quabedor.flippad.R;
import com.quabedor.flippad.TestHttpServer;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;
import com.quabedor.flippad.activity.main.multi.InstagramItemDetailActivity;
import com.quabedor.flippad.activity.pdf.LinkWebView;
import com.quabedor.flippad.adapters.CardViewInstagramDetail;
import com.quabedor.flippad.database.DatabaseHandler;
import com.quabedor.flippad.database.InstagramItem;
import com.quabedor.flippad.service.InstagramParserService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The Instagram feed: the drawer's Instagram screen, its sync and refresh, and its detail pager. */
@RunWith(RobolectricTestRunner.class)
public class InstagramFeedTest {
    /**
     * Waits up to 20 s until the grid holds the five items of the served feed and its first row
     * shows a decoded bitmap, so the caller gets a grid whose first row is fully bound.
     */
    static RecyclerView openInstagram(HomeActivityMultiBottomBar home) throws InterruptedException {
        Fragment instagram = openDrawerItem(home, R.id.activity_main_drawer_instagram, "test4");
        RecyclerView grid = instagram.getView().findViewById(R.id.insta_recycler_view);
        waitUntil(() -> grid.getAdapter().getItemCount() == 5 && showsImage(grid, 0), 20000);
        return grid;
    }

    /**
     * Puts a space after each ID, so items "1" and "2" give "1 2 " and an empty table gives "".
     */
    static String ids(DatabaseHandler db) {
        StringBuilder ids = new StringBuilder();
        for (InstagramItem item : db.getAllInstagramItems()) ids.append(item.getID()).append(' ');
        return ids.toString();
    }

    @Test
    public void theFirstSyncFillsTheGridAndPullToRefreshSyncsItAgain() throws Exception {
        HomeActivityMultiBottomBar home = launchHome();
        RecyclerView grid = openInstagram(home);
        settle(); // the sync is done, not left to be retried

        DatabaseHandler db = DatabaseHandler.getInstance(home);
        // Leaves one older row in place of the synced ones, so the check after the refresh shows
        // the sync replaces the table: only 3001 to 3005 remain, not six rows.
        db.deleteAllInstagramItems();
        db.addInstagramItem(new InstagramItem("1", "1700000000", "https://localhost:8443/kiosk/instagram/post-1.jpg", "https://www.instagram.com/p/ancien/", "Ancien"));
        pullToRefresh(home.getSupportFragmentManager().findFragmentByTag("test4"));
        assertEquals("3001 3002 3003 3004 3005 ", ids(db));
        assertEquals(5, grid.getAdapter().getItemCount());

        // an image cut short leaves no partial file, neither from its row nor from its page, and the page's next bind fetches it whole
        byte[] jpg = Files.readAllBytes(Paths.get("stubs/content/kiosk/instagram/post-1.jpg"));
        // The true flag has the server cut this image short; the later call with false serves it
        // whole at the same path.
        String url = TestHttpServer.serve("/instagram/cut.jpg", jpg, true);
        db.deleteAllInstagramItems();
        db.addInstagramItem(new InstagramItem("1", "1700000000", url, "https://www.instagram.com/p/coupee/", "Coupée"));
        // The screen reloads its list on this broadcast, as the wait for a single row confirms.
        home.sendBroadcast(new Intent("InstagramSync"));
        waitUntil(() -> grid.getAdapter().getItemCount() == 1, 5000);
        // Lets the row's image task end first; otherwise the missing file could only mean the
        // download had not run yet.
        bindsEnd();
        File image = new File(home.getFilesDir(), "InstaImages/cut.jpg");
        assertFalse(image.exists());
        tapRow(grid, 0);
        // startNext takes the activity the tap started, here the detail pager, whose page 0 binds
        // and tries the cut image again.
        RecyclerView pager = startNext(home, InstagramItemDetailActivity.class).findViewById(R.id.feed_detail_recycler_view);
        bindsEnd();
        assertFalse(image.exists());
        TestHttpServer.serve("/instagram/cut.jpg", jpg, false);
        // Once the whole file is served, binding page 0 again fetches it; the stored bytes must
        // equal the served file and the page must show a bitmap.
        pager.getAdapter().notifyItemChanged(0);
        bindsEnd();
        assertArrayEquals(jpg, Files.readAllBytes(image.toPath()));
        assertNotNull(((BitmapDrawable) ((ImageView) pager.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView)).getDrawable()).getBitmap());
    }

    @Test
    public void entriesWithoutCaptionOrLinkArePassedOverAndTheOthersStored() throws Exception {
        startProcess();
        // The first %s is the ID, the second adds fields: item 1 has only a link, item 2 only a
        // caption, item 3 both, so only "3 " may be stored.
        String entry = "{\"id\": \"%s\", \"images\": {\"standard_resolution\": {\"url\": \"https://localhost:8443/kiosk/instagram/post-1.jpg\"}}%s}";
        String json = "{\"data\": [" + String.format(entry, "1", ", \"link\": \"https://www.instagram.com/p/1/\"") + ", "
                + String.format(entry, "2", ", \"caption\": {\"text\": \"Sans lien\", \"created_time\": \"1796212800\"}") + ", "
                + String.format(entry, "3", ", \"caption\": {\"text\": \"Trois\", \"created_time\": \"1796212800\"}, \"link\": \"https://www.instagram.com/p/3/\"") + "]}";
        String url = TestHttpServer.serve("/instagram.json", json.getBytes(StandardCharsets.UTF_8), false);
        // The worker reads the feed's address from its FEED_URL input, and settle waits for the
        // work to end.
        WorkManager.getInstance(RuntimeEnvironment.getApplication()).enqueue(new OneTimeWorkRequest.Builder(InstagramParserService.class)
                .setInputData(new Data.Builder().putString(InstagramParserService.FEED_URL, url).build()).build());
        settle();
        assertEquals("3 ", ids(DatabaseHandler.getInstance(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void aTapOpensTheDetailWithTagAndUserLinksAndShares() throws Exception {
        HomeActivityMultiBottomBar home = launchHome();
        tapRow(openInstagram(home), 0);
        InstagramItemDetailActivity detail = startNext(home, InstagramItemDetailActivity.class);
        WebView page = page(detail, 0);
        // a page bound for another item while its image loaded keeps what it showed
        RecyclerView pager = detail.findViewById(R.id.feed_detail_recycler_view);
        // Scrolling two pager widths moves past two pages so holders get bound for other
        // positions; the image's drawable is what those pages must keep.
        rebindBeforeTheResults(pager, pager.getWidth() * 2, 0, p -> ((ImageView) p.itemView.findViewById(R.id.imageView)).getDrawable());
        // Page 0 is looked up again after scrolling back, as its holder may have been rebound
        // meanwhile.
        pager.scrollToPosition(0);
        page = page(detail, 0);
        String html = html(page);
        // each tag and mention links only itself, not the longer one it begins
        assertTrue(html, html.matches("(?s).*>\\d\\d Dec 2026<br><br>.*Le numéro de décembre est en kiosque ! "
                + "<a href='https://www.instagram.com/explore/tags/atelier'>#atelier</a> <a href='https://www.instagram.com/explore/tags/atelierdu15'>#atelierdu15</a> "
                + "avec <a href='https://www.instagram.com/anne'>@anne</a> et <a href='https://www.instagram.com/anne.luthiere'>@anne.luthiere</a>.*"));

        // Each link goes through the page's WebViewClient, which must start LinkWebView loading
        // exactly that URL.
        for (String link : Arrays.asList("https://www.instagram.com/explore/tags/atelierdu15", "https://www.instagram.com/anne.luthiere")) {
            page.getWebViewClient().shouldOverrideUrlLoading(page, link);
            LinkWebView web = startNext(detail, LinkWebView.class);
            assertEquals(link, shadowOf((WebView) web.findViewById(R.id.linkWebView)).getLastLoadedUrl());
        }

        Intent send = share(detail);
        // The shared text must begin with the post's link and a line break.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://www.instagram.com/p/kiosk3001/\n"));

        // the pager's pages let go of their receivers when the screen is destroyed
        assertTrue(receiversOf(CardViewInstagramDetail.class) > 0);
        // performDestroy is called through reflection to run the activity's destroy path;
        // afterwards KioskTest's count of registered CardViewInstagramDetail receivers must be
        // zero.
        ReflectionHelpers.callInstanceMethod(Activity.class, detail, "performDestroy");
        assertEquals(0, receiversOf(CardViewInstagramDetail.class));
    }
}
