/*
 * Hands a Firebase topic message to PushNotificationService and reads back what the Robolectric
 * NotificationManager shadow recorded. The notification's content PendingIntent is unwrapped to
 * its saved Intent. That Intent then starts PushNotificationActivity, whose visible texts come
 * from AppHarness.shown. A second message copies the first one's extras and drops only the title,
 * and the screen it opens must show the app name in its place.
 */
package com.quabedor.flippad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.quabedor.flippad.activity.main.PushNotificationActivity;
import com.quabedor.flippad.service.PushNotificationService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void aTopicPushPostsANotificationThatOpensItsScreenWithItsTexts() {
        // As Firebase hands a message to the app's messaging service
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "/topics/flippad-android").putExtra("google.message_id", "0:1").putExtra("gcm.n.e", "1")
                .putExtra("gcm.notification.title", "Nouveau numéro").putExtra("gcm.notification.body", "Le Mag de décembre est paru.");
        // Each message gets its own freshly created service instance, and handleIntent takes the
        // raw delivery Intent directly.
        Robolectric.setupService(PushNotificationService.class).handleIntent(push);

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        // A lookup by the notification's own channel id must find a channel, so the service
        // created it before posting.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));

        // getSavedIntent gives the Intent that a tap on the notification would start, so the test
        // can open that screen itself.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        PushNotificationActivity screen = Robolectric.buildActivity(PushNotificationActivity.class, open).setup().get();
        List<String> shown = AppHarness.shown(screen);
        // Counting exact matches and expecting 1 fails both when the title is missing and when it
        // is shown twice. The list itself is the failure message.
        assertEquals(shown.toString(), 1, shown.stream().filter("Nouveau numéro"::equals).count());
        assertEquals(1, shown.stream().filter("Le Mag de décembre est paru."::equals).count());

        // a push without a title: its screen shows the app's name
        Intent untitled = new Intent(push).putExtra("google.message_id", "0:2");
        untitled.removeExtra("gcm.notification.title");
        Robolectric.setupService(PushNotificationService.class).handleIntent(untitled);
        open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        shown = AppHarness.shown(Robolectric.buildActivity(PushNotificationActivity.class, open).setup().get());
        assertEquals(shown.toString(), 1, shown.stream().filter(screen.getString(R.string.app_name)::equals).count());
    }
}
