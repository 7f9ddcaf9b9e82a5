/*
 * Runs the app's home screen, which holds four fragments in one container: the kiosk tabs, the
 * downloads library, the feed reader and the Instagram view. Drawer items switch between them by
 * showing one and hiding the rest in a single transaction. Broadcast receivers registered on the
 * application context react to download, delete, category and location events. They either update
 * a JSON list of downloaded issue ids kept in the default SharedPreferences or reload the kiosk
 * for the current category. A Play Billing client connected in onCreate gathers owned product ids
 * into purchasedIssues and rebroadcasts them as "purchasesUpdate". Subscription tokens are
 * resolved on worker threads that call the Android Publisher API and grant issues dated up to the
 * expiry. A static instance, set in onCreate, lets other classes call back into the activity.
 */
package com.quabedor.flippad.activity.main.multi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.HttpResponse;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.NameValuePair;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.client.HttpClient;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.client.methods.HttpGet;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.client.methods.HttpPost;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.impl.client.HttpClientBuilder;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.message.BasicNameValuePair;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quabedor.flippad.R;
import com.quabedor.flippad.activity.main.IntroActivity;
import com.quabedor.flippad.activity.main.RegionsDialog;
import com.quabedor.flippad.activity.main.SubscriptionActivity;
import com.quabedor.flippad.activity.main.connection.AccountActivity;
import com.quabedor.flippad.activity.main.multi.fragments.FeedReaderFragment;
import com.quabedor.flippad.activity.main.multi.fragments.InstagramFragment;
import com.quabedor.flippad.activity.main.multi.fragments.MyDownloadsPublicationsFragment;
import com.quabedor.flippad.activity.main.multi.fragments.PublicationsFragmentTabs;
import com.quabedor.flippad.activity.pdf.LinkWebView;
import com.quabedor.flippad.database.DatabaseHandler;
import com.quabedor.flippad.database.Publication;
import com.quabedor.flippad.function.Internet;
import com.quabedor.flippad.service.DeleteService;
import com.quabedor.flippad.service.DownloadService;
import com.quabedor.flippad.service.FLPUserLocationManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing PurchasesUpdatedListener lets onCreate pass this activity to the BillingClient
 * builder, so every purchase or subscription flow started by buyPublication or subscribe reports
 * its outcome to onPurchasesUpdated.
 */
public class HomeActivityMultiBottomBar extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Request code passed to requestPermissions when asking for both location permissions;
     * onRequestPermissionsResult does not compare it, so any result delivered there starts the
     * location worker.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    /**
     * Log tag used for the Firebase token and topic subscription messages.
     */
    static final String TAG = "Flippad";

    // Menu de navigation où les catégories sont à gauche :
    private DrawerLayout mDrawerLayout;

    /**
     * Holds the application context taken in onCreate; receivers, billing callbacks and the
     * subscription thread use it for resources and broadcasts, so it must be set before the
     * billing connection starts.
     */
    private Context context;
    /**
     * Shared database handle taken in onCreate and used to look up publications, categories and
     * ads.
     */
    private DatabaseHandler dbh;

    /**
     * Default SharedPreferences taken in onCreate; it holds downloadedIssues, LastKnownRegion,
     * FavouriteRegion, launchesCount and the two subscription date keys.
     */
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

    /**
     * Holds the most recently created activity of this class; onCreate assigns it and getInstance
     * returns it, so it is null until the first onCreate has run.
     */
    private static HomeActivityMultiBottomBar instance;

    /**
     * Kiosk category currently shown and written upper case into the toolbar title; the
     * categoryDidChange receiver and the category drawer items set it, onCreate falls back to
     * CATEGORY, and the back handler treats an empty value as the root screen.
     */
    public String category;


    /**
     * Filled in onCreate from the application context's package name so that static code can read
     * it.
     */
    public static String PACKAGE_NAME;
    /**
     * Both positions stay -1 and are only written to the log in onResume and onPause.
     */
    private final int lastSelectedPosition = -1;
    private final int selectedPosition = -1;

    /**
     * Request code handed to the Google Play services error dialog in isGooglePlayInstalled.
     */
    private static final int ACTION_PLAY_SERVICES_DIALOG = 100;

    private static final String GCM_SENDER_URL = "GcmSenderUrl";
    /**
     * Used both as the fallback value for category in onCreate and as the key of the extra put
     * into the Bundle and into the relaunch Intent of the back handler.
     */
    public static final String CATEGORY = "";

    /**
     * Fallback copied into code_app in onCreate when that field is still null.
     */
    public static final String CODE_APP = "";

    private String code_app;
    /**
     * onCreate sets this to false, and it gates the unregister calls in onPause and onStop.
     */
    private boolean sRunning;

    /**
     * Navigation drawer view; its menu is edited in onCreate and updateCategories, and its item
     * clicks go to navSelectListener.
     */
    private NavigationView mDrawerList;

    /**
     * Broadcast pour être notifié de l'ouverture d'une publication téléchargée.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        // Reacts to DownloadService notifications: when the message matches the opening_file or
        // opening_extract string, the publication's in-app id is added to the front of the stored
        // downloaded list.
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            if (data != null) {
                String message = data.getString("message");
                String publication_id = data.getString("publication_id");

                if (publication_id != null) {
                    // The publication is looked up before the message is checked, so every
                    // notification that carries an id touches the database even when the message
                    // matches neither string.
                    Publication publication = dbh.getDisplayedPublicationWithID(publication_id);
                    if (context.getResources().getString(R.string.opening_file).equals(message) || context.getResources().getString(R.string.opening_extract).equals(message)) {

                        addDowloadedIssue(publication.getInappId());
                    }
                }
            }
        }
    };

    /**
     * Fires on the "location_selected" broadcast and reloads the kiosk with the current category
     * through updateContent.
     */
    private final BroadcastReceiver location_changed_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("location_changed_receiver", "location_changed_receiver");
            updateContent();
        }
    };

    /**
     * Listens for DeleteService notifications; progress messages are ignored, and only the
     * delete_finish message removes the publication id from the stored downloaded list.
     */
    private final BroadcastReceiver delete_receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            if (data != null) {
                String message = data.getString("message");
                String publication_id = data.getString("publication_id");

                if (message.equals(context.getResources().getString(R.string.delete_progress))) {

                } else if (message.equals(context.getApplicationContext().getResources().getString(R.string.delete_finish))) {
                    removeDowloadedIssue(publication_id);
                }
            }
        }
    };

    /**
     * Offers the region closest to the user as the local edition. The region arrives as a JSON
     * string with at least "name" and "id", and its image is read from a file path. Every button,
     * and the no-permission branch, stores the region as LastKnownRegion, so userLocationReceiver
     * sees the same id next time and does not prompt again. Only "Valider" also saves it as
     * FavouriteRegion and reloads the kiosk.
     */
    public void changeRegion(String closestRegion, String imagePath) throws JSONException {
        JSONObject closestRegionJSON = null;
        if (closestRegion != null) {
            try {
                // A parse failure is only printed, which leaves closestRegionJSON null for the
                // dialog message built below.
                closestRegionJSON = new JSONObject(closestRegion);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }



        ImageView imageView = new ImageView(this);
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, in
        // which case the dialog shows an empty image view.
        imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));

        // Only the coarse permission is checked; without it the user is sent straight to the
        // region picker instead of being shown the suggestion.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            AlertDialog.Builder b = new AlertDialog.Builder(HomeActivityMultiBottomBar.this);
            b.setNeutralButton("Je choisis aune autre région", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Recording the region before opening RegionsDialog marks this
                            // suggestion as already offered even if the user then picks another
                            // one.
                            HomeActivityMultiBottomBar.this.settings.edit().putString("LastKnownRegion", closestRegion).apply();

                            Intent intent = new Intent(HomeActivityMultiBottomBar.this, RegionsDialog.class);
                            startActivity(intent);
                        }
                    }).setPositiveButton("Valider", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The same JSON string becomes both the favourite and the last known
                            // region; favourite being non-null is what stops userLocationReceiver
                            // from always prompting.
                            HomeActivityMultiBottomBar.this.settings.edit().putString("FavouriteRegion", closestRegion).apply();

                            HomeActivityMultiBottomBar.this.settings.edit().putString("LastKnownRegion", closestRegion).apply();
                            updateContent();

                        }
                    }).setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            HomeActivityMultiBottomBar.this.settings.edit().putString("LastKnownRegion", closestRegion).apply();
                        }
                    }).setTitle("Mon édition locale")
                    .setMessage("D'après votre position géographique, nous vous suggérons l'édition " + closestRegionJSON.getString("name"))
                    .setCancelable(true)
                    .setView(imageView).create();
            b.show();
        } else {
            settings.edit().putString("LastKnownRegion", closestRegion).apply();
            startActivity(new Intent(this, RegionsDialog.class));
        }
    }

    /**
     * Does nothing until the kiosk fragment has built its scroll view. Otherwise it scrolls to the
     * top and copies the activity's category into the static category read by
     * PublicationsFragmentTabs. It then reloads the publications with a new
     * InitializePublicationsTask and writes the category in upper case into the toolbar title.
     */
    public void updateContent() {
        if (publicationsFragmentTabs != null && publicationsFragmentTabs.kioskScrollView != null) {
            publicationsFragmentTabs.kioskScrollView.scrollTo(0, 0);
            // The fragment reads the category from this static field, so it must be set before the
            // task is created on the next line.
            PublicationsFragmentTabs.category = category;
            new PublicationsFragmentTabs.InitializePublicationsTask(publicationsFragmentTabs).execute();
            TextView mTitle = findViewById(R.id.tb_title);
            mTitle.setText(category.toUpperCase());
        }
    }

    /**
     * Read, change, write: it loads the stored list, puts the id at index 0 so the newest download
     * comes first, and saves the whole list back. An id already present is not checked, so opening
     * the same issue twice stores it twice.
     */
    private void addDowloadedIssue(String issue_id) {
        Log.d("Add Issue ID", issue_id);
        List<String> issuesIds = getDownloadedIssues();
        issuesIds.add(0, issue_id);
        updateDownloadedIssues(issuesIds);
    }

    /**
     * List.remove(Object) drops only the first matching entry and leaves the list unchanged when
     * the id is absent; the list is saved back either way.
     */
    private void removeDowloadedIssue(String issue_id) {
        List<String> issuesIds = getDownloadedIssues();
        issuesIds.remove(issue_id);
        updateDownloadedIssues(issuesIds);
    }

    /**
     * Returns a new mutable list built from the "downloadedIssues" JSON array string, empty when
     * the key has never been written. If parsing fails part way, the entries read before the error
     * are kept and the exception is only printed.
     */
    public List<String> getDownloadedIssues() {
        List<String> downloadedIssues = new ArrayList<>();
        String downloadedIssuesJSONString = settings.getString("downloadedIssues", null);
        if (downloadedIssuesJSONString == null) {
            return downloadedIssues;
        }
        JSONArray downloadedIssuesJSON = null;
        try {
            downloadedIssuesJSON = new JSONArray(downloadedIssuesJSONString);
            for (int i = 0; i < downloadedIssuesJSON.length(); i++) {
                downloadedIssues.add((String) downloadedIssuesJSON.get(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return downloadedIssues;
    }

    /**
     * Replaces the stored value with the whole list serialised as a JSON array; apply() writes
     * asynchronously, but later reads through the same SharedPreferences instance already see the
     * new value.
     */
    public void updateDownloadedIssues(List<String> issues_ids) {
        JSONArray downloadedIssuesJSON = new JSONArray(issues_ids);
        settings.edit().putString("downloadedIssues", downloadedIssuesJSON.toString()).apply();
    }

    /**
     * Broadcast pour être notifié en cas de changement de catégorie choisie.
     */
    private final BroadcastReceiver categoryDidChange = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // Only broadcasts that carry extras are handled; the "Category" extra then replaces
            // the current category before the kiosk is reloaded.
            Bundle data = arg1.getExtras();
            if (data != null) {
                category = arg1.getStringExtra("Category");
                updateContent();
            }
        }
    };

    /**
     * Handles the "Location" broadcast, whose "UserLocationChanged" extra is the detected region
     * as JSON and whose "RegionImagePath" extra is its image file. The detected region is compared
     * with LastKnownRegion and FavouriteRegion read from settings to decide whether to call
     * changeRegion.
     */
    private final BroadcastReceiver userLocationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            Bundle data = arg1.getExtras();
            if (data != null) {
                String regionJSONString = data.getString("UserLocationChanged");
                String regionImagePath = data.getString("RegionImagePath");

                // Both values are JSON strings written by changeRegion; either may be absent, and
                // any parse failure below simply leaves the matching JSONObject null.
                String lastKnownRegion = settings.getString("LastKnownRegion", null);
                String favouriteRegion = settings.getString("FavouriteRegion", null);
                JSONObject lastKnownRegionJSON = null;
                JSONObject userLocationJSON = null;
                JSONObject favouriteRegionJSON = null;

                if (regionJSONString != null) {
                    try {
                        userLocationJSON = new JSONObject(regionJSONString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (lastKnownRegion != null) {
                    try {
                        lastKnownRegionJSON = new JSONObject(lastKnownRegion);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (favouriteRegion != null) {
                    try {
                        favouriteRegionJSON = new JSONObject(favouriteRegion);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                try {
                    // Prompts when no favourite has been saved, or when a last known region exists
                    // and its id differs from the detected one. For example, favourite set, last
                    // known id 3 and detected id 5 gives a prompt; favourite set and last known id
                    // 5 gives none; favourite set and no last known region gives none.
                    if (favouriteRegionJSON == null || (lastKnownRegionJSON != null && lastKnownRegionJSON.getInt("id") != Objects.requireNonNull(userLocationJSON).getInt("id"))) {
                        changeRegion(regionJSONString, regionImagePath);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    };


    /**
     * Sets up messaging, window, preferences and database. It removes stale ad files, registers
     * the receivers on the application context and connects billing. Then it adds the four
     * fragments, wires the toolbar and drawer, loads the categories and starts or requests
     * location. settings and context must be assigned before the receivers and billing callbacks
     * can use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Firebase has to be initialised before FirebaseMessaging.getInstance() is called for the
        // token and the topic subscriptions below.
        FirebaseApp.initializeApp(this);
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.d(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        Log.d("Token is ", token);
                    }
                });

        // Subscribes this install to two messaging topics; only the outcome is logged, and a
        // failure is not retried.
        FirebaseMessaging.getInstance().subscribeToTopic("flippad")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        String msg = "Subscribed : " + "flippad";
                        if (!task.isSuccessful()) {
                            msg = "Subscribe failed";
                        }
                        Log.d(TAG, msg);
                    }
                });
        FirebaseMessaging.getInstance().subscribeToTopic("flippad-android")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        String msg = "Subscribed : " + "flippad-android";
                        if (!task.isSuccessful()) {
                            msg = "Subscribe failed";
                        }
                        Log.d(TAG, msg);
                    }
                });

        View decorView = getWindow().getDecorView();
        // SYSTEM_UI_FLAG_FULLSCREEN hides the status bar until the user reveals it.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        setContentView(R.layout.activity_home_multi_bottomnavigation);


        // Converts the screen size to density-independent pixels so the smaller side can be
        // compared with the usual tablet threshold of 600 dp. For example, 1080 x 1920 px at
        // density 3.0 gives 360 x 640 dp, so smallestWidth is 360 and the screen is locked to
        // sensor portrait.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        float scaleFactor = metrics.density;

        float widthDp = width / scaleFactor;
        float heightDp = height / scaleFactor;
        float smallestWidth = Math.min(widthDp, heightDp);

        // Created before the billing connection starts, because the purchase history callback adds
        // to this list.
        purchasedIssues = new ArrayList<>();

        // getInstance starts returning this activity from here, so drawer handlers that start
        // activities through it reach the current screen.
        instance = this;
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        if (smallestWidth < 600) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // The status_bar resource value "2" switches the window to full screen through the window
        // flags as well.
        if (getResources().getString(R.string.status_bar).equals("2")) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        context = getApplicationContext();
        PACKAGE_NAME = context.getPackageName();
        dbh = DatabaseHandler.getInstance(this);

        // Clean-up of the ads folder under the app's files directory: every file found there,
        // subfolders included, whose name is not among the ad media names stored in the database
        // is deleted.
        String adsPath = getApplicationContext().getFilesDir().toString() + File.separator + "ads";
        File ads = new File(adsPath);
        if (ads.exists()){
            List<File> adsImages = (List<File>) FileUtils.listFiles(ads, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
            List<String> adsPathsInDb = dbh.getAllAdsMediaFiles();
            for (File adImage: adsImages) {
                if (!adsPathsInDb.contains(adImage.getName())) {
                    new File(adsPath + File.separator + adImage.getName()).delete();
                }
            }
        }

        // Shows the intro screen on top as soon as the database holds at least one ad.
        if (dbh.getAllAds().size() > 0) {
            startActivity(new Intent(this, IntroActivity.class));
        }

        if (category == null) {
            category = CATEGORY;
        }

        if (code_app == null) {
            code_app = CODE_APP;
        }

        sRunning = false;

        // Receivers go on the application context and are marked not exported, so only broadcasts
        // sent from inside the app reach them; onDestroy removes them from the same context.
        this.getApplicationContext().registerReceiver(delete_receiver, new IntentFilter(DeleteService.NOTIFICATION), Context.RECEIVER_NOT_EXPORTED);
        this.getApplicationContext().registerReceiver(receiver, new IntentFilter(DownloadService.NOTIFICATION), Context.RECEIVER_NOT_EXPORTED);

        IntentFilter c = new IntentFilter("categoryDidChange");
        this.getApplicationContext().registerReceiver(categoryDidChange, c, Context.RECEIVER_NOT_EXPORTED);
        //Get user's location
        this.getApplicationContext().registerReceiver(userLocationReceiver, new IntentFilter("Location"), Context.RECEIVER_NOT_EXPORTED);

        this.getApplicationContext().registerReceiver(location_changed_receiver, new IntentFilter("location_selected"), Context.RECEIVER_NOT_EXPORTED);

        purchases = new ArrayList<String>();
        // enablePendingPurchases is needed before build(), and setListener(this) routes purchase
        // flow results to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult setupResult) {
                // Once connected, two chains start. The in-app purchase history adds each record's
                // first product id in lower case to purchasedIssues, skipping ids already listed,
                // and then broadcasts "purchasesUpdate". The subscription product's details are
                // also fetched, and when they come back its purchase history is read and a token
                // thread runs for each record.
                if (setupResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords) {
                            if (purchaseHistoryRecords != null) {

                                for (PurchaseHistoryRecord sku : purchaseHistoryRecords) {

                                    if (!purchasedIssues.contains(sku.getSkus().get(0).toLowerCase())) {
                                        purchasedIssues.add(sku.getSkus().get(0).toLowerCase());
                                    }

                                }

                                Intent in = new Intent("purchasesUpdate");
                                in.putStringArrayListExtra("purchases", purchasedIssues);
                                context.sendBroadcast(in);
                            }
                        }
                    });


                    List<String> skuList = new ArrayList<>();

                    // The product id comes from the inapp_app_subscription string resource; the
                    // drawer hides the subscribe item when that resource is empty.
                    skuList.add(context.getString(R.string.inapp_app_subscription));
                    com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList productList = com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList.of(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(skuList.get(0))
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build());

                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(productList)
                                    .build();

                    billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult,  List<ProductDetails> productDetailsList) {
                            // Any response other than ERROR is treated as usable, and only a
                            // detail whose id equals the subscription resource triggers the
                            // subscription history query.
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.ERROR) {
                                for (ProductDetails productDetails : productDetailsList) {
                                    if (productDetails.getProductId().equals(context.getString(R.string.inapp_app_subscription))) {
                                        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
                                            @Override
                                            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords) {
                                                if (purchaseHistoryRecords != null) {
                                                    for (PurchaseHistoryRecord purch : purchaseHistoryRecords) {

                                                        // Each history token gets its own thread, which asks
                                                        // the Android Publisher API for the subscription's
                                                        // start and expiry and then grants the matching
                                                        // issues.
                                                        new SubscriptionPeriodFromToken(purch.getPurchaseToken()).start();
                                                    }
                                                }
                                            }
                                        });

                                    }
                                }
                            }
                        }

                    });

                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // The kiosk fragment is kept in a field because updateContent and handleSample call it
        // directly, while the other three are found later by their tags.
        publicationsFragmentTabs = new PublicationsFragmentTabs();
        publicationsFragmentTabs.setArguments(getIntent().getExtras());

        MyDownloadsPublicationsFragment publicationsFragmentDownloads;
        publicationsFragmentDownloads = new MyDownloadsPublicationsFragment();
        publicationsFragmentDownloads.setArguments(getIntent().getExtras());

        FeedReaderFragment feedReaderFragment = new FeedReaderFragment();
        InstagramFragment instagramFragment = new InstagramFragment();

        // The fragments are added only on a fresh start; the four tags "test1" to "test4" are what
        // navSelectListener uses to find them. The kiosk stays visible and the other three start
        // hidden.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, publicationsFragmentTabs, "test1");
            fragmentTransaction.add(R.id.fragment_container, publicationsFragmentDownloads, "test2");
            fragmentTransaction.add(R.id.fragment_container, feedReaderFragment, "test3");
            fragmentTransaction.add(R.id.fragment_container, instagramFragment, "test4");
            fragmentTransaction.hide(publicationsFragmentDownloads);
            fragmentTransaction.hide(feedReaderFragment);
            fragmentTransaction.hide(instagramFragment);
            fragmentTransaction.commit();
        }


        Toolbar toolbar = findViewById(R.id.toolbar);
        /// Initialiser action bar :
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The custom tb_title view carries the title, so the action bar's own title, logo and
            // home icon are turned off.
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);

            // The app_drawer resource value "2" also removes the up arrow.
            if (getResources().getString(R.string.app_drawer).equals("2")) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
        }

        ImageView headerImageView = toolbar.findViewById(R.id.header_image);

        // The ShowLogoInHeader flag hides the header logo without removing it from the layout.
        if (!getResources().getBoolean(R.bool.ShowLogoInHeader)) {
            headerImageView.setVisibility(View.INVISIBLE);
        }

        final TextView mTitle = findViewById(R.id.tb_title);

        final LayoutInflater inflater = this.getLayoutInflater();

        getResources().getStringArray(R.array.data_menu_title);
        getResources().obtainTypedArray(R.array.data_menu_icon);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        RelativeLayout mDrawerPane = findViewById(R.id.left_drawer);
        mDrawerList = findViewById(R.id.left_drawer_list);

        final Button kiosk_menu_button = findViewById(R.id.kiosk_menu_button);
        final ImageButton imageButton = findViewById(R.id.imageButton);
        LinearLayout linearLayout = findViewById(R.id.button_container);

        // A long press on the button container opens the account screen with a title extra meant
        // for administrator access.
        linearLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(HomeActivityMultiBottomBar.this, AccountActivity.class);
                intent.putExtra("accountDialogTitle", "Accès admin");
                HomeActivityMultiBottomBar.getInstance().startActivity(intent);

                return true;
            }
        });

        // A short press shows an information dialog inflated from dialog_infos, with links
        // detected in its text; the image button below opens the same dialog.
        linearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                View titleView = inflater.inflate(R.layout.dialog_infos, null);
                final ImageView infosFlippadLogo = titleView.findViewById(R.id.infos_flippad_logo);
                TextView infosFlippadInfos = titleView.findViewById(R.id.infos_flippad_infos);

                int mask = Linkify.ALL;
                Linkify.addLinks(infosFlippadInfos , mask);

                infosFlippadLogo.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // The touch listener returns true for every event, so it consumes them
                        // all, but it opens the publisher page in a browser only on ACTION_UP.
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.kiosk-publisher.example"));
                            HomeActivityMultiBottomBar.this.startActivity(intent);

                        }
                        return true;
                    }
                });
                new AlertDialog.Builder(HomeActivityMultiBottomBar.this)
                        .setPositiveButton(android.R.string.ok, null)
                        .setView(titleView)
                        .setCancelable(true)
                        .create()
                        .show();
            }
        });

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View titleView = inflater.inflate(R.layout.dialog_infos, null);
                final ImageView infosFlippadLogo = titleView.findViewById(R.id.infos_flippad_logo);
                TextView infosFlippadInfos = titleView.findViewById(R.id.infos_flippad_infos);
                int mask = Linkify.ALL;
                Linkify.addLinks(infosFlippadInfos , mask);

                infosFlippadLogo.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.kiosk-publisher.example"));
                            HomeActivityMultiBottomBar.this.startActivity(intent);

                        }
                        return true;
                    }
                });
                new AlertDialog.Builder(HomeActivityMultiBottomBar.this)
                        .setPositiveButton(android.R.string.ok, null)
                        .setView(titleView)
                        .setCancelable(true)
                        .create()
                        .show();
            }
        });

        // The subscribe item is hidden when the subscription product id resource is empty, because
        // there would be nothing to subscribe to.
        if (getResources().getString(R.string.inapp_app_subscription).length() < 1) {
            mDrawerList.getMenu().findItem(R.id.subscribe_item).setVisible(false);
        }

        // The restore item is shown only when the InAppPurchasesAvailable flag is set.
        if (!getResources().getBoolean(R.bool.InAppPurchasesAvailable)) {
            mDrawerList.getMenu().findItem(R.id.restore_item).setVisible(false);
        }

        // The location item is shown and enabled only when LocationEnabled is set, so the location
        // branch of navSelectListener can only be reached in that case.
        if (getResources().getBoolean(R.bool.LocationEnabled)) {
            MenuItem locationMenuItem = mDrawerList.getMenu().findItem(R.id.activity_main_drawer_location);
            locationMenuItem.setVisible(true);
            locationMenuItem.setEnabled(true);

        }

        // The kiosk menu button opens the drawer from the start edge.
        kiosk_menu_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        });

        mDrawerList.setNavigationItemSelectedListener(navSelectListener);
        // The back callback is tied to this activity's lifecycle and decides between the quit
        // dialog and a relaunch at the root category.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        final Bundle bundle = new Bundle();
        bundle.putString(CATEGORY, code_app);

        // Mettre à jour les catégories du menu avec celles exploitées
        updateCategories();

        if (getResources().getBoolean(R.bool.LocationEnabled)) {
            Log.d("Location ok", "Location ok 1");
            //check if permission is granted
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_ID_MULTIPLE_PERMISSIONS);

            } else {
                Log.d("Location ok", "Location ok 2");
                // The location lookup runs as a one-off WorkManager job built from
                // FLPUserLocationManager.
                OneTimeWorkRequest getUserLocationWorkRequest =
                        new OneTimeWorkRequest.Builder(FLPUserLocationManager.class)
                                .build();

                WorkManager.getInstance(getApplicationContext()).enqueue(getUserLocationWorkRequest);
            }

        }
    }


    /**
     * The location worker is queued whatever the user answered, including a denial of both
     * permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);

        OneTimeWorkRequest getUserLocationWorkRequest =
                new OneTimeWorkRequest.Builder(FLPUserLocationManager.class)
                        .build();

        WorkManager.getInstance(getApplicationContext()).enqueue(getUserLocationWorkRequest);

    }

        /**
         * Adds one checkable drawer item per database category, in the category group, but only
         * when there are at least two categories. Ids and sort order count up from 0, and titles
         * are upper case; for example ["sport", "news"] gives item 0 "SPORT" and item 1 "NEWS".
         * Because the title later becomes the category, categories are reloaded under their
         * upper-case names.
         */
        private void updateCategories() {
        final List<String> categories = dbh.getCategoriesName();
        final Menu menu = mDrawerList.getMenu();
        if (categories.size() > 1) {
                int id = 0;
                for (String categoryName : categories) {
                    MenuItem item = menu.add(R.id.group_categories, id, id, categoryName.toUpperCase());
                    // Each item gets its own arrow view inflated from arrow_layout as its action
                    // view.
                    final ContentFrameLayout arrowLayout = (ContentFrameLayout) getLayoutInflater().inflate(R.layout.arrow_layout, null);
                    item.setActionView(arrowLayout);
                    item.setCheckable(true);
                    id++;
            }
        }
    }

    /**
     * Assigned in the instance initializer below, which runs while the activity is constructed, so
     * it is already set when onCreate hands it to the drawer.
     */
    private NavigationView.OnNavigationItemSelectedListener navSelectListener;

    {
        // Decides by the item's menu group: categories reload the kiosk, features switch between
        // the four fragments, and actions open other screens or restore purchases. Each branch
        // does its show and hide calls in one transaction and commits once. Whatever was tapped,
        // the drawer closes shortly afterwards.
        navSelectListener = new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                if (item.getGroupId() == R.id.group_categories) {

                    // The item's title, already upper case from updateCategories, becomes the
                    // current category before updateContent pushes it to the kiosk.
                    CharSequence categoryTitle = item.getTitle();
                    category = categoryTitle.toString();

                    PublicationsFragmentTabs publicationsFragment = (PublicationsFragmentTabs) fragmentManager.findFragmentByTag("test1");
                    fragmentTransaction.show(publicationsFragment);

                    MyDownloadsPublicationsFragment myDownloadsPublicationsFragment = (MyDownloadsPublicationsFragment) fragmentManager.findFragmentByTag("test2");
                    FeedReaderFragment feedReaderFragment = (FeedReaderFragment) fragmentManager.findFragmentByTag("test3");
                    InstagramFragment instagramFragment = (InstagramFragment) fragmentManager.findFragmentByTag("test4");
                    // Leaving the library switches off its editing mode first, so the library does
                    // not keep editing state while it is hidden.
                    myDownloadsPublicationsFragment.quitEditingMode();

                    fragmentTransaction.hide(myDownloadsPublicationsFragment);
                    fragmentTransaction.hide(feedReaderFragment);
                    fragmentTransaction.hide(instagramFragment);
                    fragmentTransaction.commit();

                    updateContent();
                }

                if (item.getGroupId() == R.id.group_feature) {

                    int itemId = item.getItemId();
                    if (itemId == R.id.activity_main_drawer_kiosk) {
                        PublicationsFragmentTabs publicationsFragment = (PublicationsFragmentTabs) fragmentManager.findFragmentByTag("test1");

                        // The kiosk item resets the fragment's static category to an empty string
                        // and reloads, but it leaves the activity's own category field unchanged,
                        // and the back handler reads that field.
                        publicationsFragment.checkUser();
                        PublicationsFragmentTabs.category = "";
                        new PublicationsFragmentTabs.InitializePublicationsTask(publicationsFragment).execute();
                        fragmentTransaction.show(publicationsFragment);

                        MyDownloadsPublicationsFragment myDownloadsPublicationsFragment = (MyDownloadsPublicationsFragment) fragmentManager.findFragmentByTag("test2");
                        myDownloadsPublicationsFragment.quitEditingMode();
                        FeedReaderFragment feedReaderFragment = (FeedReaderFragment) fragmentManager.findFragmentByTag("test3");
                        InstagramFragment instagramFragment = (InstagramFragment) fragmentManager.findFragmentByTag("test4");

                        fragmentTransaction.hide(myDownloadsPublicationsFragment);
                        fragmentTransaction.hide(feedReaderFragment);
                        fragmentTransaction.hide(instagramFragment);
                        fragmentTransaction.commit();

                        TextView mtitle = (TextView) findViewById(R.id.tb_title);

                        mtitle.setText(HomeActivityMultiBottomBar.this.context.getString(R.string.app_name).toUpperCase());
                    } else if (itemId == R.id.activity_main_drawer_location) {
                        String dlFolderName = getResources().getString(R.string.dl_foldername);

                        String path = getFilesDir().toString() + File.separator + dlFolderName;

                        settings.getString("ClosestRegion", null);
                        String closestRegion = settings.getString("ClosestRegion", null);

                        if (closestRegion != null) {
                            try {
                                String[] split = new JSONObject(closestRegion).getString("imageURL").split("/");
                                String fileName = split[split.length - 1];

                                changeRegion(closestRegion, path + "/" + fileName);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (itemId == R.id.activity_main_drawer_library) {
                        PublicationsFragmentTabs publicationsFragmentActual = (PublicationsFragmentTabs) fragmentManager.findFragmentByTag("test1");
                        fragmentTransaction.hide(publicationsFragmentActual);

                        MyDownloadsPublicationsFragment myDownloadsPublicationsFragment = (MyDownloadsPublicationsFragment) fragmentManager.findFragmentByTag("test2");
                        fragmentTransaction.show(myDownloadsPublicationsFragment);

                        FeedReaderFragment feedReaderFragment = (FeedReaderFragment) fragmentManager.findFragmentByTag("test3");
                        InstagramFragment instagramFragment = (InstagramFragment) fragmentManager.findFragmentByTag("test4");

                        fragmentTransaction.hide(feedReaderFragment);
                        fragmentTransaction.hide(instagramFragment);

                        fragmentTransaction.commit();

                        TextView mTitle = HomeActivityMultiBottomBar.this.findViewById(R.id.tb_title);
                        mTitle.setText("Ma bibliothèque".toUpperCase());
                    } else if (itemId == R.id.activity_main_drawer_news) {
                        PublicationsFragmentTabs publicationsFragmentActual = (PublicationsFragmentTabs) fragmentManager.findFragmentByTag("test1");
                        fragmentTransaction.hide(publicationsFragmentActual);

                        MyDownloadsPublicationsFragment myDownloadsPublicationsFragment = (MyDownloadsPublicationsFragment) fragmentManager.findFragmentByTag("test2");
                        fragmentTransaction.hide(myDownloadsPublicationsFragment);
                        myDownloadsPublicationsFragment.quitEditingMode();

                        FeedReaderFragment feedReaderFragment = (FeedReaderFragment) fragmentManager.findFragmentByTag("test3");
                        fragmentTransaction.show(feedReaderFragment);

                        InstagramFragment instagramFragment = (InstagramFragment) fragmentManager.findFragmentByTag("test4");
                        fragmentTransaction.hide(instagramFragment);

                        fragmentTransaction.commit();

                        TextView mTitle = HomeActivityMultiBottomBar.this.findViewById(R.id.tb_title);
                        mTitle.setText(item.getTitle());

                        feedReaderFragment.loadFeedItemsByCategory(null);
                    } else if (itemId == R.id.activity_main_drawer_instagram) {
                        PublicationsFragmentTabs publicationsFragmentActual = (PublicationsFragmentTabs) fragmentManager.findFragmentByTag("test1");
                        fragmentTransaction.hide(publicationsFragmentActual);

                        MyDownloadsPublicationsFragment myDownloadsPublicationsFragment = (MyDownloadsPublicationsFragment) fragmentManager.findFragmentByTag("test2");
                        fragmentTransaction.hide(myDownloadsPublicationsFragment);
                        myDownloadsPublicationsFragment.quitEditingMode();

                        FeedReaderFragment feedReaderFragment = (FeedReaderFragment) fragmentManager.findFragmentByTag("test3");
                        fragmentTransaction.hide(feedReaderFragment);

                        InstagramFragment instagramFragment = (InstagramFragment) fragmentManager.findFragmentByTag("test4");
                        fragmentTransaction.show(instagramFragment);

                        fragmentTransaction.commit();

                        TextView mTitle = HomeActivityMultiBottomBar.this.findViewById(R.id.tb_title);
                        mTitle.setText(item.getTitle());
                    }
                }

                // Action items start their screen through getInstance(), which refers to the
                // latest created activity of this class.
                if (item.getGroupId() == R.id.group_actions) {

                    int itemId = item.getItemId();
                    if (itemId == R.id.subscribe_item) {
                        Intent intent = new Intent(HomeActivityMultiBottomBar.getInstance(), SubscriptionActivity.class);
                        HomeActivityMultiBottomBar.getInstance().startActivity(intent);
                    } else if (itemId == R.id.restore_item) {
                        // Restoring runs the two Play queries in restorePurchases and ends with a
                        // confirmation dialog.
                        restorePurchases();
                    } else if (itemId == R.id.connexion_item) {
                        Intent intent1 = new Intent(HomeActivityMultiBottomBar.getInstance(), AccountActivity.class);
                        HomeActivityMultiBottomBar.getInstance().startActivity(intent1);
                    } else if (itemId == R.id.drawer_facebook) {
                        // Both social links open inside the app's LinkWebView, with the address
                        // taken from a string resource and passed as the "url" extra.
                        Intent facebookIntent = new Intent(HomeActivityMultiBottomBar.getInstance(), LinkWebView.class);
                        facebookIntent.putExtra("url", getResources().getString(R.string.FACEBOOK_URL));
                        HomeActivityMultiBottomBar.getInstance().startActivity(facebookIntent);
                    } else if (itemId == R.id.drawer_youtube) {
                        Intent youtubeIntent = new Intent(HomeActivityMultiBottomBar.getInstance(), LinkWebView.class);
                        youtubeIntent.putExtra("url", getResources().getString(R.string.YOUTUBE_URL));
                        HomeActivityMultiBottomBar.getInstance().startActivity(youtubeIntent);
                    }
                }

                // The drawer is closed from a Handler tied to the UI thread's looper after a 100
                // ms delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDrawerLayout.closeDrawer(GravityCompat.START, true);
                    }
                }, 100);

                // Returning false tells NavigationView not to mark the tapped item as selected.
                return false;
            }
        };
    }

    /**
     * At the root category (empty string), back asks before finishing. In any other category, it
     * starts a new instance of this activity with an empty category extra and finishes this one.
     * The new instance does not read that extra; its category comes from CATEGORY in onCreate.
     */
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (category.equals("")) {
                new AlertDialog.Builder(HomeActivityMultiBottomBar.this)
                        .setTitle(R.string.quit_title)
                        .setMessage(R.string.quit_desc)
                        .setNegativeButton(R.string.quit_no, null)
                        .setPositiveButton(R.string.quit_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create()
                        .show();
            } else {
                Intent intent = new Intent(HomeActivityMultiBottomBar.this.context, HomeActivityMultiBottomBar.class);
                intent.putExtra(CATEGORY, "");
                startActivity(intent);
                finish();
            }
        }
    };

    /**
     * The connection menu is always inflated; a second menu matching the app_color resource
     * ("white", "black" or "grey") is added on top, and any other value adds none.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.actionbar_main_connection, menu);

        if (getString(R.string.app_color).equals("white")) {
            inflater.inflate(R.menu.menu_home_white, menu);
        } else if (getString(R.string.app_color).equals("black")) {
            inflater.inflate(R.menu.menu_home_black, menu);
        } else if (getString(R.string.app_color).equals("grey")) {
            inflater.inflate(R.menu.menu_home_grey, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Counts resumes in "launchesCount" and requests a review whenever the stored count is above 2
     * before it is increased. The resumes that read 0, 1 and 2 skip it, and every resume from the
     * fourth on calls askReview.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DatabaseHandler.getInstance(context);


        Log.d("DEBUG onResume", "sRunning " + sRunning);
        Log.d("DEBUG lastSelectedPos", "lastSelectedPosition " + lastSelectedPosition + " et selectedPosition " + selectedPosition);

        // Get review
        int launchCount = settings.getInt("launchesCount", 0);
        if (launchCount > 2) {
            askReview();
        }
        settings.edit().putInt("launchesCount", launchCount+1).apply();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("DEBUG onPause", "sRunning " + sRunning);
        // This branch depends on sRunning, which onCreate sets to false; the receivers were
        // registered on the application context.
        if (sRunning) {
            unregisterReceiver(delete_receiver);
            unregisterReceiver(receiver);
            unregisterReceiver(categoryDidChange);
            unregisterReceiver(userLocationReceiver);
            unregisterReceiver(location_changed_receiver);
        }
        Log.d("DEBUG onPause", "lastSelectedPosition " + lastSelectedPosition + " et selectedPosition " + selectedPosition);
    }

    @Override
    protected void onStop() {
        Log.w("TAG", "App stopped");
        super.onStop();
        // The same guard as in onPause, applied again when the activity stops.
        if (sRunning) {
            unregisterReceiver(delete_receiver);
            unregisterReceiver(receiver);
            unregisterReceiver(categoryDidChange);
            unregisterReceiver(userLocationReceiver);
            unregisterReceiver(location_changed_receiver);

        }
    }

    @Override
    protected void onDestroy() {
        Log.w("TAG", "App destroyed");
        super.onDestroy();
        // onCreate registered them on the application context; they stay through pause and stop.
        getApplicationContext().unregisterReceiver(delete_receiver);
        getApplicationContext().unregisterReceiver(receiver);
        getApplicationContext().unregisterReceiver(categoryDidChange);
        getApplicationContext().unregisterReceiver(userLocationReceiver);
        getApplicationContext().unregisterReceiver(location_changed_receiver);
    }

    /**
     * Returns true only when Play services report SUCCESS; for errors the user can resolve, the
     * standard dialog is shown with request code 100 before false is returned.
     */
    private boolean isGooglePlayInstalled() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();

        int result = api.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(result)) {
                Dialog dialog = api.getErrorDialog(this, result, ACTION_PLAY_SERVICES_DIALOG);
                dialog.show();
            }
            return false;
        }
        return true;
    }

    /**
     * Built and connected in onCreate; buyPublication, subscribe, restorePurchases and the cached
     * queries all use this one client.
     */
    private BillingClient billingClient;

    /**
     * The main trigger. Starts the Google Play in-app purchase flow when the user has agreed to purchase something
     */
    public void buyPublication(String id) {

        // Looks up the single in-app product with this id before the purchase flow starts, because
        // the flow parameters need its ProductDetails.
        com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList productList = com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(id)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        // The response code chooses what happens: billing unavailable is silent, item unavailable
        // and the other failure codes show a generic error, and ERROR asks the user to check the
        // Play sign-in and the network. Only OK with at least one detail starts the flow, and OK
        // with an empty list falls through to the generic error. Dialogs are posted through
        // runOnUiThread.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (BillingResult billingResult,  List<ProductDetails> productDetailsList) -> {

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                // Aucun message si la facturation est indisponible

            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                HomeActivityMultiBottomBar.this.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivityMultiBottomBar.this);


                            builder.setTitle("Erreur");
                            builder.setMessage("Une erreur est survenue, veuillez réessayer ultérieurement");
                            builder.setPositiveButton("Ok", (d, item) -> {
                            });

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        } catch (Exception ex) {
                        }
                    }
                });
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                HomeActivityMultiBottomBar.this.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivityMultiBottomBar.this);


                            builder.setTitle("Erreur");
                            builder.setMessage("Veuillez vérifier votre identification sur Google Play ainsi que votre connexion Wi-Fi ou cellulaire");
                            builder.setPositiveButton("Ok", (d, item) -> {
                            });

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        } catch (Exception ex) {
                        }
                    }
                });
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList.size() > 0) {

                // Only the first detail is used, which matches the one product requested above.
                final ProductDetails details = productDetailsList.get(0);

                com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList productDetailsParamsList = com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(details)
                                .build()
                );

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                // The purchase outcome does not come back here; onPurchasesUpdated receives it.
                // This result only says whether the flow could be launched, and ERROR again shows
                // the sign-in and network dialog.
                BillingResult responseCode = billingClient.launchBillingFlow(HomeActivityMultiBottomBar.this, billingFlowParams);

                Log.d("Shit...", Integer.toString(responseCode.getResponseCode()));

                if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("Purchase ok", productDetailsList.toString());
                }

                if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                    HomeActivityMultiBottomBar.this.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivityMultiBottomBar.this);


                                builder.setTitle("Erreur");
                                builder.setMessage("Veuillez vérifier votre identification sur Google Play ainsi que votre connexion Wi-Fi ou cellulaire");
                                builder.setPositiveButton("Ok", (d, item) -> {
                                });

                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            } catch (Exception ex) {
                            }
                        }
                    });
                }
            } else {
                //Handle other error codes
                HomeActivityMultiBottomBar.this.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivityMultiBottomBar.this);

                            builder.setTitle("Erreur");
                            builder.setMessage("Une erreur est survenue, veuillez réessayer ultérieurement");
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        } catch (Exception ex) {
                        }
                    }
                });

            }
        });
    }

    /**
     * Same steps as buyPublication, but for a subscription product. The error dialog and the
     * launch are two separate checks, so an ERROR response that still carries details shows the
     * dialog and launches the flow as well.
     */
    public void subscribe(String subscriptionID) {

        com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList productList = com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(subscriptionID)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivityMultiBottomBar.this);


                builder.setTitle("Erreur");
                builder.setMessage("Veuillez vérifier votre identification sur Google Play ainsi que votre connexion Wi-Fi ou cellulaire");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }

            if (productDetailsList != null && productDetailsList.size() > 0) {

                ProductDetails offerToken = productDetailsList.get(0);

                // Subscriptions need an offer token in the flow parameters; the first offer of the
                // first product is taken.
                String offer = offerToken.getSubscriptionOfferDetails().get(0).getOfferToken();

                com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList productDetailsParamsList = com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(offerToken)
                                .setOfferToken(offer)
                                .build()
                );

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                BillingResult responseCode = billingClient.launchBillingFlow(HomeActivityMultiBottomBar.this, billingFlowParams);
                if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                    HomeActivityMultiBottomBar.this.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivityMultiBottomBar.this);


                                builder.setTitle("Erreur");
                                builder.setMessage("Veuillez vérifier votre identification sur Google Play ainsi que votre connexion Wi-Fi ou cellulaire");
                                builder.setPositiveButton("Ok", (d, item) -> {
                                });

                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            } catch (Exception ex) {
                            }
                        }
                    });
                }

            }
        });
    }

    /**
     * On OK with a non-null list, purchasedIssues is cleared and rebuilt from a fresh query of
     * owned in-app purchases, not from the list passed in. Purchased but unacknowledged items are
     * acknowledged and left out for now; acknowledged ones are added in lower case, without
     * duplicates. After the broadcast, owned subscriptions get the same treatment, and each
     * acknowledged one starts a token thread.
     */
    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, @Nullable List<Purchase> purchases) {

        Log.d("onPurchasesUpdated", "SubscriptionPeriodFromToken");
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            purchasedIssues.clear();
            ArrayList<String> issues = new ArrayList<String>();
            // One shared listener handles every acknowledgement from both queries and only logs
            // the result.
            final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = result -> {
                Log.d("Purchase acknowledged", result.toString());
            };
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
                public void onQueryPurchasesResponse(BillingResult billingResult,  List<Purchase> list) {
                    for (Purchase purchase : list) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                            if (!purchase.isAcknowledged()) {
                                final AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                            } else {
                                // A purchase bought just now comes back unacknowledged, so it is
                                // acknowledged here and only reaches the list on a later query.
                                if (!issues.contains(purchase.getProducts().get(0).toLowerCase())) {
                                    issues.add(purchase.getProducts().get(0).toLowerCase());
                                }
                            }
                        }
                    }
                    purchasedIssues.addAll(issues);
                    final Intent in = new Intent("purchasesUpdate");
                    in.putStringArrayListExtra("purchases", purchasedIssues);
                    context.sendBroadcast(in);

                    // The subscription query is issued only after the in-app broadcast, so the
                    // token threads add to the list that was just rebuilt.
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult,  List<Purchase> list1) {
                            Log.d("calling SubscriptionPeriodFromToken", "");
                            for (Purchase purchase : list1) {
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    if (!purchase.isAcknowledged()) {
                                        final AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                                    } else {

                                        new SubscriptionPeriodFromToken(purchase.getPurchaseToken()).start();
                                    }
                                }
                            }
                        }
                    });

                }
            });

        } else {
            billingResult.getResponseCode();
        }
    }

    /**
     * Returns the list as soon as the in-app query has been issued; the callback adds each owned
     * product's first id in lower case, without duplicates, whenever the result arrives.
     */
    public ArrayList<String> cachedPurchases() {

        ArrayList<String> purchases = new ArrayList<String>();
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult,  List<Purchase> list) {
                for (Purchase res : list) {
                    if (!purchases.contains(res.getProducts().get(0).toLowerCase())) {
                        purchases.add(res.getProducts().get(0).toLowerCase());
                    }
                }
            }
        });
        return purchases;
    }

    public Purchase cachedSubscription() {

        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                for (Purchase res : list) {
                    res.getProducts().get(0).equals(context.getString(R.string.inapp_app_subscription));
                }
            }
        });

        return null;
    }

    /**
     * Resolves one subscription purchase token into the issues it grants. The thread adds in-app
     * ids in lower case to the shared purchasedIssues and, when the lookup succeeds, stores the
     * subscription start and end in settings as yyyyMMdd strings. Whatever happens in between, it
     * ends by posting a "purchasesUpdate" broadcast to the main looper.
     */
    class SubscriptionPeriodFromToken extends Thread {

        /**
         * Tied to the main looper so that the final broadcast is sent from the UI thread rather
         * than from this worker thread.
         */
        Handler mainHandler = new Handler(Looper.getMainLooper());

        String token;

        public SubscriptionPeriodFromToken(String token) {
            this.token = token;
        }
        @Override
        public void run() {
            Log.d("SubscriptionPeriodFromToken", "1");
            String packageName = context.getString(R.string.app_package);

            String toke = this.token;
            Log.d("SubscriptionPeriodFromToken", "toke : " + toke);

            // Offline, access is rebuilt from the dates saved by an earlier online run: every
            // displayed issue of the favourite region whose date is numerically at most the stored
            // end value is granted. Unlike the online path, this step does not check the
            // subscription category. The network calls below are still attempted afterwards.
            if (!Internet.isOnline(HomeActivityMultiBottomBar.this.context)) {
                String startDate = settings.getString("START_SUBSCRIPTION_DATE", null);
                String endDate = settings.getString("END_SUBSCRIPTION_DATE", null);

                if (startDate != null && endDate != null) {
                    // The fallback "ClosestRegion" is not JSON, so when no favourite is stored the
                    // parse fails, the error is printed and regionId stays 0.
                    String favouriteRegion = PreferenceManager.getDefaultSharedPreferences(HomeActivityMultiBottomBar.this).getString("FavouriteRegion", "ClosestRegion");
                    int regionId = 0;
                    if (favouriteRegion != null) {
                        try {
                            JSONObject region = new JSONObject(favouriteRegion);
                            regionId = region.getInt("id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    List<Publication> publications = dbh.getDisplayedPublications(regionId);

                    // Donner les droits aux magazines publiés avant la fin de l'abonnement
                    for (Publication issue : publications) {
                        Log.d("issue start date", Long.toString(issue.getDate()));
                        Log.d("end date", endDate);
                        if (issue.getDate() <= Long.parseLong(endDate) && !purchasedIssues.contains(issue.getInappId())) {
                            purchasedIssues.add(issue.getInappId().toLowerCase());
                        }
                    }
                }


            }

            Log.d("SubscriptionPeriodFromToken", "2");
            // Exchanges the refresh token held in string resources for an OAuth access token by
            // posting a URL-encoded form with the refresh_token grant type, the client id and the
            // client secret.
            final HttpClient client = HttpClientBuilder.create().build();
            HttpPost post = new HttpPost("https://www.googleapis.com/oauth2/v4/token");
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                nameValuePairs.add(new BasicNameValuePair("grant_type", "refresh_token"));
                nameValuePairs.add(new BasicNameValuePair("client_id", context.getString(R.string.API_CLIENT)));
                nameValuePairs.add(new BasicNameValuePair("client_secret", context.getString(R.string.API_SECRET)));
                nameValuePairs.add(new BasicNameValuePair("refresh_token", context.getString(R.string.REFRESH_TOKEN)));



                post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                try {
                    HttpResponse responsePost = client.execute(post);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(responsePost.getEntity().getContent()));

                    String line = null;
                    StringBuffer result = new StringBuffer();
                    Log.d("SubscriptionPeriodFromToken", "3");
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    JSONObject json = null;
                    try {
                        json = new JSONObject(result.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String accessToken = null;
                    try {

                        // A missing "access_token", or a JSON object that could not be parsed,
                        // leaves accessToken unset or ends this step with an exception before the
                        // request below.
                        accessToken = json.getString("access_token");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Builds the Android Publisher API subscription lookup from the app_package
                    // resource, the URL-encoded subscription product id and the purchase token,
                    // with the access token as a query parameter.
                    HttpGet get = new HttpGet("https://www.googleapis.com/androidpublisher/v3/applications/" + packageName + "/purchases/subscriptions/"
                            + URLEncoder.encode(context.getString(R.string.inapp_app_subscription), "utf-8") + "/tokens/" + toke + "?access_token=" + accessToken);



                    Log.d("SubscriptionPeriodFromToken", "5");
                    try {
                        HttpResponse primary_result = client.execute(get);
                        BufferedReader primaryResultReader = new BufferedReader(new InputStreamReader(primary_result.getEntity().getContent()));

                        StringBuffer purchaseResult = new StringBuffer();

                        String lineResult = null;

                        while ((lineResult = primaryResultReader.readLine()) != null) {
                            purchaseResult.append(lineResult);
                        }

                        Log.d("SubscriptionPeriodFromToken", "6");

                        JSONObject primaryResultJSON = null;
                        try {
                            primaryResultJSON = new JSONObject(purchaseResult.toString());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Log.d("SubscriptionPeriodFromToken", "7");

                        Log.d("SubscriptionPeriodFromToken", purchaseResult.toString());


                        // startTimeMillis and expiryTimeMillis arrive as strings of epoch
                        // milliseconds; getDate turns each into an 8-digit yyyyMMdd string, so the
                        // later numeric comparison against issue dates follows calendar order.
                        if (primaryResultJSON != null) {
                            try {
                                String startDate = primaryResultJSON.getString("startTimeMillis");
                                String endDate = primaryResultJSON.getString("expiryTimeMillis");



                                String startDate1 = HomeActivityMultiBottomBar.getDate(Long.parseLong(startDate));

                                String endDate1 = HomeActivityMultiBottomBar.getDate(Long.parseLong(endDate));

                                String favouriteRegion = PreferenceManager.getDefaultSharedPreferences(HomeActivityMultiBottomBar.this).getString("FavouriteRegion", "ClosestRegion");
                                Log.d("SubscriptionPeriodFromToken", "8");
                                int regionId = 0;
                                if (favouriteRegion != null) {
                                    try {
                                        JSONObject region = new JSONObject(favouriteRegion);
                                        regionId = region.getInt("id");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                Log.d("SubscriptionPeriodFromToken", "9");
                                List<Publication> publications = dbh.getDisplayedPublications(regionId);

                                // These saved dates are what the offline branch reads on later
                                // runs without a network.
                                settings.edit().putString("START_SUBSCRIPTION_DATE", startDate1).apply();
                                settings.edit().putString("END_SUBSCRIPTION_DATE", endDate1).apply();

                                Log.d("END_SUBSCRIPTION_DATE", endDate1);
                                // Donner les droits aux magazines de la catégorie d'abonnement publiés avant la fin de l'abonnement
                                for (Publication issue : publications) {
                                    Log.d("issue start date", Long.toString(issue.getDate()));
                                    Log.d("end date", endDate1);
                                    // An issue is granted when its date is at most the end date,
                                    // it is not already listed, and its categories string equals
                                    // the subscription category resource exactly.
                                    if (issue.getDate() <= Long.parseLong(endDate1) && !purchasedIssues.contains(issue.getInappId()) && context.getString(R.string.inapp_app_subscription_category).equals(issue.getCategories())) {
                                        purchasedIssues.add(issue.getInappId().toLowerCase());
                                    }
                                }

                            } catch (JSONException e) {
                                Log.d("SubscriptionPeriodFromToken", e.toString());
                                e.printStackTrace();
                            }

                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d("SubscriptionPeriodFromToken", e.toString());
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("SubscriptionPeriodFromToken", e.toString());
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("SubscriptionPeriodFromToken", e.toString());
            }

            // Posted whether or not the lookup worked, so listeners always receive the current
            // purchasedIssues, including anything added offline.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    final Intent in = new Intent("purchasesUpdate");
                    in.putStringArrayListExtra("purchases", purchasedIssues);
                    context.sendBroadcast(in);
                }
            });
        }
    }

    /**
     * Formats epoch milliseconds as yyyyMMdd in the device's default time zone; the eight digits
     * parse to a long whose order matches the calendar order.
     */
    public static String getDate(long milliSeconds) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    public void initBottomBar() {

    }

    /**
     * Returns the most recently created activity of this class, or null before any onCreate.
     */
    public static HomeActivityMultiBottomBar getInstance() {
        return instance;
    }

    /**
     * Lets other screens show or hide the drawer's connection item, for example after a sign-in
     * state change.
     */
    public void handleConnexionMenuItem(boolean visible) {
        mDrawerList.getMenu().findItem(R.id.connexion_item).setVisible(visible);
    }

    private SkuDetails subscriptionDetails;

    public SkuDetails subscriptionDetails() {
        return subscriptionDetails;
    }

    /**
     * Issues two queries. Owned subscriptions each start a token thread. Every owned in-app
     * purchase, whatever its state or acknowledgement, adds its first product id in lower case,
     * without duplicates within the batch. Unlike onPurchasesUpdated, purchasedIssues is not
     * cleared first, so the ids are appended to what is already there. It then broadcasts
     * "purchasesUpdate" and shows a confirmation dialog.
     */
    public void restorePurchases() {

        Log.d("restore IN-APP Purchases.", "restoring...");
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (billingResult,  purchases) -> {

            Log.d("restore IN-APP Subscriptions.", purchases.toString());
            for (Purchase purch : purchases) {
                new SubscriptionPeriodFromToken(purch.getPurchaseToken()).start();
            }
        });

        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (billingResult,  purchases) -> {
            ArrayList<String> issues = new ArrayList<String>();
            for (Purchase purchase : purchases) {
                if (!issues.contains(purchase.getProducts().get(0).toLowerCase())) {
                    issues.add(purchase.getProducts().get(0).toLowerCase());
                }
            }
            purchasedIssues.addAll(issues);

            final Intent in = new Intent("purchasesUpdate");
            in.putStringArrayListExtra("purchases", purchasedIssues);
            context.sendBroadcast(in);

            HomeActivityMultiBottomBar.this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivityMultiBottomBar.this);


                        builder.setTitle("Vos achats ont été restaurés");
                        builder.setPositiveButton("Ok", (d, item) -> {


                        });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    } catch (Exception ex) {
                    }
                }
            });


            Log.d("restore IN-APP Purchases.", purchases.toString());
        });
    }

    /**
     * Passes the sample request to the kiosk fragment kept in the field created in onCreate.
     */
    public void handleSample(Publication publication) {
        publicationsFragmentTabs.handleSample(publication);
    };

    /**
     * Uses the Play In-App Review API: it requests a ReviewInfo and, only if that succeeds,
     * launches the review flow on this activity. A failed request is ignored, and the flow's
     * completion is only logged.
     */
    private void askReview() {
        ReviewManager manager = ReviewManagerFactory.create(context);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                Log.d("myTag", "Review can be requested");
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                flow.addOnCompleteListener(reviewTask -> {
                    // Here we just log the completion of the flow.
                    Log.d("myTag", "Review process completed");
                });
            }
        });
    }

    /**
     * Set in onCreate; updateContent and handleSample use it directly rather than looking it up by
     * tag.
     */
    PublicationsFragmentTabs publicationsFragmentTabs;
    public List<String> purchases;
    /**
     * Lower-case product ids the user may open, sent as the "purchases" extra of every
     * "purchasesUpdate" broadcast. It is changed from billing callbacks and from
     * SubscriptionPeriodFromToken threads.
     */
    public ArrayList<String> purchasedIssues;
}
