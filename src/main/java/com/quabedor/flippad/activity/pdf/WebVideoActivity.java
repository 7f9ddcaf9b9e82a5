/*
 * Loads the intent's video page into a WebView with JavaScript, DOM storage and playback without a
 * tap enabled, and destroys that WebView when the activity ends.
 */
package com.quabedor.flippad.activity.pdf;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quabedor.flippad.R;

/**
 * Plays the video page of the "url" extra (YouTube, Vimeo, Dailymotion) in a WebView.
 */
public class WebVideoActivity extends AppCompatActivity {
    /**
     * Kept as a field so onDestroy can reach it.
     */
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webvideoactivity);

        Toolbar toolbar = findViewById(R.id.toolbarMediaPlayer);
        toolbar.setNavigationIcon(R.drawable.close_white_48);
        toolbar.setNavigationOnClickListener(v -> finish());

        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Lets the page start the video itself instead of waiting for a tap on the player.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new WebChromeClient());
        // A WebViewClient keeps links the page opens inside this WebView rather than handing them
        // to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onDestroy() {
        // Stops the playback with the page.
        webView.destroy();
        super.onDestroy();
    }
}
