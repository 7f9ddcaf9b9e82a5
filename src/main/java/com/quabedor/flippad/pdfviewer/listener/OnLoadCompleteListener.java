/*
 * Callback for the end of loading, given nbPages as an int.
 */
package com.quabedor.flippad.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
