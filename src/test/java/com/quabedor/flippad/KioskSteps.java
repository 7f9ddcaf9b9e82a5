package com.quabedor.flippad;

import static com.quabedor.flippad.AppHarness.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.quabedor.flippad.activity.main.connection.AccountActivity;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;

/** The steps the account and purchase tests take on the kiosk. */
final class KioskSteps {
    private KioskSteps() {
    }

    static AccountActivity accountDialog(HomeActivityMultiBottomBar home) throws Exception {
        drawer(home, R.id.connexion_item);
        return startNext(home, AccountActivity.class);
    }

    /** Opens the login form, fills it and sends it; returns the form. */
    static AccountActivity sendLogin(HomeActivityMultiBottomBar home, String login, String password) throws Exception {
        AccountActivity account = accountDialog(home);
        ((EditText) account.findViewById(R.id.username)).setText(login);
        ((EditText) account.findViewById(R.id.password)).setText(password);
        account.findViewById(R.id.btn_connect).performClick();
        return account;
    }

    /** sendLogin, returning once the form has closed on the service's answer. */
    static void logIn(HomeActivityMultiBottomBar home, String login, String password) throws Exception {
        waitUntil(sendLogin(home, login, password)::isFinishing, 10000);
    }

    /** Taps the grid card with this title and returns the screen it leads to (through a download if need be). */
    static Intent tapCard(HomeActivityMultiBottomBar home, String title) throws Exception {
        RecyclerView grid = home.findViewById(R.id.recycler_view_publications);
        waitUntil(() -> {
            View card = row(grid, title); // the card answers once its cover (or placeholder) is set
            return card != null && ((ImageView) card.findViewById(R.id.publicationCover)).getDrawable() != null && card.performClick();
        }, 10000);
        return nextScreen(home);
    }

    /** The screen the app starts next, passing over the intro that the home screen opens on its own once ads are stored. */
    static Intent nextScreen(Activity from) throws Exception {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null && !screen(shadowOf(from).peekNextStartedActivity()).equals("IntroActivity"), 20000);
        return shadowOf(from).getNextStartedActivity();
    }

    static String screen(Intent intent) {
        return intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }
}
