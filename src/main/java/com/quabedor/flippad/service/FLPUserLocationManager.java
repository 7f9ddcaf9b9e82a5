/*
 * Finds the device's last known position, downloads a JSON list of regions to a local
 * regions.json, picks the nearest region and announces it through broadcasts and a stored
 * preference. doWork asks the fused location client for the last fix, and its success listener
 * calls updateRegions. That method queues the download, the parse and the image fetches on a
 * single-thread executor, with hops through the main looper. The regions and userLocation fields
 * are shared by the main-thread listener and that executor, and parseRegionsJSON reads
 * userLocation to set distances. A Phaser holds doWork until the listener and each queued download
 * chain report their end.
 */
package com.quabedor.flippad.service;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.quabedor.flippad.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Phaser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FLPUserLocationManager extends Worker {


    /**
     * Keys shared with receivers of this worker's broadcasts: LOCATION is used as the broadcast
     * action, and USER_LOCATION_CHANGED and REGION_IMAGE_PATH as extras that carry the nearest
     * region's JSON and its image file path.
     */
    public static final String ACTION_GET_REGIONS = "ActionGetRegions";
    public static final String USER_LOCATION_CHANGED = "UserLocationChanged";
    public static final String REGION_IMAGE_PATH = "RegionImagePath";
    public static final String REGIONS_LIST = "RegionsList";
    public static final String LOCATION = "Location";

    protected LocationManager locationManager;
    protected String latitude, longitude;
    /**
     * Last parsed region list. It is written by the location listener on the main thread and by
     * the executor in updateRegions, and read by callChangeRegion, which needs it non-null and
     * non-empty.
     */
    protected ArrayList<Region> regions = null;
    /**
     * Last fix from getLastLocation, possibly null; while it is null, parseRegionsJSON sets no
     * distances.
     */
    protected Location userLocation;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    // doWork waits on it for the location listener and each updateRegions download to end
    private final Phaser regionWork = new Phaser(1);
    // One executor for the worker, so each updateRegions call's steps on regions run one after the other
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();


    public FLPUserLocationManager(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Runs on a WorkManager background thread and blocks at the end on regionWork, so the
     * main-looper posts made by the listener and by updateRegions can still run meanwhile. Without
     * coarse location permission no fix is requested, and regions are used in file order.
     */
    @NonNull
    @Override
    public Result doWork() {



        if (ActivityCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
            // getLastLocation completes asynchronously, so doWork waits for this listener (and the
            // downloads it starts) before it returns.
            regionWork.register();
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {

                            // Got last known location. In some rare situations this can be null.
                            userLocation = location;
                            if (location != null) {
                                Log.d("Chiotte", "" + location.getLatitude() + location.getLongitude());
                            }

                            try {
                                // Only queues the download, so the file read next is whatever
                                // regions.json held before; on a first run it may not exist yet.
                                updateRegions();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                throw new RuntimeException(e);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }


                            Log.d("Chiotte 667", "");

                            // Downloaded locations path
                            String FILE_FOLDER_NAME = getApplicationContext().getResources().getString(R.string.dl_foldername);
                            // Same folder updateRegions writes to: the files directory plus the
                            // dl_foldername string resource.
                            String fileRoot = getApplicationContext().getFilesDir().toString() + File.separator + FILE_FOLDER_NAME;
                            File regionFile = new File(fileRoot, "regions.json");

                            if (regionFile.exists()) {

                                Log.d("Chiotte", "Chiotte 4");


                                try {
                                    regions = parseRegionsJSON(regionFile);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                // Ascending by distance in metres, so index 0 is the nearest; for
                                // example, distances of 1200 and 350 put the 350 region first.
                                regions.sort((r1, r2) -> Float.compare(r1.getDistance(), r2.getDistance()));
                                Region closestRegion = regions.get(0);
                                String closestJSON = new Gson().toJson(closestRegion);

                                // The location_selected broadcast goes out only when no region was
                                // stored yet, while the preference itself is overwritten on every
                                // run through this branch.
                                String closestName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("ClosestRegion", null);
                                if (closestName == null) {
                                    Intent intent = new Intent("location_selected");
                                    getApplicationContext().sendBroadcast(intent);
                                }
                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("ClosestRegion", closestJSON).apply();

                                // The image file name is the last path segment of the URL,
                                // matching the name updateRegions saves under; for example,
                                // .../img/paris.png gives paris.png.
                                String[] stringTab = closestRegion.getImageURL().split("/");
                                String imageName = stringTab[stringTab.length - 1];

                                Intent message = new Intent(FLPUserLocationManager.LOCATION);
                                message.putExtra(FLPUserLocationManager.USER_LOCATION_CHANGED, closestJSON);
                                message.putExtra(FLPUserLocationManager.REGION_IMAGE_PATH, fileRoot + "/" + imageName);
                                getApplicationContext().sendBroadcast(message);
                                Log.d("Chiotte 666", "");
                            } else {

                                try {
                                    // Queues another download. If regions.json still doesn't
                                    // exist, parseRegionsJSON reads nothing and throws
                                    // JSONException, which is caught below.
                                    updateRegions();
                                    regions = parseRegionsJSON(regionFile);
                                    // The download may have written the file meanwhile: sorted as
                                    // above, so index 0 is the nearest. The preference is written
                                    // only if none was stored before.
                                    regions.sort((r1, r2) -> Float.compare(r1.getDistance(), r2.getDistance()));
                                    Region closestRegion = regions.get(0);
                                    String closestJSON = new Gson().toJson(closestRegion);
                                    String closestName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("ClosestRegion", null);
                                    if (closestName == null) {
                                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("ClosestRegion", closestJSON).apply();
                                        Intent intent = new Intent("location_selected");
                                        getApplicationContext().sendBroadcast(intent);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (ExecutionException e) {
                                    throw new RuntimeException(e);
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                    }).addOnCompleteListener(task -> regionWork.arriveAndDeregister());

            // High-accuracy request with a 100 ms interval; setMinUpdateIntervalMillis keeps
            // delivered updates at least 2000 ms apart.
            locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 100)
                    .setWaitForAccurateLocation(false)
                    .setMinUpdateIntervalMillis(2000)
                    .setMaxUpdateDelayMillis(100)
                    .build();

            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // A null result is ignored; otherwise the latest fix of the batch is logged.
                    if (locationResult == null) {
                        return;
                    }
                    Location myUserLocation = locationResult.getLastLocation();
                    Log.d("Chiotte", "" + myUserLocation.getLatitude() + myUserLocation.getLongitude());
                }
            };


        }
        else
        {
            // Without permission userLocation stays null, so no region gets a distance and index 0
            // below is simply the first entry of regions.json.
            String FILE_FOLDER_NAME = getApplicationContext().getResources().getString(R.string.dl_foldername);
            String fileRoot = getApplicationContext().getFilesDir().toString() + File.separator + FILE_FOLDER_NAME;
            File regionFile = new File(fileRoot, "regions.json");
            if (regionFile.exists()) {


                try {
                    regions = parseRegionsJSON(regionFile);
                    Region closestRegion = regions.get(0);
                    String closestJSON = new Gson().toJson(closestRegion);
                    String closestName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("ClosestRegion", null);
                    if (closestName == null) {
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("ClosestRegion", closestJSON).apply();
                        Intent intent = new Intent("location_selected");
                        getApplicationContext().sendBroadcast(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {

                try {
                    // Queues a download. The parse right after it reads the file only if it
                    // already exists; otherwise the JSONException is caught and printed.
                    updateRegions();
                    regions = parseRegionsJSON(regionFile);
                    Region closestRegion = regions.get(0);
                    String closestJSON = new Gson().toJson(closestRegion);
                    String closestName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("ClosestRegion", null);
                    if (closestName == null) {
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("ClosestRegion", closestJSON).apply();
                        Intent intent = new Intent("location_selected");
                        getApplicationContext().sendBroadcast(intent);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    throw new RuntimeException(e);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // doWork's own arrival. It waits until the parties registered by the listener and by
        // updateRegions have deregistered, and only then is success returned.
        regionWork.arriveAndAwaitAdvance();
        return Worker.Result.success();
    }

    /**
     * Reads the whole file into text and turns each JSON array element into a Region. Each element
     * must have name, image_url, latitude, longitude and id, with latitude and longitude given as
     * text and parsed to float. A read failure keeps the text read so far, so a missing file
     * yields empty text and the JSONArray constructor throws JSONException.
     */
    private ArrayList<Region> parseRegionsJSON(File file) throws JSONException {
        BufferedReader reader = null;
        StringBuilder json = new StringBuilder();

        try {
            reader = new BufferedReader(new FileReader(file));
            String line = null;

            while ((line = reader.readLine()) != null) {
                json.append(line).append('\n');
            }

        } catch (IOException e) {
            // keep whatever was read so far
        } finally {
            try {
                // Close errors are ignored, including the case where the file could not be opened.
                reader.close();
            } catch (Exception e) {
            }
        }


        JSONArray parsedJSON = new JSONArray(json.toString());

        ArrayList<Region> regionArrayList = new ArrayList<Region>();
        for (int i = 0; i < parsedJSON.length(); i++) {
            JSONObject jsonObject = parsedJSON.getJSONObject(i);

            // The Location's provider name is set to the region name; the Location serves as the
            // target of distanceTo.
            Location regionLocation = new Location(jsonObject.getString("name"));
            // Coordinates go through float, so they keep only about seven significant digits.
            regionLocation.setLatitude(Float.parseFloat(jsonObject.getString("latitude")));
            regionLocation.setLongitude(Float.parseFloat(jsonObject.getString("longitude")));

            Region region = new Region();
            region.setName(jsonObject.getString("name"));
            region.setImageURL(jsonObject.getString("image_url"));
            region.setLatitude(Float.parseFloat(jsonObject.getString("latitude")));
            region.setLongitude(Float.parseFloat(jsonObject.getString("longitude")));
            region.setId(jsonObject.getInt("id"));

            if (userLocation != null) {
                // Distance in metres from the last fix. It is set only when there is a fix and
                // coarse permission is granted; otherwise the region keeps its default distance.
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    region.setDistance(userLocation.distanceTo(regionLocation));
            }
            regionArrayList.add(region);
        }
        return regionArrayList;
    }

    /**
     * Queues on the worker's single-thread executor and returns immediately. The executor downloads
     * locations_url and, on HTTP 200, writes the body to regionFile. It then goes through the main
     * looper and back to the same executor to parse the file, store the nearest region and fetch
     * every region image. A failed download, parse or image is printed and passed over; the end of
     * the chain is reported to regionWork.
     */
    private void updateRegions() throws IOException, JSONException, ExecutionException, InterruptedException {
        String locationsURL = getApplicationContext().getString(R.string.locations_url);
        Handler handler = new Handler(Looper.getMainLooper());

        String FILE_FOLDER_NAME = getApplicationContext().getResources().getString(R.string.dl_foldername);
        String fileRoot = getApplicationContext().getFilesDir().toString() + File.separator + FILE_FOLDER_NAME;
        File regionFile = new File(fileRoot, "regions.json");

        // Registered before the task is queued and deregistered by the final main-thread post, so
        // doWork's wait covers the whole chain.
        regionWork.register();
        executorService.execute(() -> {
            URL url = null;
            try {
                url = new URL(locationsURL);
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            try {
                urlConnection.setRequestMethod("GET");
            } catch (ProtocolException e) {
                throw new RuntimeException(e);
            }
            urlConnection.setRequestProperty("auth-token", "YOUR_AUTH_TOKEN");

            try {
                // Any other status writes nothing and leaves the previous regions.json in place.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                    String line = null;
                    StringBuilder responseStrBuilder = new StringBuilder();

                    while ((line = reader.readLine()) != null) {
                        responseStrBuilder.append(line).append("\n");
                    }
                    reader.close();

                    // Replaces the whole file with the response text. The folder must already
                    // exist, since FileOutputStream does not create parent directories.
                    FileOutputStream fileOutputStream = new FileOutputStream(regionFile.getPath());
                    fileOutputStream.write(responseStrBuilder.toString().getBytes());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Goes through the main looper before queuing the parse on the same executor. The
            // parse therefore runs after any task already waiting there, such as a second
            // updateRegions download.
            handler.post(() -> {
                executorService.execute(() -> {
                    // With no file, the parse and image steps are skipped, but the arrival below
                    // still happens.
                    if (regionFile.exists()) {
                        try {
                            regions = parseRegionsJSON(regionFile);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // An unparseable file leaves an empty list, so no region is stored and
                            // no image is fetched.
                            regions = new ArrayList<>();
                        }
                        regions.sort((r1, r2) -> Float.compare(r1.getDistance(), r2.getDistance()));
                        if (!regions.isEmpty()) {
                            Region closestRegion = regions.get(0);
                            String closestJSON = new Gson().toJson(closestRegion);
                            Log.d("Chiasse : ", closestJSON);
                            String closestName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("ClosestRegion", null);
                            // Unlike doWork's existing-file branch, this writes the preference
                            // only when none is stored yet.
                            if (closestName == null) {
                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("ClosestRegion", closestJSON).apply();
                                Intent intent = new Intent("location_selected");
                                getApplicationContext().sendBroadcast(intent);
                            }
                        }


                        // Download every region image next to regions.json
                        for (Region region : regions) {
                            String imageUrl = region.getImageURL();

                            // Same last-segment rule as in doWork, so the saved image matches the
                            // path broadcast there. split drops trailing empty strings, so a URL
                            // ending in '/' takes the segment before it.
                            String[] stringTab = imageUrl.split("/");
                            String imageName = stringTab[stringTab.length - 1];
                            File imageFile = new File(fileRoot, imageName);

                            try {

                                URL imageURL = new URL(imageUrl);
                                imageURL.openConnection();

                                // Copies the response in 1024-byte chunks through an 8192-byte
                                // buffer, overwriting any earlier copy of the image.
                                InputStream is = new BufferedInputStream(imageURL.openStream(), 8192);
                                FileOutputStream fos = new FileOutputStream(imageFile.getPath());
                                int count;
                                final int BUFFER_SIZE = 1024;
                                byte[] buf = new byte[BUFFER_SIZE];


                                while ((count = is.read(buf)) != -1) {
                                    fos.write(buf, 0, count);
                                }

                                fos.flush();
                                fos.close();
                                is.close();
                            } catch (IOException e) {
                                // A failing image is skipped; the later images are still fetched.
                                e.printStackTrace();
                            }
                        }
                    }
                    // Arrives on the main thread after the image loop, balancing the register
                    // above.
                    handler.post(() -> regionWork.arriveAndDeregister());
                });
            });
        });
    }


    /**
     * Rebroadcasts the region at index 0 of the current list with its image path, as doWork does
     * after sorting. It needs regions to have been filled by an earlier parse, and index 0 is the
     * nearest only when that list was sorted.
     */
    public void callChangeRegion() {
        // Downloaded locations path
        String FILE_FOLDER_NAME = getApplicationContext().getResources().getString(R.string.dl_foldername);
        String fileRoot = getApplicationContext().getFilesDir().toString() + File.separator + FILE_FOLDER_NAME;


        // Send currently closest region

        Region closestRegion = regions.get(0);
        String closestJSON = new Gson().toJson(closestRegion);

        String[] stringTab = closestRegion.getImageURL().split("/");
        String imageName = stringTab[stringTab.length - 1];

        Intent message = new Intent(LOCATION);
        message.putExtra(USER_LOCATION_CHANGED, closestJSON);
        message.putExtra(REGION_IMAGE_PATH, fileRoot + "/" + imageName);
        getApplicationContext().sendBroadcast(message);
    }
}
