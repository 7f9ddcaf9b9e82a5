package com.quabedor.flippad;

import static com.quabedor.flippad.AppHarness.texts;
import static com.quabedor.flippad.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;

import com.google.android.material.navigation.NavigationView;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;
import com.quabedor.flippad.activity.pdf.LinkWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeExtrasTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startServer();
        AppHarness.startProcess();
    }

    @Test
    public void theHomeScreenShowsItsInfosAndPagesAndAsksBeforeQuittingOnBack() throws Exception {
        HomeActivityMultiBottomBar home = AppHarness.launchHome(() -> true);
        shadowOf(home).getNextStartedActivity(); // the location permission request

        home.findViewById(R.id.button_container).performClick();
        AlertDialog infos = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[Informations, Kiosk, votre kiosque numérique., OK]", texts(infos.getWindow().getDecorView()).toString());
        long now = SystemClock.uptimeMillis();
        infos.findViewById(R.id.infos_flippad_logo).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent site = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://www.kiosk-publisher.example", site.getAction() + " " + site.getDataString());
        infos.dismiss();

        Menu drawer = ((NavigationView) home.findViewById(R.id.left_drawer_list)).getMenu();
        drawer.performIdentifierAction(R.id.drawer_facebook, 0);
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(LinkWebView.class.getName(), page.getComponent().getClassName());
        assertEquals("https://localhost:8443/kiosk/facebook.html", page.getStringExtra("url"));
        drawer.performIdentifierAction(R.id.drawer_youtube, 0);
        assertEquals("https://localhost:8443/kiosk/youtube.html", shadowOf(home).getNextStartedActivity().getStringExtra("url"));

        home.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quitter", shadowOf(quit).getTitle().toString());
        assertSame(home, ((ContextWrapper) quit.getContext()).getBaseContext());
        quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> !quit.isShowing(), 1000);
        assertFalse(home.isFinishing());
        home.getOnBackPressedDispatcher().onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(home::isFinishing, 1000);
    }
}
