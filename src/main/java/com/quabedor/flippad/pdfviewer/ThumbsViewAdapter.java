/*
 * Binding and rendering meet only through the thumb files: the constructor starts one worker
 * thread that writes any absent or stale thumbnail and posts a main-thread refresh, while binding
 * shows whatever file exists and a loader otherwise. A page's image therefore appears when its
 * post runs notifyItemChanged. Detaching from the RecyclerView interrupts the worker.
 */
package com.quabedor.flippad.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quabedor.flippad.R;
import com.quabedor.flippad.pdfviewer.util.Constants;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The strip of pages after the cover: position p shows page index p + 1. Images are the thumb-N
 * files of the issue folder (N = page index + 1), rendered from fd on a background thread when
 * missing or older than the pdf; thumb-1, the cover, goes to the reader's cover button.
 */
public class ThumbsViewAdapter extends RecyclerView.Adapter<ThumbsViewAdapter.MyRecyclerHolder> {

    /**
     * Adapter position whose selection line is visible; the starting -1 matches no position, so
     * nothing is marked until a caller sets it and rebinds.
     */
    public int selectedPosition = -1;
    private final int pageCount;
    private final String resourcesPath;
    private final OnItemClickListener listener;
    private final Thread thumbsThread;

    public ThumbsViewAdapter(Context context, ParcelFileDescriptor fd, int pageCount, String resourcesPath, File pdf,
                             PDFReaderActivity act, OnItemClickListener listener) {
        this.pageCount = pageCount;
        this.resourcesPath = resourcesPath;
        this.listener = listener;

        Handler handler = new Handler(Looper.getMainLooper());
        PdfiumCore core = new PdfiumCore(context);
        // Pages are visited in order from the cover, so earlier pages are ready first.
        thumbsThread = new Thread(() -> {
            try {
                PdfDocument doc = core.newDocument(fd, null);
                for (int page = 0; page < pageCount && !Thread.interrupted(); page++) {
                    File file = thumbFile(page);
                    // A thumbnail at least as new as the pdf is kept, while a pdf replaced later
                    // makes every thumbnail render again.
                    if (file.exists() && file.lastModified() >= pdf.lastModified()) continue;

                    Size size = core.getPageSize(doc, page);
                    // Thumbnail pixels are the page size times THUMBNAIL_RATIO, each side rounded
                    // on its own.
                    Bitmap bitmap = Bitmap.createBitmap(Math.round(size.getWidth() * Constants.THUMBNAIL_RATIO),
                            Math.round(size.getHeight() * Constants.THUMBNAIL_RATIO), Bitmap.Config.ARGB_8888);
                    core.renderPageBitmap(doc, bitmap, page, 0, 0, bitmap.getWidth(), bitmap.getHeight(), false);
                    // Written aside then renamed, so a reader never decodes half a file.
                    File part = new File(file.getPath() + ".part");
                    try (FileOutputStream out = new FileOutputStream(part)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                    }
                    // The rename replaces the old stale thumbnail in one step.
                    part.renameTo(file);

                    // The lambda needs an effectively final copy of the loop counter.
                    final int thumbPage = page;
                    // Views and notifyItemChanged must be touched on the main thread; page index p
                    // maps back to adapter position p - 1.
                    handler.post(() -> {
                        if (thumbPage == 0) act.thumbCoverImageView.setImageBitmap(bitmap);
                        else notifyItemChanged(thumbPage - 1);
                    });
                }
                core.closeDocument(doc);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        thumbsThread.start();
    }

    private File thumbFile(int page) {
        return new File(resourcesPath, "thumb-" + (page + 1));
    }

    @NonNull
    @Override
    public MyRecyclerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyRecyclerHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.reader_thumbs_cardview, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyRecyclerHolder holder, int position) {
        // Position 0 is page index 1, file thumb-2, and label "2".
        File file = thumbFile(position + 1);
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        holder.imageView.setImageBitmap(bitmap);
        holder.loader.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
        holder.pageLabel.setText(Integer.toString(position + 2));
        holder.setSelected(position == selectedPosition);
        // The position is read at click time, since the holder may have been rebound since this
        // bind; adding 1 gives the page index.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(holder.getAdapterPosition() + 1));
    }

    @Override
    public int getItemCount() {
        // The cover has no item, so a document of zero or one page gives an empty strip.
        return Math.max(pageCount - 1, 0);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // The worker checks interruption only between pages, so the page in progress is still
        // written.
        thumbsThread.interrupt();
    }

    public interface OnItemClickListener {
        /**
         * item is the zero-based page index.
         */
        void onItemClick(Integer item);
    }

    public class MyRecyclerHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final View loader, selectionLine;
        private final TextView pageLabel;

        MyRecyclerHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.pageThumbImageView);
            loader = itemView.findViewById(R.id.thumbnailloader);
            selectionLine = itemView.findViewById(R.id.selectionLine);
            pageLabel = itemView.findViewById(R.id.page_index_label);
        }

        public void setSelected(boolean selected) {
            selectionLine.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
