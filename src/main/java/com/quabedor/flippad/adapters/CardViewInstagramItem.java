/*
 * Lists post thumbnails: each bind clears the old bitmap, shows a spinner, and loads the image
 * from the InstaImages cache folder under the home activity's files directory, downloading it
 * first when absent, then fades it in on the main thread. A tap on a cell passes its bound item to
 * the listener given to the constructor. Binds need the home activity's getInstance() to return a
 * live activity, since the cache folder comes from it.
 */
package com.quabedor.flippad.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.quabedor.flippad.R;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;
import com.quabedor.flippad.database.InstagramItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class CardViewInstagramItem extends RecyclerView.Adapter<CardViewInstagramItem.ViewHolder> {

    /**
     * Public, so callers can change the list in place; getItemCount and binds read it each time.
     */
    public List<InstagramItem> feedList;
    private final OnItemClickListener listener;


    /**
     * Receives the item under a tapped cell; the adapter itself does no navigation.
     */
    public interface OnItemClickListener {
        void onItemClick(InstagramItem item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private ProgressBar spinner;

        public ViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.image_view);
            spinner = (ProgressBar) view.findViewById(R.id.spinner);
        }
    }

    /**
     * The activity argument is not stored; only the list and listener are kept, and the listener
     * must be non-null because clicks call it directly.
     */
    public CardViewInstagramItem(List<InstagramItem> feedList, HomeActivityMultiBottomBar homeActivityMultiBottomBar, OnItemClickListener listener) {
        this.feedList = feedList;
        this.listener = listener;

    }

    @Override
    public CardViewInstagramItem.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.instagram_item, parent, false);
        return new CardViewInstagramItem.ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(final CardViewInstagramItem.ViewHolder holder, final int position) {
        holder.spinner.setVisibility(View.VISIBLE);
        // A recycled cell would otherwise show its previous thumbnail until the new one is
        // decoded.
        holder.imageView.setImageBitmap(null);
        final InstagramItem item = feedList.get(holder.getAdapterPosition());

        AsyncTask.execute(new Runnable() {
            String imageURL = item.getImageURL();
            File output;
            Bitmap img;

            @Override
            public void run() {
                // Same folder and naming as the detail adapter, so an image cached here is reused
                // there without another download.
                String folderPath = HomeActivityMultiBottomBar.getInstance().getFilesDir().toString();
                File dir = new File(folderPath, "InstaImages");
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // The cached file is named after the last URL segment, e.g. ".../p/abc.jpg" gives
                // abc.jpg.
                String file = imageURL.substring(imageURL.lastIndexOf('/') + 1);
                output = new File(dir, file);

                // A file that already exists counts as complete and is decoded directly.
                if (!output.exists()) {

                    try {
                        URL url = new URL(imageURL);
                        url.openConnection();
                        InputStream input = new BufferedInputStream(url.openStream(), 8192);
                        String newFile = imageURL.substring(imageURL.lastIndexOf('/') + 1);
                        output = new File(dir, newFile);

                        FileOutputStream os = new FileOutputStream(output.getPath());

                        byte[] data = new byte[1024];

                        int count;
                        while ((count = input.read(data)) != -1) {
                            os.write(data, 0, count);
                        }

                        System.out.println(newFile + "did write");

                        os.flush();

                        os.close();
                        input.close();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Removes a partial download so a later bind retries it.
                        output.delete();
                    }

                }
                // img stays null when nothing was saved, so the cell is cleared and its spinner
                // still hides when the fade starts.
                if (output.exists()) {
                    img = BitmapFactory.decodeFile(output.getPath());
                }


                // View changes have to run on the main thread, so the result is posted to the main
                // looper.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only show the image if the holder still shows the same item
                        if (holder.getAdapterPosition() == position) {
                            holder.imageView.setImageBitmap(img);
                            final AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
                            alphaAnim.setDuration(250);
                            alphaAnim.setStartOffset(0);
                            alphaAnim.setFillAfter(true);
                            alphaAnim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    holder.spinner.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });

                            holder.imageView.startAnimation(alphaAnim);
                        }
                    }
                });
            }
        });


        // The listener is set again on every bind so a recycled cell always reports the item it
        // currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(item);
            }
        });

    }

    @Override
    public int getItemCount() {
        return feedList.size();
    }

}
