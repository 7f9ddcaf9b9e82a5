/*
 * Drives the Cité Hebdo issue from the kiosk. A touch on the featured cover opens
 * ReadingModeDialogActivity. Its classic choice downloads the PDF and starts PDFReaderActivity;
 * its data choice opens DataHomeViewController. The data tests read the section texts, switch
 * section with the tab strip, and open an article in DataArticlesDetailActivity's horizontal
 * pager. They then swipe to the next page, close the pager, and follow a link into LinkWebView.
 * Inside the waits the main looper moves in small steps, so each RecyclerView lays out rows before
 * its texts are read.
 */
package com.quabedor.flippad.data;

import static com.quabedor.flippad.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quabedor.flippad.R;
import com.quabedor.flippad.activity.data_reading.DataArticlesDetailActivity;
import com.quabedor.flippad.activity.data_reading.DataHomeViewController;
import com.quabedor.flippad.activity.main.ReadingModeDialogActivity;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;
import com.quabedor.flippad.activity.pdf.LinkWebView;
import com.quabedor.flippad.pdfviewer.PDFReaderActivity;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The reading-mode choice of the featured Cité Hebdo card, and the data mode's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h760dp") // a phone's height: the first article shows below the section's header
public class DataReadingTest {
    /**
     * Set by openModeChoice. openDataHome looks up the data screen as started from home, not from
     * the mode dialog.
     */
    private HomeActivityMultiBottomBar home;

    /** From the launcher to the kiosk, then a tap on the featured card's cover. */
    private ReadingModeDialogActivity openModeChoice() throws Exception {
        home = launchHome();
        touchUp(home.findViewById(R.id.publicationCover));
        return startNext(home, ReadingModeDialogActivity.class);
    }

    private DataHomeViewController openDataHome() throws Exception {
        openModeChoice().findViewById(R.id.dataMode).performClick();
        DataHomeViewController data = startNext(home, DataHomeViewController.class);
        // The list shows titles in upper case, so the first news article is matched as "LE TRAMWAY
        // ENTRE EN SERVICE".
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // lets the list lay out its rows
            return shown(data).contains("LE TRAMWAY ENTRE EN SERVICE");
        }, 20000);
        return data;
    }

    private static DataArticlesDetailActivity openArticle(DataHomeViewController data, int position) throws Exception {
        tapRow(data.findViewById(R.id.articlesList), position);
        return startNext(data, DataArticlesDetailActivity.class);
    }

    private static String page(RecyclerView pager) {
        // Gives "position:html", for example "1:<html…>" for the second page, so one assertion
        // checks both the page and its content. It only works once a page is fully visible:
        // position -1 finds no holder and throws.
        int shown = ((LinearLayoutManager) pager.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        WebView wv = pager.findViewHolderForAdapterPosition(shown).itemView.findViewById(R.id.dataArticlesDetailWebView);
        return shown + ":" + shadowOf(wv).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void classicModeDownloadsThePdfThenOpensTheReader() throws Exception {
        openModeChoice().findViewById(R.id.classic_mode).performClick();
        // Allows up to 30 s for the PDF download before the reader starts.
        Intent reader = started(PDFReaderActivity.class, 30000);
        assertEquals("cite-hebdo.pdf", reader.getStringExtra("filename"));
        // "full" must be true and a non-empty file must exist at filepath/filename.
        assertTrue(reader.getBooleanExtra("full", false) && new File(reader.getStringExtra("filepath"), "cite-hebdo.pdf").length() > 0);
    }

    @Test
    public void dataModeShowsTheSectionsAndATabSwitchesSection() throws Exception {
        DataHomeViewController data = openDataHome();
        View root = data.getWindow().getDecorView();
        List<String> shown = texts(root);
        // In order: the issue name, the two tabs, the section's title and text, then the first
        // article's title, date and summary.
        assertEquals(List.of("Cité Hebdo", "ACTUALITÉ", "SPORTS", "LA VILLE CETTE SEMAINE", "Transports, culture et vie de quartier.",
                "LE TRAMWAY ENTRE EN SERVICE", "14/12/2026", "Douze mille voyageurs le premier jour."), shown.subList(0, 8));

        RecyclerView tabs = data.findViewById(R.id.sectionScrollView);
        // Tab 1 is SPORTS.
        tapRow(tabs, 1);
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return texts(root).contains("LES HANDBALLEUSES EN TÊTE");
        }, 5000);
        shown = texts(root);
        assertTrue(shown.toString(), shown.contains("Résultats et rendez-vous.") && shown.contains("LES HANDBALLEUSES EN TÊTE") && !shown.contains("LA VILLE CETTE SEMAINE"));
        // The selected tab's line is shown. The other tab's is INVISIBLE, so it keeps its space.
        assertEquals(View.VISIBLE, tabs.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.lineView).getVisibility());
        assertEquals(View.INVISIBLE, tabs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lineView).getVisibility());

        // an article without chapo shows its text, without the link markup
        tapRow(data.findViewById(R.id.articlesList), 2);
        shown = texts(root);
        assertTrue(shown.toString(), shown.contains("Le départ sera donné quai Nord. Inscriptions "));
    }

    @Test
    public void anArticleOpensThePagerAtItThatSwipesAndCloses() throws Exception {
        DataHomeViewController data = openDataHome();
        tapRow(data.findViewById(R.id.sectionScrollView), 1);
        // Row 0 of the list is the section header, so row 2 is the second sports article and the
        // pager opens at position 1.
        DataArticlesDetailActivity detail = openArticle(data, 2);
        RecyclerView pager = detail.findViewById(R.id.dataArticlesDetailRecyclerView);
        // Pages exist only after the pager's first layout.
        waitUntil(() -> pager.getChildCount() > 0, 2000);
        assertTrue(page(pager), page(pager).startsWith("1:") && page(pager).contains("<b>Le semi-marathon change de parcours</b>")
                && page(pager).contains("SPORTS | Publié le 11/12/2026"));

        // A right-to-left fling: down at 90% of the width, four moves 15% apart to 30% (0.75,
        // 0.60, 0.45, 0.30), and up at 20% after 50 ms. Two seconds of looper time let the snap
        // settle on position 2.
        long t = SystemClock.uptimeMillis();
        float w = pager.getWidth(), y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 4; i++) pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, w * (0.9f - 0.15f * i), y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, w * 0.2f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(page(pager), page(pager).startsWith("2:") && page(pager).contains("<b>La piscine rouvre ses bassins</b>"));

        detail.findViewById(R.id.closeButton2).performClick();
        assertTrue(detail.isFinishing());
        // Closing sets the navigation library's default enter animation as the pending transition.
        assertEquals(androidx.navigation.ui.R.anim.nav_default_enter_anim, shadowOf(detail).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void aLinkInAnArticleOpensLinkWebView() throws Exception {
        // Row 1 is the first news article, at pager position 0.
        DataArticlesDetailActivity detail = openArticle(openDataHome(), 1);
        RecyclerView pager = detail.findViewById(R.id.dataArticlesDetailRecyclerView);
        waitUntil(() -> pager.getChildCount() > 0, 2000);
        WebView wv = pager.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.dataArticlesDetailWebView);
        // The link is read from the HTML the WebView loaded, so the URL is tested as the article
        // rendered it.
        Matcher link = Pattern.compile("<a href=\"([^\"]+)\">Voir le plan</a>").matcher(shadowOf(wv).getLastLoadDataWithBaseURL().data);
        assertTrue(link.find());
        // A tap on the link is replayed through the page's client; true means the WebView does not
        // load the URL itself. Only getUrl carries data, and the other answers are those of a
        // user's main-frame GET.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(link.group(1)); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        }));
        LinkWebView web = startNext(detail, LinkWebView.class);
        // The URL reaches LinkWebView, and the article screen stays open underneath it.
        assertEquals("https://www.example.org/tram", shadowOf((WebView) web.findViewById(R.id.linkWebView)).getLastLoadedUrl());
        assertFalse(detail.isFinishing());
    }
}
