package com.quabedor.flippad;

import static com.quabedor.flippad.AppHarness.startNext;
import static com.quabedor.flippad.AppHarness.texts;
import static com.quabedor.flippad.AppHarness.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.quabedor.flippad.activity.main.SplashActivity;
import com.quabedor.flippad.activity.main.connection.AccountActivity;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The kiosk as the launcher opens it, and the steps the account and purchase tests take on it. */
final class KioskSteps {
    private KioskSteps() {
    }

    static HomeActivityMultiBottomBar openKiosk() throws Exception {
        AppHarness.startServer();
        AppHarness.startProcess();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000);
        HomeActivityMultiBottomBar home = startNext(splash, HomeActivityMultiBottomBar.class);
        waitUntil(() -> shown(home).contains("CITÉ HEBDO"), 10000);
        while (shadowOf(home).getNextStartedActivity() != null) ; // the location permission request
        return home;
    }

    static List<String> shown(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the dialog shown last, empty if none is showing. */
    static List<String> alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? List.of() : texts(d.getWindow().getDecorView());
    }

    static void tapAlertButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void drawer(HomeActivityMultiBottomBar home, int item) {
        ((NavigationView) home.findViewById(R.id.left_drawer_list)).getMenu().performIdentifierAction(item, 0);
    }

    static AccountActivity accountDialog(HomeActivityMultiBottomBar home) {
        drawer(home, R.id.connexion_item);
        return startNext(home, AccountActivity.class);
    }

    /** Fills the login form and sends it; returns once the dialog has closed on the service's answer. */
    static void logIn(HomeActivityMultiBottomBar home, String login, String password) throws Exception {
        AccountActivity account = accountDialog(home);
        ((EditText) account.findViewById(R.id.username)).setText(login);
        ((EditText) account.findViewById(R.id.password)).setText(password);
        account.findViewById(R.id.btn_connect).performClick();
        waitUntil(account::isFinishing, 10000);
    }

    /** Taps the grid card with this title and returns the screen it leads to (through a download if need be). */
    static Intent tapCard(HomeActivityMultiBottomBar home, String title) throws Exception {
        RecyclerView grid = home.findViewById(R.id.recycler_view_publications);
        waitUntil(() -> {
            for (int i = 0; i < grid.getChildCount(); i++)
                if (texts(grid.getChildAt(i)).contains(title) // the card answers once its cover (or placeholder) is set
                        && ((ImageView) grid.getChildAt(i).findViewById(R.id.publicationCover)).getDrawable() != null)
                    return grid.getChildAt(i).performClick();
            return false;
        }, 10000);
        return nextScreen(home);
    }

    static Intent nextScreen(Activity from) throws Exception {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 20000);
        return shadowOf(from).getNextStartedActivity();
    }

    static String screen(Intent intent) {
        return intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }
}
