/*
 * Shows one post per page in a recycler list. Each bind downloads the post image into an
 * app-private cache folder on a background thread, decodes it and fades it in on the main thread,
 * and loads the caption into a WebView as HTML with tag and mention links. Link taps in the
 * WebView open either the gallery screen, for "open:" URLs, or a separate web view screen. Every
 * holder registers a page-change receiver that scrolls pages other than the current one back to
 * the top. Holders read the activity field, so the constructor must have set it before the list
 * creates any holder.
 */
package com.quabedor.flippad.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import com.quabedor.flippad.R;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;
import com.quabedor.flippad.activity.main.multi.InstagramItemDetailActivity;
import com.quabedor.flippad.activity.pdf.GalleryActivity;
import com.quabedor.flippad.activity.pdf.LinkWebView;
import com.quabedor.flippad.database.InstagramItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * The adapter keeps the list reference it was given, so item count and lookups follow later
 * changes to that list.
 */
public class CardViewInstagramDetail extends RecyclerView.Adapter<CardViewInstagramDetail.ViewHolder> {

    private List<InstagramItem> feedList;
    private InstagramItemDetailActivity mAct;
    private int galleryColumnNumber;
    private boolean isDevicePhone;
    // Each holder's page-change receiver, released when the adapter leaves its list.
    private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

    public class ViewHolder extends RecyclerView.ViewHolder {
        private WebView wv;
        private ProgressBar spinner;
        private ImageView imageView;
        private ScrollView container;
        /**
         * Position of the last bind; the page-change receiver compares broadcasts against it to
         * decide whether this page is off screen.
         */
        int pos;

        /**
         * Sizes the screen in dp, registers this holder's receiver with the application context,
         * and installs a WebView client that fades content in and routes link taps elsewhere.
         */
        public ViewHolder(View view) {
            super(view);
            wv = view.findViewById(R.id.feed_detail_webview);
            wv.getSettings().setJavaScriptEnabled(true);
            spinner = (ProgressBar) view.findViewById(R.id.spinner);
            imageView = view.findViewById(R.id.imageView);
            DisplayMetrics dm = new DisplayMetrics();
            mAct.getWindowManager().getDefaultDisplay().getMetrics(dm);

            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            float dens = dm.density;
            float screenWidthDp = screenWidth / dens;
            float screenHeightDp = screenHeight / dens;
            float smallestWidth = Math.min(screenWidthDp, screenHeightDp);
            container = (ScrollView) view.findViewById(R.id.container);
            // The receiver field is declared below, but field initializers run before the
            // constructor body, so it is already set here; the application context keeps it
            // registered until the adapter is detached.
            mAct.getApplicationContext().registerReceiver(feedPageChangedReceiver, new IntentFilter("InstagramPageDidChange"));
            receivers.add(feedPageChangedReceiver);
            galleryColumnNumber = 3;
            // The smaller side in dp decides the layout, e.g. 1080x1920 px at density 3 is 360x640
            // dp, 360 < 600, so phone with 2 columns; 1600x2560 px at density 2 is 800 dp, so it
            // keeps 3.
            if (smallestWidth < 600) {
                isDevicePhone = true;
                galleryColumnNumber = 2;
            }


            WebViewClient webViewClient = new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // A reused holder may still be scrolled from its last page, so the scroll is
                    // reset once the new HTML is laid out and again when the fade starts and ends.
                    container.scrollTo(0, 0);
                    final AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
                    alphaAnim.setDuration(250);
                    alphaAnim.setStartOffset(0);
                    alphaAnim.setFillAfter(true);
                    alphaAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            container.scrollTo(0, 0);
                            // The WebView and spinner only swap when the fade starts, so the old
                            // content is not shown before the new page has loaded.
                            wv.setVisibility(View.VISIBLE);
                            spinner.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            container.scrollTo(0, 0);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    wv.startAnimation(alphaAnim);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // For "open:/a/b/pic.jpg", file is "/pic.jpg" with its slash kept, and path
                    // becomes "/a/b" after removing that name and the scheme.
                    if (url.startsWith("open:")) {
                        Intent i = new Intent(InstagramItemDetailActivity.getInstance(),GalleryActivity.class);
                        final String file = url.substring(url.lastIndexOf('/'));
                        final ArrayList<String> files = new ArrayList<String>();
                        files.add(file);
                        i.putExtra("path", url.replace(file, "").replace("open:", ""));
                        i.putExtra("files", files);
                        InstagramItemDetailActivity.getInstance().startActivity(i);
                        return(true);
                    }

                    // Every other URL, the tag and mention links included, opens in LinkWebView;
                    // returning true stops this WebView from navigating away from the caption.
                    Intent i = new Intent(InstagramItemDetailActivity.getInstance(),LinkWebView.class);
                    System.out.println("caca : "+url);
                    i.putExtra("url", url);
                    InstagramItemDetailActivity.getInstance().startActivity(i);
                    return(true);
                }
            };
            wv.setWebViewClient(webViewClient);
        }
        private BroadcastReceiver feedPageChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra counts as page 0 being current.
                int pos = intent.getIntExtra("position", 0);
                if (pos != ViewHolder.this.pos) {
                    // A receiver registered without a handler gets onReceive on the main thread,
                    // so this handler posts there; the 100 ms delay lets the page change settle
                    // before the reset.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            container.scrollTo(0, 0);
                        }
                    }, 100);
                }
            }
        };
    }

    public CardViewInstagramDetail(List<InstagramItem> feedList, InstagramItemDetailActivity mAct) {
        this.feedList = feedList;
        this.mAct = mAct;
    }

    @Override
    public CardViewInstagramDetail.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.instagram_detail_item, parent, false);
        return new CardViewInstagramDetail.ViewHolder(view);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // The list drops its holders with the adapter; new ones register again.
        for (BroadcastReceiver r : receivers) mAct.getApplicationContext().unregisterReceiver(r);
        receivers.clear();
    }

    @Override
    public void onBindViewHolder(final CardViewInstagramDetail.ViewHolder holder, final int position) {
        // Set first so a page-change broadcast arriving during the load already compares against
        // this item.
        holder.pos = position;
        holder.spinner.setVisibility(View.VISIBLE);
        holder.container.scrollTo(0, 0);

        // Read on the caller's thread and captured, so the background task always loads the item
        // that was bound here.
        final InstagramItem item = feedList.get(holder.getAdapterPosition());

        // Network and disk work run on AsyncTask's shared executor; only the final view update
        // goes back to the main thread.
        AsyncTask.execute(new Runnable() {
            String imageURL = item.getImageURL();
            File output;
            Bitmap img;

            @Override
            public void run() {
                String folderPath = HomeActivityMultiBottomBar.getInstance().getFilesDir().toString();
                File dir = new File(folderPath, "InstaImages");
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                String file = imageURL.substring(imageURL.lastIndexOf('/') + 1);
                output = new File(dir, file);

                // A cache hit skips the download and goes straight to decoding.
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
                        // A failed copy may leave a partial file; deleting it makes the next bind
                        // download again instead of treating it as cached.
                        output.delete();
                    }
                }
                // When no file exists img stays null, so the main-thread step clears the image
                // view and still hides the spinner through the fade.
                if (output.exists()) {
                    img = BitmapFactory.decodeFile(output.getPath());
                }
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        holder.container.scrollTo(0, 0);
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

        // The caption load runs alongside the image task; its own fade hides the spinner when the
        // page finishes.
        holder.wv.loadDataWithBaseURL("", HTMLContentFromItem(item), "text/html", "UTF-8", "");
    }

    @Override
    public int getItemCount() {
        return feedList.size();
    }


    /**
     * Builds the page the WebView shows: the date in grey, then the escaped caption with hashtags
     * and mentions as links, styled with the bundled font from the app's assets.
     */
    private String HTMLContentFromItem(InstagramItem item) {
        String dataString = item.getCaption();
        // Escape markup in the caption before adding links
        dataString = dataString.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");

        //HASHTAGS-------
        Pattern MY_PATTERN = Pattern.compile("#([A-Za-z0-9\\-\\.\\_]+)");
        // "#sun_set" becomes a link to the tag page for "sun_set" with "#sun_set" as its text;
        // characters outside letters, digits, dash, dot and underscore end the tag.
        dataString = MY_PATTERN.matcher(dataString).replaceAll("<a href='https://www.instagram.com/explore/tags/$1'>$0</a>");
        //MENTIONS-------
        MY_PATTERN = Pattern.compile("@([A-Za-z0-9\\-\\.\\_]+)");
        // Runs after the hashtag pass, whose output holds no "@", so "@name" becomes a link to the
        // profile "name" with "@name" as its text.
        dataString = MY_PATTERN.matcher(dataString).replaceAll("<a href='https://www.instagram.com/$1'>$0</a>");

        HomeActivityMultiBottomBar.getInstance().getFilesDir().toString();

        return "<html><head><style>@font-face {font-family: 'Muli';src: url('file:///android_asset/fonts/HelveticaNeue.ttf');}</style></head><body><style type='text/css'><!--a:link { color: EEB10D; text-decoration: none}--></style><font size='3' face='Muli' color='AAAAAA'>" + formattedDate(item.getDate()) + "<br><br><font size='4' color='000000'>" + dataString + "</font></body></html>";

    }

    /**
     * Turns a timestamp string in seconds into "dd MMM yyyy" in the device's default time zone; a
     * non-numeric string makes parseLong throw.
     */
    private String formattedDate(String date) {
        SimpleDateFormat TimeZoneFormat = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm:ss Z", Locale.ENGLISH);
        TimeZoneFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        HomeActivityMultiBottomBar.getInstance();
        // The date is a Unix timestamp in seconds
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        // Seconds become milliseconds, e.g. "90061" becomes 90061000.
        calendar.setTimeInMillis(Long.parseLong(date) * 1000);
        date = DateFormat.format("dd MMM yyyy", calendar).toString();
        return date;
    }

}
