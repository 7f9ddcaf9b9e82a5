package com.quabedor.flippad.activity.main;

/**
 * Interface to perform initial actions for dragging and dropping
 */
public interface ItemTouchHelperAdapter {

    /**
     * Both positions are adapter positions taken during a drag.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * Position of the item to remove from the data.
     */
    void onItemDismiss(int position);
}
