/*
 * Fills a card for each feed item with its title, a plain-text summary, a formatted date and the
 * first image in its content. Binding clears the card and shows a spinner, then a background task
 * reads the item, downloads the image into FeedImages under the app's files directory if it is not
 * already cached, and decodes it. The results are posted back to the main thread and applied only
 * if the holder still shows the same position, with a fade-in. The cached files are the ones
 * CardViewFeedDetail looks for when it builds detail pages. Taps are passed to the
 * OnItemClickListener along with the bound item.
 */
package com.quabedor.flippad.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quabedor.flippad.R;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;
import com.quabedor.flippad.database.FeedItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardViewFeedItem extends RecyclerView.Adapter<CardViewFeedItem.ViewHolder> {
    /**
     * Read by getItemCount and looked up on each bind, so changes to it need a matching notify
     * call on the adapter.
     */
    public List<FeedItem> feedList;
    /**
     * Called on the main thread for every card tap, with the item bound to that card.
     */
    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(FeedItem item);
    }


    public CardViewFeedItem(List<FeedItem> tempList, HomeActivityMultiBottomBar act, OnItemClickListener listener) {
        this.feedList = tempList;
        this.listener = listener;

    }

    @Override
    public CardViewFeedItem.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_item, parent, false);

        return new CardViewFeedItem.ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView itemTitleTextView;
        private TextView itemSummaryTextView;
        private TextView itemDateTextView;
        private ImageView imageView;
        private View containerView;
        private ProgressBar spinner;

        public ViewHolder(View v) {
            super(v);

            itemTitleTextView = (TextView) v.findViewById(R.id.title_view);
            itemSummaryTextView = (TextView) v.findViewById(R.id.summary_view);
            itemDateTextView = (TextView) v.findViewById(R.id.date_view);
            imageView = (ImageView) v.findViewById(R.id.image_view);
            containerView = v.findViewById(R.id.container_view);
            spinner = (ProgressBar) v.findViewById(R.id.spinner);
        }
    }

    @Override
    public void onBindViewHolder(CardViewFeedItem.ViewHolder holder, final int position) {

        // A recycled holder still shows its previous item, so the text and image are cleared and
        // the card is hidden until the new data fades in.
        holder.itemTitleTextView.setText("");
        holder.itemSummaryTextView.setText("");
        holder.itemDateTextView.setText("");
        holder.containerView.setVisibility(View.INVISIBLE);

        holder.spinner.setVisibility(View.VISIBLE);
        holder.imageView.setImageBitmap(null);
        // Captured as final so the background task and the click listener both use the item bound
        // here.
        final FeedItem item = feedList.get(holder.getAdapterPosition());

        // Runs off the main thread on AsyncTask's default executor, which runs tasks one at a
        // time, so image downloads for different cards queue behind each other.
        AsyncTask.execute(new Runnable() {
            // These fields carry the results from the background run to the main-thread runnable
            // posted at its end.
            String title;
            String summary;
            String dateString;
            File output;
            Bitmap img;

            @Override
            public void run() {

                title = item.getTitle();
                summary = item.getEncodedContent();
                dateString = item.getDate();

                String imgPath = HomeActivityMultiBottomBar.getInstance().getFilesDir().toString();

                File imgDir = new File(imgPath, "FeedImages");

                if (!imgDir.exists()) {
                    imgDir.mkdirs();
                }


                // Null when the content has no img tag; output then stays null and the card gets
                // no image.
                String element = getMainImageForItem(item);

                // items without an image show only their text
                if (element != null) {

                    // The cache file is named after the last path segment of the URL. For a URL
                    // ending in "/uploads/pic.jpg" this is FeedImages/pic.jpg, so images from
                    // different paths with the same name share one file.
                    String fileName = element.substring(element.lastIndexOf('/') + 1);

                    output = new File(imgDir, fileName);

                    // download from web

                    if (!output.exists()) {


                        // Downloads only on a cache miss; an existing file is reused without
                        // checking whether it matches the URL.
                        try {
                            URL url = new URL(element);
                            url.openConnection();

                            // Reads through an 8192-byte buffered stream and writes to the file in
                            // 1024-byte chunks until read returns -1.
                            InputStream bis = new BufferedInputStream(url.openStream(), 8192);

                            String outputFileName = element.substring(element.lastIndexOf('/') + 1);

                            output = new File(imgDir, outputFileName);
                            FileOutputStream fos = new FileOutputStream(output.getPath());
                            byte data[] = new byte[1024];
                            int count;
                            while ((count = bis.read(data)) != -1) {

                                fos.write(data, 0, count);
                            }

                            System.out.println(outputFileName + "did write");

                            fos.flush();
                            //Close streams
                            fos.close();
                            bis.close();

                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Deletes a partly written file so that a later bind sees no file and
                            // tries the download again, instead of decoding a truncated image.
                            output.delete();
                        }
                    }
                }


                // decodeFile returns null for a file it cannot decode, which leaves the image view
                // empty.
                if (output != null && output.exists()) {

                    img = BitmapFactory.decodeFile(output.getPath());

                }

                // Views may only be changed on the main thread, so the results are posted to the
                // main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        // Drops stale results. Example: a holder bound at position 5 and then
                        // rebound at position 12 before this runs has adapter position 12, which
                        // is not 5, so this card is left to the newer task.
                        if (holder.getAdapterPosition() == position) {
                            holder.itemTitleTextView.setText(title);
                            holder.itemSummaryTextView.setText(stripHtml(summary));
                            holder.itemDateTextView.setText(formattedDate(dateString));
                            holder.imageView.setImageBitmap(img);
                            // Same 250 ms fade as the detail pages; its start callback shows the
                            // card and hides the spinner.
                            AlphaAnimation a = new AlphaAnimation(0f, 1f);
                            a.setDuration(250);
                            a.setStartOffset(0);
                            a.setFillAfter(true);
                            a.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    holder.containerView.setVisibility(View.VISIBLE);
                                    holder.spinner.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });


                            holder.containerView.startAnimation(a);
                        }

                    }
                });
            }
        });


        // Set again on every bind, so a recycled holder reports the item it currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return feedList.size();
    }

    /**
     * Parses a date in the form "EEE, dd MMM yyyy hh:mm:ss Z" with English names and GMT, then
     * formats it as day, short month and year in the app's current locale. A null or unparseable
     * date gives an empty string.
     */
    private String formattedDate(String date) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm:ss Z", Locale.ENGLISH);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        HomeActivityMultiBottomBar currentHomeBottomBarActivity = HomeActivityMultiBottomBar.getInstance();
        try {
            Date formattedDate = dateFormatter.parse(date == null ? "" : date);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", currentHomeBottomBarActivity.getResources().getConfiguration().locale);
            return dateFormat.format(formattedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    private CharSequence stripHtml(String summary) {
        // Converts the HTML to text, then turns newlines, non-breaking spaces, object-replacement
        // characters left by images, tabs and carriage returns into spaces. Runs of two or more
        // whitespace characters collapse to one, and the result is trimmed, so
        // "<p>A&nbsp;&nbsp;B</p>" becomes "A B".
        return Html.fromHtml(summary).toString().replace('\n', ' ').replace('\u00A0', ' ').replace('\uFFFC', ' ').replace('\t', ' ').replace('\r', ' ').replaceAll("\\s{2,}", " ").trim();
    }

    /**
     * Returns the src of the first img tag in the content, or null if there is none.
     * CardViewFeedDetail drops this same first image from the detail page.
     */
    private String getMainImageForItem(FeedItem item) {

        String itemContent = item.getEncodedContent();

        final Pattern imgPattern = Pattern.compile("(?i)<img[^>]+?src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
        final Matcher imgMatcher = imgPattern.matcher(itemContent);

        if (imgMatcher.find()) {

            return imgMatcher.group(1);

        }

        return null;

    }
}
