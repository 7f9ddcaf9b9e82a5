package com.quabedor.flippad.pdfviewer.util;

/**
 * Placement of a document smaller than the view.
 */
public enum SnapEdge {
    /**
     * Snap the smaller document to the left
     */
    START,

    /**
     * Snap the smaller document to the center
     */
    CENTER,

    /**
     * Snap the smaller document to the right
     */
    END,

    /**
     * Don't apply any snapping rules
     */
    NONE
}
