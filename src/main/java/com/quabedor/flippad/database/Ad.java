package com.quabedor.flippad.database;

/**
 * Plain holder for one ad row. Nothing is validated, so a null media URL or link, or a zero or
 * negative duration, is stored and returned unchanged.
 */
public class Ad {

    /**
     * Autoincrement
     */
    int _autoincrement;
    /**
     * Duration
     */
    int _duration;
    /**
     * URL of one ad
     */
    String _mediaURL;
    /**
     * Link of on click
     */
    String _link;

    /**
     * Emtpy constructor
     */
    public Ad(){

    }

    /**
     * Set all the information of the Ad
     * @param autoincrement
     * @param duration of the ad
     * @param url link to be displayed
     * @param link to open after click
     */
    public Ad(int autoincrement, int duration, String url, String link){
        this._autoincrement = autoincrement;
        this._duration = duration;
        this._mediaURL = url;
        this._link = link;
    }

    /**
     * Sets all the information of the Ad but without the autoincrement
     * @param duration of the ad
     * @param url link to be displayed
     * @param link to open after click
     */
    public Ad(int duration, String url, String link){
        // This constructor leaves _autoincrement at the int default of 0, so getAutoincrementAd
        // returns 0 until setAutoincrementAd is called.
        this._duration = duration;
        this._mediaURL = url;
        this._link = link;
    }

    /**
     * Returns the Autoincrement field
     * @return autoincrement int
     */
    public int getAutoincrementAd(){
        return this._autoincrement;
    }

    /**
     * Sets the Autoincrement field
     * @param autoincrement
     */
    public void setAutoincrementAd(int autoincrement) {
        this._autoincrement = autoincrement;
    }

    /**
     * Returns the duration of the ad
     * @return duration
     */
    public int getDuration() {
        return this._duration;
    }

    /**
     * Sets the duration of the ad
     * @param duration
     */
    public void setDuration(int duration) {
        this._duration = duration;
    }

    /**
     * Returns the media URL for the ad
     * @return media url
     */
    public String getMediaURL() {
        return this._mediaURL;
    }

    /**
     * Sets the media URL
     * @param mediaURL
     */
    public void setMediaURL(String mediaURL) {
        this._mediaURL = mediaURL;
    }

    /**
     * Returns the link for the ad
     * @return link for the ad
     */
    public String getLink() {
        return this._link;
    }

    /**
     * Sets the link for the ad
     * @param link
     */
    public void setLink(String link) {
        this._link = link;
    }
}
