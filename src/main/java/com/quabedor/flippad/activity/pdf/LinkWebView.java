/*
 * Opens the intent's url in one of two viewers that share one layout. A local absolute path hides
 * the WebView and loads the file into PDFView; anything else loads into the WebView. In both cases
 * the progress bar stays up until the content reports it has finished. The toolbar title shows the
 * file name, or the url until the page's own title is known.
 */
package com.quabedor.flippad.activity.pdf;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quabedor.flippad.R;
import com.quabedor.flippad.pdfviewer.PDFView;

import java.io.File;

/**
 * Shows the "url" extra: a web page, or a pdf file when it is a local path.
 */
public class LinkWebView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.linkwebview);
        String url = getIntent().getStringExtra("url");

        Toolbar toolbar = findViewById(R.id.toolbarLinkWebView);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.close_white_48);
        toolbar.setNavigationOnClickListener(v -> finish());
        ProgressBar progressBar = findViewById(R.id.progressbar_webview);
        WebView webView = findViewById(R.id.linkWebView);

        // A path is recognised by its leading separator, '/' on Android, so a relative path or a
        // web address goes to the WebView.
        if (url.startsWith(File.separator)) {
            File file = new File(url);
            toolbar.setTitle(file.getName());
            webView.setVisibility(View.GONE);
            PDFView pdfView = findViewById(R.id.pdfView);
            pdfView.setVisibility(View.VISIBLE);
            // The load listener receives the page count and uses it only to hide the spinner.
            pdfView.fromFile(file).onLoad(nbPages -> progressBar.setVisibility(View.GONE)).load();
        } else {
            toolbar.setTitle(url);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String finishedUrl) {
                    progressBar.setVisibility(View.GONE);
                    // A page without a title keeps the url as the toolbar title.
                    if (view.getTitle() != null) toolbar.setTitle(view.getTitle());
                }
            });
            webView.loadUrl(url);
        }
    }
}
