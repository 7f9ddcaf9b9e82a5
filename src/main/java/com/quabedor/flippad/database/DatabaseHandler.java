/*
 * Keeps six tables: publications, link areas, page links, ads, RSS items and Instagram items. Each
 * is filled by add or replace methods and read back as model objects. Every method reaches the
 * database through openDatabase, which goes through getInstance, so all reads and writes share one
 * SQLiteDatabase. Lists come back in insertion (_id) order, except publications, which follow
 * PUBLICATION_ORDER. Image file names for ads and feed items are derived from their URLs by
 * keeping the part after the last slash.
 */
package com.quabedor.flippad.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quabedor.flippad.function.Dates;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQLite storage of the catalogue, the link areas, the pages, the ads and both feeds. Every handler,
 * shared or not, goes through the single SQLiteDatabase of the shared instance, so workers and
 * screens can use it from any thread.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "flippad.db";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade, which drops and recreates every
     * table.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_PUBLICATIONS = "publications", TABLE_URIS = "uris",
            TABLE_PAGES = "pages", TABLE_ADS = "ads", TABLE_FEED = "feed_items", TABLE_INSTAGRAM = "instagram_items";

    /** Publication columns, in the order of the full Publication constructor */
    private static final String[] PUBLICATION_DEFINITIONS = {"_id INTEGER PRIMARY KEY AUTOINCREMENT",
            "inappid TEXT", "title TEXT", "subtitle TEXT", "price REAL", "pages INTEGER", "categories TEXT",
            "area INTEGER", "date INTEGER", "releasedate INTEGER", "supporturl TEXT", "description TEXT",
            "idx INTEGER", "searching INTEGER", "bookmark INTEGER", "sharing INTEGER", "iphonedoublepage INTEGER",
            "ipaddoublepage INTEGER", "landscapemode INTEGER", "sampleurl TEXT", "coverurl TEXT",
            "downloadurl TEXT", "datafeedurl TEXT", "slug TEXT", "released INTEGER"};
    /**
     * Bare column names, the first word of each definition, e.g. "price REAL" gives "price". Index
     * i here is value i in addPublication and cursor column i in queryPublications.
     */
    private static final String[] PUBLICATION_COLUMNS = new String[PUBLICATION_DEFINITIONS.length];
    static {
        // Runs once when the class loads, before any query can use the names.
        for (int i = 0; i < PUBLICATION_DEFINITIONS.length; i++)
            PUBLICATION_COLUMNS[i] = PUBLICATION_DEFINITIONS[i].split(" ")[0];
    }

    /** Newest first, catalogue order for the same date: the first one is the featured publication */
    private static final String PUBLICATION_ORDER = "date DESC, _id ASC";

    /** An image of an item's content; the first one is the one the feed cards show */
    private static final Pattern IMG_PATTERN = Pattern.compile("(?i)<img[^>]+?src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");

    /**
     * The shared handler; it is replaced when a caller's application context differs from the one
     * it was built with.
     */
    private static DatabaseHandler instance;
    private final Context context;

    public DatabaseHandler(Context context) {
        // Stores the application context rather than the caller's, so a passed activity is not
        // held and the identity checks below compare application contexts.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context.getApplicationContext();
    }

    public static synchronized void initializeInstance(DatabaseHandler dbh, Context context) {
        // An existing instance bound to the same application context is kept, and dbh is then
        // dropped.
        if (instance == null || instance.context != context.getApplicationContext())
            instance = dbh;
    }

    /** One shared handler per application */
    public static synchronized DatabaseHandler getInstance(Context context) {
        // Synchronized, so two threads asking at once get the same handler.
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new DatabaseHandler(context);
        return instance;
    }

    public SQLiteDatabase openDatabase() {
        // Goes through the shared instance, not this object, so a handler built directly still
        // uses the shared connection. getWritableDatabase creates or upgrades the file on first
        // use.
        return getInstance(context).getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The publications table is built from PUBLICATION_DEFINITIONS joined with commas, so a
        // new column is added there in constructor order.
        db.execSQL("CREATE TABLE " + TABLE_PUBLICATIONS + " (" + String.join(", ", PUBLICATION_DEFINITIONS) + ")");
        db.execSQL("CREATE TABLE " + TABLE_URIS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, idpublication TEXT, page INTEGER, function TEXT, x REAL, y REAL, width REAL, height REAL)");
        db.execSQL("CREATE TABLE " + TABLE_PAGES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, pagenumber INTEGER, link TEXT, publicationid TEXT, publicationtype TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_ADS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, duration INTEGER, mediaurl TEXT, link TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_FEED + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, date TEXT, content TEXT, link TEXT, category TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_INSTAGRAM + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, date TEXT, imageurl TEXT, link TEXT, caption TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops all six tables, losing the stored catalogue, ads and feeds, then rebuilds them
        // empty through onCreate.
        for (String table : new String[]{TABLE_PUBLICATIONS, TABLE_URIS, TABLE_PAGES, TABLE_ADS, TABLE_FEED, TABLE_INSTAGRAM})
            db.execSQL("DROP TABLE IF EXISTS " + table);
        onCreate(db);
    }

    /**
     * Publication dates are kept as yyyyMMdd numbers, the form of the subscription dates they are
     * compared with.
     */
    public long convertMillis(long date) {
        return Dates.convertMillis(date);
    }

    // Publications

    public int getPublicationCount() {
        // queryNumEntries counts rows with a COUNT query instead of loading them.
        return (int) DatabaseUtils.queryNumEntries(openDatabase(), TABLE_PUBLICATIONS);
    }

    public void deleteAllPublications() {
        openDatabase().delete(TABLE_PUBLICATIONS, null, null);
    }

    public void addPublication(Publication p) {
        // Values in PUBLICATION_DEFINITIONS order. Slot 0 is the _id column and stays null so
        // AUTOINCREMENT assigns it.
        Object[] values = {null, p.getInappId(), p.getTitle(), p.getSubtitle(), p.getPrice(), p.getPages(),
                p.getCategories(), p.getIssueArea(), p.getDate(), p.getReleasedate(), p.getSupporturl(),
                p.getDescription(), p.getIndex(), p.getSearching(), p.getBookmark(), p.getSharing(),
                p.getIphonedoublepageenabled(), p.getIpaddoublepageenabled(), p.getLandscapemode(),
                p.getSampleurl(), p.getCoverurl(), p.getDownloadurl(), p.getDataFeedURL(), p.getSlug(), p.getRelease()};
        ContentValues cv = new ContentValues();
        // Starts at 1 to leave _id out. Each value is put by its runtime type, a null becomes SQL
        // NULL, and any type other than String, Float or Long is cast to Integer.
        for (int i = 1; i < values.length; i++) {
            Object v = values[i];
            if (v == null) cv.putNull(PUBLICATION_COLUMNS[i]);
            else if (v instanceof String) cv.put(PUBLICATION_COLUMNS[i], (String) v);
            else if (v instanceof Float) cv.put(PUBLICATION_COLUMNS[i], (Float) v);
            else if (v instanceof Long) cv.put(PUBLICATION_COLUMNS[i], (Long) v);
            else cv.put(PUBLICATION_COLUMNS[i], (Integer) v);
        }
        openDatabase().insert(TABLE_PUBLICATIONS, null, cv);
    }

    /** Every publication, released or not (admins) */
    public List<Publication> getAllPublications() {
        return queryPublications(null, null, null);
    }

    /** Released, for every region or for this one (region 0 means all regions) */
    public List<Publication> getDisplayedPublications(int regionId) {
        // Region 0 takes every released publication. Otherwise, e.g. for region 3, the rows with
        // area 0 or area 3 match, so area 0 publications show in every region.
        if (regionId == 0) return queryPublications("released = 1", null, null);
        return queryPublications("released = 1 AND (area = 0 OR area = ?)", new String[]{String.valueOf(regionId)}, null);
    }

    /** The drawer shows the categories upper-cased, so the name is compared ignoring case */
    public List<Publication> getDisplayedPublicationsInCategory(String category, int region, Context context) {
        List<Publication> publications = new ArrayList<>();
        // Filters in memory after the region query; a null category never matches.
        for (Publication p : getDisplayedPublications(region))
            if (p.getCategories() != null && p.getCategories().equalsIgnoreCase(category))
                publications.add(p);
        return publications;
    }

    /**
     * The publication with this in-app id, released or not (admins open test issues), or null; also null for a
     * null id (the catalogue's broadcasts reach the download receivers without one)
     */
    public Publication getDisplayedPublicationWithID(String inappId) {
        if (inappId == null) return null;
        // A limit of "1" with PUBLICATION_ORDER means that if an id is stored twice, the row with
        // the latest date wins.
        List<Publication> publications = queryPublications("inappid = ?", new String[]{inappId}, "1");
        return publications.isEmpty() ? null : publications.get(0);
    }

    /** The newest publication of the category, or null */
    public Publication getLastPublicationInCategory(String category) {
        // Scans all publications, released or not, in PUBLICATION_ORDER, so the first match has
        // the latest date.
        for (Publication p : getAllPublications())
            if (p.getCategories() != null && p.getCategories().equalsIgnoreCase(category))
                return p;
        return null;
    }

    /** Categories of the released publications, by name (a numeric prefix orders them) */
    public List<String> getCategoriesName() {
        List<String> categories = new ArrayList<>();
        // DISTINCT drops repeats, null and empty categories are left out, and ORDER BY sorts as
        // text, so "01 ..." comes before "02 ...".
        try (Cursor c = openDatabase().rawQuery("SELECT DISTINCT categories FROM " + TABLE_PUBLICATIONS
                + " WHERE released = 1 AND categories IS NOT NULL AND categories != '' ORDER BY categories", null)) {
            while (c.moveToNext()) categories.add(c.getString(0));
        }
        return categories;
    }

    public int getCategoriesCount() {
        // Runs the full category query just to count its rows.
        return getCategoriesName().size();
    }

    private List<Publication> queryPublications(String selection, String[] args, String limit) {
        List<Publication> publications = new ArrayList<>();
        // The projection is PUBLICATION_COLUMNS, so cursor index 0 is _id and each later index
        // feeds the constructor argument in the same place. A null selection or limit returns
        // every row.
        try (Cursor c = openDatabase().query(TABLE_PUBLICATIONS, PUBLICATION_COLUMNS, selection, args, null, null, PUBLICATION_ORDER, limit)) {
            while (c.moveToNext())
                publications.add(new Publication(c.getInt(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getFloat(4), c.getInt(5), c.getString(6), c.getInt(7), c.getLong(8), c.getLong(9),
                        c.getString(10), c.getString(11), c.getInt(12), c.getInt(13), c.getInt(14), c.getInt(15),
                        c.getInt(16), c.getInt(17), c.getInt(18), c.getString(19), c.getString(20), c.getString(21),
                        c.getString(22), c.getString(23), c.getInt(24)));
        }
        return publications;
    }

    // Link areas (URI plist)

    public void deleteAllURIs() {
        openDatabase().delete(TABLE_URIS, null, null);
    }

    public void addUri(URI uri) {
        ContentValues cv = new ContentValues();
        cv.put("idpublication", uri.getIdPublicationURI());
        cv.put("page", uri.getPageURI());
        cv.put("function", uri.getFunctionURI());
        cv.put("x", uri.getXURI());
        cv.put("y", uri.getYURI());
        cv.put("width", uri.getWidthURI());
        cv.put("height", uri.getHeightURI());
        openDatabase().insert(TABLE_URIS, null, cv);
    }

    /** Link areas of one page, pages numbered from 1 */
    public List<URI> getUrisByPage(String inappId, int page) {
        List<URI> uris = new ArrayList<>();
        // The page is bound as text; the INTEGER affinity of the column makes SQLite compare "3"
        // as the number 3.
        try (Cursor c = openDatabase().query(TABLE_URIS, new String[]{"_id", "idpublication", "page", "function", "x", "y", "width", "height"},
                "idpublication = ? AND page = ?", new String[]{inappId, String.valueOf(page)}, null, null, "_id")) {
            while (c.moveToNext())
                uris.add(new URI(c.getInt(0), c.getString(1), c.getInt(2), c.getString(3), c.getFloat(4), c.getFloat(5), c.getFloat(6), c.getFloat(7)));
        }
        return uris;
    }

    // Pages of a publication

    public int countPages(String publicationId) {
        // Counts only the rows of this publication, with the id bound as an argument.
        return (int) DatabaseUtils.queryNumEntries(openDatabase(), TABLE_PAGES, "publicationid = ?", new String[]{publicationId});
    }

    /** The link at index i is page i + 1 */
    public void addPagePublication(ArrayList<String> pages, String id, String type) {
        SQLiteDatabase db = openDatabase();
        // One transaction for all pages, so the inserts commit together. If one throws,
        // endTransaction rolls back the rows already added; an empty list commits nothing.
        db.beginTransaction();
        try {
            for (int i = 0; i < pages.size(); i++) {
                ContentValues cv = new ContentValues();
                cv.put("pagenumber", i + 1);
                cv.put("link", pages.get(i));
                cv.put("publicationid", id);
                cv.put("publicationtype", type);
                db.insert(TABLE_PAGES, null, cv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deletePublicationPages(String publicationId) {
        // Removes only this publication's page rows; other publications keep theirs.
        openDatabase().delete(TABLE_PAGES, "publicationid = ?", new String[]{publicationId});
    }

    // Ads

    public void deleteAllAds() {
        openDatabase().delete(TABLE_ADS, null, null);
    }

    public void addAD(Ad ad) {
        ContentValues cv = new ContentValues();
        cv.put("duration", ad.getDuration());
        cv.put("mediaurl", ad.getMediaURL());
        cv.put("link", ad.getLink());
        openDatabase().insert(TABLE_ADS, null, cv);
    }

    /** In insertion order, the order they are shown in */
    public List<Ad> getAllAds() {
        List<Ad> ads = new ArrayList<>();
        // Ordered by _id, so ads come back in the order addAD stored them.
        try (Cursor c = openDatabase().query(TABLE_ADS, new String[]{"_id", "duration", "mediaurl", "link"}, null, null, null, null, "_id")) {
            while (c.moveToNext()) ads.add(new Ad(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3)));
        }
        return ads;
    }

    /** File names of the ads' images: the last segment of their URL */
    public List<String> getAllAdsMediaFiles() {
        List<String> names = new ArrayList<>();
        for (Ad ad : getAllAds())
            if (ad.getMediaURL() != null) names.add(lastSegment(ad.getMediaURL()));
        return names;
    }

    // RSS feed

    /** Replaces every stored feed item in one transaction, so readers never see a half-filled feed */
    public void replaceFeedItems(List<FeedItem> items) {
        SQLiteDatabase db = openDatabase();
        db.beginTransaction();
        try {
            // The delete and the inserts share the transaction. If an insert throws,
            // setTransactionSuccessful is never reached and endTransaction restores the old items.
            db.delete(TABLE_FEED, null, null);
            for (FeedItem item : items) {
                ContentValues cv = new ContentValues();
                cv.put("title", item.getTitle());
                cv.put("date", item.getDate());
                cv.put("content", item.getEncodedContent());
                cv.put("link", item.getLink());
                cv.put("category", item.getCategory());
                db.insert(TABLE_FEED, null, cv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** In the feed's order */
    public List<FeedItem> getAllFeedItems() {
        return queryFeedItems(null, null);
    }

    public List<FeedItem> getFeedItemsFromCategory(String category) {
        // SQLite's default text comparison makes this an exact, case-sensitive match on the
        // category.
        return queryFeedItems("category = ?", new String[]{category});
    }

    private List<FeedItem> queryFeedItems(String selection, String[] args) {
        List<FeedItem> items = new ArrayList<>();
        // The _id order is the order in which replaceFeedItems inserted the list.
        try (Cursor c = openDatabase().query(TABLE_FEED, new String[]{"title", "date", "content", "link", "category"}, selection, args, null, null, "_id")) {
            while (c.moveToNext()) items.add(new FeedItem(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)));
        }
        return items;
    }

    /** URLs of the images of each item's content: the detail pages link only the downloaded ones */
    public List<String> getAllFeedImages() {
        List<String> urls = new ArrayList<>();
        for (FeedItem item : getAllFeedItems()) {
            // Items without content are skipped. The src of each img tag, quoted with single or
            // double quotes, is taken in order, so duplicates across items are kept.
            if (item.getEncodedContent() == null) continue;
            Matcher m = IMG_PATTERN.matcher(item.getEncodedContent());
            while (m.find()) urls.add(m.group(1));
        }
        return urls;
    }

    /** File names of the feed images: the last segment of their URL */
    public List<String> getAllFeedImagesNames() {
        List<String> names = new ArrayList<>();
        for (String url : getAllFeedImages()) names.add(lastSegment(url));
        return names;
    }

    private static String lastSegment(String url) {
        // Keeps the text after the last slash, e.g. "a/b/c.jpg" gives "c.jpg". With no slash,
        // lastIndexOf gives -1, so the whole string is returned.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    // Instagram feed

    public void deleteAllInstagramItems() {
        // Empties the table; addInstagramItem then appends rows in the order it is called.
        openDatabase().delete(TABLE_INSTAGRAM, null, null);
    }

    public void addInstagramItem(InstagramItem item) {
        ContentValues cv = new ContentValues();
        cv.put("id", item.getID());
        cv.put("date", item.getDate());
        cv.put("imageurl", item.getImageURL());
        cv.put("link", item.getLink());
        cv.put("caption", item.getCaption());
        openDatabase().insert(TABLE_INSTAGRAM, null, cv);
    }

    /** In the feed's order */
    public List<InstagramItem> getAllInstagramItems() {
        List<InstagramItem> items = new ArrayList<>();
        // Ordered by _id, the order in which addInstagramItem stored the items.
        try (Cursor c = openDatabase().query(TABLE_INSTAGRAM, new String[]{"id", "date", "imageurl", "link", "caption"}, null, null, null, null, "_id")) {
            while (c.moveToNext()) items.add(new InstagramItem(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)));
        }
        return items;
    }
}
