/*
 * Robolectric tests of PDFReaderActivity on the issues the kiosk stubs serve. setUp launches the
 * home screen so the catalogue is stored; open then puts the served issue in its documents folder
 * as a download would, unzipping or copying it, and starts the reader with the kiosk's extras,
 * setting the fields reader, pdf, controller and dir that every helper reads, so open must come
 * first. idle advances the main looper in 16 ms steps and draws a frame after each, and await
 * repeats idle until a condition holds or a minute passes. drag, swipe, pinch and fingers build
 * raw MotionEvents; the tests cover page turning, the thumbnail sheet, summary, search, kept
 * bookmarks, link overlays, zoom, a sample's purchase prompt and sharing.
 */
package com.quabedor.flippad.pdfviewer;

import static com.quabedor.flippad.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.quabedor.flippad.R;
import com.quabedor.flippad.activity.pdf.GalleryActivity;
import com.quabedor.flippad.activity.pdf.LinkWebView;
import com.quabedor.flippad.activity.pdf.WebVideoActivity;
import com.quabedor.flippad.database.DatabaseHandler;
import com.quabedor.flippad.database.Publication;
import com.quabedor.flippad.function.Decompress;

import com.shockwave.pdfium.util.SizeF;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PDFReaderActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PDFReaderActivity reader;
    private PDFView pdf;
    private ActivityController<PDFReaderActivity> controller;
    /**
     * The issue's folder as set by the last open; tests check files written into it.
     */
    private File dir;
    /**
     * A 1×1 target for the frames idle draws; only what drawing does to the views is wanted, not
     * the pixels.
     */
    private final Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

    @Before
    public void setUp() throws Exception {
        launchHome(); // the kiosk stores the catalogue, and answers the sample's purchase
        settle(); // its links are stored after the catalogue shows
    }

    /** Leaves the served issue where DownloadService puts it; opens the reader with the kiosk's extras (launchPDFReaderActivity). */
    private void open(String id, boolean full) throws Exception {
        Publication p = DatabaseHandler.getInstance(app).getDisplayedPublicationWithID(id);
        // A full issue uses the download URL and a sample the sample URL; name is the URL's last
        // path segment.
        String url = full ? p.getDownloadurl() : p.getSampleurl(), name = url.substring(url.lastIndexOf('/') + 1);
        dir = new File(app.getFilesDir(), "kiosk/docs/" + p.getSlug());
        File served = new File("stubs/content/kiosk/issues", name);
        // A zipped issue is named main.pdf when full and sample.pdf when not, the name the reader
        // is given after unzipping.
        if (name.endsWith(".zip")) name = full ? "main.pdf" : "sample.pdf";
        // mkdirs is true only when it creates the folder, so a zip is unzipped once per test and a
        // reopen keeps the files written since, such as bookmarks.srl; a plain PDF is copied on
        // each open, replacing the copy.
        if (dir.mkdirs() && served.getName().endsWith(".zip")) new Decompress(served.getPath(), dir.getPath()).unzip();
        else if (!served.getName().endsWith(".zip")) Files.copy(served.toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Intent intent = new Intent(app, PDFReaderActivity.class).putExtra("filename", name).putExtra("filepath", dir.getPath())
                .putExtra("issue", p).putExtra("full", full);
        // setup takes the activity through create, start and resume before the document is loaded.
        controller = Robolectric.buildActivity(PDFReaderActivity.class, intent).setup();
        reader = controller.get();
        pdf = reader.findViewById(R.id.pdfView);
        // Waits until the document reports pages, then gives 600 ms for the first layout and
        // render.
        await(() -> pdf.getPageCount() > 0);
        idle(600);
    }

    /** Runs the main looper, its clock going on (animations, layout), until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock limit, apart from the looper's clock that idle moves on.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(16);
            // Sleeping gives background work such as rendering or text extraction real time to
            // run.
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for that long, drawing a frame each 16 ms as the display does (scrollers settle in draw). */
    private void idle(long millis) {
        // The time is taken in whole 16 ms frames, rounded up: idle(100) runs seven frames, 112
        // ms.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // reader is null before open has built it; drawing lets scrollers advance as on a
            // display.
            if (reader != null) reader.getWindow().getDecorView().draw(frame);
        }
    }

    private void touch(View view, int action, float x, float y) {
        // Down time and event time are the same instant, with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** A finger from (x0, y0) to (x1, y1) on the view, in its coordinates, held first for hold ms. */
    private void drag(View view, float x0, float y0, float x1, float y1, long hold) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        idle(hold);
        // Four moves, each a quarter of the way, 20 ms apart: swipe(-200, 0) moves 50 px per step,
        // so the gesture has a finite speed.
        for (int i = 1; i <= 4; i++) {
            idle(20);
            touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
        }
        touch(view, MotionEvent.ACTION_UP, x1, y1);
        // 500 ms lets a fling or page snap end before the caller checks the page.
        idle(500);
    }

    private void swipe(float dx, float dy) {
        float x = pdf.getWidth() / 2f, y = pdf.getHeight() / 4f;
        drag(pdf, x, y, x + dx, y + dy, 0);
    }

    private int sheetState() {
        // State of the thumbnails bottom sheet, which swipe(0, 200) expands and swipe(0, -200)
        // collapses.
        return BottomSheetBehavior.from(reader.findViewById(R.id.thumbsContainer)).getState();
    }

    /** Opens the drawer, then the tool under the header unless it shows already. */
    private void openTool(int header) {
        reader.findViewById(R.id.reader_menu_button).performClick();
        idle(500);
        ViewGroup tools = reader.findViewById(R.id.reader_tools_stack);
        // The tool's content is the view after its header in the stack; clicking the header when
        // that content already shows could collapse it, hence the check.
        View next = tools.getChildAt(tools.indexOfChild(reader.findViewById(header)) + 1);
        if (next == null || next.getVisibility() != View.VISIBLE) reader.findViewById(header).performClick();
        idle(500);
    }

    private void clickRow(ListView list, int position) {
        // ListView children are only the visible rows, so the child index is position minus the
        // first visible position and the row must be on screen.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        idle(500);
    }

    private boolean drawerOpen() {
        return ((DrawerLayout) reader.findViewById(R.id.reader_dr_layout)).isDrawerOpen(GravityCompat.START);
    }

    @Test
    public void aFullIssueTurnsPagesWithSwipesStripCoverAndSummary() throws Exception {
        open("kiosk.guide.paris", true);
        assertEquals(5, pdf.getPageCount());
        assertNull(ViewCompat.getBackgroundTintList(reader.findViewById(R.id.reader_menu_button))); // its art shows untinted
        swipe(-200, 0);
        // Pages are counted from 0: a swipe of 200 px to the left goes from page 0 to page 1.
        assertEquals(1, pdf.getCurrentPage());
        swipe(-200, 0);
        assertEquals(2, pdf.getCurrentPage());
        swipe(200, 0);
        assertEquals(1, pdf.getCurrentPage());

        swipe(0, 200);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState());
        RecyclerView strip = reader.findViewById(R.id.thumbs_view);
        await(() -> strip.getChildCount() > 2);
        // Five pages give four thumbnails labelled from "2", as the cover has its own
        // thumbCoverImageView; tapping strip row 2, labelled "4", goes to page index 3.
        assertEquals(4, strip.getAdapter().getItemCount());
        assertEquals(List.of("2", "3", "4"), texts(strip).subList(0, 3));
        tapRow(strip, 2);
        assertEquals(3, pdf.getCurrentPage());
        reader.thumbCoverImageView.performClick();
        assertEquals(0, pdf.getCurrentPage());
        swipe(0, -200);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());

        openTool(R.id.summary_tool_header);
        MyListView summary = reader.findViewById(R.id.navigationmenu);
        assertEquals(List.of("Couverture", "1", "Contacts", "2", "Médias", "Adresses", "5"), texts(summary));
        // Row 3 leads to page index 4 and closes the drawer.
        clickRow(summary, 3);
        assertEquals(4, pdf.getCurrentPage());
        assertFalse(drawerOpen());
        openTool(R.id.summary_tool_header);
        // Clicking row 2 grows the summary from seven rows to nine, and row 3 then leads to page
        // index 3.
        clickRow(summary, 2);
        assertEquals(List.of("Couverture", "1", "Contacts", "2", "Médias", "Plan du Marais", "4", "Adresses", "5"), texts(summary));
        clickRow(summary, 3);
        assertEquals(3, pdf.getCurrentPage());
        assertFalse(drawerOpen());
    }

    @Test
    public void searchListsThePagesWithTheWordsAndJumpsToOne() throws Exception {
        open("kiosk.guide.paris", true);
        View header = reader.findViewById(R.id.searching_tool_header);
        // The search tool shows once the pages' text is extracted, which is also written to
        // PagesText.srl in the issue's folder.
        await(() -> header.getVisibility() == View.VISIBLE);
        assertTrue(new File(dir, "PagesText.srl").exists());
        openTool(R.id.searching_tool_header);
        ListView results = reader.findViewById(R.id.searchResultsList);
        // The query mixes cases; the results are pages "1" and "4", with the matched words bold in
        // the document's own case.
        reader.searchview.setQuery("marais ROSIERS", false);
        await(() -> results.getCount() == 2);
        SearchResultItem first = (SearchResultItem) results.getItemAtPosition(0), second = (SearchResultItem) results.getItemAtPosition(1);
        assertEquals("1 4", first.getPage() + " " + second.getPage());
        assertTrue(second.getText(), second.getText().contains("<b>Marais</b>") && second.getText().contains("<b>Rosiers</b>"));
        reader.searchview.setQuery("bistrot", false);
        // A result labelled "5" jumps to page index 4, as labels count from 1.
        await(() -> results.getCount() == 1 && ((SearchResultItem) results.getItemAtPosition(0)).getPage().equals("5"));
        idle(100);
        clickRow(results, 0);
        assertEquals(4, pdf.getCurrentPage());
        assertFalse(drawerOpen());
    }

    private List<String> bookmarkLabels() {
        return texts(reader.findViewById(R.id.bookmarks_recycler_view));
    }

    @Test
    public void bookmarksAreAddedOpenedReorderedDeletedAndKept() throws Exception {
        open("kiosk.mag.2026.12", true);
        openTool(R.id.bookmarks_tool_header);
        View add = reader.findViewById(R.id.addBookmarkButton);
        // Page indexes 1, 3, 4 and 1 again give labels "page 2", "page 4" and "page 5": adding a
        // page already kept adds no second row.
        for (int page : new int[]{1, 3, 4, 1}) {
            pdf.jumpTo(page);
            add.performClick();
            idle(100);
        }
        idle(500);
        assertEquals(List.of("page 2", "page 4", "page 5"), bookmarkLabels());
        RecyclerView list = reader.findViewById(R.id.bookmarks_recycler_view);
        // Row 1, "page 4", jumps to page index 3.
        tapRow(list, 1);
        idle(500);
        assertEquals(3, pdf.getCurrentPage());
        assertFalse(drawerOpen());

        openTool(R.id.bookmarks_tool_header);
        View a = list.getChildAt(0), b = list.getChildAt(1);
        // Held 600 ms to start the drag, the finger goes from the first row's centre to 90% across
        // the second, which swaps the two.
        drag(list, a.getX() + a.getWidth() / 2f, a.getY() + a.getHeight() / 2f, b.getX() + b.getWidth() * 0.9f, b.getY() + b.getHeight() / 2f, 600);
        assertEquals(List.of("page 4", "page 2", "page 5"), bookmarkLabels());
        list.getChildAt(2).findViewById(R.id.deleteButton).performClick();
        idle(500);
        assertEquals(List.of("page 4", "page 2"), bookmarkLabels());

        // Destroying and opening again reads the bookmarks kept in the issue's folder, which open
        // leaves in place.
        controller.pause().stop().destroy();
        open("kiosk.mag.2026.12", true);
        openTool(R.id.bookmarks_tool_header);
        assertEquals(List.of("page 4", "page 2"), bookmarkLabels());

        controller.pause().stop().destroy();
        File kept = new File(dir, "bookmarks.srl");
        // Keeps half the file's bytes; the reader must then start with no bookmarks and still add
        // one, page index 0 showing as "page 1".
        Files.write(kept.toPath(), Arrays.copyOf(Files.readAllBytes(kept.toPath()), (int) kept.length() / 2)); // cut short
        open("kiosk.mag.2026.12", true);
        openTool(R.id.bookmarks_tool_header);
        assertEquals(List.of(), bookmarkLabels());
        reader.findViewById(R.id.addBookmarkButton).performClick();
        idle(500);
        assertEquals(List.of("page 1"), bookmarkLabels());
    }

    /** The overlays of the page shown, once rebuilt after the action (or first built when it is null), in their order. */
    private List<View> linksAfter(Runnable action, int count) throws InterruptedException {
        // The container is captured before the action, so the wait below needs a new one attached
        // to the PDFView and holding count overlays.
        FrameLayout old = action == null ? null : reader.firstLinksOverlayContainer;
        if (action != null) action.run();
        await(() -> reader.firstLinksOverlayContainer != old && reader.firstLinksOverlayContainer.getParent() == pdf
                && reader.firstLinksOverlayContainer.getChildCount() == count);
        idle(100);
        List<View> links = new ArrayList<>();
        for (int i = 0; i < count; i++) links.add(reader.firstLinksOverlayContainer.getChildAt(i));
        return links;
    }

    /** A finger on the link where it shows over the page; returns what it started. */
    private Intent tap(View link) {
        // A link's bounds are relative to its container, whose position in the PDFView is added to
        // reach the link's centre on screen.
        View box = (View) link.getParent();
        return tapAt(box.getX() + link.getLeft() + link.getWidth() / 2f, box.getY() + link.getTop() + link.getHeight() / 2f);
    }

    private Intent tapAt(float x, float y) {
        touch(pdf, MotionEvent.ACTION_DOWN, x, y);
        touch(pdf, MotionEvent.ACTION_UP, x, y);
        idle(100);
        // peek leaves the intent queued, so a following startNext can still take it.
        return shadowOf(reader).peekNextStartedActivity();
    }

    @Test
    public void linksOfThePlistAndOfThePdfOpenWhatTheyName() throws Exception {
        open("kiosk.guide.paris", true);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer created hands its shadow to the list, so the test can read the sound
        // player's state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Robolectric decodes no media: it is told what a device would find in the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(dir + "/sound.mp3")), new ShadowMediaPlayer.MediaInfo(3000, 0));

        List<View> links = linksAfter(null, 2);
        SizeF page = pdf.getPageSize(0);
        // The plist places the link by fractions of the page size: left at 8% of its width and top
        // at 88% of its height, so a 1000 px wide page puts it at 80 px.
        assertEquals(Math.round(page.getWidth() * 0.08f) + "," + Math.round(page.getHeight() * 0.88f), links.get(0).getLeft() + "," + links.get(0).getTop());
        assertEquals("https://www.example.org/paris", tap(links.get(0)).getStringExtra("url"));
        startNext(reader, LinkWebView.class);
        View toPage3 = links.get(1);
        // The second link goes to page index 2, whose overlays are rebuilt with four links.
        links = linksAfter(() -> tap(toPage3), 4);
        assertEquals(2, pdf.getCurrentPage());
        Intent gallery = tap(links.get(0));
        assertEquals(GalleryActivity.class.getName() + " " + dir + "/gallery", gallery.getComponent().getClassName() + " " + gallery.getStringExtra("path"));
        assertEquals(Set.of("1.jpg", "2.jpg", "3.jpg"), new HashSet<>(gallery.getStringArrayListExtra("files")));
        startNext(reader, GalleryActivity.class);
        // The second gallery link names its files in order, as paths under the issue's folder.
        assertEquals(List.of("gallery/1.jpg", "gallery/2.jpg"), tap(links.get(1)).getStringArrayListExtra("files"));
        Intent video = tap(links.get(2));
        // The video link asks the system to view the local file as video/mp4.
        assertEquals(Intent.ACTION_VIEW + " " + dir + "/video.mp4 video/mp4", video.getAction() + " " + video.getData() + " " + video.getType());
        tap(links.get(3));
        // Tapping the sound link starts the first player created.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // Back on page 1, three links: mail, sent through a chooser that wraps the email intent,
        // then a dial link, then one opening WebVideoActivity.
        links = linksAfter(() -> swipe(200, 0), 3);
        Intent mail = tap(links.get(0)).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("contact@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Intent call = tap(links.get(1));
        assertEquals(Intent.ACTION_DIAL + " tel +33102030405", call.getAction() + " " + call.getData().getScheme() + " " + call.getData().getSchemeSpecificPart());
        Intent youtube = tap(links.get(2));
        assertEquals(WebVideoActivity.class.getName(), youtube.getComponent().getClassName());
        startNext(reader, WebVideoActivity.class);

        // Two left swipes: page index 2 shows four overlays again, then page index 3 shows two.
        links = linksAfter(() -> swipe(-200, 0), 4);
        links = linksAfter(() -> swipe(-200, 0), 2);
        assertEquals(dir + "/docs/plan.pdf", tap(links.get(0)).getStringExtra("url"));
        // A link to a PDF in the issue opens LinkWebView, which shows it in its own PDFView.
        PDFView plan = startNext(reader, LinkWebView.class).findViewById(R.id.pdfView);
        await(() -> plan.getPageCount() == 1);
        Intent clip = tap(links.get(1));
        assertEquals("https://localhost:8443/kiosk/media/clip.mp4 video/mp4", clip.getData() + " " + clip.getType());

        // On page index 4 the overlays come from the PDF's own link annotations.
        links = linksAfter(() -> swipe(-200, 0), 2); // the pdf's own links
        // Expects the left at 33.6/420 of the page width and the top at (595 - 238)/595 of its
        // height, so the link's y is counted up from the page's bottom edge.
        assertEquals(Math.round(page.getWidth() * 33.6f / 420) + "," + Math.round(page.getHeight() * (595 - 238f) / 595), links.get(0).getLeft() + "," + links.get(0).getTop());
        assertEquals("https://www.example.org/paris/adresses", tap(links.get(0)).getStringExtra("url"));
        View toPage2 = links.get(1);
        linksAfter(() -> tap(toPage2), 3);
        assertEquals(1, pdf.getCurrentPage());
    }

    @Test
    public void anEmbeddedVideoFillsItsLinkArea() throws Exception {
        open("kiosk.guide.paris", true);
        linksAfter(null, 2);
        // An overlay for an "embed:" link, made and attached as the reader does; reload builds its
        // content.
        InteractiveView area = new InteractiveView(reader, "embed:video.mp4", dir.getPath()); // as refreshLinks adds a link of the page
        reader.firstLinksOverlayContainer.addView(area, new RelativeLayout.LayoutParams(300, 200));
        area.reload();
        idle(100);
        assertTrue(area.getChildAt(0) instanceof VideoView);
        // The video must fill the 300×200 size given to the overlay.
        assertEquals("300x200", area.getChildAt(0).getWidth() + "x" + area.getChildAt(0).getHeight());
    }

    /** Two fingers level about (x, y), moved from one distance apart to the other. */
    private void pinch(float x, float y, float from, float to) {
        touch(pdf, MotionEvent.ACTION_DOWN, x - from / 2, y);
        // The action's pointer-index bits name the second finger, index 1, as the one going down.
        fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, from);
        for (int i = 1; i <= 4; i++) {
            idle(20);
            fingers(MotionEvent.ACTION_MOVE, x, y, from + (to - from) * i / 4);
        }
        fingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, to);
        touch(pdf, MotionEvent.ACTION_UP, x - to / 2, y);
        idle(500);
    }

    private void fingers(int action, float x, float y, float apart) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            ids[i].id = i;
            // Finger 0 sits apart/2 left of x and finger 1 apart/2 right: apart 200 about x = 540
            // gives 440 and 640.
            at[i].x = x + (i - 0.5f) * apart;
            at[i].y = y;
        }
        long now = SystemClock.uptimeMillis();
        // Both pointers from a touchscreen, so the view handles the event as a real two-finger
        // gesture.
        pdf.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    @Test
    public void aPinchZoomsThePageAndItsLinksOpenWhereTheyShow() throws Exception {
        open("kiosk.guide.paris", true);
        View link = linksAfter(null, 2).get(0);
        float linkX = link.getLeft() + link.getWidth() / 2f, linkY = link.getTop() + link.getHeight() / 2f;
        // Spreading from 200 to 320 px, a 1.6 ratio, about the link's height on screen; the zoom
        // reached must pass 1.3.
        pinch(pdf.getWidth() / 2f, pdf.getCurrentYOffset() + linkY, 200, 320);
        float zoom = pdf.getZoom();
        assertTrue("zoom " + zoom, zoom > 1.3f);
        // An 80 px drag to the right pans the zoomed page to its left edge, where the x offset is
        // 0, without turning to another page.
        drag(pdf, 100, 100, 180, 100, 0); // pans to the page's left edge, and turns no page
        assertEquals(0, pdf.getCurrentXOffset(), 0.01f);
        assertEquals(0, pdf.getCurrentPage());
        // Maps the link's unzoomed centre to the screen: view offset, plus the page's offset at
        // this zoom, plus the centre scaled by the zoom.
        float x = pdf.getCurrentXOffset() + pdf.pdfFile.getPageOffset(0, zoom) + linkX * zoom;
        float y = pdf.getCurrentYOffset() + pdf.pdfFile.getSecondaryPageOffset(0, zoom) + linkY * zoom;
        assertEquals("https://www.example.org/paris", tapAt(x, y).getStringExtra("url"));

        // Pinching in from 320 to 140 brings the zoom back to exactly 1, after which a swipe turns
        // a page again.
        pinch(pdf.getWidth() / 2f, pdf.getHeight() / 2f, 320, 140);
        assertEquals(1, pdf.getZoom(), 0);
        swipe(-200, 0);
        assertEquals(1, pdf.getCurrentPage());
    }

    @Test
    public void aSampleOffersTheFullIssueOnItsLastPage() throws Exception {
        open("kiosk.mag.2026.11", false);
        // A sample of three pages has no summary tool.
        assertEquals(3, pdf.getPageCount());
        assertEquals(View.GONE, reader.findViewById(R.id.summary_tool_header).getVisibility());
        // Page index 1 shows one link and no dialog; swiping to the last page raises the purchase
        // prompt.
        List<View> links = linksAfter(() -> swipe(-200, 0), 1);
        assertEquals("https://www.example.org/le-mag", tap(links.get(0)).getStringExtra("url"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        swipe(-200, 0);
        AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Acheter: Voulez-vous acheter la version complète de Le Mag Novembre 2026 ?", shadowOf(buy).getTitle() + ": " + shadowOf(buy).getMessage());
        // Accepting closes the reader; the error dialog then comes from the home screen.
        tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        idle(500);
        assertTrue(reader.isFinishing());
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog(); // the home screen's, as billing sells nothing here
        assertEquals("Erreur: Une erreur est survenue, veuillez réessayer ultérieurement", shadowOf(answer).getTitle() + ": " + shadowOf(answer).getMessage());
    }

    @Test
    public void shareSendsTheCoverAsAPicture() throws Exception {
        open("kiosk.mag.2026.12", true);
        openTool(R.id.sharing_tool_header);
        // Opening the sharing tool starts the chooser at once, with its title and the share intent
        // inside.
        Intent chooser = shadowOf(reader).getNextStartedActivity(), share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("PARTAGER", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("image/png", share.getType());
        assertEquals("Le Mag", share.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue("content".equals(stream.getScheme()) && (share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Bitmap cover = BitmapFactory.decodeStream(reader.getContentResolver().openInputStream(stream));
        // In int arithmetic 1024 * 420 / 595 = 430080 / 595 = 722, so the cover must be 722×1024.
        assertEquals(1024 * 420 / 595 + "x1024", cover.getWidth() + "x" + cover.getHeight());
        assertEquals(0xffc0392b, cover.getPixel(cover.getWidth() / 2, 100)); // the cover's red band, drawn
    }
}
