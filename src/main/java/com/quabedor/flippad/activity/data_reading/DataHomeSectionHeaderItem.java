/*
 * Single-row adapter that shows a section header above the article list: the section image loaded
 * from its local directory, the uppercased title and the section text. An empty title or text
 * hides the matching view. A null section leaves both strings empty, so both text views are
 * hidden.
 */
package com.quabedor.flippad.activity.data_reading;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

public class DataHomeSectionHeaderItem extends RecyclerView.Adapter<DataHomeSectionHeaderItem.ViewHolder> {
    public DataSectionItem section;

    public DataHomeSectionHeaderItem(DataSectionItem section, DataHomeViewController vc) {
        this.section = section;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.data_home_section_header, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String title = "";
        String text = "";
        if (section != null) {
            title = section.getTitle();
            text = section.getText();
            // The path is the directory plus "/" plus the image name; for example, "/files/s1" and
            // "head.png" give "/files/s1/head.png". The bitmap is set only when the file exists;
            // otherwise the image view keeps whatever it already shows.
            String image = section.getLocalImageDir() + "/" + section.getImage();
            File imageFile = new File (image);
            Log.d("Chiasse", image);
            if (imageFile.exists()) {
                Log.d("Chiasse", "image exists");
                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                holder.sectionImage.setImageBitmap(bitmap);
            }
        }

        // Clearing the text as well as hiding the view keeps a rebound holder from showing an old
        // title.
        if (title.length() > 0) {
            holder.sectionTitleView.setVisibility(View.VISIBLE);
            holder.sectionTitleView.setText(title.toUpperCase());
        } else {
            holder.sectionTitleView.setText("");
            holder.sectionTitleView.setVisibility(View.GONE);
        }
        if (text.length() > 0) {
            holder.sectionTextView.setVisibility(View.VISIBLE);
            holder.sectionTextView.setText(text);
        } else {
            holder.sectionTextView.setText("");
            holder.sectionTextView.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        // There is always exactly one row, even when section is null, in which case the row
        // renders with both text views hidden.
        return 1;
    }



    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView sectionTitleView;
        private final ImageView sectionImage;

        private final TextView sectionTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.sectionTitleView = (TextView) itemView.findViewById(R.id.sectionHeaderTitle);
            this.sectionImage = (ImageView) itemView.findViewById(R.id.sectionHeaderImageView);
            this.sectionTextView = (TextView) itemView.findViewById(R.id.sectionHeaderText);
        }
    }

}
