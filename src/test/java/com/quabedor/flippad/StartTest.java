package com.quabedor.flippad;

import static com.quabedor.flippad.AppHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;
import com.quabedor.flippad.activity.main.SplashActivity;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startServer();
        AppHarness.startProcess();
    }

    @Test
    public void theLauncherOpensTheKioskWithTheServedCatalogue() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppHarness.waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000);
        HomeActivityMultiBottomBar home = AppHarness.startNext(splash, HomeActivityMultiBottomBar.class);
        AppHarness.waitUntil(() -> texts(home.getWindow().getDecorView()).contains("CITÉ HEBDO"), 10000);
        // the newest released publication is featured, the others follow newest first in the grid
        assertEquals("CITÉ HEBDO", texts(home.findViewById(R.id.recycler_view_featured_publication)).get(0));
        assertEquals(Arrays.asList("Le Mag\nDécembre 2026", "Le Mag\nNovembre 2026", "Guide Paris\nÉdition 2026",
                "Guide Lyon\nÉdition 2026", "Le Mag\nJuin 2025"), texts(home.findViewById(R.id.recycler_view_publications)));
        assertEquals(Arrays.asList("GUIDES", "MAGAZINE"), categories(home));
    }

    @Test
    public void offlineWithoutCatalogueTheLauncherAsksToConnectAndQuits() throws Exception {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertQuitAlert();
    }

    @Test
    public void withTheServerDownAndNoCatalogueTheLauncherAsksToConnectAndQuits() throws Exception {
        AppHarness.stopServer();
        assertQuitAlert();
    }

    private static void assertQuitAlert() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppHarness.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Veuillez vous connecter à Internet et relancer l'application.", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** The category items of the home screen's drawer. */
    static List<String> categories(HomeActivityMultiBottomBar home) {
        Menu menu = ((NavigationView) home.findViewById(R.id.left_drawer_list)).getMenu();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == R.id.group_categories) out.add(menu.getItem(i).getTitle().toString());
        return out;
    }
}
