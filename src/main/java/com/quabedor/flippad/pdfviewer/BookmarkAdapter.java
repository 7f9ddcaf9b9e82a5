/*
 * Shows bookmarked pages as RecyclerView rows, each labelled "page N" with a thumbnail file from
 * resourcesPath. A tap reports the page through the listener. A long press reports it, starts a
 * drag and enters an edit mode that shows shaking delete buttons on every row. Drag moves and
 * deletions change the bookmarks list in place, and each change is saved through the activity's
 * saveBookmarks.
 */
package com.quabedor.flippad.pdfviewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.quabedor.flippad.R;
import com.quabedor.flippad.activity.main.ItemTouchHelperAdapter;
import com.quabedor.flippad.activity.main.OnStartDragListener;

import java.io.File;
import java.util.Collections;
import java.util.List;

class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.ViewHolder> implements ItemTouchHelperAdapter {

    private final OnItemClickListener listener;
    private final OnStartDragListener mDragStartListener;
    /**
     * Zero-based page indexes in display order; the list passed to the constructor is used
     * directly, so the activity sees every change.
     */
    public List<Integer> bookmarks;
    /**
     * Set by a long press and cleared by the next tap; read on every bind to choose the row's
     * look.
     */
    public boolean isEditing = false;
    private PDFReaderActivity mAct;
    private int rowLayout;
    /**
     * Directory holding the thumb-N image files.
     */
    private String resourcesPath;

    public BookmarkAdapter(List<Integer> bookmarks, int rowLayout, PDFReaderActivity act, String resourcesPath, OnItemClickListener listener, OnStartDragListener dragstartlistener) {
        this.listener = listener;
        this.bookmarks = bookmarks;
        mDragStartListener = dragstartlistener;
        this.mAct = act;
        this.rowLayout = rowLayout;
        this.resourcesPath = resourcesPath;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(rowLayout, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Saved so reloadThumb can look up which page this row shows.
        holder.position = position;
        // Indexes are zero-based, so index 4 is shown as "page 5".
        String text = "page " + Integer.toString(bookmarks.get(holder.getAdapterPosition())+1);
        holder.itemTitleTextView.setText(text);
        // Clears any image left from the row's previous use before a thumbnail is loaded.
        holder.imageView.setImageBitmap(null);

        if (isEditing == true){
            holder.deleteButton.setVisibility(View.VISIBLE);
            Animation shake = AnimationUtils.loadAnimation(mAct, R.anim.shake);
            holder.container.startAnimation(shake);
        } else {
            holder.deleteButton.setVisibility(View.INVISIBLE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap in edit mode only leaves edit mode and rebinds all rows to hide the delete
                // buttons; it does not open the page.
                if (isEditing == true) {
                    isEditing = false;
                    notifyDataSetChanged();
                } else{
                    listener.onItemClick(bookmarks.get(holder.getAdapterPosition()));
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (isEditing == false) {
                    listener.onItemLongClick(bookmarks.get(holder.getAdapterPosition()));
                    mDragStartListener.onStartDrag(holder);
                    isEditing = true;
                    // The default three-argument bind ignores the payload and performs a full
                    // bind, so every row rebinds and shows its delete button.
                    notifyItemRangeChanged(0, getItemCount(), true);
                }
                // Returning true consumes the press, so no tap is delivered after it.
                return true;
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes from the list before notifying, so the save and the view both see the
                // shortened list.
                bookmarks.remove(holder.getAdapterPosition());
                mAct.saveBookmarks();
                notifyItemRemoved(holder.getAdapterPosition());
            }
        });

        holder.reloadThumb();
    }

    @Override
    public int getItemCount() {
        return bookmarks.size();
    }

    public interface OnItemClickListener {
        void onItemClick(Integer item);
        void onItemLongClick(Integer item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView itemTitleTextView;
        private ImageView imageView;
        public Bitmap bitmap;
        public ConstraintLayout container;
        public AppCompatImageButton deleteButton;
        /**
         * Last bound position, set by onBindViewHolder; reloadThumb depends on it being set first.
         */
        public Integer position;

        public ViewHolder(View itemView) {
            super(itemView);

            itemTitleTextView = (TextView) itemView.findViewById(R.id.title_view);
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            deleteButton = (AppCompatImageButton) itemView.findViewById(R.id.deleteButton);
            container = (ConstraintLayout) itemView.findViewById(R.id.container);
        }

        public void reloadThumb(){
            // Thumbnail names are one-based with no extension: index 4 reads "thumb-5".
            File file = new File(resourcesPath, "thumb-" + Integer.toString(bookmarks.get(position)+1));
            if (file.exists()) {
                if (bitmap != null) {
                    // Recycles the previous bitmap to free its memory before a new one replaces
                    // it.
                    bitmap.recycle();
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if (bitmap != null) {
                    this.imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Positions outside the list are ignored, yet true is still returned.
        if ((fromPosition < bookmarks.size()) && (toPosition < bookmarks.size())) {
            // Adjacent swaps shift the items in between by one: moving 0 to 3 in [a,b,c,d] gives
            // [b,c,d,a].
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(bookmarks, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(bookmarks, i, i - 1);
                }
            }
            // Saves after every single move step, so a long drag saves once per step.
            mAct.saveBookmarks();
            notifyItemMoved(fromPosition, toPosition);
        }
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        notifyItemRemoved(position);
    }
}
