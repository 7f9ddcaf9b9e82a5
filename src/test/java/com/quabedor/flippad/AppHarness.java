package com.quabedor.flippad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.material.navigation.NavigationView;
import com.quabedor.flippad.activity.main.SplashActivity;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;
import com.quabedor.flippad.activity.main.multi.fragments.PublicationsFragmentTabs;

import contentserver.ContentServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** What the Android host does for the app and Robolectric leaves to the tests, and the steps the tests share. */
public final class AppHarness {
    private static ContentServer server;
    private static Application process; // the application startProcess last ran for: one per test

    private AppHarness() {
    }

    /** The stub content server on https://localhost:8443, once for the JVM. */
    public static synchronized void startServer() throws Exception {
        if (server == null) server = ContentServer.start(ContentServer.DEFAULT_PORT);
    }

    /** Stops the stub content server, as if it were down; the next startServer starts it again. */
    public static synchronized void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    /** Runs the manifest's startup provider (WorkManager), as Android does when the process starts. */
    public static void startProcess() throws Exception {
        WorkManagerImpl last = WorkManagerImpl.getInstance();
        if (last != null) { // the previous test's workers end first, or their broadcasts reach this test's screens
            ExecutorService workers = (ExecutorService) last.getConfiguration().getExecutor();
            workers.shutdown();
            workers.awaitTermination(30, TimeUnit.SECONDS);
        }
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
        Field shareFolders = FileProvider.class.getDeclaredField("sCache"); // nor the previous test's share folders
        shareFolders.setAccessible(true);
        ((Map<?, ?>) shareFolders.get(null)).clear();
        process = RuntimeEnvironment.getApplication();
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

    /** Waits until no work is left to run, retries included. */
    public static void settle() throws InterruptedException {
        WorkQuery pending = WorkQuery.Builder.fromStates(Arrays.asList(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)).build();
        waitUntil(() -> {
            try {
                return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfos(pending).get().isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 30000);
    }

    /** The first activity of that type that the app starts within millis, passing over (and dropping) the others; null if none. */
    public static Intent started(Class<? extends Activity> type, long millis) throws InterruptedException {
        Intent[] found = new Intent[1];
        try {
            waitUntil(() -> {
                for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                    if (found[0] == null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) found[0] = next;
                return found[0] != null;
            }, millis);
        } catch (AssertionError none) {
        }
        return found[0];
    }

    /** Starts the activity of that type that the app starts next (see started), as the system would. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) throws InterruptedException {
        Intent next = started(type, 30000);
        if (next == null) throw new AssertionError("expected " + type.getSimpleName());
        if (from.isFinishing()) ReflectionHelpers.callInstanceMethod(Activity.class, from, "performPause"); // as the system does
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Starts the launcher (and the server and process, unless this test did) and then the home screen it opens, once the
     * condition holds too; returns when the catalogue shows, the location permission request passed over.
     */
    public static ActivityController<HomeActivityMultiBottomBar> launchHome(BooleanSupplier andWhen) throws Exception {
        startServer();
        if (process != RuntimeEnvironment.getApplication()) startProcess();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null && andWhen.getAsBoolean(), 30000);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        if (splash.isFinishing()) ReflectionHelpers.callInstanceMethod(Activity.class, splash, "performPause");
        ActivityController<HomeActivityMultiBottomBar> home = Robolectric.buildActivity(HomeActivityMultiBottomBar.class, intent).setup();
        waitUntil(() -> shown(home.get()).contains("CITÉ HEBDO"), 10000);
        Intent asked = shadowOf(home.get()).peekNextStartedActivity();
        if (asked != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.getAction())) shadowOf(home.get()).getNextStartedActivity();
        return home;
    }

    /** launchHome with no other condition. */
    public static HomeActivityMultiBottomBar launchHome() throws Exception {
        return launchHome(() -> true).get();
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

    /** The visible texts of the activity's window. */
    public static List<String> shown(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the dialog shown last, empty if none is showing. */
    public static List<String> alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? List.of() : texts(d.getWindow().getDecorView());
    }

    /** Taps a button of the alert shown last. */
    public static void tapAlertButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the home drawer's item. */
    public static void drawer(HomeActivityMultiBottomBar home, int item) {
        ((NavigationView) home.findViewById(R.id.left_drawer_list)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The category items of the home screen's drawer. */
    public static List<String> categories(HomeActivityMultiBottomBar home) {
        Menu menu = ((NavigationView) home.findViewById(R.id.left_drawer_list)).getMenu();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == R.id.group_categories) out.add(menu.getItem(i).getTitle().toString());
        return out;
    }

    /** Lifts a finger off the view, which the touch listeners of the app's buttons answer. */
    public static void touchUp(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The row of the list that shows this title, null if none does. */
    public static View row(ViewGroup list, String title) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(title)) return list.getChildAt(i);
        return null;
    }

    /** Scrolls the list to a row and taps it. */
    public static void tapRow(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 5000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }
}
