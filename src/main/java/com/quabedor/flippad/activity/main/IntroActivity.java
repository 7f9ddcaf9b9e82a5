/*
 * Runs a full-screen slideshow of the ad images stored in the database. Each image is shown for
 * its own duration in seconds, and the activity finishes after the last one or when the skip
 * button is pressed. nextAd drives the loop. It takes the ad at currentAdIndex and looks for the
 * image in the "ads" folder of the app's files, under the last path segment of the media URL. If
 * the file is missing and the device is online, it downloads it on a worker thread. It then shows
 * the image, advances the index and schedules itself on a Timer. currentAdIndex is shared by the
 * main, download and timer threads, and screenTapped reads it to find the ad on screen.
 */
package com.quabedor.flippad.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.quabedor.flippad.R;
import com.quabedor.flippad.activity.pdf.LinkWebView;
import com.quabedor.flippad.database.Ad;
import com.quabedor.flippad.database.DatabaseHandler;
import com.quabedor.flippad.function.Internet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class IntroActivity extends Activity
{
    private ImageView adsImageView;
    private Button skipButton;
    /**
     * Index of the next ad to show. It is also the count of ads already shown or skipped.
     */
    private int currentAdIndex;
    private DatabaseHandler dbh;
    private List<Ad> adsList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_layout);
        adsImageView = (ImageView) findViewById(R.id.adsImageView);
        skipButton = (Button) findViewById(R.id.skipButton);
        currentAdIndex = 0;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);      //hide status bar

        dbh = DatabaseHandler.getInstance(getApplicationContext());
        // The list order sets the display order. With an empty list, the first nextAd call
        // finishes the activity at once, because index 0 equals size 0.
        adsList = dbh.getAllAds();

        for (Ad ads : adsList)
            Log.d("caca", "caca : " + ads.getMediaURL());

        skipButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        try {
            // Starts the chain; every later call comes from a download thread, a Timer thread or
            // the offline branch. The IOException can come from new URL on a malformed media URL,
            // and only this first call catches it here.
            nextAd();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void screenTapped(View v)
    {
        // currentAdIndex is advanced as soon as an ad is shown, so the ad on screen sits at
        // currentAdIndex - 1. An empty link opens nothing, and so does a tap before the first ad
        // shows.
        if (currentAdIndex == 0)
            return;
        Ad a = adsList.get(currentAdIndex - 1);

        if (a.getLink().length() > 0)
        {
            Intent i = new Intent(IntroActivity.this, LinkWebView.class);
            i.putExtra("url", a.getLink());
            startActivity(i);
        }
    }

    private void nextAd() throws IOException {

        // Example: with three ads, after the third is shown the index is 3, which equals the size,
        // so the activity finishes.
        if (currentAdIndex == adsList.size())
            finish();
        else {
            final Ad a = adsList.get(currentAdIndex);
            final String folder_path = getApplicationContext().getFilesDir().toString() + File.separator + "ads";
            final URL url = new URL(a.getMediaURL());
            // The cache name is the text after the last '/'. A URL ending in "/media/pic.jpg"
            // gives "pic.jpg", so two ads whose URLs end the same way share one cached file.
            final String file_name = url.toString().substring(url.toString().lastIndexOf('/') + 1);
            final File output = new File(folder_path, file_name);

            if (!output.exists()) {
                if (Internet.isOnline(getApplicationContext())) {
                    new Thread(new Runnable() {
                        public void run() {

                            try {
                                URLConnection connection = url.openConnection();
                                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                                // Downloads into a name with the extension swapped for ".tmp",
                                // e.g. "pic.jpg" becomes "pic.tmp". Only a completed copy is
                                // renamed to the final name that the exists check looks for. A
                                // name with no '.' makes substring throw, which the catch below
                                // treats as a failed download.
                                File temp_output = new File(folder_path, file_name.replace(file_name.substring(file_name.lastIndexOf('.'), file_name.length()), ".tmp"));
                                File target = new File(folder_path);

                                // Creates the ads folder on the first download, before the output
                                // stream opens a file inside it.
                                if (!target.exists())
                                    target.mkdirs();

                                FileOutputStream outputStream = new FileOutputStream(temp_output.getPath());
                                int contentLength = connection.getContentLength();
                                byte data[] = new byte[1024];
                                int count;
                                // Copies in 1024-byte chunks until read returns -1 at the end of
                                // the stream.
                                while ((count = input.read(data)) != -1) {
                                    outputStream.write(data, 0, count);
                                }

                                outputStream.flush();
                                outputStream.close();
                                input.close();

                                if (temp_output.exists())
                                    temp_output.renameTo(output);

                                // This code is still on the download thread, so the image view
                                // change and the index update are posted to the main looper.
                                Handler h = new Handler(Looper.getMainLooper());
                                h.post(new Runnable() {
                                    public void run() {
                                        Bitmap myBitmap = BitmapFactory.decodeFile(output.getAbsolutePath());
                                        adsImageView.setImageBitmap(myBitmap);
                                        currentAdIndex++;

                                        Handler h = new Handler(Looper.getMainLooper());
                                        Timer timer = new Timer();
                                        // The duration is in seconds, so a duration of 5 waits
                                        // 5000 ms. The next nextAd call runs on this Timer's own
                                        // thread.
                                        timer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                try {
                                                    nextAd();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, a.getDuration() * 1000L);
                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                                // A failed download skips this ad as offline does, and the next
                                // one is tried at once.
                                currentAdIndex++;
                                try {
                                    nextAd();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    }).start();
                }
                else
                {
                    // When offline, an uncached ad is skipped without waiting, and the recursion
                    // moves straight to the following one.
                    currentAdIndex++;
                    nextAd();
                }
            } else {
                // The image is already cached, so it is shown at once and timed the same way as
                // after a download. nextAd also runs on the timer thread: the view is set on the
                // main thread.
                Bitmap myBitmap = BitmapFactory.decodeFile(output.getAbsolutePath());
                runOnUiThread(() -> adsImageView.setImageBitmap(myBitmap));
                currentAdIndex++;
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            nextAd();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }, a.getDuration() * 1000L);
            }
        }
    }
}
