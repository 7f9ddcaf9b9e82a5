/*
 * Shows a toolbar with a close button above a swipeable pager, whose pages GalleryAdapter builds
 * from the folder path and the file list passed in the intent.
 */
package com.quabedor.flippad.activity.pdf;

import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.quabedor.flippad.R;
import com.quabedor.flippad.adapters.GalleryAdapter;

/**
 * Pages through the images named in the "files" extra, found in the folder of the "path" extra.
 */
public class GalleryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity);

        Toolbar toolbar = findViewById(R.id.toolbarGallery);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.close_white_48);
        // The close icon ends the activity.
        toolbar.setNavigationOnClickListener(v -> finish());

        ViewPager viewPager = findViewById(R.id.view_pager);
        // Both extras go straight to the adapter; a missing one reaches it as null.
        viewPager.setAdapter(new GalleryAdapter(this, getIntent().getStringExtra("path"), getIntent().getStringArrayListExtra("files")));
    }
}
