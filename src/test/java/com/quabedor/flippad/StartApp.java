/*
 * Launches the app against the stub content server through AppHarness.launchHome and waits for the
 * progress bar to go and the Glide cover requests to complete. It then prints the decor view's
 * texts and saves a PNG of it. Next it opens the drawer, drawing frames while it advances the main
 * looper so the slide runs, prints the drawer's categories, and saves a second PNG named with
 * "-drawer" before the extension. NATIVE graphics and the fixed w360dp-h640dp-xhdpi qualifiers
 * give drawn pixels at a phone's size.
 */
package com.quabedor.flippad;

import static com.quabedor.flippad.AppHarness.texts;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.request.Request;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app (not a test: surefire's default includes leave it out). Brings up the stub content server, runs the
 * launcher until the kiosk shows, prints the screen's texts and the drawer's categories, and saves screenshots:
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dscreenshot=target/kiosk.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // Made absolute so getParentFile is never null, even for a bare name like "kiosk.png".
        // Both saves rely on it.
        File png = new File(System.getProperty("screenshot", "target/kiosk.png")).getAbsoluteFile();
        HomeActivityMultiBottomBar home = AppHarness.launchHome();
        View screen = home.getWindow().getDecorView();
        AppHarness.waitUntil(() -> home.findViewById(R.id.progressBar).getVisibility() == View.GONE, 60000);
        try {
            AppHarness.waitUntil(() -> coversLoaded(screen), 30000);
        } catch (AssertionError e) {
            System.out.println("(some covers did not load)");
        }
        System.out.println("\n== Kiosk: texts of the visible views ==");
        for (String text : texts(screen)) System.out.println("  " + text.replace('\n', ' '));
        save(screen, png);

        home.findViewById(R.id.kiosk_menu_button).performClick();
        // This off-screen canvas only drives the drawer's animation and is never saved.
        Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) { // Robolectric draws no frames: the drawer slides as the screen is drawn
            screen.draw(frame);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // About 960 ms of looper time has passed (60 × 16 ms). The wait confirms the drawer ended
        // fully open.
        AppHarness.waitUntil(() -> ((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(home.findViewById(R.id.left_drawer)), 10000);
        System.out.println("\n== Drawer: categories ==");
        for (String category : AppHarness.categories(home)) System.out.println("  " + category);
        save(screen, new File(png.getParentFile(), png.getName().replace(".png", "-drawer.png")));
    }

    /** Every cover that Glide was asked for has come. */
    private static boolean coversLoaded(View view) {
        // A cover counts as loaded only when Glide's target tag holds a completed Request; a cover
        // with no request yet counts as not loaded.
        if (view.getId() == R.id.publicationCover) {
            Object request = view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
            return request instanceof Request && ((Request) request).isComplete();
        }
        // Stops at the first unloaded cover. A tree with no cover view counts as loaded.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (!coversLoaded(((ViewGroup) view).getChildAt(i))) return false;
        return true;
    }

    private static void save(View screen, File png) throws Exception {
        // Uses the view's laid-out size; createBitmap throws if width or height is 0, so the
        // screen must be laid out first.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("\nScreenshot: " + png);
    }
}
