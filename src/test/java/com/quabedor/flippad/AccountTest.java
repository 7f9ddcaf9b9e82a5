/*
 * Drives the account flow through the Robolectric harness: each test launches the home screen and
 * logs in or out through the account form. It then checks the flags that the app leaves in default
 * shared preferences and which screen a card tap opens. A tap that starts the PDF reader means the
 * issue is readable, and one that starts the description screen means it is not. Waits poll the
 * main looper for up to 10 s because login answers arrive off the main thread.
 */
package com.quabedor.flippad;

import static com.quabedor.flippad.AppHarness.*;
import static com.quabedor.flippad.KioskSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import androidx.preference.PreferenceManager;

import com.quabedor.flippad.activity.main.connection.AccountActivity;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Reads the default preferences file, where the assertions below find the account flags and
     * subscription dates.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Test
    public void anAdminSeesAndReadsEverythingUntilLoggingOut() throws Exception {
        HomeActivityMultiBottomBar home = launchHome();
        logIn(home, "editor", "editor-pass");
        // False is the default here, so the assertion also fails if the key was never written.
        assertTrue(prefs(home).getBoolean("accountIsAdmin", false));
        waitUntil(() -> shown(home).contains("GUIDE MARSEILLE"), 10000); // unreleased: admins only
        // screen(...) gives the started activity's name; the reader means the admin opens this
        // issue without buying it.
        assertEquals("PDFReaderActivity", screen(tapCard(home, "Le Mag\nJuin 2025")));

        AccountActivity account = accountDialog(home);
        assertTrue(shown(account).containsAll(List.of("editor", "Déconnexion")));
        // The button that logged in is the one that logs out now that an account is stored, as its
        // label above shows.
        account.findViewById(R.id.btn_connect).performClick();
        // Both conditions must hold in the same poll, because the catalogue refresh after logout
        // is not immediate.
        waitUntil(() -> alert().contains("Vous êtes déconnecté(e)") && !shown(home).contains("GUIDE MARSEILLE"), 10000);
        // True is the default here, so a missing key fails too: logout must write false rather
        // than remove the key.
        assertFalse(prefs(home).getBoolean("accountIsAdmin", true));
        assertEquals("PublicationDescription", screen(tapCard(home, "Le Mag\nJuin 2025")));
    }

    @Test
    public void aSubscriberReadsThePaidIssuesOfTheirPeriodOnly() throws Exception {
        HomeActivityMultiBottomBar home = launchHome();
        logIn(home, "claire", "claire-pass"); // subscribed 2026-01-01 .. 2027-12-31
        assertTrue(prefs(home).getBoolean("accountIsUser", false));
        // Joining both dates gives one assertion that reports both; a missing key would show as
        // the text null.
        assertEquals("20260101-20271231", prefs(home).getString("startDate", null) + "-" + prefs(home).getString("endDate", null));
        // An issue inside the subscription period opens in the reader, while an issue older than
        // the period only shows its description.
        assertEquals("PDFReaderActivity", screen(tapCard(home, "Le Mag\nNovembre 2026")));
        assertEquals("PublicationDescription", screen(tapCard(home, "Le Mag\nJuin 2025")));
        // Subscribing does not reveal the unreleased guide that the admin saw.
        assertFalse(shown(home).contains("GUIDE MARSEILLE"));
    }

    @Test
    public void theKioskChecksTheStoredAccountAgainSilently() throws Exception {
        HomeActivityMultiBottomBar home = launchHome();
        // commit writes synchronously, so the stale period is in place before the first tap.
        prefs(home).edit().putBoolean("accountIsUser", true).putString("username", "claire").putString("password", "claire-pass")
                .putString("startDate", "20250101").putString("endDate", "20251231").commit(); // as stored before a renewal
        // With the old end date the newer issue is refused, which shows that the check reads the
        // stored dates.
        assertEquals("PublicationDescription", screen(tapCard(home, "Le Mag\nNovembre 2026")));
        // Reopening the kiosk from the drawer starts the re-check, and the wait holds until the
        // server's end date replaces the stored one.
        drawer(home, R.id.activity_main_drawer_kiosk);
        waitUntil(() -> "20271231".equals(prefs(home).getString("endDate", null)), 10000);
        assertEquals("PDFReaderActivity", screen(tapCard(home, "Le Mag\nNovembre 2026")));
        // alert() is empty only when no dialog is showing, so the re-check raised none.
        assertTrue(alert().isEmpty());
    }

    @Test
    public void aFailedLoginAndTheFormErrorsEachShowTheirAlert() throws Exception {
        HomeActivityMultiBottomBar home = launchHome();
        logIn(home, "claire", "wrong-pass");
        waitUntil(() -> alert().contains("Echec de l'authentification"), 10000);
        assertFalse(prefs(home).getBoolean("accountIsUser", true));
        tapAlertButton(AlertDialog.BUTTON_POSITIVE); // Réessayer
        // startNext builds the form again from the intent that the retry button made the app
        // start.
        startNext(home, AccountActivity.class);

        // Each row holds login, password and the expected alert text: empty login, empty password,
        // then valid credentials without a network.
        String[][] cases = {{"", "x", "Veuillez saisir votre identifiant"}, {"claire", "", "Veuillez saisir votre mot de passe"},
                {"claire", "claire-pass", "Veuillez vous connecter à Internet"}};
        for (String[] c : cases) {
            // The network is removed only for the last row, so the first two fail on the form
            // checks alone.
            if (c[1].equals("claire-pass"))
                shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            // sendLogin returns the form it filled, and every case closes that form before its
            // alert shows.
            assertTrue(sendLogin(home, c[0], c[1]).isFinishing());
            assertTrue(alert().toString(), alert().contains(c[2]));
            tapAlertButton(AlertDialog.BUTTON_POSITIVE); // Ok reopens the form
            startNext(home, AccountActivity.class);
        }
        // True as the default makes a missing key fail as well, so no failed attempt stored the
        // subscriber flag.
        assertFalse(prefs(home).getBoolean("accountIsUser", true));
    }

    @Test
    public void aLoginThatCannotReachTheServerClosesTheFormOnTheFailureAlert() throws Exception {
        HomeActivityMultiBottomBar home = launchHome();
        // settle waits until no WorkManager work is pending, so stopping the server cannot break
        // the launch's own background work.
        settle();
        // The server stays down until the next startServer, which launchHome calls in a later
        // test.
        stopServer();
        logIn(home, "claire", "claire-pass");
        waitUntil(() -> alert().contains("Echec de l'authentification"), 10000);
        assertFalse(prefs(home).getBoolean("accountIsUser", true));
    }
}
