/*
 * Lets the user pick a favourite region from regions.json in the app's download folder. Each
 * parsed Region becomes a table row with its locally stored image and a hidden check box. Tapping
 * a row stores that region as JSON, shows only its check box and enables validate. Validate saves
 * the JSON under "FavouriteRegion" in the default shared preferences, broadcasts
 * "location_selected" and finishes. Cancel finishes without saving, and a missing file leaves the
 * table empty.
 */
package com.quabedor.flippad.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.quabedor.flippad.R;
import com.quabedor.flippad.service.Region;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionsDialog extends Activity
{
    private SharedPreferences settings;
    /**
     * Gson JSON of the last tapped region. It stays null until a row is tapped, which is why
     * validate starts disabled.
     */
    private String preferredRegion;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_regions);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        Button cancel = (Button) findViewById(R.id.regionsCancelButton);
        final Button validate = (Button) findViewById(R.id.regionsValidateButton);

        validate.setEnabled(false);

        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        validate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // apply updates the in-memory preferences at once and writes to disk in the
                // background. A receiver of the broadcast that reads "FavouriteRegion" therefore
                // sees the new value.
                settings.edit().putString("FavouriteRegion", preferredRegion).apply();

                Intent intent = new Intent("location_selected");
                RegionsDialog.this.sendBroadcast(intent);
                finish();
            }
        });

        TableLayout table = (TableLayout) findViewById(R.id.regionsTable);
        String DOWNLOAD_DIR = getResources().getString(R.string.dl_foldername);
        final String regions_folder_path = getApplicationContext().getFilesDir().toString() + File.separator + DOWNLOAD_DIR;
        File regionsFile = new File(regions_folder_path, "regions.json");
        ArrayList<Region> regions = null;

        if (regionsFile.exists())
        {
            regions = new ArrayList<Region>();

            try
            {
                // On a JSONException the empty list created above is kept, so the loop adds no
                // rows.
                regions = parseRegionsJSON(regionsFile);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            for (final Region r : regions)
            {
                LayoutInflater inflater = LayoutInflater.from(RegionsDialog.this);
                final View rowView = inflater.inflate(R.layout.region_item, null, false);

                TextView regionLabel = (TextView) rowView.findViewById(R.id.regionLabel);
                // The image is looked up by the last segment of its URL in the same folder as
                // regions.json. If that file is absent, decodeFile returns null and the row shows
                // no image.
                String[] imgURL = r.getImageURL().split("/");
                String imgName = imgURL[imgURL.length - 1];
                ImageView imgView = (ImageView) rowView.findViewById(R.id.regionImageView);
                imgView.setImageBitmap(BitmapFactory.decodeFile(regions_folder_path + "/" + imgName));
                final CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.regionCheckBox);
                checkBox.setVisibility(View.GONE);

                rowView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Gson gson = new Gson();
                        preferredRegion = gson.toJson(r);
                        validate.setEnabled(true);
                        Animation myFadeInAnimation = AnimationUtils.loadAnimation(RegionsDialog.this, android.R.anim.fade_in);
                        rowView.startAnimation(myFadeInAnimation);
                        // Hides every row's check box before showing this row's, so at most one
                        // region appears selected.
                        uncheckAllRegions();
                        checkBox.setVisibility(View.VISIBLE);
                    }
                });

                regionLabel.setText(r.getName());
                table.addView(rowView);
            }
        }
    }

    private void uncheckAllRegions()
    {
        TableLayout table = (TableLayout) findViewById(R.id.regionsTable);

        int count = table.getChildCount();

        // Every child of the table is expected to be a region_item row that contains the check
        // box.
        for (int i = 0; i < count; i++)
        {
            View child = table.getChildAt(i);
            CheckBox cb = (CheckBox) child.findViewById(R.id.regionCheckBox);

            cb.setVisibility(View.GONE);
        }
    }

    private ArrayList<Region> parseRegionsJSON(File file) throws JSONException
    {
        BufferedReader reader = null;

        StringBuilder sb = new StringBuilder();
        String line = "";

        try
        {
            reader = new BufferedReader(new FileReader(file));
            // Rejoins the lines with '\n' to rebuild the whole file text for the JSON parser.
            while ((line = reader.readLine()) != null)
            {
                sb.append(line).append('\n');
            }
        }
        catch (IOException e)
        {
        }
        finally
        {
            // If opening the file failed, reader is still null, and the resulting exception is
            // swallowed by the catch below.
            try
            {
                reader.close();
            }
            catch (Exception e)
            {
            }
        }

        // The file must be a JSON array of objects with "name", "image_url", "latitude",
        // "longitude" and an integer "id". Any missing key throws JSONException, which ends the
        // parse.
        JSONArray jArray = new JSONArray(sb.toString());
        ArrayList<Region> regions = new ArrayList<Region>();

        for (int i = 0; i < jArray.length(); i++)
        {
            JSONObject obj = jArray.getJSONObject(i);

            Location l = new Location(obj.getString("name"));
            l.setLatitude(Float.parseFloat(obj.getString("latitude")));
            l.setLongitude(Float.parseFloat(obj.getString("longitude")));
            Region r = new Region();

            r.setName(obj.getString("name"));
            r.setImageURL(obj.getString("image_url"));
            // Coordinates are stored as strings and parsed to float, e.g. "48.85" becomes 48.85f.
            r.setLatitude(Float.parseFloat(obj.getString("latitude")));
            r.setLongitude(Float.parseFloat(obj.getString("longitude")));
            r.setId(obj.getInt("id"));
            regions.add(r);
        }

        return regions;
    }
}
