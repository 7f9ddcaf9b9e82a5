/*
 * Detail page for one Publication showing its cover, title, subtitle and HTML description, with
 * buy, sample and subscribe buttons. The publication comes from saved state on recreation, else
 * from the intent's "publication" extra. It is kept in a static field and written back in
 * onSaveInstanceState. Each button action runs through HomeActivityMultiBottomBar.getInstance()
 * and then finishes this screen.
 */
package com.quabedor.flippad.activity.main.multi;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quabedor.flippad.R;
import com.quabedor.flippad.activity.main.SubscriptionActivity;
import com.quabedor.flippad.activity.main.connection.AccountActivity;
import com.quabedor.flippad.database.Publication;
import com.quabedor.flippad.function.HtmlTagHandler;

import java.text.DecimalFormat;

public class PublicationDescription extends AppCompatActivity {
    public static String PACKAGE_NAME = "quabedor.flippad.publicationdescription";

    public HomeActivityMultiBottomBar baseActivity;
    /**
     * Static, so every instance of this screen shares it; the saved bundle restores it after
     * recreation.
     */
    private static Publication issue;

    DisplayImageOptions options;
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key as the intent extra, so onCreate reads both sources alike.
        outState.putSerializable("publication", issue);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_center);

        int uiOptions = WindowManager.LayoutParams.FLAG_FULLSCREEN;

        // Hide the status bar.

        getWindow().addFlags(uiOptions);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarDescription);
        TextView title = (TextView) findViewById(R.id.publicationTitle);
        TextView subtitle = (TextView) findViewById(R.id.publicationDetailSubtitle);
        TextView description = (TextView) findViewById(R.id.publicationDescription);

        ImageView coverImg = (ImageView) findViewById(R.id.publicationCover);

        Button button1 = (Button) findViewById(R.id.button1);
        Button button2 = (Button) findViewById(R.id.button2);
        Button button3 = (Button) findViewById(R.id.button3);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Saved state takes priority, so a recreated screen keeps the publication it showed
        // instead of rereading the intent.
        if (savedInstanceState != null) {
            issue = (Publication) savedInstanceState.getSerializable("publication");
        } else {
            if (getIntent() != null && getIntent().getExtras() != null) {
                issue = (Publication) getIntent().getExtras().get("publication");
            }
        }
        if (issue != null) {
            // Decodes "&amp;" before display, e.g. "Arts &amp; Food" shows as "ARTS & FOOD".
            title.setText(issue.getTitle().replace("&amp;", "&").toUpperCase());
            subtitle.setText(issue.getSubtitle().replace("&amp;", "&"));
        }
        imageLoader.displayImage(issue.getCoverurl(), coverImg, options);

        description.setText(Html.fromHtml(issue.getDescription(), null, new HtmlTagHandler()));

        // Example: a price of 1234.5 formats as "1,234.50€", with separators following the default
        // locale.
        button1.setText(new DecimalFormat("##,##0.00\u20ac").format(issue.getPrice()));
        // Private-access builds replace the price with the login label, and the click below opens
        // AccountActivity instead of buying.
        if (getResources().getBoolean(R.bool.PrivateAccessOnly)) {
            button1.setText(getResources().getString(R.string.connexion));
        }
        // An empty sample URL hides the sample button.
        if (issue.getSampleurl().length()<1){
            button2.setVisibility(View.GONE);
        }
        // Subscribe shows only when an in-app subscription id is configured and the publication's
        // categories equal the configured subscription category exactly.
        if(getApplicationContext().getResources().getString(R.string.inapp_app_subscription).length()<1||  !getApplicationContext().getResources().getString(R.string.inapp_app_subscription_category).equals(issue.getCategories())) {
            button3.setVisibility(View.GONE);
        }

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

              if (getResources().getBoolean(R.bool.PrivateAccessOnly)) {
                                // Started from the home screen's context, so the login screen
                                // stays open after this one finishes.
                                Intent loginIntent = new Intent(HomeActivityMultiBottomBar.getInstance(), AccountActivity.class);
                                HomeActivityMultiBottomBar.getInstance().startActivity(loginIntent);
                                finish();
                } else {
            // The purchase uses the lower-cased in-app id and is run by the home screen.
            HomeActivityMultiBottomBar.getInstance().buyPublication(issue.getInappId().toLowerCase());
            finish();
            }


            }
        });



        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The home screen opens the sample; this page closes.
                HomeActivityMultiBottomBar.getInstance().handleSample(issue);
                finish();

            }
        });


        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Built and started from the home screen so that subscription continues there
                // after this page finishes.
                Intent subscriptionIntent = new Intent(HomeActivityMultiBottomBar.getInstance(), SubscriptionActivity.class);
                HomeActivityMultiBottomBar.getInstance().startActivity(subscriptionIntent);
                finish();

            }
        });
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes the page; the event is still passed to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:

                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
