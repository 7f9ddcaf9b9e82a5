/*
 * Serializable record of one article. It holds display strings for date, author, title, chapo and
 * summary, the names of an image and a summary image, the article's full HTML, and the local
 * directory that holds its images. Because it is Serializable, it can travel inside a section
 * passed as an Intent extra, which is how the detail activity reads it back.
 */
package com.quabedor.flippad.activity.data_reading;

import java.io.Serializable;

public class DataArticleItem implements Serializable{
    private String _title;
    private String _image;
    private String _summaryImage;
    private String _chapo;
    private String _date;
    private String _author;
    private String _summary;
    private String _htmlContent;
    private String _localImagesDir;

    /**
     * The arguments come in a different order from the fields: date and author first, then title,
     * the two images, chapo, summary, HTML and image directory. All are Strings, so swapping two
     * of them still compiles.
     */
    public DataArticleItem(String date, String author,  String title, String image, String summaryImage, String chapo, String summary, String htmlContent, String localImageDir) {
        _title = title;
        _image = image;
        _summaryImage = summaryImage;
        _chapo = chapo;
        _date = date;
        _author = author;
        _summary = summary;
        _htmlContent = htmlContent;
        _localImagesDir = localImageDir;
    }
    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        this._title = title;
    }
    public String getSummaryImage() {
        return _summaryImage;
    }

    public void setSummaryImage(String summaryImage) {
        this._summaryImage = summaryImage;
    }

    public String getChapo() {
        return _chapo;
    }

    public void setChapo(String chapo) {
        this._chapo = chapo;
    }

    public String getImage() {
        return _image;
    }

    public void setImage(String image) {
        this._image = image;
    }
    public String getDate() {
        return _date;
    }

    public void setDate(String date) {
        this._date = date;
    }
    public String getAuthor() {
        return _author;
    }

    public void setAuthor(String author) {
        this._author = author;
    }
    public String getSummary() {
        return _summary;
    }

    public void setSummary(String summary) {
        this._summary = summary;
    }

    public String getHTMLContent() {
        return _htmlContent;
    }

    public void set_htmlContent(String htmlContent) {
        this._htmlContent = htmlContent;
    }

    /**
     * Adapters build image paths as this directory plus "/" plus an image name; for example,
     * "/files/a1" and "pic.jpg" give "/files/a1/pic.jpg".
     */
    public String getLocalImageDir() { return _localImagesDir; }

    public void setLocalImageDir(String localImageDir) {
        this._localImagesDir = localImageDir;
    }
}
