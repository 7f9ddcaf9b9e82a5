package com.quabedor.flippad.service;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quabedor.flippad.database.DatabaseHandler;
import com.quabedor.flippad.database.FeedItem;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;


import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Worker that reads the RSS 2.0 feed at the "FeedURL" input and replaces the stored feed items with
 * its items. A feed that cannot be read or parsed, or has no item, keeps the stored ones. Each run
 * ends with a "FeedSync" broadcast.
 */
public class XMLParserService extends Worker {

    public static final String FEED_URL = "FeedURL";
    public static final String NOTIFICATION = "FeedSync";
    public static final String MESSAGE = "FeedSyncMessage";

    DatabaseHandler dbh;

    public XMLParserService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String feedURL = getInputData().getString(FEED_URL);
        if (feedURL == null || feedURL.length() < 1) return Result.failure();

        dbh = DatabaseHandler.getInstance(getApplicationContext());
        try (InputStream is = new URL(feedURL).openStream()) {
            Document doc = XMLDATAParserService.newDocumentBuilderFactory().newDocumentBuilder().parse(is);
            NodeList itemNodes = doc.getElementsByTagName("item");
            ArrayList<FeedItem> items = new ArrayList<>();
            for (int i = 0; i < itemNodes.getLength(); i++) {
                Element item = (Element) itemNodes.item(i);
                items.add(new FeedItem(getValue("title", item), getValue("pubDate", item),
                        getValue("content:encoded", item), getValue("link", item), getValue("category", item)));
            }
            if (items.size() > 0) {
                dbh.replaceFeedItems(items);
                publishResults("Feed updated");
            } else {
                publishResults("Feed not updated");
            }
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            publishResults("Feed not updated");
            return Result.failure();
        }
    }

    /**
     * Text of the first child element with this tag, or null when there is none.
     */
    private static String getValue(String tag, Element element) {
        NodeList nodes = element.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }

    private void publishResults(String status) {
        Intent intent = new Intent(NOTIFICATION);
        intent.setPackage(getApplicationContext().getPackageName());
        intent.putExtra(MESSAGE, status);
        getApplicationContext().sendBroadcast(intent);
    }
}
