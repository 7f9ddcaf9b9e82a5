/*
 * Carries one publication's catalogue record: identifiers, text, price, page count, two dates,
 * several int settings, and the URLs for sample, cover, download and data feed. Two constructors
 * fill every field, one with the autoincrement and one without; the second leaves the
 * autoincrement at 0 until setAutoincrement is called. The no-argument constructor leaves every
 * field at its Java default. Each field then has a plain getter and setter with no checks, so
 * callers must keep the values consistent themselves.
 */
package com.quabedor.flippad.database;

import java.io.Serializable;

/**
 * Every field is a primitive or a String, so the whole record can be written with Java
 * serialization.
 */
public class Publication implements Serializable {
    /**
     * Autoincrement Publication
     */
    int _autoincrement;
    /**
     * Stored as passed in; nothing here enforces uniqueness or a format.
     */
    String _inappid;
    String _title;
    String _subtitle;
    /**
     * Held as a float, so decimal prices are kept only approximately; for example, 4.99f reads
     * back as the nearest float, not exactly 4.99.
     */
    float _price;
    int _pages;
    /**
     * All categories share one String; this class never splits it into separate values.
     */
    String _categories;
    int _issueArea;
    /**
     * Filled from the constructor argument release_date and by setDate, while _releasedate on the
     * next line is a separate long; the similar names make the two easy to mix up.
     */
    long _date;
    long _releasedate;
    String _supporturl;
    String _description;
    /**
     * These settings are ints rather than booleans, and no range check exists, so any int, not
     * only 0 or 1, is stored; callers decide how the values are read.
     */
    int _index;
    int _searching;
    int _bookmark;
    int _sharing;
    int _iphonedoublepageenabled;
    int _ipaddoublepageenabled;
    int _landscapemode;
    /**
     * Sample, cover, download and data feed URLs are plain Strings; nothing parses them, so
     * malformed or null values pass through unchanged.
     */
    String _sampleurl;
    String _coverurl;
    String _downloadurl;
    String _dataFeedURL;
    String _slug;
    /**
     * Set from the constructor argument newPublicationRelease, not from a parameter named release.
     */
    int _release;

    /**
     * Leaves every field at its Java default: Strings are null, ints and longs are 0 and the price
     * is 0.0f, so getters return those values until setters run.
     */
    public Publication() {
        // default constructor
    }

    /**
     *
     * @param autoincrement id of the object
     * @param inappid
     * @param title
     * @param subtitle
     * @param price
     * @param pages
     * @param categories
     * @param issueArea
     * @param release_date
     * @param releasedate
     * @param supporturl
     * @param description
     * @param index
     * @param searching
     * @param bookmark
     * @param sharing
     * @param iphonedoublepageenabled
     * @param ipaddoublepageenabled
     * @param landscapemode
     * @param sampleurl
     * @param coverurl
     * @param downloadurl
     * @param dataFeedURL
     * @param slug
     * @param newPublicationRelease
     */
    public Publication(int autoincrement, String inappid, String title,
            String subtitle, float price, int pages, String categories,
            int issueArea, long release_date, long releasedate,
            String supporturl, String description, int index, int searching,
            int bookmark, int sharing, int iphonedoublepageenabled,
            int ipaddoublepageenabled, int landscapemode, String sampleurl,
            String coverurl, String downloadurl, String dataFeedURL, String slug,
            int newPublicationRelease) {
        // Each argument is copied into its field in declaration order. The two adjacent long
        // arguments go to _date and then _releasedate, so swapping them at a call site still
        // compiles without any warning.
        this._autoincrement = autoincrement;
        this._inappid = inappid;
        this._title = title;
        this._subtitle = subtitle;
        this._price = price;
        this._pages = pages;
        this._categories = categories;
        this._issueArea = issueArea;
        // release_date feeds _date, which getDate returns; releasedate on the next line feeds
        // getReleasedate.
        this._date = release_date;
        this._releasedate = releasedate;
        this._supporturl = supporturl;
        this._description = description;
        this._index = index;
        this._searching = searching;
        this._bookmark = bookmark;
        this._sharing = sharing;
        this._iphonedoublepageenabled = iphonedoublepageenabled;
        this._ipaddoublepageenabled = ipaddoublepageenabled;
        this._landscapemode = landscapemode;
        this._sampleurl = sampleurl;
        this._coverurl = coverurl;
        this._downloadurl = downloadurl;
        this._dataFeedURL = dataFeedURL;
        this._slug = slug;
        // newPublicationRelease is the value getRelease later returns.
        this._release = newPublicationRelease;
    }

    /**
     * All the fields except the autoincrement
     * @param inappid
     * @param title
     * @param subtitle
     * @param price
     * @param pages
     * @param categories
     * @param issueArea
     * @param release_date
     * @param releasedate
     * @param supporturl
     * @param description
     * @param index
     * @param searching
     * @param bookmark
     * @param sharing
     * @param iphonedoublepageenabled
     * @param ipaddoublepageenabled
     * @param landscapemode
     * @param sampleurl
     * @param coverurl
     * @param downloadurl
     * @param dataFeedURL
     * @param slug
     * @param newPublicationRelease
     */
    public Publication(String inappid, String title, String subtitle,
            float price, int pages, String categories, int issueArea,
            long release_date, long releasedate, String supporturl,
            String description, int index, int searching, int bookmark,
            int sharing, int iphonedoublepageenabled,
            int ipaddoublepageenabled, int landscapemode, String sampleurl,
            String coverurl, String downloadurl, String dataFeedURL, String slug,
            int newPublicationRelease) {
        // Same assignments as the constructor above minus _autoincrement, which stays 0 until
        // setAutoincrement assigns it.
        this._inappid = inappid;
        this._title = title;
        this._subtitle = subtitle;
        this._price = price;
        this._pages = pages;
        this._categories = categories;
        this._issueArea = issueArea;
        this._date = release_date;
        this._releasedate = releasedate;
        this._supporturl = supporturl;
        this._description = description;
        this._index = index;
        this._searching = searching;
        this._bookmark = bookmark;
        this._sharing = sharing;
        this._iphonedoublepageenabled = iphonedoublepageenabled;
        this._ipaddoublepageenabled = ipaddoublepageenabled;
        this._landscapemode = landscapemode;
        this._sampleurl = sampleurl;
        this._coverurl = coverurl;
        this._downloadurl = downloadurl;
        this._dataFeedURL = dataFeedURL;
        this._slug = slug;
        this._release = newPublicationRelease;
    }

    /**
     * Returns 0 for an object built without an autoincrement, unless setAutoincrement has run.
     */
    public int getAutoincrement() {
        return _autoincrement;
    }

    /**
     * The parameter shares the field's name, so the this. prefix is what makes the assignment
     * reach the field.
     */
    public void setAutoincrement(int _autoincrement) {
        this._autoincrement = _autoincrement;
    }

    public String getInappId() {
        return _inappid;
    }

    public void setInappId(String inappid) {
        this._inappid = inappid;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        this._title = title;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    public void setSubtitle(String subtitle) {
        this._subtitle = subtitle;
    }

    public float getPrice() {
        return _price;
    }

    public void setPrice(float price) {
        this._price = price;
    }

    public int getPages() {
        return _pages;
    }

    public void setPages(int pages) {
        this._pages = pages;
    }

    public String getCategories() {
        return _categories;
    }

    public void setCategories(String categories) {
        this._categories = categories;
    }

    public int getIssueArea() {
        return _issueArea;
    }

    public void setIssueArea(int issueArea) {
        this._issueArea = issueArea;
    }

    /**
     * Returns the value that was passed as release_date, which is separate from getReleasedate
     * below.
     */
    public long getDate() {
        return _date;
    }

    public void setDate(long release_date) {
        this._date = release_date;
    }

    /**
     * Returns the second long, the one passed as releasedate; setDate never changes it.
     */
    public long getReleasedate() {
        return _releasedate;
    }

    public void setReleasedate(long releasedate) {
        this._releasedate = releasedate;
    }

    public String getSupporturl() {
        return _supporturl;
    }

    public void setSupporturl(String supporturl) {
        this._supporturl = supporturl;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        this._description = description;
    }

    public int getIndex() {
        return _index;
    }

    public void setIndex(int index) {
        this._index = index;
    }

    public int getSearching() {
        return _searching;
    }

    public void setSearching(int searching) {
        this._searching = searching;
    }

    public int getBookmark() {
        return _bookmark;
    }

    public void setBookmark(int bookmark) {
        this._bookmark = bookmark;
    }

    public int getSharing() {
        return _sharing;
    }

    public void setSharing(int sharing) {
        this._sharing = sharing;
    }

    /**
     * Returns the raw int; no conversion to a boolean happens here.
     */
    public int getIphonedoublepageenabled() {
        return _iphonedoublepageenabled;
    }

    public void setIphonedoublepageenabled(int iphonedoublepageenabled) {
        this._iphonedoublepageenabled = iphonedoublepageenabled;
    }

    public int getIpaddoublepageenabled() {
        return _ipaddoublepageenabled;
    }

    public void setIpaddoublepageenabled(int ipaddoublepageenabled) {
        this._ipaddoublepageenabled = ipaddoublepageenabled;
    }

    public int getLandscapemode() {
        return _landscapemode;
    }

    public void setLandscapemode(int landscapemode) {
        this._landscapemode = landscapemode;
    }

    public String getSampleurl() {
        return _sampleurl;
    }

    public void setSampleurl(String sampleurl) {
        this._sampleurl = sampleurl;
    }

    public String getCoverurl() {
        return _coverurl;
    }

    public void setCoverurl(String coverurl) {
        this._coverurl = coverurl;
    }

    public String getDownloadurl() {
        return _downloadurl;
    }

    public void setDownloadurl(String downloadurl) {
        this._downloadurl = downloadurl;
    }

    public String getDataFeedURL() {
        return _dataFeedURL;
    }

    public void setDataFeedURL(String dataFeedURL) {
        this._dataFeedURL = dataFeedURL;
    }

    public String getSlug() {
        return _slug;
    }

    public void setSlug(String slug) {
        this._slug = slug;
    }

    /**
     * Returns the value the constructors took as newPublicationRelease, or whatever setRelease
     * last stored.
     */
    public int getRelease() {
        return _release;
    }

    public void setRelease(int release) {
        this._release = release;
    }
}
