/*
 * Adapter that renders each article's HTML in a WebView, one page per item of the detail pager.
 * Binding shows a spinner, hides the WebView and loads the HTML; each holder's WebViewClient then
 * fades the WebView in and hides the spinner when the page finishes. Every link tap is diverted:
 * YouTube links are rewritten to an embed URL, and any URL is opened in a LinkWebView activity
 * started from DataArticlesDetailActivity.getInstance(), so that activity must already exist.
 */
package com.quabedor.flippad.activity.data_reading;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quabedor.flippad.R;
import com.quabedor.flippad.activity.pdf.LinkWebView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataArticlesDetailItem extends RecyclerView.Adapter<DataArticlesDetailItem.ViewHolder> {
    public ArrayList<DataArticleItem> articlesList;

    public DataArticlesDetailItem(ArrayList<DataArticleItem> articlesList) {
        this.articlesList = articlesList;
    }



    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.data_articles_detail_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DataArticleItem articleItem = articlesList.get(holder.getBindingAdapterPosition());
        String title = articleItem.getTitle();
        String date = articleItem.getDate();
        String summary = articleItem.getSummary();



        holder.spinner.setVisibility(View.VISIBLE);
        // Holders are reused between pages, so the scroll position is reset and the old page is
        // hidden until onPageFinished reveals the new one.
        holder.wv.scrollTo(0,0);
        holder.wv.setVisibility(View.INVISIBLE);

        Log.d("Chiasse", articleItem.getHTMLContent());
        // loadDataWithBaseURL takes the HTML as a string, so nothing is fetched for the article
        // body itself; relative references resolve against the given base URL.
        holder.wv.loadDataWithBaseURL("fake://seeJavaDocForExplanation/", articleItem.getHTMLContent(), "text/html", "UTF-8", null);
    }

    @Override
    public int getItemCount() {
        return articlesList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        int pos;
        private WebView wv;
        private ProgressBar spinner;
        public ViewHolder(View itemView) {
            super(itemView);
            this.wv = itemView.findViewById(R.id.dataArticlesDetailWebView);
            this.wv.setBackgroundColor(Color.BLACK);
            this.spinner = (ProgressBar) itemView.findViewById(R.id.dataArticlesDetailSpinner);
            wv.getSettings().setJavaScriptEnabled(true);
            // JavaScript runs inside the article HTML, and file access lets the WebView load file
            // URLs.
            wv.getSettings().setAllowFileAccess(true);

            final WebViewClient wvc = new WebViewClient() {


                private boolean isYoutubeVideo(String content) {
                    String[] parts = content.split("&", 2);
                    String cleanURL = parts[0];
                    final String youtubePatternRegex = "(?:https?:\\/\\/)?(?:www\\.)?youtu(?:\\.be|be\\.com)\\/(?:watch\\?v=|embed\\/)?([\\w-]{10,})";
                    Pattern youtubePattern = Pattern.compile(youtubePatternRegex);
                    Matcher youtubeMatcher = youtubePattern.matcher(cleanURL);
                    if (youtubeMatcher.matches()) return true;
                    return false;
                }

                // Uses the same cleanup and pattern, but with find() in a loop, so the id is group
                // 1 of the last match. It returns null when nothing matches, which
                // shouldOverrideUrlLoading avoids by checking isYoutubeVideo first.
                private String YoutubeIDFromURL(String content) {
                    String[] parts = content.split("&", 2);
                    String cleanURL = parts[0];
                    final String youtubePatternRegex = "(?:https?:\\/\\/)?(?:www\\.)?youtu(?:\\.be|be\\.com)\\/(?:watch\\?v=|embed\\/)?([\\w-]{10,})";
                    Pattern youtubePattern = Pattern.compile(youtubePatternRegex);
                    Matcher youtubeMatcher = youtubePattern.matcher(cleanURL);
                    String id = null;
                    while(youtubeMatcher.find()) {
                        id = youtubeMatcher.group(1);
                    }
                    return id;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                    String url = request.getUrl().toString();

                    String finalURL = url;
                    if (isYoutubeVideo(url)) {
                        // Use the embed URL so YouTube videos can play inline
                        finalURL = "https://www.youtube.com/embed/" + YoutubeIDFromURL(url) + "?playsinline=1?autoplay=1";
                    }
                    Intent myIntent = new Intent(DataArticlesDetailActivity.getInstance(), LinkWebView.class);
                    myIntent.putExtra("url", finalURL);
                    DataArticlesDetailActivity.getInstance().startActivity(myIntent);

                    // Returning true stops the article WebView from navigating itself, so the
                    // article stays in place behind the new activity.
                    return true;
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    wv.scrollTo(0,0);

                    AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                    fadeInAnimation.setDuration(250);
                    fadeInAnimation.setStartOffset(0);
                    // Fill-after keeps the view at full opacity once the 250 ms fade ends.
                    fadeInAnimation.setFillAfter(true);
                    fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation arg0) {
                            // Revealing the WebView at the start of the animation, not the end,
                            // lets the fade itself be seen; the spinner is removed at the same
                            // moment.
                            wv.setVisibility(View.VISIBLE);
                            spinner.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {}

                        @Override
                        public void onAnimationEnd(Animation arg0) {

                        }
                    });
                    wv.startAnimation(fadeInAnimation);
                }
            };
            wv.setWebViewClient(wvc);
        }
    }
}
