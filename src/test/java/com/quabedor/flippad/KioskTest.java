/*
 * Robolectric tests of catalogue loading and of the kiosk screens that show the catalogue. setUp
 * starts AppHarness's server and process. It then registers one receiver that appends the message
 * of every PlistService notification to a shared list. fetchCatalogue enqueues PlistService
 * through WorkManager and returns the first message that arrives after the call. The other tests
 * build the home activity over the stored catalogue and read the texts of its featured and grid
 * lists. They filter by category through the drawer and through the category buttons, swap an
 * adapter's data, and count the receivers that the two list adapters register.
 */
package com.quabedor.flippad;

import static com.quabedor.flippad.AppHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;
import com.quabedor.flippad.adapters.CardViewFeaturedPublicationAdapter;
import com.quabedor.flippad.adapters.CardViewTabPublicationsAdapter;
import com.quabedor.flippad.database.DatabaseHandler;
import com.quabedor.flippad.database.Publication;
import com.quabedor.flippad.service.PlistService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KioskTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The receiver appends to this list while the polling lambdas read it. A copy-on-write list
     * lets those reads go on while appends happen.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();
    /**
     * The base address of the served files, built from the server-name and folder resources. It
     * ends in a slash so that a file name from another resource can be appended.
     */
    private final String served = app.getString(R.string.dl_servername) + "/" + app.getString(R.string.dl_foldername) + "/";

    @Before
    public void setUp() throws Exception {
        AppHarness.startServer();
        AppHarness.startProcess();
        // The receiver is registered on the application before each test. It therefore also
        // catches the catalogue fetch that the home screen starts by itself, which is why a test
        // can expect a second message.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra(PlistService.MESSAGE));
            }
        }, new IntentFilter(PlistService.NOTIFICATION), Context.RECEIVER_EXPORTED);
    }

    private String fetchCatalogue() throws Exception {
        // The default catalogue is the served base address followed by the publication plist's
        // resource name.
        return fetchCatalogue(served + app.getString(R.string.dl_publication_plist));
    }

    /** Enqueues PlistService with the keys SplashActivity gives it, the catalogue from that URL; returns the message it broadcasts. */
    private String fetchCatalogue(String catalogue) throws Exception {
        // The message at this index is the first one produced after the call. For example, if one
        // message was already stored, before is 1 and messages.get(1) is returned.
        int before = messages.size();
        Data data = new Data.Builder()
                .putString(PlistService.URL_PUBLICATION_PLIST, catalogue)
                .putString(PlistService.URL_URI_PLIST, served + app.getString(R.string.dl_uri_plist))
                .putString(PlistService.FOLDERPATH, app.getFilesDir() + "/" + app.getString(R.string.dl_foldername))
                .putString(PlistService.FILENAME_PUBLICATION, app.getString(R.string.dl_publication_plist))
                .putString(PlistService.FILENAME_URI, app.getString(R.string.dl_uri_plist)).build();
        // Only the publication catalogue URL changes between calls. The links plist, the folder
        // and the file names always come from the same resources.
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(PlistService.class).setInputData(data).build());
        AppHarness.settle(); // the links are stored after the broadcast
        // The wait polls for up to 20 seconds until a new message has been appended.
        AppHarness.waitUntil(() -> messages.size() > before, 20000);
        return messages.get(before);
    }

    @Test
    public void plistServiceStoresTheServedCatalogueAndItsLinks() throws Exception {
        // A first download that succeeds is announced with download_finish and stores seven
        // publications.
        assertEquals(app.getString(R.string.download_finish), fetchCatalogue());
        DatabaseHandler db = DatabaseHandler.getInstance(app);
        assertEquals(7, db.getPublicationCount());
        Publication paris = db.getDisplayedPublicationWithID("kiosk.guide.paris");
        // The stored fields are joined with spaces, so one comparison checks the category, issue
        // area, date, slug and price together.
        assertEquals("Guides 1 20261001 guide-paris 0.0", paris.getCategories() + " " + paris.getIssueArea() + " "
                + paris.getDate() + " " + paris.getSlug() + " " + paris.getPrice());
        // Page 1 holds at least two links, and the second one points to page 3. Page 2 holds
        // exactly three links.
        assertEquals("page:3", db.getUrisByPage("kiosk.guide.paris", 1).get(1).getFunctionURI());
        assertEquals(3, db.getUrisByPage("kiosk.guide.paris", 2).size());
        // the same catalogue again: announced as found, kept
        assertEquals(app.getString(R.string.plist_found), fetchCatalogue());
        assertEquals(7, db.getPublicationCount());
        // a catalogue that fails to download: the stored one is kept and announced as found
        assertEquals(app.getString(R.string.plist_found), fetchCatalogue(served + "missing.plist"));
        // The failed download leaves the count at seven, so nothing was deleted or duplicated.
        assertEquals(7, db.getPublicationCount());
    }

    @Test
    public void eachEntryIsStoredWithOnlyItsOwnKeys() throws Exception {
        // Each entry is built from this template. The first %s is the ID and the second holds the
        // entry's extra keys, which may be empty.
        String entry = "<dict><key>ID</key><string>%s</string>%s</dict>";
        String plist = "<plist version=\"1.0\"><array>"
                + String.format(entry, "a", "<key>Searching</key><true/><key>Sample URL</key><string>https://localhost:8443/kiosk/a-sample.pdf</string>"
                + "<key>Download URL</key><string>https://localhost:8443/kiosk/a.pdf</string>")
                // a release date in milliseconds, a download URL without extension
                + String.format(entry, "b", "<key>Release date</key><integer>1764590400000</integer><key>Download URL</key><string>https://localhost:8443/kiosk/b</string>")
                + String.format(entry, "c", "") + "</array></plist>"; // no download URL
        // TestHttpServer.serve publishes the bytes under this path and returns the address that
        // fetchCatalogue hands to PlistService.
        fetchCatalogue(TestHttpServer.serve("/entries.plist", plist.getBytes(StandardCharsets.UTF_8), false));
        Map<String, Publication> stored = new HashMap<>();
        for (Publication p : DatabaseHandler.getInstance(app).getAllPublications()) stored.put(p.getInappId(), p);
        // All three entries are stored, even the one without a download URL.
        assertEquals(3, stored.size());
        Publication b = stored.get("b");
        // Entry b has no sample URL and no Searching key, so it gets an empty string and 0. Its
        // slug is the last segment of the download URL even without an extension. Its millisecond
        // release date comes back in the same eight-digit form as the other stored dates.
        assertEquals(Arrays.asList("", 0, "b", 20251201L), Arrays.asList(b.getSampleurl(), b.getSearching(), b.getSlug(), b.getReleasedate()));
        // The true Searching value is stored as 1. The slug "a" is the download URL's file name
        // without ".pdf"; entry c has no URL and gets an empty slug.
        assertEquals(Arrays.asList(1, "a"), Arrays.asList(stored.get("a").getSearching(), stored.get("a").getSlug()));
        assertEquals("", stored.get("c").getSlug());
    }

    @Test
    public void adminsSeeEveryPublicationAndTheDrawerFiltersByCategory() throws Exception {
        fetchCatalogue();
        // The admin flag is written with commit, which writes at once, before the activity is
        // built. The home screen therefore sees it when it is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("accountIsAdmin", true).commit();
        HomeActivityMultiBottomBar home = Robolectric.buildActivity(HomeActivityMultiBottomBar.class).setup().get();
        AppHarness.waitUntil(() -> featured(home).contains("GUIDE MARSEILLE"), 10000); // unreleased, newest
        // Six of the seven stored publications show in the grid.
        assertEquals(6, grid(home).size());
        AppHarness.waitUntil(() -> messages.size() == 2, 20000); // the kiosk fetches the catalogue again as it resumes
        // The second fetch finds the catalogue unchanged, so it announces plist_found.
        assertEquals(app.getString(R.string.plist_found), messages.get(1));

        View item = find(home.findViewById(R.id.left_drawer_list), "GUIDES");
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
        AppHarness.waitUntil(() -> featured(home).contains("GUIDE PARIS"), 10000);
        // After the filter the Paris guide is featured and the grid holds only the Lyon guide.
        assertEquals(Arrays.asList("Guide Lyon\nÉdition 2026"), grid(home));
        assertEquals("GUIDES", ((TextView) home.findViewById(R.id.tb_title)).getText().toString());
        // The released Paris guide on the featured card keeps its test label hidden.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.recycler_view_featured_publication).findViewById(R.id.testLabel).getVisibility());
    }

    @Test
    public void cardsShowTheirOwnPublicationAndDroppedListsLetGoOfTheirReceivers() throws Exception {
        fetchCatalogue();
        HomeActivityMultiBottomBar home = Robolectric.buildActivity(HomeActivityMultiBottomBar.class).setup().get();
        AppHarness.waitUntil(() -> featured(home).contains("CITÉ HEBDO"), 10000);
        RecyclerView list = home.findViewById(R.id.recycler_view_publications), top = home.findViewById(R.id.recycler_view_featured_publication);
        CardViewTabPublicationsAdapter cards = (CardViewTabPublicationsAdapter) list.getAdapter();
        DatabaseHandler db = DatabaseHandler.getInstance(app);
        // The publication with release 0 is the unreleased one, the Marseille guide.
        Publication marseille = db.getAllPublications().stream().filter(p -> p.getRelease() == 0).findFirst().get();

        // the list rebuilt without the unreleased guide: its card no longer shows the test label
        List<Publication> shownList = cards.catalogsList;
        // catalogsList is replaced directly and the adapter is told to rebind. Afterwards the
        // original list goes back in.
        cards.catalogsList = new ArrayList<>(List.of(marseille));
        cards.notifyDataSetChanged();
        AppHarness.waitUntil(() -> list.getChildCount() == 1, 5000);
        // Bound alone, the unreleased guide's card shows the test label.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.testLabel).getVisibility());
        cards.catalogsList = shownList;
        cards.notifyDataSetChanged();
        AppHarness.waitUntil(() -> list.getChildCount() > 1, 5000);
        // After the original list is restored, every card hides the label again. A recycled holder
        // that showed it must therefore reset it on rebind.
        for (int i = 0; i < list.getChildCount(); i++) assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.testLabel).getVisibility());

        // each font color of the featured description is made white, and the text between stays
        Publication paris = db.getDisplayedPublicationWithID("kiosk.guide.paris");
        // The description mixes font tags that carry colors with underline tags that carry styles.
        // The check below only asserts that the tags are gone and that the text between them stays
        // in place.
        paris.setDescription("<font color=\"#000000\">Traboules</font> et <font color=\"#333333\">bouchons</font>, <u style=\"x\">adresses</u> du <u style=\"y\">Vieux-Lyon</u>");
        ((CardViewFeaturedPublicationAdapter) top.getAdapter()).setFeaturedPublication(paris);
        AppHarness.waitUntil(() -> featured(home).contains("GUIDE PARIS"), 5000);
        assertEquals("Traboules et bouchons, adresses du Vieux-Lyon", ((TextView) top.findViewById(R.id.publicationDescription)).getText().toString());

        // The two adapters' nested receivers total six while attached. Setting each RecyclerView's
        // adapter to null brings the count to zero, so detaching an adapter unregisters them.
        assertEquals(6, receiversOf(CardViewTabPublicationsAdapter.class, CardViewFeaturedPublicationAdapter.class));
        list.setAdapter(null);
        top.setAdapter(null);
        assertEquals(0, receiversOf(CardViewTabPublicationsAdapter.class, CardViewFeaturedPublicationAdapter.class));
    }

    /** How many receivers of these classes (or of classes nested in them) the application holds. */
    public static long receiversOf(Class<?>... owners) {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> Arrays.stream(owners).anyMatch(o -> w.broadcastReceiver.getClass().getName().startsWith(o.getName() + "$"))).count();
    }

    @Test
    public void theKioskCategoryButtonsFilterToo() throws Exception {
        // The category buttons use the label "Guides", unlike the upper-case drawer entry, and
        // give the same filtered result.
        HomeActivityMultiBottomBar home = AppHarness.launchHome();
        find(home.findViewById(R.id.category_buttons), "Guides").performClick();
        AppHarness.waitUntil(() -> featured(home).contains("GUIDE PARIS"), 10000);
        assertEquals(Arrays.asList("Guide Lyon\nÉdition 2026"), grid(home));
    }

    private static List<String> featured(HomeActivityMultiBottomBar home) {
        // The featured list's texts, as AppHarness.texts collects them.
        return texts(home.findViewById(R.id.recycler_view_featured_publication));
    }

    private static List<String> grid(HomeActivityMultiBottomBar home) {
        return texts(home.findViewById(R.id.recycler_view_publications));
    }

    /**
     * A depth-first search that returns the first TextView whose text matches exactly, or null
     * when no view in the tree does.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
