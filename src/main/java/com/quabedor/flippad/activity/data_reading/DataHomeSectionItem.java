/*
 * Drives the horizontal strip of section tabs: each row shows a section's name in capitals over an
 * underline in that section's color. One selected position is kept. The selected row shows the
 * underline and white text, and the other rows hide the underline and use light gray text. A tap
 * moves the selection, redraws only the old and new rows, and passes the tapped section to the
 * listener given at construction.
 */
package com.quabedor.flippad.activity.data_reading;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quabedor.flippad.R;

import java.util.ArrayList;

public class DataHomeSectionItem extends RecyclerView.Adapter<DataHomeSectionItem.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(DataSectionItem item);
    }

    private final OnItemClickListener listener;

    /**
     * Both start at 0, so the first section is highlighted before any tap; lastItemSelectedPos
     * records which row must be redrawn when the selection moves.
     */
    int selectedItemPos = 0;
    int lastItemSelectedPos = 0;

    /**
     * Public so the owner can swap in a new list and then call notifyDataSetChanged itself.
     */
    public ArrayList<DataSectionItem> sectionsList;

    private final BroadcastReceiver sectionSelected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
    public DataHomeSectionItem(ArrayList<DataSectionItem> sectionsList, DataHomeViewController context, OnItemClickListener listener) {
        this.sectionsList = sectionsList;
        this.listener = listener;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.data_home_section_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DataSectionItem section = sectionsList.get(holder.getAdapterPosition());
        String sectionName = section.getName();
        // Colors are stored without the leading '#', so "FF8800" becomes "#FF8800";
        // Color.parseColor throws IllegalArgumentException if the stored text is not a valid
        // color.
        String sectionColor = "#" + section.getColor();
        holder.sectionTitleTextView.setText(sectionName.toUpperCase());
        holder.line.setBackgroundColor(Color.parseColor(sectionColor));

        if(position == selectedItemPos){
            holder.line.setVisibility(View.VISIBLE);
            holder.sectionTitleTextView.setTextColor(Color.WHITE);
        } else {
            // INVISIBLE rather than GONE keeps the line's space, so selected and unselected rows
            // stay the same height.
            holder.line.setVisibility(View.INVISIBLE);
            holder.sectionTitleTextView.setTextColor(Color.LTGRAY);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old row is redrawn before lastItemSelectedPos is overwritten: tapping row 3
                // while row 1 is selected redraws row 1 unhighlighted, sets last to 3, then
                // redraws row 3 highlighted; tapping the selected row just redraws it twice.
                selectedItemPos = holder.getAdapterPosition();
                notifyItemChanged(lastItemSelectedPos);
                lastItemSelectedPos = selectedItemPos;
                notifyItemChanged(selectedItemPos);

                // Passes the section captured when this row was bound.
                listener.onItemClick(section);
            }
        });
    }

    @Override
    public int getItemCount() {
        return sectionsList.size();
    }
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView sectionTitleTextView;
        private final View line;

        public ViewHolder(View view) {
            super(view);
            sectionTitleTextView = view.findViewById(R.id.sectionTitle);
            line = view.findViewById(R.id.lineView);
        }
    }
}
