package com.quabedor.flippad.database;

/**
 * This class shares its simple name with java.net.URI. Inside this package, the name URI means
 * this class unless java.net.URI is imported by name. A file that imports both by simple name will
 * not compile, so one of them must be written fully qualified.
 */
public class URI {

    /** Autoincrement number */
    int _autoincrement;
    /** Id of the publication */
    String _idpublication;
    /** Page number */
    int _page;
    /** Link function */
    String _function;
    /** Link x position in the page */
    float _x;
    /** Link y position in the page */
    float _y;
    /** Link width in the page */
    float _width;
    /** Link height in the page */
    float _height;

    /**
     * empty constructor
     */
    public URI() {
        // default constructor
    }

    /**
     * constructor with autoincrement
     * @param autoincrement
     * @param idPublication
     * @param page
     * @param function
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public URI(int autoincrement, String idPublication, int page,
            String function, float x, float y, float width, float height) {
        this._autoincrement = autoincrement;
        this._idpublication = idPublication;
        this._page = page;
        this._function = function;
        // Position and size are stored as given, with no range enforced. Zero or negative widths
        // and heights are kept unchanged.
        this._x = x;
        this._y = y;
        this._width = width;
        this._height = height;
    }

    /**
     * constructor without autoincrement
     * @param idPublication
     * @param page
     * @param function
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public URI(String idPublication, int page,
            String function, float x, float y, float width, float height) {
        // _autoincrement is left at the int default of 0 here. getAutoincrementURI returns 0 until
        // setAutoincrementURI is called.
        this._idpublication = idPublication;
        this._page = page;
        this._function = function;
        this._x = x;
        this._y = y;
        this._width = width;
        this._height = height;
    }

    /**
     * Get autoincrement number
     * @return
     */
    public int getAutoincrementURI() {
        return this._autoincrement;
    }

    /**
     * Set autoincrement number
     * @param autoincrement
     */
    public void setAutoincrementURI(int autoincrement) {
        this._autoincrement = autoincrement;
    }

    /** Get PublicationId
     * @return
     */
    public String getIdPublicationURI() {
        return this._idpublication;
    }

    /** Set PublicationId
     * @param idPublication
     */
    public void setIdPublicationURI(String idPublication) {
        this._idpublication = idPublication;
    }

    /** Get page number
     * @return
     */
    public int getPageURI() {
        return this._page;
    }

    /** Set page number
     * @param page
     */
    public void setPageURI(int page) {
        this._page = page;
    }

    /** Get function of the link
     * @return
     */
    public String getFunctionURI() {
        return this._function;
    }

    /** Set function of the link
     * @param function
     */
    public void setFunctionURI(String function) {
        this._function = function;
    }

    /** Get x of the link
     * @return
     */
    public float getXURI() {
        return this._x;
    }

    /** Set x of the link
     * @param x
     */
    public void setXURI(float x) {
        this._x = x;
    }

    /** Get y of the link
     * @return
     */
    public float getYURI() {
        return this._y;
    }

    /** Set y of the link
     * @param y
     */
    public void setYURI(float y) {
        this._y = y;
    }

    /** Get width of the link
     * @return
     */
    public float getWidthURI() {
        return this._width;
    }

    /** Set width of the link
     * @param width
     */
    public void setWidthURI(float width) {
        this._width = width;
    }

    /** Get height of the link
     * @return
     */
    public float getHeightURI() {
        return this._height;
    }

    /** Set height of the link
     * @param height
     */
    public void setHeightURI(float height) {
        this._height = height;
    }

}
