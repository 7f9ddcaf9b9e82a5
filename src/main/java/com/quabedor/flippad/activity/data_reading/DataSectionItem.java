/*
 * Holds one parsed section: its name, title, color, image, text, article list and local image
 * folder, each exposed through a getter and setter. Implementing Serializable lets sections travel
 * in Intent extras, as a list in the parse broadcast and alone in the article-detail bundle; that
 * only succeeds if each DataArticleItem is itself serializable.
 */
package com.quabedor.flippad.activity.data_reading;

import java.io.Serializable;
import java.util.ArrayList;

public class DataSectionItem implements Serializable {
    private String _title;
    private String _name;
    /**
     * Hex color without a leading '#'; the section tab adapter adds the '#' before parsing.
     */
    private String _color;
    private String _image;
    private String _text;
    private String _localImagesDir;
    private ArrayList<DataArticleItem> _articles;
    /**
     * Arguments come name first, then title, the reverse of the field order; swapping them stores
     * each value in the other field.
     */
    public DataSectionItem(String name, String title, String color, String image, String text, ArrayList<DataArticleItem> articles, String localImagesDir) {
        this._title = title;
        this._name = name;
        this._color = color;
        this._image = image;
        this._text = text;
        this._articles = articles;
        this._localImagesDir = localImagesDir;
    }
    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }
    public String getTitle() {
        return _title;
    }
    public void setTitle(String title) {
        this._title = title;
    }
    public String getColor() {
        return _color;
    }
    public void setColor(String color) {
        this._color = color;
    }
    public String getImage() {
        return _image;
    }
    public void setImage(String image) {
        this._image = image;
    }
    public String getText() {
        return _text;
    }
    public void setText(String text) {
        this._text = text;
    }
    /**
     * Returns the stored list itself, so the article adapter and this section share one list.
     */
    public ArrayList<DataArticleItem> getArticles() {
        return _articles;
    }
    public void setArticles(ArrayList<DataArticleItem> articles) {
        this._articles = articles;
    }
    public String getLocalImageDir() {
        return _localImagesDir;
    }
    public void setLocalImageDir(String _localImagesDir) {
        this._localImagesDir = _localImagesDir;
    }
}
