/*
 * Shows image files from one folder, one per ViewPager page. Each page is inflated on demand and
 * loaded through Universal Image Loader from a file: URI, using options for loading and failure
 * images and for memory and disk caching. Pages are added to the pager in instantiateItem and
 * removed in destroyItem, and the returned view is itself the key that isViewFromObject compares
 * against.
 */
package com.quabedor.flippad.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quabedor.flippad.R;

import java.io.File;
import java.util.ArrayList;

public class GalleryAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<String> files;
    private String path;
    private LayoutInflater inflater;
    private DisplayImageOptions options;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    private String file;

    public GalleryAdapter(Context context, String path, ArrayList<String> files) {
        this.context = context;
        this.files = files;
        // Plus signs in the folder path become %20. For example, "my+dir" becomes "my%20dir".
        this.path = path.replace("+", "%20");

        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.cover_loading)
                .showImageForEmptyUri(R.drawable.cover_notfound).showImageOnFail(R.drawable.cover_notfound).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public int getCount() {
        return files == null ? 0 : files.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The row layout's root must be a RelativeLayout. The same cast appears in destroyItem.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.activity_gallery_row, container, false);
        final ImageView imageView = (ImageView) view.findViewById(R.id.gallery_imageview);

        String image = "file:" + File.separator + File.separator + path + File.separator + files.get(position);

        imageLoader.displayImage(image, imageView, options);
        ((ViewPager) container).addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }
}
