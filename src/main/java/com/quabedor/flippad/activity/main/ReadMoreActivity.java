/*
 * Popup that shows a publication's title, subtitle and HTML description, passed as the
 * "publication" extra. It is sized to 90% of the screen width and 70% of its height, and it closes
 * with its button or a touch outside. The publication is saved under the same key when state is
 * saved, so a recreated popup shows the same item.
 */
package com.quabedor.flippad.activity.main;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quabedor.flippad.R;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;
import com.quabedor.flippad.database.Publication;
import com.quabedor.flippad.function.HtmlTagHandler;

public class ReadMoreActivity extends Activity
{
    /**
     * Static, so it is shared by every instance of this activity. It is set again in each
     * onCreate.
     */
    private static Publication issue;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    public SkuDetails subscriptionDetails;
    private HomeActivityMultiBottomBar mAct;


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("publication", issue);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_read_more);
        setFinishOnTouchOutside(true);

        Button readMoreCloseButton = (Button) findViewById(R.id.readMoreCloseButton);
        TextView readMoreTitleView = (TextView) findViewById(R.id.readMoreTitleView);
        TextView readMoreTextView = (TextView) findViewById(R.id.readMoreTextView);

        //set popup size
        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        // Integer percentages of the display size. A 2000 px high, 1080 px wide screen gives 2000
        // - 600 = 1400 px high and 1080 - 108 = 972 px wide.
        wlp.height = height - ((height * 30) / 100);
        wlp.width = width - ((width * 10) / 100);
        getWindow().setAttributes(wlp);


        // Saved state wins over the intent, so a recreated popup keeps its publication even if the
        // intent is gone.
        if (savedInstanceState != null)
            issue = (Publication)savedInstanceState.getSerializable("publication");
        else if (getIntent() != null && getIntent().getExtras() != null)
            issue = (Publication)getIntent().getExtras().get("publication");

        readMoreCloseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        mAct = HomeActivityMultiBottomBar.getInstance();

        // issue must be set by this point. The description is parsed as HTML with HtmlTagHandler
        // for tags, and the title and subtitle are joined by a space before parsing.
        readMoreTextView.setText(Html.fromHtml(issue.getDescription(), null, new HtmlTagHandler()));
        readMoreTitleView.setText(Html.fromHtml(issue.getTitle() + " " + issue.getSubtitle()));
    }

}
