/*
 * Tests how the home screen picks a region and filters the kiosk by it. Each region choice is read
 * back from the default SharedPreferences, where a key holds a JSON object whose "id" is compared;
 * Paris is 1 and Lyon is 2. The kiosk's content is the list of texts under fragment_container.
 * With a location near Grenoble, Lyon is stored as closest and the change-region dialog is
 * answered three ways. With location denied, Paris is stored and Lyon is then picked in
 * RegionsDialog. With a truncated regions file and no server, nothing is stored.
 */
package com.quabedor.flippad;

import static com.quabedor.flippad.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import com.quabedor.flippad.activity.main.RegionsDialog;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegionsTest {
    /**
     * Each constant is one entry of texts(): a card's title and edition joined by a newline.
     */
    private static final String PARIS = "Guide Paris\nÉdition 2026", LYON = "Guide Lyon\nÉdition 2026";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns 0 when the key was never written, so 0 reads as "no region stored". A stored value
     * without an int "id" throws JSONException and fails the test.
     */
    private int regionId(String key) throws Exception {
        String json = PreferenceManager.getDefaultSharedPreferences(app).getString(key, null);
        return json == null ? 0 : new JSONObject(json).getInt("id");
    }

    private static List<String> kiosk(HomeActivityMultiBottomBar home) {
        return texts(home.findViewById(R.id.fragment_container));
    }

    /** Waits for the home screen's change-region dialog, from the broadcast or the drawer, and taps its button. */
    private static void answerRegionDialog(HomeActivityMultiBottomBar home, boolean fromDrawer, int button) throws Exception {
        if (fromDrawer) drawer(home, R.id.activity_main_drawer_location);
        // getLatestAlertDialog still returns the dialog dismissed by an earlier answer, so the
        // wait also needs isShowing before it taps again.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
        // The message must end with the offered edition, so a dialog about any region other than
        // Lyon fails here.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("l'édition Lyon"));
        tapAlertButton(button);
    }

    @Test
    public void theRegionClosestToTheDeviceIsStoredThenOfferedAndTheDialogValidatesCancelsOrChoosesAnother() throws Exception {
        // Both permissions are granted before launch, so the home screen follows the location path
        // from the start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.19); // Grenoble: Lyon is the closest
        here.setLongitude(5.72);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);

        HomeActivityMultiBottomBar home = launchHome();
        // Waits for the Lyon image to be saved under files/kiosk and for the kiosk to show the
        // Lyon guide without the Paris one.
        waitUntil(() -> new File(app.getFilesDir(), "kiosk/lyon.png").exists() && kiosk(home).contains(LYON) && !kiosk(home).contains(PARIS), 20000);
        // Lyon (2) is the region nearest the simulated fix at 45.19, 5.72.
        assertEquals(2, regionId("ClosestRegion"));

        // The next launch finds the regions and tells the home screen, which offers the closest
        HomeActivityMultiBottomBar next = Robolectric.buildActivity(HomeActivityMultiBottomBar.class).setup().get();
        // A new home screen gets the offer unprompted. Refusing it stores no favourite (0), but
        // LastKnownRegion still records Lyon.
        answerRegionDialog(next, false, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, regionId("FavouriteRegion"));
        assertEquals(2, regionId("LastKnownRegion"));

        // Offered again through the drawer, the positive answer stores Lyon as the favourite.
        answerRegionDialog(next, true, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, regionId("FavouriteRegion"));

        // The neutral answer leaves the choice to RegionsDialog; only the class of the started
        // activity is checked.
        answerRegionDialog(next, true, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(RegionsDialog.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutThePermissionTheFirstRegionIsStoredAndTheRegionChosenInRegionsDialogFiltersTheKiosk() throws Exception {
        HomeActivityMultiBottomBar home = launchHome();
        // The permissions the screen really requested are sent back as denied. The results array
        // has two entries, so two permissions are expected to have been asked for.
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        home.onRequestPermissionsResult(HomeActivityMultiBottomBar.REQUEST_ID_MULTIPLE_PERMISSIONS, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        settle(); // the work ends once the region is stored
        assertEquals(1, regionId("ClosestRegion"));
        waitUntil(() -> kiosk(home).contains(PARIS) && !kiosk(home).contains(LYON), 20000);
        // Checked again once the kiosk shows Paris: the stored region must still be the first one.
        assertEquals(1, regionId("ClosestRegion"));
        assertEquals(0, regionId("FavouriteRegion"));

        drawer(home, R.id.activity_main_drawer_location);
        RegionsDialog regions = startNext(home, RegionsDialog.class);
        ViewGroup table = regions.findViewById(R.id.regionsTable);
        // Lyon is child 1, the row tapped below.
        assertEquals("[Paris, Lyon, Marseille]", texts(table).toString());
        // Validation stays disabled until a row is chosen.
        assertFalse(regions.findViewById(R.id.regionsValidateButton).isEnabled());
        table.getChildAt(1).performClick();
        regions.findViewById(R.id.regionsValidateButton).performClick();
        // Validating closes the dialog and stores Lyon (2), after which the kiosk swaps the Paris
        // guide for the Lyon one.
        assertTrue(regions.isFinishing());
        assertEquals(2, regionId("FavouriteRegion"));
        waitUntil(() -> kiosk(home).contains(LYON) && !kiosk(home).contains(PARIS), 10000);
    }

    @Test
    public void aTruncatedRegionsFileAndAServerThatIsDownAreEachPassedOver() throws Exception {
        HomeActivityMultiBottomBar home = launchHome();
        // The launch's own work is let finish first. The server then stops, so the app cannot
        // replace the file written next.
        settle();
        stopServer();
        // The content is cut inside a string, so it can never parse as JSON.
        Files.writeString(new File(app.getFilesDir(), "kiosk/regions.json").toPath(), "[{\"name\": \"Par");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        home.onRequestPermissionsResult(HomeActivityMultiBottomBar.REQUEST_ID_MULTIPLE_PERMISSIONS,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        // Neither the bad file nor the stopped server yields a region, so ClosestRegion stays
        // unset instead of the run failing.
        assertEquals(0, regionId("ClosestRegion"));
    }
}
