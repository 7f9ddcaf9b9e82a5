/*
 * Holds one image post as five strings: an id, a date, an image URL, a link and a caption, each
 * with a getter and a setter. Nothing is validated or parsed, so null or malformed values are
 * stored and returned unchanged.
 */
package com.quabedor.flippad.database;

/**
 * Unlike FeedItem, this class does not implement Serializable, so Java serialization rejects it
 * with NotSerializableException.
 */
public class InstagramItem{
    private String _id;
    private String _date;
    private String _imageURL;
    private String _link;
    private String _caption;

    public InstagramItem(String id, String date,
                         String imageURL, String link, String caption) {
        this._id = id;
        this._date = date;
        this._imageURL = imageURL;
        this._link = link;
        this._caption = caption;
    }

    public String getID() {
        return _id;
    }

    public void setID(String id) {
        this._id = id;
    }

    public String getDate() {
        return _date;
    }

    public void setDate(String date) {
        this._date = date;
    }

    public String getImageURL() {
        return _imageURL;
    }

    public void setImageURL(String imageURL) {
        this._imageURL = imageURL;
    }

    public String getLink() {
        return _link;
    }

    public void setLink(String link) {
        this._link = link;
    }

    public String getCaption() {
        return _caption;
    }

    public void setCaption(String caption) {
        this._caption = caption;
    }
}
