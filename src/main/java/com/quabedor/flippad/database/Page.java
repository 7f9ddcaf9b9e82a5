package com.quabedor.flippad.database;

/**
 * Holds one page row. Nothing is validated, so the page number may be zero or negative and any
 * String field may be null.
 */
public class Page {

    /** Autoincrement number */
    private int _autoincrement;
    /** Page number */
    private int _pagenumber;
    /** Link of the page */
    private String _link;
    /** Id of the publication */
    private String _publicationid;
    /** Type of the publication */
    private String _publicationtype;

    /**
     * empty constructor
     */
    public Page() {
        // default constructor
    }

    /**
     * Constructor with autoincrement
     * @param autoincrement
     * @param pageNumber of the page
     * @param link of the page
     * @param publicationId Id of the publication that page belong to
     * @param publicationType
     */
    public Page(int autoincrement, int pageNumber, String link, String publicationId, String publicationType) {
        this._autoincrement = autoincrement;
        this._pagenumber = pageNumber;
        this._link = link;
        // publicationId and publicationType are adjacent String parameters, so swapping them still
        // compiles. Check the argument order at each call.
        this._publicationid = publicationId;
        this._publicationtype = publicationType;
    }

    /**
     * Constructor without autoincrement
     * @param pageNumber of the page
     * @param link of the page
     * @param publicationId Id of the publication that page belong to
     * @param publicationType
     */
    public Page(int pageNumber, String link, String publicationId, String publicationType) {
        // The autoincrement is not set here and stays at the int default of 0.
        // getAutoincrementPage returns 0 until setAutoincrementPage is called.
        this._pagenumber = pageNumber;
        this._link = link;
        this._publicationid = publicationId;
        this._publicationtype = publicationType;
    }

    /**
     * Get the Autoincrement number
     * @return
     */
    public int getAutoincrementPage() {
        return this._autoincrement;
    }

    /**
     * Set the autoincrement number
     * @param autoincrement
     */
    public void setAutoincrementPage(int autoincrement) {
        this._autoincrement = autoincrement;
    }

    /**
     * Get the number of the page
     * @return
     */
    public int getNumberPage() {
        return this._pagenumber;
    }

    /**
     * Set the number of the page
     * @param pagenumber
     */
    public void setNumberPage(int pagenumber) {
        this._pagenumber = pagenumber;
    }

    /**
     * Get the link of the page
     * @return
     */
    public String getLinkPage() {
        return this._link;
    }

    /**
     * Set the link of the page
     * @param link
     */
    public void setLinkPage(String link) {
        this._link = link;
    }

    /**
     * Get the PublicationId that the page belong to
     * @return
     */
    public String getPublicationIdPage() {
        return this._publicationid;
    }

    /**
     * Set the PublicationId that the page belong to
     */
    public void setPublicationIdPage(String publicationid) {
        this._publicationid = publicationid;
    }

    /**
     * Get the PublicationType that the page belong to
     * @return
     */
    public String getPublicationTypePage() {
        return this._publicationtype;
    }

    /**
     * Set the PublicationType that the page belong to
     */
    public void setPublicationTypePage(String publicationtype) {
        this._publicationtype = publicationtype;
    }
}
