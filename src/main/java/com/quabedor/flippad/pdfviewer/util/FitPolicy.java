package com.quabedor.flippad.pdfviewer.util;

/**
 * Chooses which page dimension is scaled to match the view.
 */
public enum FitPolicy {

    /**
     * Fit the width of the page to the width of the view
     */
    WIDTH,

    /**
     * Fit the height of the page to the height of the view
     */
    HEIGHT,

    /**
     * Fit the entire page into the view bounds
     */
    BOTH
}
