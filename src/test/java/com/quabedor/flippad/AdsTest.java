/*
 * Checks the intro screen's ads. The launch stores the ads in the database, and the intro caches
 * each image in the app's ads folder and shows the images one after another. A tap on the screen
 * opens the ad's link in the in-app web view, and skip finishes the intro. The shows helper is the
 * oracle throughout: it holds only once an image is both cached and displayed. The second test
 * seeds the database by hand instead of launching home.
 */
package com.quabedor.flippad;

import static com.quabedor.flippad.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.quabedor.flippad.activity.main.IntroActivity;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;
import com.quabedor.flippad.activity.pdf.LinkWebView;
import com.quabedor.flippad.database.Ad;
import com.quabedor.flippad.database.DatabaseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /** Whether the intro shows the cached image of that name. */
    private static boolean shows(IntroActivity intro, String name) {
        ImageView view = intro.findViewById(R.id.adsImageView);
        File file = new File(intro.getFilesDir(), "ads/" + name);
        // False while no bitmap is displayed or the file is not cached yet, so callers can poll it
        // during a download.
        if (!(view.getDrawable() instanceof BitmapDrawable) || !file.exists()) return false;
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // sameAs compares dimensions, configuration and pixels, so a different ad image fails.
        return shown != null && shown.sameAs(BitmapFactory.decodeFile(file.getPath()));
    }

    @Test
    public void theAdsAreShownInOrderForTheirDurationsWithSkipAndFromTheCacheOnTheNextLaunch() throws Exception {
        DatabaseHandler dbh = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        // The launch waits until the database holds all three ads, so the intro below has them
        // all.
        HomeActivityMultiBottomBar home = AppHarness.launchHome(() -> dbh.getAllAds().size() == 3).get();
        List<String> stored = new ArrayList<>();
        // Each ad becomes duration, file name (everything up to the last slash removed) and link;
        // an ad without a link leaves a double space in the expected string.
        for (Ad ad : dbh.getAllAds()) stored.add(ad.getDuration() + " " + ad.getMediaURL().replaceAll(".*/", "") + " " + ad.getLink());
        assertEquals("[3 abonnement.jpg https://www.example.org/abonnement, 4 salon-du-livre.jpg , 5 guide-lyon.jpg https://www.example.org/guide-lyon]", stored.toString());

        IntroActivity intro = AppHarness.startNext(home, IntroActivity.class);
        waitUntil(() -> shows(intro, "abonnement.jpg"), 10000);
        // The clock starts only once the first image is seen, so the check below measures how long
        // it stayed.
        long start = System.currentTimeMillis();
        // Taps go to the image's parent view, the screen area that answers them.
        View screen = (View) intro.findViewById(R.id.adsImageView).getParent();
        screen.performClick();
        // getNextStartedActivity also removes the intent, so the null check after the second tap
        // sees only what that tap started.
        Intent link = shadowOf(intro).getNextStartedActivity();
        assertEquals(LinkWebView.class.getName() + " https://www.example.org/abonnement", link.getComponent().getClassName() + " " + link.getStringExtra("url"));
        waitUntil(() -> shows(intro, "salon-du-livre.jpg"), 10000);
        // The lower bound rules out the intro passing on at once; it sits below 3000 because the
        // clock started late.
        assertTrue(System.currentTimeMillis() - start > 1500); // shown for its 3 s
        screen.performClick(); // no link
        assertNull(shadowOf(intro).getNextStartedActivity());
        intro.findViewById(R.id.skipButton).performClick();
        // Skip finishes the intro while ads remain.
        assertTrue(intro.isFinishing());

        // Next launch: the images come from the cache, the next one after the timer
        IntroActivity intro2 = AppHarness.startNext(Robolectric.buildActivity(HomeActivityMultiBottomBar.class).setup().get(), IntroActivity.class);
        // Right after setup the first image already shows, with no wait, because its file is
        // cached.
        assertTrue(shows(intro2, "abonnement.jpg"));
        Thread.sleep(3500); // the timer passes the ad's 3 s while the main thread is busy here
        assertTrue("the next ad is set on the main thread only", shows(intro2, "abonnement.jpg"));
        // waitUntil idles the main looper, which lets the queued switch run, so the next ad shows
        // within 3 s.
        waitUntil(() -> shows(intro2, "salon-du-livre.jpg"), 3000);
    }

    @Test
    public void aTapBeforeTheFirstAdOpensNothingAndAnImageThatFailsPassesToTheNextAd() throws Exception {
        // Without launchHome, the server and WorkManager have to be started by hand before the
        // intro downloads anything.
        AppHarness.startServer();
        AppHarness.startProcess();
        DatabaseHandler dbh = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        // Three ads of 1 s each with empty links; the middle image is the absent one.
        for (String name : new String[]{"abonnement.jpg", "absent.jpg", "salon-du-livre.jpg"})
            dbh.addAD(new Ad(1, "https://localhost:8443/kiosk/ads/" + name, ""));
        // Only create runs, so the tap below comes before the intro is started or resumed.
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).create();
        IntroActivity intro = controller.get();
        ((View) intro.findViewById(R.id.adsImageView).getParent()).performClick(); // the first image is still downloading
        // A tap with no ad shown yet starts nothing.
        assertNull(shadowOf(intro).getNextStartedActivity());
        controller.start().resume().visible();
        // Reaching the third image shows that the failed second one did not stop the sequence.
        waitUntil(() -> shows(intro, "salon-du-livre.jpg"), 10000); // absent.jpg is not served: the intro passes on
    }
}
