/*
 * Each push is handled in one pass: choose the texts, wrap the activity launch in a pending
 * intent, make sure the channel exists on API 26 and up, then post the notification under one
 * fixed id.
 */
package com.quabedor.flippad.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quabedor.flippad.R;
import com.quabedor.flippad.activity.main.PushNotificationActivity;

/**
 * Receives the pushes of the topics the home screen subscribes to and posts a notification that
 * opens PushNotificationActivity with the push's title and message.
 */
public class PushNotificationService extends FirebaseMessagingService {

    /**
     * Used both to create the channel and by the builder, so both must name the same channel.
     */
    private static final String CHANNEL_ID = "push";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A notification push carries its texts in the notification, a data push as "title" and "message"
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        String title = notification != null ? notification.getTitle() : remoteMessage.getData().get("title");
        String message = notification != null ? notification.getBody() : remoteMessage.getData().get("message");
        // Only the title gets a fallback; a null message leaves the notification without body
        // text.
        if (title == null) title = getString(R.string.app_name);

        Intent intent = new Intent(this, PushNotificationActivity.class);
        // A service has no task of its own, so starting an activity from it needs NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(PushNotificationActivity.NOTIFICATION_TITLE, title);
        intent.putExtra(PushNotificationActivity.NOTIFICATION_MESSAGE, message);
        // With request code 0 and UPDATE_CURRENT, every push reuses one pending intent whose
        // extras become the latest push's texts.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating an existing channel again leaves its importance as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.push_activity_title), NotificationManager.IMPORTANCE_DEFAULT));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // The fixed id 0 replaces any earlier notification, so only the latest push stays shown.
        manager.notify(0, builder.build());
    }
}
