/*
 * Robolectric tests of the home screen's extra controls, driven through the AppHarness helpers.
 * The first test opens the information dialog and follows its logo, taps two drawer entries that
 * open web pages, then answers the quit dialog that Back raises, first with No and then with Yes.
 * The second test runs the home screen down to destroy and then lists the app's receivers that are
 * still registered. Screens started by home are taken from Robolectric's started-activity queue in
 * order, so each getNextStartedActivity takes the intent that the tap just before it queued.
 */
package com.quabedor.flippad;

import static com.quabedor.flippad.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;

import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;
import com.quabedor.flippad.activity.pdf.LinkWebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class HomeExtrasTest {
    @Test
    public void theHomeScreenShowsItsInfosAndPagesAndAsksBeforeQuittingOnBack() throws Exception {
        HomeActivityMultiBottomBar home = launchHome();

        home.findViewById(R.id.button_container).performClick();
        AlertDialog infos = ShadowAlertDialog.getLatestAlertDialog();
        // The expected string is the list form of the texts alert() collects from the open dialog:
        // its title, the two pieces of its message and the button label, in that order.
        assertEquals("[Informations, Kiosk, votre kiosque numérique., OK]", alert().toString());
        // The logo gets a touch release instead of a click. The website intent that this queues is
        // the next one read from home's queue.
        touchUp(infos.findViewById(R.id.infos_flippad_logo));
        Intent site = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://www.kiosk-publisher.example", site.getAction() + " " + site.getDataString());
        infos.dismiss();

        // Each drawer entry queues a LinkWebView screen and passes the page address in its "url"
        // extra.
        drawer(home, R.id.drawer_facebook);
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(LinkWebView.class.getName(), page.getComponent().getClassName());
        assertEquals("https://localhost:8443/kiosk/facebook.html", page.getStringExtra("url"));
        drawer(home, R.id.drawer_youtube);
        assertEquals("https://localhost:8443/kiosk/youtube.html", shadowOf(home).getNextStartedActivity().getStringExtra("url"));

        home.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quitter", shadowOf(quit).getTitle().toString());
        // The dialog's context wraps an activity context. Unwrapping one level must give back this
        // home activity and not some other context.
        assertSame(home, ((ContextWrapper) quit.getContext()).getBaseContext());
        // No closes the dialog and leaves the activity running. Yes, after a second Back, must
        // make it finish within the wait.
        tapAlertButton(AlertDialog.BUTTON_NEGATIVE);
        waitUntil(() -> !quit.isShowing(), 1000);
        assertFalse(home.isFinishing());
        home.getOnBackPressedDispatcher().onBackPressed();
        tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        waitUntil(home::isFinishing, 1000);
    }

    @Test
    public void theHomeScreenAndItsPagesLeaveNoReceiverWhenDestroyed() throws Exception {
        // The activity runs through pause, stop and destroy before the receivers are read, so a
        // receiver it registered and never unregistered is still in the list.
        launchHome(() -> true).pause().stop().destroy();
        List<String> left = new ArrayList<>();
        // Only receivers whose class lies under the app's package are kept, so framework and
        // library receivers do not count. Comparing with an empty list makes a failure name each
        // class that was left behind.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (w.broadcastReceiver.getClass().getName().startsWith("com.quabedor.flippad."))
                left.add(w.broadcastReceiver.getClass().getName());
        assertEquals(new ArrayList<>(), left);
    }
}
