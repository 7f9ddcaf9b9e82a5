package com.quabedor.flippad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.quabedor.flippad.activity.main.multi.fragments.PublicationsFragmentTabs;

import contentserver.ContentServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** What the Android host does for the app and Robolectric leaves to the tests. */
public final class AppHarness {
    private static ContentServer server;

    private AppHarness() {
    }

    /** The stub content server on https://localhost:8443, once for the JVM. */
    public static synchronized void startServer() throws Exception {
        if (server == null) server = ContentServer.start(ContentServer.DEFAULT_PORT);
    }

    /** Runs the manifest's startup provider (WorkManager), as Android does when the process starts. */
    public static void startProcess() throws Exception {
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) { // left by the previous test
            Field f = WorkManagerImpl.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        Field initializer = AppInitializer.class.getDeclaredField("sInstance"); // remembers the previous test's WorkManager as initialized
        initializer.setAccessible(true);
        initializer.set(null, null);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.quabedor.flippad.androidx-startup");
        PublicationsFragmentTabs.category = null; // a new process starts without the last category chosen
    }

    /** Runs the main looper until the condition holds, while workers and downloads go on in their threads. */
    public static void waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }

    /** Starts the activity that the given one started last, as the system would. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError("expected " + type.getSimpleName() + ", got " + next);
        if (from.isFinishing()) ReflectionHelpers.callInstanceMethod(Activity.class, from, "performPause"); // as the system does
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The texts of the visible views, in screen order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** Stops the stub content server, as if it were down; the next startServer starts it again. */
    public static synchronized void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    /** Starts the launcher and then the home screen it opens, once the condition holds too. */
    public static com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar launchHome(BooleanSupplier andWhen) throws InterruptedException {
        Activity splash = Robolectric.buildActivity(com.quabedor.flippad.activity.main.SplashActivity.class).setup().get();
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null && andWhen.getAsBoolean(), 30000);
        return startNext(splash, com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar.class);
    }
}
