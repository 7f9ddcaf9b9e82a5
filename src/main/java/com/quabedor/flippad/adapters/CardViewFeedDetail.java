/*
 * Shows each feed item as a full HTML page in a WebView inside a RecyclerView. Binding hides the
 * WebView behind a spinner and loads the page built by HTMLContentFromItem; the WebViewClient
 * fades it in once loading finishes. Taps on open: links launch the image gallery, and any other
 * link goes to LinkWebView. Each holder's constructor measures the display to set the gallery
 * column count that HTMLContentFromItem reads, so the count is set before binding builds a page.
 * Holders also register a receiver for FeedPageDidChange that scrolls them back to the top, and
 * all of these receivers are unregistered when the adapter is detached.
 */
package com.quabedor.flippad.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.quabedor.flippad.R;
import com.quabedor.flippad.activity.main.multi.FeedItemDetailActivity;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;
import com.quabedor.flippad.activity.pdf.GalleryActivity;
import com.quabedor.flippad.activity.pdf.LinkWebView;
import com.quabedor.flippad.database.FeedItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardViewFeedDetail extends RecyclerView.Adapter<CardViewFeedDetail.ViewHolder> {
    /**
     * Supplies the window metrics and the application context that holders register on, so it must
     * be set before any holder is created.
     */
    private FeedItemDetailActivity mAct;
    private List<FeedItem> feedList;
    /**
     * Rewritten by every holder constructor, which gives the same value for a given display, and
     * read by HTMLContentFromItem to set the CSS column count of image galleries.
     */
    private int galleryColumnNumber;
    private boolean isDevicePhone;
    // Each holder's page-change receiver, released when the adapter leaves its list.
    private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();


    public CardViewFeedDetail(List<FeedItem> tempList, FeedItemDetailActivity act) {
        this.feedList = tempList;
        this.mAct = act;

    }

    @Override
    public CardViewFeedDetail.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_detail_item, parent, false);

        return new CardViewFeedDetail.ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private WebView wv;
        /**
         * Position of the item last bound to this holder, compared with the position carried by
         * each page-change broadcast.
         */
        int pos;
        private ProgressBar spinner;

        public ViewHolder(View v) {
            super(v);



            // JavaScript is enabled so scripts inside the feed content can run in this view.
            wv = (WebView) v.findViewById(R.id.feed_detail_webview);
            wv.getSettings().setJavaScriptEnabled(true);

            spinner = (ProgressBar) v.findViewById(R.id.spinner);

            DisplayMetrics metrics = new DisplayMetrics();
            mAct.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int widthPixels = metrics.widthPixels;
            int heightPixels = metrics.heightPixels;
            float scaleFactor = metrics.density;

            // Converts pixels to dp. Example: 1080x1920 px at density 3.0 is 360x640 dp, so the
            // smallest width is 360 and the gallery uses 2 columns; 1600x2560 at density 2.0 gives
            // 800 dp and keeps 3.
            float widthDp = widthPixels / scaleFactor;
            float heightDp = heightPixels / scaleFactor;
            float smallestWidth = Math.min(widthDp, heightDp);


            // The receiver is a field initializer, so it already exists when the constructor body
            // runs. It is registered on the application context, so it stays active until
            // onDetachedFromRecyclerView unregisters it through the receivers list.
            mAct.getApplicationContext().registerReceiver(feedPageChangedReceiver,
                    new IntentFilter("FeedPageDidChange"));
            receivers.add(feedPageChangedReceiver);

            galleryColumnNumber = 3;

            if (smallestWidth < 600) {
                isDevicePhone = true;
                galleryColumnNumber = 2;
            }
            WebViewClient client = new WebViewClient() {


                @Override
                public void onPageFinished(final WebView view, String url) {

                    // Starts each newly loaded page at the top, even if this recycled view was
                    // scrolled on its previous item.
                    wv.scrollTo(0, 0);

                    // A 250 ms fade from transparent to opaque. onBindViewHolder left the WebView
                    // INVISIBLE, so the listener's start callback shows it and hides the spinner.
                    AlphaAnimation a = new AlphaAnimation(0f, 1f);
                    a.setDuration(250);
                    a.setStartOffset(0);
                    a.setFillAfter(true);
                    a.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                            wv.setVisibility(View.VISIBLE);
                            spinner.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });


                    wv.startAnimation(a);

                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // open: links are produced by HTMLContentFromItem for images. For
                    // "open:/dir/FeedImages/pic.jpg", the substring from the last '/' is
                    // "/pic.jpg", and stripping that and "open:" leaves the path
                    // "/dir/FeedImages".
                    if (url.startsWith("open:")) {

                        // Starts the activity through the static FeedItemDetailActivity instance
                        // rather than mAct.
                        Intent intent = new Intent(FeedItemDetailActivity.getInstance(), GalleryActivity.class);
                        int pos = url.lastIndexOf('/');
                        String file = url.substring(pos);
                        ArrayList<String> files = new ArrayList<String>();
                        files.add(file);
                        intent.putExtra("path", url.replace(file, "").replace("open:", ""));
                        intent.putExtra("files", files);

                        FeedItemDetailActivity.getInstance().startActivity(intent);


                        // Returning true stops the WebView from loading the URL itself, so the
                        // page stays in place behind the gallery.
                        return true;
                    }

                    else
                    {

                        // open the link in LinkWebView

                        Intent intent = new Intent(FeedItemDetailActivity.getInstance(), LinkWebView.class);


                        // Every other URL, whatever its scheme, is handed to LinkWebView as a
                        // string extra.
                        intent.putExtra("url", url);
                        FeedItemDetailActivity.getInstance().startActivity(intent);
                        return true;
                    }

                }
            };


            wv.setWebViewClient(client);
        }

        private BroadcastReceiver feedPageChangedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // A broadcast without a position extra counts as page 0.
                int pageNumber = intent.getIntExtra("position", 0);

                // Only holders that are not on the newly shown page reset their scroll, so
                // returning to one of them starts at the top. The 100 ms delay posts the scroll
                // through a Handler on the thread that received the broadcast.
                if (pageNumber != pos) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            wv.scrollTo(0, 0);

                        }
                    }, 100);
                }

            }

        };

    }


    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // The list drops its holders with the adapter; new ones register again.
        for (BroadcastReceiver r : receivers) mAct.getApplicationContext().unregisterReceiver(r);
        // Clearing the list prevents a second detach from unregistering the same receivers again.
        receivers.clear();
    }

    @Override
    public void onBindViewHolder(CardViewFeedDetail.ViewHolder holder, int position) {

        // Saved for the page-change receiver to compare against.
        holder.pos = position;
        holder.spinner.setVisibility(View.VISIBLE);
        final FeedItem item = feedList.get(holder.getAdapterPosition());

        // Resets the scroll and hides the view until onPageFinished fades it in, so the previous
        // item's page is not seen while the new one loads.
        holder.wv.scrollTo(0, 0);
        holder.wv.setVisibility(View.INVISIBLE);
        holder.wv.loadDataWithBaseURL("", HTMLContentFromItem(item), "text/html", "UTF-8", "");

    }

    /**
     * Builds the page as a styled header with the title, followed by the item's content rewritten
     * in order: the footer paragraph removed, iframes wrapped, row divs turned into grids, caption
     * paragraphs centered, runs of more than three linked images turned into columns, the first
     * image dropped, and the remaining images pointed at local copies where they exist. Every
     * pattern is matched against the original content, while the replacements are applied to
     * htmlContent.
     */
    private String HTMLContentFromItem(FeedItem item) {

        // title in bold font, followed by the rest of the content

        String imgPath = HomeActivityMultiBottomBar.getInstance().getFilesDir().toString();

        // The same FeedImages directory that CardViewFeedItem downloads card images into, which is
        // why local copies can exist here.
        File imgDir = new File(imgPath, "FeedImages");

        String imgPlaceholder = "";

        String feedItemContent = item.getEncodedContent();

        // The title is HTML-escaped, so markup in it shows as text, and a null title becomes
        // empty. The trailing font tag is left open so the content that follows takes its face and
        // size.
        String modified = "<html><head><style>@font-face {font-family: 'Muli';src: url('file:///android_asset/fonts/Muli.ttf');}" +
                "body {font-family: 'verdana';}" +
                "figure{max-width:100% !important; display:table !important;};" +
                " div{max-width:100%% !important;};" +
                " iframe{position: absolute; top: 0; left: 0; width: 100%%; height: 100%%; border: 0;}</style></head>" +
                "<body style='margin:0; padding:10;'>" +
                "<style type='text/css'><!--a:link { color: EEB10D; text-decoration: none" +
                "}-->" +
                "</style>" +
                "<br><font face='Muli' size='8' color='#000000'><b><center>" + TextUtils.htmlEncode(item.getTitle() == null ? "" : item.getTitle()) +"</center></b></font><font face='Muli' size='4' color='#000000'>";

        //wrap each iframe in a relative container; the css above sets the iframe width and height to 100%

        String htmlContent = feedItemContent;

        // Splitting on "<p>" gives chunks that each run from one paragraph start to the next, so
        // removing a chunk also removes any text up to the following paragraph.
        List<String> items = Arrays.asList(feedItemContent.split("<p>"));

        //remove the "Cet article ..." / "The post ..." footer paragraph
        for (String str : items) {

            str.replaceAll("</p>", "");

            // Only the first chunk starting with either footer prefix is removed; the break stops
            // the scan there.
            if (str.startsWith("Cet article <a rel=\"nofollow\" href=\"")) {

                htmlContent = htmlContent.replace(str, "");
                break;

            } else if (str.startsWith("The post <a rel=\"nofollow\" href=\"")) {

                htmlContent = htmlContent.replace(str, "");
                break;
            }

        }


        //iframe wrapper
        final Pattern patternIframe = Pattern.compile("<iframe(.*?)></iframe>");
        final Matcher matcherIframe = patternIframe.matcher(feedItemContent);

        while (matcherIframe.find()) {

            // Every occurrence of the matched iframe text is wrapped in a relative,
            // overflow-hidden container, which the iframe's absolute 100% sizing fills.
            htmlContent = htmlContent.replace(matcherIframe.group(), "<br><br><div style='position: relative; overflow: hidden;'>" + matcherIframe.group() + "</div><br>");
        }



        // Row divs become a CSS grid of 220 px columns that fits as many columns as the width
        // allows.
        htmlContent = htmlContent.replaceAll("<div class=\"row\">", "<div style='display: grid; justify-content: space-around; grid-template-columns: repeat(auto-fit, 220px); grid-gap: 10px; width:100%'>");
        htmlContent = htmlContent.replace("<p class=\"wp-caption-text\">", "<p align=\"center\">");

        //gallery image fix: runs of linked images with more than 3 images become a column layout
        final Pattern galPattern = Pattern.compile("(<a (.*?)><img(.*?)/></a>(.*?)\\n?)+");


        // Captures the src value of an img tag case-insensitively, in single or double quotes, as
        // group 1. This is the same pattern CardViewFeedItem uses to pick a card's main image.
        final Pattern imgPattern = Pattern.compile("(?i)<img[^>]+?src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");

        // Each match is a run of one or more consecutive links that each wrap an img tag, which
        // may have text or a newline between them.
        final Matcher galMatcher = galPattern.matcher(feedItemContent);

        while (galMatcher.find()) {

            String match = galMatcher.group();

            Pattern imgPattern2 = Pattern.compile("(?i)<img[^>]+?src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
            final Matcher imgMatcher2 = imgPattern2.matcher(match);

            Log.d("Fuck", "" + item.getTitle());

            StringBuilder stringBuilder = new StringBuilder();

            // Opens a multi-column container whose column count is the galleryColumnNumber chosen
            // from the screen width, with 16 px gaps.
            stringBuilder.append("<br><br><div style='line-height: 0;-webkit-column-count:" + Integer.toString(galleryColumnNumber) +";" +
                    "-webkit-column-gap: 16px;" +
                    "-moz-column-count:" + Integer.toString(galleryColumnNumber) +";" +
                    "-moz-column-gap: 16px;" +
                    "column-count:" + Integer.toString(galleryColumnNumber) + ";" +
                    "column-gap: 16px;'>");

            int counter = 0;

            while (imgMatcher2.find()) {


                // The local name is the src from its last '/' onward. For a src ending in
                // "/b/pic.jpg" this is "/pic.jpg", and File treats it as the child
                // FeedImages/pic.jpg.
                if ( new File(imgDir.getPath(), imgMatcher2.group(1).substring(imgMatcher2.group(1).lastIndexOf('/'))).exists()) {

                    stringBuilder.append("<a href='open:" + imgDir.getPath() + imgMatcher2.group(1).substring(imgMatcher2.group(1).lastIndexOf('/')) + "'" + "><img style='max-width:100% !important; height: auto !important; margin-bottom: 16px;' src='file://" + imgDir.getPath() + imgMatcher2.group(1).substring(imgMatcher2.group(1).lastIndexOf('/')) + "'/></a>");

                } else {


                    // Without a local copy the remote image is shown without a link, so it opens
                    // nothing when tapped.
                    stringBuilder.append("<img style='max-width:100% !important; height: auto !important; margin-bottom: 16px;' src='" + imgMatcher2.group(1) + "'/>");

                }

                counter++;


            }

            // Only runs of four or more images are replaced. For three or fewer, the built string
            // is discarded and the images are left for the single-image pass below.
            if (counter > 3) {

                htmlContent = htmlContent.replace(match, stringBuilder.append("</div><br>").toString());

            }
            Log.d("Fuck", "------");

        }

        // Goes over every img in the original content. Tags already rewritten inside a gallery are
        // no longer present in htmlContent, so their replace changes nothing.
        final Matcher imgMatcher = imgPattern.matcher(feedItemContent);

        int counter = 0;

        while (imgMatcher.find()) {

            // The first image is dropped from the detail page; it is the same one CardViewFeedItem
            // shows as the card's picture.
            if (counter == 0) {

                htmlContent = htmlContent.replace(imgMatcher.group(), "");

            }else if (new File(imgDir.getPath(), imgMatcher.group(1).substring(imgMatcher.group(1).lastIndexOf('/'))).exists()) {

                // Uses the local copy as a centered block image, linked with open: so a tap opens
                // it in the gallery.
                imgPlaceholder = "<a href='open:" + imgDir.getPath() + imgMatcher.group(1).substring(imgMatcher.group(1).lastIndexOf('/')) + "'" + "><img style='display: block; margin-left: auto; margin-right: auto; max-width:100% !important; height: auto !important; margin-bottom: 16px; margin-top: 16px;' src='file://" + imgDir.getPath() + imgMatcher.group(1).substring(imgMatcher.group(1).lastIndexOf('/')) + "'/></a>";
                htmlContent = htmlContent.replace(imgMatcher.group(), imgPlaceholder);

            } else {

                // Keeps the remote src but still links to the local FeedImages path with open:.
                imgPlaceholder = "<a href='open:" + imgDir.getPath() + imgMatcher.group(1).substring(imgMatcher.group(1).lastIndexOf('/')) + "'" + "><img style='display: block; margin-left: auto; margin-right: auto; max-width:100% !important; height: auto !important; margin-bottom: 16px; margin-top: 16px;' src='" + imgMatcher.group(1) + "'/></a>";
                htmlContent = htmlContent.replace(imgMatcher.group(), imgPlaceholder);
            }

            counter++;


        }



        // Closes the header's open markup after the rewritten content.
        return modified + htmlContent + "<br></body></html>";
    }

    @Override
    public int getItemCount() {
        return feedList.size();
    }
}
