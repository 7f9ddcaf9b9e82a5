/*
 * Adapter that lists a section's articles as cards showing a summary image, an optional date, an
 * uppercased title and a summary. Taps are reported to an OnItemClickListener with the section and
 * the position. Each view holder registers its own receiver for the "ImageDidDownload" broadcast.
 * Binding records the holder's current image name and directory, so when a broadcast names that
 * image, the holder reloads it from disk. The section and articlesList fields are public and are
 * read at bind and click time.
 */
package com.quabedor.flippad.activity.data_reading;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quabedor.flippad.R;

import java.io.File;
import java.util.ArrayList;

public class DataHomeArticleItem extends RecyclerView.Adapter<DataHomeArticleItem.ViewHolder> {
    public DataSectionItem section;
    public ArrayList<DataArticleItem> articlesList = new ArrayList<DataArticleItem>();
    private final OnItemClickListener listener;


    public DataHomeArticleItem(OnItemClickListener listener) {
        // section has not been assigned at this point, so the check fails and articlesList stays
        // empty; rows appear only once the public fields are set.
        if (section != null ) articlesList = section.getArticles();
        this.listener =  listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.data_home_article_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DataArticleItem articleItem = articlesList.get(holder.getBindingAdapterPosition());
        String title = articleItem.getTitle();
        String date = articleItem.getDate();
        String summary = articleItem.getSummary();
        String imageDir = articleItem.getLocalImageDir();
        String url = imageDir + "/" + articleItem.getSummaryImage();
        holder.articleMainImage = articleItem.getSummaryImage();
        // These are saved on the holder for its broadcast receiver, which reloads the image later
        // if the file was not yet on disk at bind time.
        holder.imagesDir = imageDir;

        Log.d("chiasse", articleItem.getLocalImageDir() + "/" + articleItem.getSummaryImage());

        //chargement de l'image
        File image = new File(url);

        Log.d("Crotte", Boolean.toString(image.exists()));
        // An empty image name hides the view. Otherwise the file is decoded; if it is absent or
        // unreadable, decodeFile returns null and the view shows nothing until a download
        // broadcast arrives.
        if (articleItem.getSummaryImage().length() > 0)
        {
            holder.articleImageView.setVisibility(View.VISIBLE);
            Bitmap myBitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
            holder.articleImageView.setImageBitmap(myBitmap);
        }else
        {
            holder.articleImageView.setVisibility(View.GONE);
        }

        // An empty date hides the view so it takes no space, and the text is also cleared so a
        // reused holder shows no stale date.
        if (date.length() > 0) {
            holder.articleDate.setVisibility(View.VISIBLE);
            holder.articleDate.setText(date);
        } else {
            holder.articleDate.setText("");
            holder.articleDate.setVisibility(View.GONE);
        }

        holder.articleTitleView.setText(title.toUpperCase());
        holder.articleSummaryView.setText(summary);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so inserts or removals after binding still
                // report the current index.
                listener.onItemClick(section, holder.getBindingAdapterPosition());

            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return articlesList.size();
    }


    /////////////////////////
// ViewHolder //////////////



    public static class ViewHolder extends RecyclerView.ViewHolder {

        private String articleMainImage;
        private String imagesDir;
        private final TextView articleTitleView;
        private final TextView articleDate;
        private final TextView articleSummaryView;
        private final ImageView articleImageView;

        private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("ImageDidDownload"))
                {
                    Bundle bundle = intent.getExtras();
                    // Each bind changes articleMainImage, so only a holder that currently shows
                    // the downloaded image redraws.
                    if (bundle != null && bundle.getString("image").equals(articleMainImage))
                    {
                        String url = imagesDir + "/" + articleMainImage;
                        File image = new File(url);
                        if (articleMainImage.length() > 0) {
                            articleImageView.setVisibility(View.VISIBLE);
                            Bitmap myBitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
                            articleImageView.setImageBitmap(myBitmap);
                        }else
                        {
                            articleImageView.setVisibility(View.GONE);
                        }
                    }

                }
            }
        };

        public ViewHolder(View itemView) {
            super(itemView);
            this.articleTitleView = (TextView) itemView.findViewById(R.id.articleTitle);
            this.articleDate = (TextView) itemView.findViewById(R.id.articleDate);
            this.articleSummaryView = (TextView) itemView.findViewById(R.id.articleSummary);
            this.articleImageView = (ImageView) itemView.findViewById(R.id.articleImageView);
            // Each holder registers its own receiver on its own context, so every holder that has
            // been created listens independently.
            itemView.getContext().registerReceiver(receiver, new IntentFilter("ImageDidDownload"), Context.RECEIVER_EXPORTED);
        }
    }


    public interface OnItemClickListener {
        void onItemClick(DataSectionItem section, int position);
    }

}
