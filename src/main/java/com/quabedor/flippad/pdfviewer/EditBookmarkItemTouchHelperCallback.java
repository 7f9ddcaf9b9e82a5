package com.quabedor.flippad.pdfviewer;

import com.quabedor.flippad.activity.main.EditItemTouchHelperCallback;

/**
 * Drag to reorder the bookmarks, as in My downloads
 */
public class EditBookmarkItemTouchHelperCallback extends EditItemTouchHelperCallback {

    public EditBookmarkItemTouchHelperCallback(BookmarkAdapter adapter) {
        super(adapter);
    }
}
