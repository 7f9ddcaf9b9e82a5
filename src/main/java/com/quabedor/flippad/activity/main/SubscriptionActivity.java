/*
 * Presents the in-app subscription offer in a window sized to the screen, titled and priced from
 * string resources, with the cover of the first publication displayed for the user's favourite
 * region. Tapping the price hands the purchase to the home activity instance fetched through its
 * static getInstance, then closes this screen; the close button or a touch outside only closes it.
 */
package com.quabedor.flippad.activity.main;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.SkuDetails;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quabedor.flippad.R;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;
import com.quabedor.flippad.database.DatabaseHandler;
import com.quabedor.flippad.database.Publication;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionActivity extends Activity {

	private HomeActivityMultiBottomBar mAct;

    public SkuDetails subscriptionDetails;


	DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_subscription);

		this.setFinishOnTouchOutside(true);

		Button btn_close = (Button)findViewById(R.id.close_button);
		TextView titleView = (TextView) findViewById(R.id.titleTextView);
		Button price_button = (Button)findViewById(R.id.price_button);
		ImageView cover_view = (ImageView)findViewById(R.id.cover_view);
		/*
		 * Adaptation de la taille de la dialog à celle de l'écran
		 * **/
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;

		WindowManager.LayoutParams wlp = getWindow().getAttributes();
		// Integer arithmetic keeps 70% of the display height and 90% of its width, leaving a
		// margin around the content; on a 1080x1920 display this gives a 972 by 1344 pixel window.
		wlp.height = height - ((height*30)/100);
		wlp.width = width-((width*10)/100);
		getWindow().setAttributes(wlp);


		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// Fetched once at creation; the price button later calls subscribe on whatever instance
		// this returned, so that home activity has to still be alive when the user taps.
		mAct = HomeActivityMultiBottomBar.getInstance();

        price_button.setText(getString(R.string.inapp_app_subscription_price)+"€");
		titleView.setText(getString(R.string.inapp_app_subscription_title)+"\n("+getString(R.string.inapp_app_subscription_issues_number)+" numéros)");

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		int regionId = 0;
		// The favourite region is stored as a JSON object carrying an integer id; when nothing is
		// stored the fallback text is not JSON, parsing throws, the exception is caught and
		// regionId stays 0, which the query below then receives.
		String jsonRegion = settings.getString("FavouriteRegion","ClosestRegion");
		if(jsonRegion != null) {
			JSONObject region = null;
			try {
				region = new JSONObject(jsonRegion);
				regionId = region.getInt("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		DatabaseHandler db = new DatabaseHandler(getApplicationContext());
		List<Publication> displayedPublicationsList = db.getDisplayedPublications(regionId);
		// With an empty list no image is loaded and the cover view keeps whatever the layout gives
		// it.
		if(displayedPublicationsList.size() >0) {
			Publication publication = displayedPublicationsList.get(0);
			imageLoader.displayImage(publication.getCoverurl(), cover_view, options);
		}

        price_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The product id is a string resource resolved through the home activity's own
                // resources, and this screen closes right after the call without waiting for any
                // purchase result.
                mAct.subscribe(mAct.getString(R.string.inapp_app_subscription));
                finish();
            }
        });
	}
}
