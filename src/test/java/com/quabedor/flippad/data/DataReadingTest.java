package com.quabedor.flippad.data;

import static com.quabedor.flippad.AppHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import com.quabedor.flippad.AppHarness;
import com.quabedor.flippad.R;
import com.quabedor.flippad.activity.data_reading.DataArticlesDetailActivity;
import com.quabedor.flippad.activity.data_reading.DataHomeViewController;
import com.quabedor.flippad.activity.main.ReadingModeDialogActivity;
import com.quabedor.flippad.activity.main.SplashActivity;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;
import com.quabedor.flippad.activity.pdf.LinkWebView;
import com.quabedor.flippad.pdfviewer.PDFReaderActivity;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The reading-mode choice of the featured Cité Hebdo card, and the data mode's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h760dp") // a phone's height: the first article shows below the section's header
public class DataReadingTest {
    private HomeActivityMultiBottomBar home;

    @Before
    public void setUp() throws Exception {
        AppHarness.startServer();
        AppHarness.startProcess();
    }

    /** From the launcher to the kiosk, then a tap on the featured card's cover. */
    private ReadingModeDialogActivity openModeChoice() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppHarness.waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000);
        home = AppHarness.startNext(splash, HomeActivityMultiBottomBar.class);
        AppHarness.waitUntil(() -> texts(home.getWindow().getDecorView()).contains("CITÉ HEBDO"), 10000);
        long t = SystemClock.uptimeMillis();
        home.findViewById(R.id.publicationCover).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        return next(home, ReadingModeDialogActivity.class);
    }

    /** Waits for the app to start an activity of the given type, passing over others (permission request, ads). */
    private static Intent nextIntent(Activity from, Class<? extends Activity> type) throws Exception {
        Intent[] found = new Intent[1];
        AppHarness.waitUntil(() -> {
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            return found[0] != null;
        }, 30000);
        return found[0];
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        return Robolectric.buildActivity(type, nextIntent(from, type)).setup().get();
    }

    private DataHomeViewController openDataHome() throws Exception {
        openModeChoice().findViewById(R.id.dataMode).performClick();
        DataHomeViewController data = next(home, DataHomeViewController.class);
        AppHarness.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // lets the list lay out its rows
            return texts(data.getWindow().getDecorView()).contains("LE TRAMWAY ENTRE EN SERVICE");
        }, 20000);
        return data;
    }

    /** Scrolls the list to an item and taps it. */
    private static void tap(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        AppHarness.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 5000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static DataArticlesDetailActivity openArticle(DataHomeViewController data, int position) throws Exception {
        tap(data.findViewById(R.id.articlesList), position);
        return next(data, DataArticlesDetailActivity.class);
    }

    private static String page(RecyclerView pager) {
        int shown = ((LinearLayoutManager) pager.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        WebView wv = pager.findViewHolderForAdapterPosition(shown).itemView.findViewById(R.id.dataArticlesDetailWebView);
        return shown + ":" + shadowOf(wv).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void classicModeDownloadsThePdfThenOpensTheReader() throws Exception {
        openModeChoice().findViewById(R.id.classic_mode).performClick();
        Intent reader = nextIntent(home, PDFReaderActivity.class);
        assertEquals("cite-hebdo.pdf", reader.getStringExtra("filename"));
        assertTrue(reader.getBooleanExtra("full", false) && new File(reader.getStringExtra("filepath"), "cite-hebdo.pdf").length() > 0);
    }

    @Test
    public void dataModeShowsTheSectionsAndATabSwitchesSection() throws Exception {
        DataHomeViewController data = openDataHome();
        View root = data.getWindow().getDecorView();
        List<String> shown = texts(root);
        assertEquals(List.of("Cité Hebdo", "ACTUALITÉ", "SPORTS", "LA VILLE CETTE SEMAINE", "Transports, culture et vie de quartier.",
                "LE TRAMWAY ENTRE EN SERVICE", "14/12/2026", "Douze mille voyageurs le premier jour."), shown.subList(0, 8));

        RecyclerView tabs = data.findViewById(R.id.sectionScrollView);
        tap(tabs, 1);
        AppHarness.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return texts(root).contains("LES HANDBALLEUSES EN TÊTE");
        }, 5000);
        shown = texts(root);
        assertTrue(shown.toString(), shown.contains("Résultats et rendez-vous.") && shown.contains("LES HANDBALLEUSES EN TÊTE") && !shown.contains("LA VILLE CETTE SEMAINE"));
        assertEquals(View.VISIBLE, tabs.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.lineView).getVisibility());
        assertEquals(View.INVISIBLE, tabs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lineView).getVisibility());

        // an article without chapo shows its text, without the link markup
        tap(data.findViewById(R.id.articlesList), 2);
        shown = texts(root);
        assertTrue(shown.toString(), shown.contains("Le départ sera donné quai Nord. Inscriptions "));
    }

    @Test
    public void anArticleOpensThePagerAtItThatSwipesAndCloses() throws Exception {
        DataHomeViewController data = openDataHome();
        tap(data.findViewById(R.id.sectionScrollView), 1);
        DataArticlesDetailActivity detail = openArticle(data, 2);
        RecyclerView pager = detail.findViewById(R.id.dataArticlesDetailRecyclerView);
        AppHarness.waitUntil(() -> pager.getChildCount() > 0, 2000);
        assertTrue(page(pager), page(pager).startsWith("1:") && page(pager).contains("<b>Le semi-marathon change de parcours</b>")
                && page(pager).contains("SPORTS | Publié le 11/12/2026"));

        long t = SystemClock.uptimeMillis();
        float w = pager.getWidth(), y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 4; i++) pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, w * (0.9f - 0.15f * i), y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, w * 0.2f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(page(pager), page(pager).startsWith("2:") && page(pager).contains("<b>La piscine rouvre ses bassins</b>"));

        detail.findViewById(R.id.closeButton2).performClick();
        assertTrue(detail.isFinishing());
        assertEquals(androidx.navigation.ui.R.anim.nav_default_enter_anim, shadowOf(detail).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void aLinkInAnArticleOpensLinkWebView() throws Exception {
        DataArticlesDetailActivity detail = openArticle(openDataHome(), 1);
        RecyclerView pager = detail.findViewById(R.id.dataArticlesDetailRecyclerView);
        AppHarness.waitUntil(() -> pager.getChildCount() > 0, 2000);
        WebView wv = pager.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.dataArticlesDetailWebView);
        Matcher link = Pattern.compile("<a href=\"([^\"]+)\">Voir le plan</a>").matcher(shadowOf(wv).getLastLoadDataWithBaseURL().data);
        assertTrue(link.find());
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(link.group(1)); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        }));
        LinkWebView web = next(detail, LinkWebView.class);
        assertEquals("https://www.example.org/tram", shadowOf((WebView) web.findViewById(R.id.linkWebView)).getLastLoadedUrl());
        assertFalse(detail.isFinishing());
    }
}
