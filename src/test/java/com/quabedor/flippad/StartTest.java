package com.quabedor.flippad;

import static com.quabedor.flippad.AppHarness.texts;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.quabedor.flippad.activity.main.SplashActivity;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        List<String> shown = texts(home.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Le Mag\nNovembre 2026") && shown.contains("Guide Lyon\nÉdition 2026"));
    }
}
