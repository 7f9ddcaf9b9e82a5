/*
 * Callback a list row uses to ask that a drag of its view holder begin.
 */
package com.quabedor.flippad.activity.main;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
