package com.quabedor.flippad.activity.main;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Change adapter data representation
 */
public class EditItemTouchHelperCallback extends ItemTouchHelper.Callback {


    /**
     * Reference to the Adapter
     */
    private final ItemTouchHelperAdapter mAdapter;

    /**
     * The callback holds no list state of its own; every drag step is forwarded to this adapter.
     */
    public EditItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // A long press on any item starts a drag, so no separate handle is needed to begin a move.
        return true;
    }


    @Override
    public boolean isItemViewSwipeEnabled() {
        // With this false the user cannot start a swipe, whatever swipe flags getMovementFlags
        // reports.
        return false;
    }

    /**
     * Enable 4 directions where items can be dragged
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        //Swiping for dismissing from right to left and viceversa
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        //Drag to move between the 4 possible compass directions
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    /**
     * Everytime a new movement is performed (drop) notify the adapter to perform the needed calculations
     *
     * @param source       The original position
     * @param target       The final position
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // ItemTouchHelper calls this each time the dragged item crosses another, not only on drop.
        // The adapter must move its data before returning, because the next call uses the updated
        // positions.
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    /**
     * No swiping enabled
     */

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }
}
