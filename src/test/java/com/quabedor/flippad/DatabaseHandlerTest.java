/*
 * Checks the database handler's catalogue queries against six publications that setUp adds for
 * every test. The tests cover which publications count as displayed for a region, how categories
 * are listed and matched, and how a lookup by id behaves. The add helper passes each id again as
 * the in-app id, and ids() reads that field back. Each assertion therefore compares ordered id
 * lists.
 */
package com.quabedor.flippad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.quabedor.flippad.database.DatabaseHandler;
import com.quabedor.flippad.database.Publication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The catalogue rules that the kiosk, the workers and the purchase checks rest on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {
    /**
     * The Robolectric application, which is also handed to the category query.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private DatabaseHandler db;

    @Before
    public void setUp() {
        db = DatabaseHandler.getInstance(app);
        // id, category, region (0 = every region), date, released; stored out of date order
        add("mag-jan", "Magazine", 0, 20260101, 1);
        add("paris", "Guides", 1, 20260301, 1);
        add("lyon", "Guides", 2, 20260201, 1);
        // Release 0: it is in the table but must stay out of every displayed list.
        add("marseille", "Guides", 1, 20270101, 0);
        // Unreleased and alone in its category, so that category must not be listed.
        add("atlas", "Atlas", 0, 20270201, 0);
        add("mag-old", "Magazine", 0, 20250101, 1);
    }

    /**
     * Fills the constructor from the five values, passing the date twice and the id as the in-app
     * id; every other argument is fixed.
     */
    private void add(String id, String category, int area, long date, int release) {
        db.addPublication(new Publication(id, "T " + id, "", 0f, 4, category, area, date, date, "", "", 1, 1, 1, 1, 0, 0, 1,
                "", "https://localhost:8443/kiosk/covers/" + id + ".jpg", "https://localhost:8443/kiosk/issues/" + id + ".pdf", "", id, release));
    }

    private static List<String> ids(List<Publication> publications) {
        List<String> out = new ArrayList<>();
        for (Publication p : publications) out.add(p.getInappId());
        return out;
    }

    @Test
    public void displayedPublicationsAreTheReleasedOnesOfTheRegionNewestFirst() {
        // Region 0 gives every released row, newest date first; both unreleased rows are dropped.
        assertEquals(Arrays.asList("paris", "lyon", "mag-jan", "mag-old"), ids(db.getDisplayedPublications(0)));
        // Region 1 keeps its own guide plus the region-0 magazines and drops the other region's
        // guide.
        assertEquals(Arrays.asList("paris", "mag-jan", "mag-old"), ids(db.getDisplayedPublications(1)));
        assertEquals(Arrays.asList("lyon", "mag-jan", "mag-old"), ids(db.getDisplayedPublications(2)));
        // getAllPublications ignores release and region but still sorts newest first, so the two
        // unreleased rows lead.
        assertEquals(Arrays.asList("atlas", "marseille", "paris", "lyon", "mag-jan", "mag-old"), ids(db.getAllPublications()));
        assertEquals(6, db.getPublicationCount());
    }

    @Test
    public void categoriesAreTheReleasedOnesAndMatchIgnoringCase() {
        // Atlas is absent because its only publication is unreleased.
        assertEquals(Arrays.asList("Guides", "Magazine"), db.getCategoriesName());
        assertEquals(2, db.getCategoriesCount());
        // Upper-case GUIDES still matches the stored category.
        assertEquals(Arrays.asList("paris", "lyon"), ids(db.getDisplayedPublicationsInCategory("GUIDES", 0, app)));
        assertEquals(Arrays.asList("lyon"), ids(db.getDisplayedPublicationsInCategory("GUIDES", 2, app)));
        // Region 1 has no magazine of its own, but both magazines are region 0 and still appear.
        assertEquals(Arrays.asList("mag-jan", "mag-old"), ids(db.getDisplayedPublicationsInCategory("magazine", 1, app)));
    }

    @Test
    public void lookupByIdFindsUnreleasedIssuesAndGivesNullWhenAbsent() {
        // The lookup returns a row that the displayed lists exclude.
        Publication marseille = db.getDisplayedPublicationWithID("marseille");
        // Joining four fields checks category, region, date and release in one assertion.
        assertEquals("Guides 1 20270101 0", marseille.getCategories() + " " + marseille.getIssueArea() + " " + marseille.getDate() + " " + marseille.getRelease());
        assertNull(db.getDisplayedPublicationWithID("nice"));
        assertNull(db.getDisplayedPublicationWithID(null)); // the catalogue's broadcasts carry no id
        // After the table is cleared, lookups give null and no category is left.
        db.deleteAllPublications();
        assertNull(db.getDisplayedPublicationWithID("marseille"));
        assertEquals(0, db.getCategoriesCount());
    }
}
