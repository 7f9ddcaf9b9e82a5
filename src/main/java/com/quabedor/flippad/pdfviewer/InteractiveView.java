/*
 * Turns a link string from a PDF page into an on-page hotspot view. The constructor only stores
 * the link and a resource folder; reload() parses the link prefix, sets the display mode and
 * builds the children: an embedded YouTube, Vimeo or Dailymotion WebView or a local VideoView for
 * "embed:" links, otherwise an optional centred icon plus a touch listener. A quick tap on a
 * non-embedded hotspot flashes the background, then userButtonAction() routes the stripped link to
 * a video player, browser, gallery, mail app, dialer or page jump. The is...URL helpers classify
 * links, several of them testing only the text before the first "&".
 */
package com.quabedor.flippad.pdfviewer;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;

import com.quabedor.flippad.R;
import com.quabedor.flippad.activity.pdf.GalleryActivity;
import com.quabedor.flippad.activity.pdf.LinkWebView;
import com.quabedor.flippad.activity.pdf.WebVideoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

/**
 * Layout params must be set before reload(), since the children copy their sizes from
 * getLayoutParams().
 */
class InteractiveView extends RelativeLayout {

    private Context context;
    /**
     * Folder that relative file names in the link are resolved against, joined with
     * File.separator.
     */
    private String resourcesPath;
    /**
     * originalUri keeps prefixes such as "popup:" and any "&buttonType..." marker; cleanUri is the
     * link with them removed, set in reload() and read by userButtonAction().
     */
    private String originalUri, cleanUri;
    /**
     * True only between ACTION_DOWN and the 300 ms timeout posted with it; ACTION_UP acts only
     * while it is still true.
     */
    private boolean singleTapValid;
    private ImageView iconImageView;
    public enum displayMode {EMBEDDED, POPUP, FULLSCREEN};
    /**
     * Stays null until reload() sees an "embed:", "popup:" or "full:" prefix; taps act whenever it
     * is not EMBEDDED, so a null mode still behaves as a button.
     */
    public displayMode mode;

    public InteractiveView(Context _context, String _uri, String _path) {
        super(_context);
        context = _context;
        resourcesPath = _path;
        originalUri = _uri;
    }

    public void reload() {
        // An "embed:" link to an .mp3 skips this branch and falls into the button branch, so audio
        // is played on tap rather than embedded.
        if (originalUri.startsWith("embed:") && !isAudioFileURL(originalUri)) {
            mode = displayMode.EMBEDDED;
            cleanUri = originalUri.replace("embed:", "");
            if (cleanUri.startsWith("www.")) {
                cleanUri = "https://" + cleanUri;
            }
            // Checks run from most to least specific; an "embed:" link matching none of them, such
            // as an image, adds no child.
            if (isYoutubeVideo(cleanUri)) {
                addYoutubeView(cleanUri);
            } else if (isVimeoVideo(cleanUri)) {
                addVimeoView(cleanUri);
            } else if (isDailymotionVideo(cleanUri)) {
                addDailymotionView(cleanUri);
            } else if (isVideoFileURL(cleanUri)) {
                VideoView videoView = new VideoView(context);
                videoView.setLeft(0);
                videoView.setTop(0);
                // Sizes are copied from this view's layout params; "clip.mp4" resolves to
                // resourcesPath + "/clip.mp4".
                videoView.setLayoutParams(new ViewGroup.LayoutParams(this.getLayoutParams().width, this.getLayoutParams().height));
                videoView.setVideoURI(Uri.parse(resourcesPath + File.separator + cleanUri));
                this.addView(videoView);
            }
        } else if (originalUri.startsWith("fadingGallery:")) {
            // fadingGallery links are not handled here
        } else {
            if (originalUri.startsWith("popup:")) {
                mode = displayMode.POPUP;
            } else if (originalUri.startsWith("full:")) {
                mode = displayMode.FULLSCREEN;
            }

            // All three prefixes are removed, not only the one that set mode; with no prefix, mode
            // keeps its earlier value.
            cleanUri = originalUri.replace("embed:", "");
            cleanUri = cleanUri.replace("popup:", "");
            cleanUri = cleanUri.replace("full:", "");
            // Finds "&buttonType" followed by letters, digits, '-' or '_'. Example:
            // "popup:intro.mp4&buttonTypePlay" yields buttonTypeString "buttontypeplay" and
            // cleanUri "intro.mp4".
            Matcher m = Pattern.compile("(&buttonType["+"-a-zA-Z0-9_"+"]+)").matcher(cleanUri);
            String buttonTypeString = null;
            if (m.find()) {
                buttonTypeString = m.group().replace("&", "").toLowerCase();
                cleanUri = cleanUri.replace(m.group(), "");
            } else if (cleanUri.toLowerCase().endsWith(".mp4")) {
                buttonTypeString = "buttontypevideo";
            }

            if (buttonTypeString != null) {
                iconImageView = new ImageView(context);
                // The icon is 76 px square unless the hotspot is narrower or shorter than that;
                // then it takes both of the hotspot's dimensions, e.g. a 50x200 hotspot gives a
                // 50x200 icon.
                int marginR = 76;
                LayoutParams rlp = new LayoutParams(marginR,marginR);
                if (getLayoutParams().width < marginR || getLayoutParams().height < marginR) {
                    rlp.width = getLayoutParams().width;
                    rlp.height = getLayoutParams().height;
                }
                rlp.addRule(CENTER_IN_PARENT, TRUE);
                iconImageView.setLayoutParams(rlp);
                // The drawable is looked up by name at run time, so the lowercased marker text
                // must match a drawable resource name.
                iconImageView.setImageDrawable(ContextCompat.getDrawable(context, context.getResources().getIdentifier(buttonTypeString, "drawable", context.getPackageName())));
                addView(iconImageView);
            }

            setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Masking drops the pointer index bits so multi-touch variants map to the
                    // plain action codes.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {

                        case MotionEvent.ACTION_DOWN: {
                            singleTapValid = true;
                            // The timer runs on the looper of the thread delivering touch events;
                            // once 300 ms pass, a release no longer counts as a tap.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    singleTapValid = false;
                                }
                            }, 300);
                        }
                        break;
                        case MotionEvent.ACTION_MOVE: {
                            // Moves are left unconsumed so they reach the view's own touch
                            // handling; they do not clear singleTapValid.
                            return false;
                        }

                        case MotionEvent.ACTION_UP: {
                            // Embedded hotspots never act on a tap.
                            if (singleTapValid && mode != displayMode.EMBEDDED) {
                                showTouch();
                                // The 50 ms delay lets the flash started by showTouch() begin
                                // before an activity may be launched over it.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        userButtonAction();
                                    }
                                }, 50);
                            }
                        }
                        break;

                        default:
                            break;
                    }
                    // Returning true for ACTION_DOWN keeps this listener receiving the rest of the
                    // gesture.
                    return true;
                }
            });

            // Flashes once when built, so the hotspot is briefly visible on the page.
            showTouch();
        }
    }

    /**
     * Fades the background from opaque light grey 0xffcccccc to fully transparent 0 over 500 ms;
     * ArgbEvaluator interpolates each colour channel separately rather than the raw integer.
     */
    void showTouch() {
        ValueAnimator colorAnimation = new ValueAnimator();
        colorAnimation.setIntValues(0xffcccccc, 0);
        colorAnimation.setEvaluator(new ArgbEvaluator());
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                InteractiveView.this.setBackgroundColor((int) animator.getAnimatedValue());
            }

        });
        colorAnimation.setDuration(500);
        colorAnimation.start();
    }

    /**
     * Order matters: the three video-site checks come before isWebSiteURL because their https
     * links would also match it, and an .mp4 on a server opens in a video player instead of the
     * in-app browser.
     */
    private void userButtonAction() {
        // Same normalisation as the embedded path, for links that were not "embed:".
        if (cleanUri.startsWith("www.")) {
            cleanUri = "https://" + cleanUri;
        }
        if (isYoutubeVideo(cleanUri)) {
            Intent intent = new Intent(context, WebVideoActivity.class);
            intent.putExtra("url", cleanUri);
            context.startActivity(intent);
        } else if (isVimeoVideo(cleanUri)) {
            Intent intent = new Intent(context, WebVideoActivity.class);
            intent.putExtra("url", cleanUri);
            context.startActivity(intent);
        } else if (isDailymotionVideo(cleanUri)) {
            Intent intent = new Intent(context, WebVideoActivity.class);
            intent.putExtra("url", cleanUri);
            context.startActivity(intent);
        } else if (isVideoFileURL(cleanUri)) {
            // http(s) .mp4 links are handed over as they are; other names are treated as files
            // under resourcesPath. Both use ACTION_VIEW with video/mp4, letting the system pick a
            // player.
            if (isServerURL(cleanUri)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(cleanUri), "video/mp4");
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(resourcesPath + File.separator + cleanUri), "video/mp4");
                context.startActivity(intent);
            }
        } else if (isAudioFileURL(cleanUri)) {
            Uri uri = Uri.parse(resourcesPath + File.separator + cleanUri);
            // MediaPlayer.create prepares the audio synchronously before start() is called.
            MediaPlayer player = MediaPlayer.create(context, uri);
            player.start();
        } else if (isWebSiteURL(cleanUri)) {
            Intent intent = new Intent(context, LinkWebView.class);
            intent.putExtra("url", cleanUri);
            context.startActivity(intent);
        } else if (cleanUri.startsWith("page:")) {
            // "page:12" passes 12 to gotoPage; a non-numeric remainder makes Integer.parseInt
            // throw NumberFormatException.
            int pageNum = Integer.parseInt(cleanUri.replace("page:", ""));
            PDFReaderActivity.getInstance().gotoPage(pageNum);
        } else if (cleanUri.startsWith("mailto:")) {
            // ACTION_SEND with type message/rfc822 offers apps that handle mail; the address after
            // "mailto:" goes into EXTRA_EMAIL, while subject and body come from string resources.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{cleanUri.replace("mailto:", "")});
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.mail_subject));
            intent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.mail_body));
            try {
                context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.mail_send)));
            } catch (ActivityNotFoundException ex) {
                // No app could take the chooser intent, so a short toast is shown instead.
                Toast.makeText(context, context.getResources().getString(R.string.mail_noclient), Toast.LENGTH_SHORT).show();
            }
        } else if (cleanUri.startsWith("call:")) {
            // ACTION_DIAL only opens the dialer with the number filled in, e.g. "call:5550100"
            // becomes tel:5550100; the user still places the call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", cleanUri.replace("call:", ""), null));
            context.startActivity(callIntent);
        } else if (cleanUri.startsWith("speakText:")) {

        } else if (cleanUri.startsWith("printPages:")) {

        } else if (cleanUri.startsWith("sendPages:")) {

        } else if (cleanUri.startsWith("printFile:")) {

        } else if (cleanUri.startsWith("sendFile:")) {

        } else if (isImagesFileURL(cleanUri)) {
            // A comma-separated list such as "a.jpg,b.png" seeds the gallery; then each image in
            // resourcesPath is appended, so listed names come first and may appear again later.
            ArrayList<String> fileList = new ArrayList<>(Arrays.asList(cleanUri.split(",")));
            File[] files = new File(resourcesPath).listFiles();
            for (File f : files) {
                String path = f.getName();
                if (path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".jpeg") || path.toLowerCase().endsWith(".png") || path.toLowerCase().endsWith(".gif")) {
                    fileList.add(path);
                }
            }
            Intent intent = new Intent(context, GalleryActivity.class);
            intent.putExtra("path", resourcesPath);
            intent.putExtra("files", fileList);
            context.startActivity(intent);
        } else if (cleanUri.toLowerCase().endsWith(".pdf")) {
            if (new File(resourcesPath + File.separator + cleanUri).exists()) {
                Intent intent = new Intent(context, LinkWebView.class);
                intent.putExtra("url", resourcesPath + File.separator + cleanUri);
                context.startActivity(intent);
            }
        } else if (isDirectoryURL(cleanUri)) {
            String path = resourcesPath + File.separator + cleanUri;
            if (new File(path).exists()) {
                ArrayList fileList = new ArrayList<>();
                File[] files = new File(path).listFiles();
                for (File f : files) {
                    String fPath = f.getName();
                    if (fPath.toLowerCase().endsWith(".jpg") || fPath.toLowerCase().endsWith(".jpeg") || fPath.toLowerCase().endsWith(".png") || fPath.toLowerCase().endsWith(".gif")) {
                        fileList.add(fPath);
                    }
                }
                Intent intent = new Intent(context, GalleryActivity.class);
                intent.putExtra("path", path);
                intent.putExtra("files", fileList);
                context.startActivity(intent);
            }
        }
    }

    private boolean isYoutubeVideo(String uri) {
        if (!uri.isEmpty()) {
            String[] params = uri.split("&", 2);
            uri = params[0];
            String pattern = "(?:https?:\\/\\/)?(?:www\\.)?youtu(?:\\.be|be\\.com)\\/(?:watch\\?v=|embed\\/)?([\\w-]{10,})";
            if (Pattern.compile(pattern).matcher(uri).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any occurrence of "vimeo.com/" counts, including text after an "&".
     */
    private boolean isVimeoVideo(String uri) {
        if (!uri.isEmpty()) {
            if (uri.indexOf("vimeo.com/") != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Either domain counts as a plain substring anywhere in the link.
     */
    private boolean isDailymotionVideo(String uri) {
        if (!uri.isEmpty()) {
            if (uri.indexOf("dailymotion.com") != -1) {
                return true;
            }
            if (uri.indexOf("dai.ly") != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * "clip.MP4&autoplay" counts, since case is ignored and the "&..." tail is dropped first.
     */
    private boolean isVideoFileURL(String uri) {
        if (!uri.isEmpty()) {
            String[] params = uri.split("&", 2);
            uri = params[0];
            if (uri.toLowerCase().endsWith(".mp4")) {
                return true;
            }
        }
        return false;
    }

    private boolean isAudioFileURL(String uri) {
        if (!uri.isEmpty()) {
            String[] params = uri.split("&", 2);
            uri = params[0];
            if (uri.toLowerCase().endsWith(".mp3")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any comma-separated name has an image extension, e.g. "a.txt,b.png" qualifies.
     */
    private boolean isImagesFileURL(String uri) {
        if (!uri.isEmpty()) {
            String[] params = uri.split("&", 2);
            uri = params[0];
            String[] names = uri.split(",");
            for (String name : names) {
                if (name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg") || name.toLowerCase().endsWith(".png") || name.toLowerCase().endsWith(".gif")) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isWebSiteURL(String uri) {
        if (!uri.isEmpty()) {
            String[] params = uri.split("&", 2);
            uri = params[0];
            if (uri.toLowerCase().startsWith("http://") || uri.toLowerCase().startsWith("https://") || uri.toLowerCase().startsWith("www.")) {
                return true;
            }
        }
        return false;
    }

    private boolean isServerURL(String uri) {
        if (!uri.isEmpty()) {
            String[] params = uri.split("&", 2);
            uri = params[0];
            if (uri.toLowerCase().startsWith("http://") || uri.toLowerCase().startsWith("https://")) {
                return true;
            }
        }
        return false;
    }

    /**
     * FilenameUtils.getExtension returns the text after the last dot of the final name, so
     * "photos" gives "" and counts as a folder while "photos.zip" does not; an empty link also
     * returns true.
     */
    private boolean isDirectoryURL(String uri) {
        String[] params = uri.split("&", 2);
        uri = params[0];
        int extLenght = FilenameUtils.getExtension(uri).length();
        if (extLenght == 0) {
            return true;
        }
        return false;
    }

    /**
     * Takes the id either from a "youtubeID=" prefix or from capture group 1 of the same pattern
     * isYoutubeVideo uses, keeping the last match.
     */
    private void addYoutubeView(String uri) {
        String id;
        String[] params = uri.split("&", 2);
        uri = params[0];
        boolean autoplay = uri.endsWith("&autoplay");
        if (autoplay) {
            uri = uri.replace("&autoplay", "");
        }
        if (uri.startsWith("youtubeID=")) {
            id = uri.replace("youtubeID=", "");
        } else {
            String pattern = "(?:https?:\\/\\/)?(?:www\\.)?youtu(?:\\.be|be\\.com)\\/(?:watch\\?v=|embed\\/)?([\\w-]{10,})";
            Matcher matcher = Pattern.compile(pattern).matcher(uri);
            id = null;
            while (matcher.find()) {
                id = matcher.group(1);
            }
        }

        WebView webView = new WebView(getContext());
        // The WebView fills this view's layout size; JavaScript is enabled because the player page
        // is built by script.
        webView.setLayoutParams(new ViewGroup.LayoutParams(getLayoutParams().width, getLayoutParams().height));
        webView.setBackgroundColor(Color.BLACK);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollContainer(false);
        // A 56 px spinner is centred over the player and hidden in onPageFinished.
        final ProgressBar progressBar = new ProgressBar(context);
        int barDimens = 56;
        LayoutParams params1 = new LayoutParams(barDimens, barDimens);
        params1.addRule(CENTER_IN_PARENT, TRUE);
        progressBar.setLayoutParams(params1);
        webView.setWebViewClient(new WebViewClient() {
            // Each navigation is loaded back into this same WebView.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(GONE);
            }
        });

        // The page loads the YouTube player API script, which calls onYouTubePlayerAPIReady; that
        // creates a YT.Player in the "player" div with the id, and onPlayerReady starts playback
        // only when autoplay is set.
        String html = "<html><head><style>body{margin:0px 0px 0px 0px;}</style></head> <body> <div id=\"player\"></div> <script> var tag = document.createElement('script'); tag.src = 'http://www.youtube.com/player_api'; var firstScriptTag = document.getElementsByTagName('script')[0]; firstScriptTag.parentNode.insertBefore(tag, firstScriptTag); var player; function onYouTubePlayerAPIReady() { player = new YT.Player('player', { width:'100%%', height:'100%%', videoId:'" + id + "', events: { 'onReady': onPlayerReady } }); } function onPlayerReady(event) { " + (autoplay ? "event.target.playVideo();" : "") + " } </script> </body> </html>";
        // Loaded as inline HTML with empty base and history URLs.
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");

        // Index 0 puts the player behind children added later, such as the spinner added next.
        addView(webView, 0);
        addView(progressBar);
    }

    private void addVimeoView(String uri) {
        WebView webView = new WebView(getContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(getLayoutParams().width, getLayoutParams().height));
        webView.setBackgroundColor(Color.BLACK);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollContainer(false);

        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
        String[] params = uri.split("&", 2);
        uri = params[0];
        boolean autoplay = uri.endsWith("&autoplay");
        if (autoplay) {
            uri = uri.replace("&autoplay", "");
        }
        // Links already pointing at player.vimeo.com/video/ are loaded directly; other forms are
        // wrapped in a frame page.
        if (uri.contains("player.vimeo.com/video/")) {
            webView.loadUrl(uri);
        } else {
            String id;
            if (uri.startsWith("vimeoID=")) {
                id = uri.replace("vimeoID=", "");
            } else {
                String[] uriParts = uri.split("vimeo.com/");
                if (uriParts.length > 1) {
                    id = uriParts[uriParts.length - 1];
                } else {
                    id = null;
                }
            }

            // htmlEncode escapes the id before it goes into the attribute, and String.valueOf
            // turns a missing id into the text "null". The query hides title and byline and sets
            // autoplay to 1 or 0.
            String html = "<html><head><meta name = \"viewport\" content =\"initial-scale = 1.0, user-scalable = no, width = 100%%\"/></head><frameset border=\"0\"><frame src=\"http://player.vimeo.com/video/" + TextUtils.htmlEncode(String.valueOf(id)) + "?title=0&amp;byline=0&amp;portrait=1&amp;autoplay=" + ((autoplay) ? "1" : "0") + "\" width=\"100%%\" height=\"100%%\" frameborder=\"0\"></frame></frameset></html>";
            webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        }

        addView(webView, 0);
    }

    private void addDailymotionView(String uri) {
        WebView webView = new WebView(getContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(getLayoutParams().width, getLayoutParams().height));
        webView.setBackgroundColor(Color.BLACK);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollContainer(false);

        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });

        String [] params = uri.split("&", 2);
        uri = params[0];
        boolean autoplay = uri.endsWith("&autoplay");
        if (autoplay) {
            uri = uri.replace("&autoplay", "");
        }
        // Embed URLs are loaded directly; any other form is turned into an embed page.
        if (uri.contains("dailymotion.com/embed/video/")) {
            webView.loadUrl(uri);
        } else {
            String id;

            // the id is the last path segment, without any "_title" suffix
            if (uri.startsWith("dailymotionID=")) {
                id = uri.replace("dailymotionID=", "");
            } else {
                String[] uriParts = uri.split("/");
                if (uriParts.length > 1) {
                    id = uriParts[uriParts.length - 1];
                    String [] id_parts = id.split("_");
                    if (id_parts.length > 1) {
                        id = id_parts[0] ;
                    }
                } else {
                    id = null;
                }
            }

            // The embed URL always carries autoplay=1, whatever the autoplay flag holds.
            String html = "<html><head/><body style=\"margin:0\"><iframe frameborder=\"0\" width=\"100%%\" height=\"100%%\" src=\"http://www.dailymotion.com/embed/video/" + TextUtils.htmlEncode(String.valueOf(id)) + "?autoplay=1\" allowfullscreen></iframe></body></html>";
            webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        }

        addView(webView, 0);
    }

}
