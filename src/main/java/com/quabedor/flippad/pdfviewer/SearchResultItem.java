package com.quabedor.flippad.pdfviewer;

public class SearchResultItem {
    private final String text;
    private final Integer page;

    /**
     * text is the HTML snippet of the matches, page the zero-based page index.
     */
    public SearchResultItem(String text, Integer page) {
        this.text = text;
        this.page = page;
    }

    public String getText() {
        return text;
    }

    /**
     * The one-based page number, as the results list shows it.
     */
    public String getPage() {
        return Integer.toString(page + 1);
    }
}
