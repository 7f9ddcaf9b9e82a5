/*
 * Shows a push notification's title and message, handed over as intent extras. Back, from the
 * system or the toolbar arrow, restarts SplashActivity and closes this screen rather than
 * returning to the previous one.
 */
package com.quabedor.flippad.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quabedor.flippad.R;

public class PushNotificationActivity extends AppCompatActivity
{
    private TextView notification_title;
    private TextView notification_message;
    /**
     * Extra keys that any intent opening this screen must use for the title and message.
     */
    public static final String NOTIFICATION_TITLE = "NotificationTitle";
    public static final String NOTIFICATION_MESSAGE = "NotificationMessage";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbarNotification);

        // The action bar is configured only when the layout provides the toolbar. The arrow's
        // click is routed to onBackPressed, so both paths lead to the splash screen.
        if (myToolbar != null)
        {
            setSupportActionBar(myToolbar);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.push_activity_title));

            myToolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onBackPressed();
                }
            });
        }

        notification_title = (TextView) findViewById(R.id.notificationTitle);
        notification_message = (TextView) findViewById(R.id.notificationMessage);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            String title = extras.getString(NOTIFICATION_TITLE);
            String msg = extras.getString(NOTIFICATION_MESSAGE);

            // When extras exist, the title must be present, since equals is called on it. A title
            // equal to the app name is shown through the app-name string resource, and any other
            // title is shown as sent.
            if (title.equals(getString(R.string.app_name)))
                notification_title.setText(getString(R.string.app_name));
            else
                notification_title.setText(title);
            notification_message.setText(msg);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back always leads to the splash screen, and finish removes this activity from the stack.
        Intent intent = new Intent(PushNotificationActivity.this, SplashActivity.class);
        startActivity(intent);
        finish();
    }

}
