/*
 * Holds one feed entry as five strings: title, date, encoded content, link and category. Each
 * field has a getter and a setter, and nothing is parsed, checked or decoded, so every value, null
 * included, comes back exactly as it was stored.
 */
package com.quabedor.flippad.database;

import java.io.Serializable;

/**
 * Implementing Serializable lets the item be written with Java serialization; every field is a
 * String, so the whole object can be written.
 */
public class FeedItem implements Serializable {
    private String _title;
    private String _date;
    /**
     * Kept exactly as received; this class never decodes it.
     */
    private String _encodedContent;
    private String _link;
    private String _category;

    public FeedItem(String title, String date,
                    String encodedContent, String link, String category) {
        this._title = title;
        this._date = date;
        this._encodedContent = encodedContent;
        this._link = link;
        this._category = category;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        this._title = title;
    }

    public String getDate() {
        return _date;
    }

    public void setDate(String date) {
        this._date = date;
    }

    public String getEncodedContent() {
        return _encodedContent;
    }

    public void setEncodedContent(String encodedContent) {
        this._encodedContent = encodedContent;
    }

    public String getLink() {
        return _link;
    }

    public void setLink(String link) {
        this._link = link;
    }

    public String getCategory() {
        return _category;
    }

    public void setCategory(String category) {
        this._category = category;
    }
}
