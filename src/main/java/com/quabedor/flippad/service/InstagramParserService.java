/*
 * Downloads a JSON feed from the URL given as input data and replaces the stored Instagram items
 * with its entries. doWork reads the body and clears the table when the data array is non-empty.
 * It then stores one InstagramItem per usable entry and sends an InstagramSync broadcast. A failed
 * request or parse returns retry.
 */
package com.quabedor.flippad.service;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;
import com.quabedor.flippad.database.DatabaseHandler;
import com.quabedor.flippad.database.InstagramItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstagramParserService extends Worker {

    public static final String NOTIFICATION = HomeActivityMultiBottomBar.PACKAGE_NAME;
    public static final String FEED_URL = "InstagramURL";
    public static final String MESSAGE = "InstagramSyncMessage";
    DatabaseHandler dbh;

    public InstagramParserService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        String url = getInputData().getString(FEED_URL);
        // An empty URL fails the work outright rather than retrying.
        if (url.length() < 1) return Result.failure();

        try {
            dbh = DatabaseHandler.getInstance(getApplicationContext());

            StringBuilder sb = new StringBuilder();
            URL newsURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) newsURL.openConnection();
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            int HttpResult = conn.getResponseCode();
            // Any status other than 200 is raised as IOException and ends in retry below.
            if (HttpResult != HttpURLConnection.HTTP_OK) {
                throw new IOException("Post failed with error code " + HttpResult);
            } else {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = in.readLine()) != null) {
                    // Lines are joined without separators, which JSON parsing tolerates.
                    sb.append(line);
                }
                JSONObject news_data = new JSONObject(sb.toString());

                JSONArray dataArray = news_data.getJSONArray("data");
                // An empty data array leaves the stored items untouched, so a blank response does
                // not wipe the feed.
                if (dataArray.length() > 0) {
                    // Remove all and put new one
                    dbh.deleteAllInstagramItems();
                }

                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject entry = dataArray.getJSONObject(i);
                    String id = entry.getString("id");
                    // A missing images path throws JSONException. That ends the loop and returns
                    // retry, and the items stored so far are kept after the delete.
                    String imageURL = entry.getJSONObject("images").getJSONObject("standard_resolution").getString("url");
                    // Each entry needs images.standard_resolution.url, caption.text,
                    // caption.created_time and link. An entry without caption or link is passed
                    // over, so the others are still stored after the delete.
                    JSONObject caption = entry.optJSONObject("caption");
                    if (caption == null || !entry.has("link")) continue;
                    String text = caption.getString("text");
                    String time = caption.getString("created_time");
                    String postURL = entry.getString("link");

                    // Constructor order is id, time, image URL, post URL, text; time is the
                    // caption's created_time as given.
                    InstagramItem item = new InstagramItem(id, time, imageURL, postURL, text);
                    dbh.addInstagramItem(item);
                }

                in.close();
                // The broadcast is sent only after every entry has been handled.
                publishResults("Instagram Feed updated");
                return Result.success();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A failed fetch or parse is retried by WorkManager.
        return Result.retry();
    }

    /**
     * Sends the status under the MESSAGE extra with the action InstagramSync, which listeners must
     * match.
     */
    private void publishResults(String status) {
        Intent intent = new Intent("InstagramSync");
        intent.putExtra(MESSAGE, status);
        getApplicationContext().sendBroadcast(intent);
    }
}
