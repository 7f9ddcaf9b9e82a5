/*
 * Runs real downloads against the stub server and follows them through the home screen. setUp
 * launches home and registers a receiver on the download service's notification action. The
 * receiver records every message that carries a publication id. For each percent message it also
 * records the featured card's label as shown at that moment. Tests then check the order of these
 * messages, the files under kiosk/docs, the reader intent, the home screen's downloaded list and
 * the state of the cards.
 */
package com.quabedor.flippad;

import static com.quabedor.flippad.AppHarness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.quabedor.flippad.activity.main.ReadingModeDialogActivity;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;
import com.quabedor.flippad.activity.main.multi.PublicationDescription;
import com.quabedor.flippad.adapters.CardViewTabMyDownloads;
import com.quabedor.flippad.database.DatabaseHandler;
import com.quabedor.flippad.function.ImageDisplay;
import com.quabedor.flippad.pdfviewer.PDFReaderActivity;
import com.quabedor.flippad.service.DownloadPlistService;
import com.quabedor.flippad.service.DownloadService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    ActivityController<HomeActivityMultiBottomBar> controller;
    HomeActivityMultiBottomBar home;
    /**
     * Messages in arrival order; a test clears it before a second download so waitFor does not
     * match the first download's end.
     */
    final List<String> messages = new ArrayList<>();
    /**
     * Label texts taken only when a percent message arrived while both the label and the progress
     * circle were visible.
     */
    final List<String> shownPercents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        controller = launchHome(() -> true);
        home = controller.get();
        // RECEIVER_NOT_EXPORTED limits the receiver to the app's own broadcasts.
        home.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String m = intent.getStringExtra("message");
                if (intent.getStringExtra("publication_id") == null) return; // the catalogue's refresh, on the same action
                messages.add(m);
                // The label is read at receive time, so shownPercents holds what the card
                // displayed for each percent.
                TextView label = (TextView) featured(R.id.downloadLabel);
                if (m.endsWith("%") && label.getVisibility() == View.VISIBLE && featured(R.id.circularPB).getVisibility() == View.VISIBLE)
                    shownPercents.add(label.getText().toString());
            }
        }, new IntentFilter(DownloadService.NOTIFICATION), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * The featured card is the first child of the featured recycler, and ids are looked up inside
     * it.
     */
    View featured(int id) {
        return ((ViewGroup) home.findViewById(R.id.recycler_view_featured_publication)).getChildAt(0).findViewById(id);
    }

    /**
     * Fails, naming the title, when no grid row shows it.
     */
    static View card(View root, String title) {
        View card = row(root.findViewById(R.id.recycler_view_publications), title);
        assertNotNull(title, card);
        return card;
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static File docs(String path) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "kiosk/docs/" + path);
    }

    /**
     * Opens the library from the drawer and returns the view of the fragment tagged test2.
     */
    View library() throws InterruptedException {
        drawer(home, R.id.activity_main_drawer_library);
        return home.getSupportFragmentManager().findFragmentByTag("test2").getView();
    }

    /**
     * Sends an event at the centre of the at view, shifted dx pixels right, in the coordinates of
     * view, which is at's parent in every call.
     */
    static void touch(View view, int action, View at, int dx) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at.getLeft() + at.getWidth() / 2f + dx, at.getTop() + at.getHeight() / 2f, 0));
    }

    static void longPress(View view, View at) {
        touch(view, MotionEvent.ACTION_DOWN, at, 0);
        // Advancing looper time 100 ms past the long-press timeout fires the long press without an
        // up event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
    }

    List<String> downloaded() {
        // The issue ids in the order the home screen keeps them.
        return home.getDownloadedIssues();
    }

    void waitFor(String message) throws InterruptedException {
        waitUntil(() -> messages.contains(message), 20000);
    }

    static void assertReader(Intent reader, String folder, String file, boolean full) {
        assertNotNull("reader not started", reader);
        assertEquals(PDFReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(docs(folder).getPath(), reader.getStringExtra("filepath"));
        assertEquals(file, reader.getStringExtra("filename"));
        // The default is the opposite of the expected value, so a missing extra fails.
        assertEquals(full, reader.getBooleanExtra("full", !full));
    }

    @Test
    public void featuredButtonDownloadsThePdfWithProgressOpensItAndListsIt() throws Exception {
        featured(R.id.button1).performClick();
        // The button locks as soon as the download starts.
        assertFalse(featured(R.id.button1).isClickable());
        waitFor(text(R.string.opening_file));

        // The expected sequence is a progress notice, then the percents, then the opening notice;
        // subList(1, size - 1) keeps only the percents.
        assertEquals(text(R.string.download_progress), messages.get(0));
        List<String> percents = messages.subList(1, messages.size() - 1);
        assertTrue(messages.toString(), percents.size() > 1 && percents.get(percents.size() - 1).equals("100%"));
        // Each percent must be strictly above the one before (for example 37% after 12%), so
        // repeats fail.
        for (int i = 1; i < percents.size(); i++)
            assertTrue(messages.toString(), Integer.parseInt(percents.get(i).replace("%", "")) > Integer.parseInt(percents.get(i - 1).replace("%", "")));
        assertEquals(percents, shownPercents);
        // Byte-for-byte against the source file that the server sends.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/content/kiosk/issues/cite-hebdo.pdf")), Files.readAllBytes(docs("cite-hebdo/cite-hebdo.pdf").toPath()));
        assertFalse(docs("cite-hebdo/cite-hebdo.tmp").exists());
        // Passing 0 ms still makes one poll, which takes the reader intent already queued.
        assertReader(started(PDFReaderActivity.class, 0), "cite-hebdo", "cite-hebdo.pdf", true);
        assertEquals(List.of("kiosk.cite.hebdo.50"), downloaded());
        assertEquals(text(R.string.read_file), ((TextView) featured(R.id.button1)).getText().toString());
        assertTrue(featured(R.id.button1).isClickable());
        assertEquals(View.GONE, featured(R.id.downloadLabel).getVisibility());
        // WorkManager tags work with the worker's class name, so this finds the download, which
        // succeeded.
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(home).getWorkInfosByTag(DownloadService.class.getName()).get().get(0).getState());

        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1 carries the completion text and uses a channel that exists.
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals(R.drawable.ic_notification, n.getSmallIcon().getResId());
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        assertEquals(text(R.string.notif_download_complete), shadowOf(n).getContentText());
    }

    @Test
    public void gridZipIsUnpackedOpensAndReopensFromMyDownloadsAsFull() throws Exception {
        card(home.getWindow().getDecorView(), "Guide Paris\nÉdition 2026").performClick();
        waitFor(text(R.string.opening_file));

        // The loading notice marks unpacking: it must come right after 100% and right before the
        // opening notice.
        int unzip = messages.indexOf(text(R.string.loading_file));
        assertEquals(text(R.string.download_progress), messages.get(0));
        assertEquals(messages.toString(), List.of("100%", text(R.string.opening_file)), List.of(messages.get(unzip - 1), messages.get(unzip + 1)));
        // Every unpacked file exists, including those in subfolders, and the zip is removed
        // afterwards.
        for (String f : new String[]{"main.pdf", "docs/plan.pdf", "gallery/1.jpg", "video.mp4", "sound.mp3"})
            assertTrue(f, docs("guide-paris/" + f).isFile());
        assertFalse(docs("guide-paris/guide-paris.zip").exists());
        assertReader(started(PDFReaderActivity.class, 0), "guide-paris", "main.pdf", true);
        assertEquals(List.of("kiosk.guide.paris"), downloaded());

        // In the library the title is a single line, and a full issue hides the preview label.
        View item = card(library(), "Guide Paris Édition 2026");
        assertEquals(View.INVISIBLE, item.findViewById(R.id.preview_label).getVisibility());
        item.performClick();
        assertReader(started(PDFReaderActivity.class, 0), "guide-paris", "main.pdf", true);
    }

    @Test
    public void samplesDownloadAndOpenAsSamples() throws Exception {
        card(home.getWindow().getDecorView(), "Le Mag\nNovembre 2026").performClick();
        // The description screen's second button fetches the sample.
        startNext(home, PublicationDescription.class).findViewById(R.id.button2).performClick();
        waitFor(text(R.string.opening_extract));
        assertTrue(docs("mag-2026-11/mag-2026-11-sample.pdf").isFile());
        assertFalse(docs("mag-2026-11/mag-2026-11.pdf").exists());
        // full is false for a sample.
        assertReader(started(PDFReaderActivity.class, 0), "mag-2026-11", "mag-2026-11-sample.pdf", false);

        // Lyon's edition, guides: the paid Lyon guide is featured with its zip sample
        PreferenceManager.getDefaultSharedPreferences(home).edit().putString("FavouriteRegion", "{\"id\":2}").apply();
        // The drawer item with id 0 reloads the catalogue with the region just stored; the wait
        // holds until that region's guide shows.
        drawer(home, 0);
        waitUntil(() -> shown(home).contains("GUIDE LYON"), 10000);
        // Cleared so waitFor matches this sample's opening notice, not the earlier one.
        messages.clear();
        featured(R.id.button2).performClick();
        waitFor(text(R.string.opening_extract));
        assertTrue(docs("guide-lyon/sample.pdf").isFile());
        // The zip sample is unpacked and then removed.
        assertFalse(docs("guide-lyon/guide-lyon-sample.zip").exists());
        assertReader(started(PDFReaderActivity.class, 0), "guide-lyon", "sample.pdf", false);
        // The newest download comes first in the list.
        assertEquals(List.of("kiosk.guide.lyon", "kiosk.mag.2026.11"), downloaded());
        assertEquals(View.VISIBLE, card(library(), "Guide Lyon Édition 2026").findViewById(R.id.preview_label).getVisibility());

        // a card that showed a sample, bound again for an issue now downloaded in full, drops the preview label
        assertTrue(docs("mag-2026-11/mag-2026-11.pdf").createNewFile());
        RecyclerView mine = library().findViewById(R.id.recycler_view_publications);
        CardViewTabMyDownloads adapter = (CardViewTabMyDownloads) mine.getAdapter();
        // One holder is bound twice, so the second bind must also remove the label that the first
        // one showed.
        CardViewTabMyDownloads.ViewHolder holder = adapter.createViewHolder(mine, 0);
        adapter.bindViewHolder(holder, 0);
        assertEquals(List.of("Aperçu", "Guide Lyon Édition 2026"), texts(holder.itemView));
        adapter.bindViewHolder(holder, 1);
        assertEquals(List.of("Le Mag Novembre 2026"), texts(holder.itemView));

        // issues added to the list show after the listed ones, in order
        DatabaseHandler db = DatabaseHandler.getInstance(home);
        adapter.addPublications(new ArrayList<>(List.of(db.getDisplayedPublicationWithID("kiosk.guide.paris"), db.getDisplayedPublicationWithID("kiosk.mag.2026.12"))));
        // Idling lets the added rows lay out before their titles are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 4; i++) titles.add(((TextView) mine.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.publicationTitle)).getText().toString());
        assertEquals(List.of("Guide Lyon Édition 2026", "Le Mag Novembre 2026", "Guide Paris Édition 2026", "Le Mag Décembre 2026"), titles);
    }

    @Test
    public void myDownloadsKeepsTheDraggedOrderAndDeletes() throws Exception {
        // a tap on the featured cover of a data issue downloads its pdf for the classic mode
        touchUp(featured(R.id.publicationCover));
        // The cover tap opens the reading-mode dialog, and classic mode starts the download.
        startNext(home, ReadingModeDialogActivity.class).findViewById(R.id.classic_mode).performClick();
        waitUntil(() -> downloaded().size() == 1, 20000);
        card(home.getWindow().getDecorView(), "Le Mag\nDécembre 2026").performClick();
        waitUntil(() -> downloaded().size() == 2, 20000);
        // The newest download comes first.
        assertEquals(List.of("kiosk.mag.2026.12", "kiosk.cite.hebdo.50"), downloaded());

        ViewGroup grid = library().findViewById(R.id.recycler_view_publications);
        // A long press and release on the first cell enters edit mode, which the delete buttons
        // show.
        longPress(grid, grid.getChildAt(0));
        touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(0), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.deleteButton).getVisibility());
        // in edit mode a long press drags
        View first = grid.getChildAt(0), second = grid.getChildAt(1);
        longPress(grid, first);
        // Moves over the second cell a quarter and then half a cell width right of its centre, and
        // releases half a width right.
        for (int dx = 1; dx < 3; dx++) touch(grid, MotionEvent.ACTION_MOVE, second, dx * first.getWidth() / 4);
        touch(grid, MotionEvent.ACTION_UP, second, first.getWidth() / 2);
        // The drag swapped the two in the stored order.
        assertEquals(List.of("kiosk.cite.hebdo.50", "kiosk.mag.2026.12"), downloaded());

        // Recreating the activity makes the new home screen read the order back, so it must have
        // been persisted.
        controller.recreate();
        home = controller.get();
        View library = library();
        List<String> shown = texts(library);
        // An indexOf of -1 fails the first part, so both titles must show, in the dragged order.
        assertTrue(shown.toString(), shown.indexOf("Cité Hebdo Semaine 50") >= 0 && shown.indexOf("Cité Hebdo Semaine 50") < shown.indexOf("Le Mag Décembre 2026"));

        ViewGroup mine = library.findViewById(R.id.recycler_view_publications);
        for (String slug : new String[]{"cite-hebdo", "mag-2026-12"}) {
            // Each pass deletes the first cell: a long press reveals delete, the alert's positive
            // button confirms, and the wait checks that the folder is gone and the list shrank.
            mine.getChildAt(0).performLongClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            mine.getChildAt(0).findViewById(R.id.deleteButton).performClick();
            tapAlertButton(android.content.DialogInterface.BUTTON_POSITIVE);
            waitUntil(() -> !docs(slug).exists() && downloaded().size() == (slug.equals("cite-hebdo") ? 1 : 0), 20000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(0, mine.getChildCount());
        // With both issues gone the grid is empty and the empty-list notice shows.
        assertEquals(View.VISIBLE, library.findViewById(R.id.no_publication).getVisibility());
    }

    @Test
    public void aPdfNamedInCapitalsIsOpenedToo() throws Exception {
        // Enqueues the download worker directly, with an upper-case pdf name.
        WorkManager.getInstance(home).enqueue(new OneTimeWorkRequest.Builder(DownloadService.class).setInputData(new Data.Builder()
                .putString(DownloadService.URL, "https://localhost:8443/kiosk/issues/mag-2026-12.pdf").putString(DownloadService.EXTRACT, "")
                .putString(DownloadService.FOLDERPATH, docs("mag-2026-12").getPath()).putString(DownloadService.FILENAME, "MAG-2026-12.PDF")
                .putString(DownloadService.PUBLICATION_ID, "kiosk.mag.2026.12").build()).build());
        waitFor(text(R.string.opening_file));
        // The file keeps the upper-case name, and the opening notice still arrived.
        assertTrue(docs("mag-2026-12/MAG-2026-12.PDF").isFile());
    }

    @Test
    public void aPagePlistCutShortIsDownloadedAgainByTheNextRun() throws Exception {
        String url = TestHttpServer.serve("/pages.plist", Files.readAllBytes(Paths.get("stubs/content/kiosk/uri.plist")), true);
        for (int run = 0; run < 2; run++) {
            WorkManager.getInstance(home).enqueue(new OneTimeWorkRequest.Builder(DownloadPlistService.class).setInputData(new Data.Builder()
                    .putString(DownloadPlistService.URL, url).putString(DownloadPlistService.PUBLICATION_SLUG, "mag-2026-12")
                    .putString(DownloadPlistService.PUBLICATION_TYPE, "pdf").build()).build());
            // settle waits for the worker and any retries before the broadcasts are read.
            settle();
            // Only the plist worker's broadcasts count, and each run's last one must be the
            // not-found message.
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                    .filter(i -> DownloadPlistService.NOTIFICATION.equals(i.getAction())).collect(Collectors.toList());
            assertEquals(text(R.string.plist_not_found), sent.get(sent.size() - 1).getStringExtra(DownloadPlistService.MESSAGE));
        }
        // Neither run left a pages folder behind.
        assertFalse(docs("mag-2026-12/pdf").exists());
    }

    @Test
    public void withoutNetworkTheDownloadIsReportedAndTheCardsUnlock() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the download fails before it starts.
        shadowOf(cm).setActiveNetworkInfo(null);
        featured(R.id.button1).performClick();
        waitFor(text(R.string.no_internet_title));
        // The no-internet message is the only one; no progress notice came before it.
        assertEquals(List.of(text(R.string.no_internet_title)), messages);
        assertTrue(featured(R.id.button1).isClickable());
        // The card is unlocked again: full cover alpha, label gone, circle hidden.
        assertEquals(1f, featured(R.id.publicationCover).getAlpha(), 0);
        assertEquals(View.GONE, featured(R.id.downloadLabel).getVisibility());
        assertEquals(View.INVISIBLE, featured(R.id.circularPB).getVisibility());
        assertNull(started(PDFReaderActivity.class, 0));
        assertTrue(downloaded().isEmpty());

        // a failed write is reported as a lost connection
        shadowOf(cm).setActiveNetworkInfo(network);
        // A directory sitting at the .tmp path makes the file write fail while the network is up.
        assertTrue(docs("guide-paris/guide-paris.tmp/x").mkdirs());
        View paris = card(home.getWindow().getDecorView(), "Guide Paris\nÉdition 2026");
        paris.performClick();
        // That write failure is reported with the connection-lost message.
        waitFor(text(R.string.dialog_internet_lost_title));
        assertEquals(1f, paris.findViewById(R.id.publicationCover).getAlpha(), 0);
        assertEquals(View.GONE, paris.findViewById(R.id.downloadLabel).getVisibility());
        // The card shows the cloud icon again and nothing is listed as downloaded.
        assertEquals(View.VISIBLE, paris.findViewById(R.id.cloudImageView).getVisibility());
        assertTrue(downloaded().isEmpty());
    }

    @Test
    public void coversAreFetchedFromTheirOwnAddressesAndOneThatIsNoAddressIsSkipped() throws Exception {
        ImageDisplay covers = new ImageDisplay(); // as the catalogue of a kiosk of app type 3 fetches its tabs' covers
        covers.downloadCover("https://localhost:8443/kiosk/covers/guide-paris.jpg", home);
        // An address without a scheme is skipped, so no file is written for it.
        covers.downloadCover("localhost:8443/kiosk/covers/guide-lyon.jpg", home);
        File dir = new File(home.getFilesDir(), "kiosk/covers");
        // The cover is compared byte-for-byte with the file the server sends.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/content/kiosk/covers/guide-paris.jpg")), Files.readAllBytes(new File(dir, "guide-paris.jpg").toPath()));
        assertFalse(new File(dir, "guide-lyon.jpg").exists());
    }
}
