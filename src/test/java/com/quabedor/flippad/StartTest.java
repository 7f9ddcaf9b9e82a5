/*
 * Tests the launcher, SplashActivity. With the stub server up, it reaches
 * HomeActivityMultiBottomBar showing the served catalogue. When the catalogue arrives while the
 * splash is paused, the home screen starts only after resume. With no network, or with the server
 * stopped, it shows an alert, finishes and starts nothing. Every test first calls
 * AppHarness.startServer and startProcess.
 */
package com.quabedor.flippad;

import static com.quabedor.flippad.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.quabedor.flippad.activity.main.SplashActivity;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        startServer();
        startProcess();
    }

    @Test
    public void theLauncherOpensTheKioskWithTheServedCatalogue() throws Exception {
        HomeActivityMultiBottomBar home = launchHome();
        // the newest released publication is featured, the others follow newest first in the grid
        assertEquals("CITÉ HEBDO", texts(home.findViewById(R.id.recycler_view_featured_publication)).get(0));
        // The grid lists the remaining publications newest first, across both guides and
        // magazines.
        assertEquals(Arrays.asList("Le Mag\nDécembre 2026", "Le Mag\nNovembre 2026", "Guide Paris\nÉdition 2026",
                "Guide Lyon\nÉdition 2026", "Le Mag\nJuin 2025"), texts(home.findViewById(R.id.recycler_view_publications)));
        assertEquals(Arrays.asList("GUIDES", "MAGAZINE"), categories(home));
    }

    @Test
    public void theKioskOpensOnReturnWhenTheCatalogueCameWhileTheLauncherWasPaused() throws Exception {
        // setup runs the activity up to resumed and then pauses it. settle then lets the catalogue
        // arrive while it is paused.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup().pause(); // the user switches away
        settle();
        // Nothing may start while paused.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        splash.resume();
        // Resuming alone must start the home screen.
        assertEquals(HomeActivityMultiBottomBar.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineWithoutCatalogueTheLauncherAsksToConnectAndQuits() throws Exception {
        // A null active network makes ConnectivityManager report no connection.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertQuitAlert();
    }

    @Test
    public void withTheServerDownAndNoCatalogueTheLauncherAsksToConnectAndQuits() throws Exception {
        stopServer();
        assertQuitAlert();
    }

    private static void assertQuitAlert() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Allows up to 20 s for the failed fetch to end in the alert.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        assertEquals("Veuillez vous connecter à Internet et relancer l'application.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The positive button must finish the splash without starting any other screen.
        tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
