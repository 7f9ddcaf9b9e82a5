/*
 * Full-screen chooser for how to read a publication received as the "publication" extra. Choosing
 * classic or data mode closes it with a fade-out and broadcasts "classicModeReading" or
 * "dataModeReading", with the publication under "issue". A receiver of those actions opens the
 * reader. A click elsewhere only closes it, and the publication is kept across recreation through
 * saved state.
 */
package com.quabedor.flippad.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.quabedor.flippad.R;
import com.quabedor.flippad.database.Publication;

public class ReadingModeDialogActivity extends Activity
{
    private Publication issue;

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("publication", issue);
    }

    // main onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Same restore order as the save above: saved state first, then the launching intent.
        if (savedInstanceState != null)
            issue = (Publication) savedInstanceState.getSerializable("publication");
        else if (getIntent() != null && getIntent().getExtras() != null)
            issue = (Publication) getIntent().getExtras().get("publication");

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);      //hide status bar

        setContentView(R.layout.reading_mode_dialog);
        // The two mode views have their own listeners and take their clicks. Only clicks on the
        // rest of the content area reach this handler and close the dialog.
        findViewById(android.R.id.content).setOnClickListener(myhandler3); // to click outside the dialog


        LinearLayout classic_mode = (LinearLayout) findViewById(R.id.classic_mode);
        LinearLayout dataMode = (LinearLayout) findViewById(R.id.dataMode);

        classic_mode.setOnClickListener(myhandler1); // reading mode = classic_mode
        dataMode.setOnClickListener(myhandler2); // reading mode = dataMode


    } // main onCreate


    //classic_mode click handler
    View.OnClickListener myhandler1 = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            ReadingModeDialogActivity.this.finish();
            // No enter animation for the screen beneath and a fade-out for this one. It is set
            // right after finish so it applies to this closing.
            ReadingModeDialogActivity.this.overridePendingTransition(0, android.R.anim.fade_out);

            // finish only schedules the close, so the broadcast is still sent from this handler.
            // The extra key here is "issue", not "publication".
            Intent intent = new Intent("classicModeReading");
            intent.putExtra("issue", issue);
            sendBroadcast(intent);
        }
    };
    //dataMode click handler
    View.OnClickListener myhandler2 = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            ReadingModeDialogActivity.this.finish();
            ReadingModeDialogActivity.this.overridePendingTransition(0, android.R.anim.fade_out);

            Intent intent = new Intent("dataModeReading");
            intent.putExtra("issue", issue);
            sendBroadcast(intent);
        }
    };
    //outside click handler
    View.OnClickListener myhandler3 = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            ReadingModeDialogActivity.this.finish();
            ReadingModeDialogActivity.this.overridePendingTransition(0, android.R.anim.fade_out);
        }
    };


}
