/*
 * Shows a kiosk of publications: the first loaded publication in a featured list on top and the
 * rest in a grid, both filled from the local database by a background task that filters by
 * category and by a region id read from preferences. onCreate registers six broadcast receivers on
 * the application context and builds category buttons, and onDestroy unregisters the same six, so
 * the two lists must stay paired. onResume enqueues a PlistService request whose finish broadcast
 * can start a reload, and UserConnexion broadcasts start reloads or show alerts. Tapping a
 * publication goes through handleIssue, which opens a description page, a reading-mode dialog or
 * the PDF reader on a file already on disk, or enqueues a DownloadService request whose broadcast
 * later launches the reader. The recycler views, grid adapter, loaded list, featured publication
 * and category are static so the static task can reach them, which means every instance shares
 * them.
 */
package com.quabedor.flippad.activity.main.multi.fragments;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quabedor.flippad.R;
import com.quabedor.flippad.activity.data_reading.DataHomeViewController;
import com.quabedor.flippad.activity.main.OnStartDragListener;
import com.quabedor.flippad.activity.main.ReadingModeDialogActivity;
import com.quabedor.flippad.activity.main.connection.AccountActivity;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;
import com.quabedor.flippad.activity.main.multi.PublicationDescription;
import com.quabedor.flippad.adapters.CardViewFeaturedPublicationAdapter;
import com.quabedor.flippad.adapters.CardViewTabPublicationsAdapter;
import com.quabedor.flippad.database.DatabaseHandler;
import com.quabedor.flippad.database.Publication;
import com.quabedor.flippad.pdfviewer.PDFReaderActivity;
import com.quabedor.flippad.service.DownloadService;
import com.quabedor.flippad.service.PlistService;
import com.quabedor.flippad.service.UserConnexionService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OnStartDragListener method at the end hands drag starts to mItemTouchHelper.
 */
public class PublicationsFragmentTabs extends Fragment  implements OnStartDragListener {
    private View rootView;
    private DatabaseHandler dbh;
    private TextView no_publication;
    private ProgressBar mProgressBar;

    /**
     * Static so InitializePublicationsTask, a static nested class, can show and hide the lists;
     * onCreateView reassigns both each time a view is built.
     */
    private static RecyclerView recyclerViewFeaturedPublication;
    private static RecyclerView recyclerViewPublications;

    private MaterialButtonToggleGroup segmentedControl;
    private LinearLayout categoryButtons;
    private HomeActivityMultiBottomBar act;

    public final static String CATEGORY = "category";
    public final static String CODE_APP = "code_app";

    /**
     * The task writes catalogsList on this shared adapter directly and then notifies it.
     */
    private static CardViewTabPublicationsAdapter adapterPublications;
    private CardViewFeaturedPublicationAdapter adapterFeaturedPublication;

    /**
     * Last result of the database query, in database order; its first element becomes the featured
     * publication and the rest go to the grid.
     */
    private static List<Publication> publications_list;
    private static Publication publication_featured;
    private Context context;
    ItemTouchHelper mItemTouchHelper;
    /**
     * Empty means no category filter; a category button stores the full category name here,
     * numeric prefix included, and being static it carries over to later instances of the
     * fragment.
     */
    public static String category;
    /**
     * Only defaulted to an empty string in onCreate.
     */
    private String code_app;

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * In-app ids sent by the purchasesUpdate broadcast; handleIssue checks the lowercased in-app
     * id of a priced publication against it, and each broadcast replaces the whole list.
     */
    private ArrayList<String> purchases;
    /**
     * Set when the first load starts, so onCreateView and the first PlistService finish broadcast
     * do not both start one; it lives on the fragment, not the view.
     */
    private boolean hasLoadedContent;
    /**
     * True on tablets, computed at the end of onCreate; it gates span recomputation on
     * configuration changes and is passed negated to the grid adapter.
     */
    private boolean rotationEnabled;

    /**
     * Listens on PlistService.NOTIFICATION; only the download_finish message is acted on.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String string = bundle.getString("message");

                if (getResources().getString(R.string.download_finish).equals(string)) {
                    Log.d("DEBUG RECEIVER", string);
                    // Starts a load only if none has been started yet by onCreateView or an
                    // earlier broadcast, then sets the flag so later finish messages are ignored.
                    if (!hasLoadedContent){
                        new InitializePublicationsTask(PublicationsFragmentTabs.this).execute();
                        hasLoadedContent = true;
                    }
                }
            }
        }
    };

    /**
     * Listens on DownloadService.NOTIFICATION and opens the reader once a download reports that
     * the file or the extract is ready to open.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String string = bundle.getString("message");
                string.startsWith(context.getResources().getString(R.string.loading_percent));
                if (context.getResources().getString(R.string.opening_file).equals(string) || context.getResources().getString(R.string.opening_extract).equals(string)) {
                    Log.d("DEBUG RECEIVER", string);
                    // The publication is looked up by the publication_id extra, which
                    // downloadPublication fills with the in-app id.
                    Publication current = dbh.getDisplayedPublicationWithID(bundle.getString("publication_id"));

                    Log.d("LAUNCHING READER...", string);
                    // The second argument is true only for opening_file, so an opening_extract
                    // message opens the sample rather than the full document.
                    launchPDFReaderActivity(current, context.getResources().getString(R.string.opening_file).equals(string));
                }
                else if (context.getResources().getString(R.string.plist_not_found).equals(string)) {
                    Log.d("DEBUG RECEIVER", string);
                }
            }
        }
    };

    /**
     * Handles the classic reading choice for the Publication in the issue extra: it opens the full
     * PDF if it is on disk, otherwise it enqueues a full download.
     */
    private final BroadcastReceiver classicModeReading = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Publication current = (Publication) extras.get("issue");
                // The file name is the part after the last slash of the download URL; a name
                // ending in .zip maps to main.pdf, since the archive is extracted. For example
                // "Issue 12.zip" gives main.pdf, while "Issue 12.pdf" stays as is and then becomes
                // Issue-12.pdf below.
                String filename = current.getDownloadurl().substring(current.getDownloadurl().lastIndexOf('/') + 1);

                String pdfFile = (filename.endsWith(".zip")) ? "main.pdf" : filename;
                // Path layout is filesDir/dl_foldername/dl_folderdocs/slug/file with spaces turned
                // into dashes; it must match the folder downloadPublication passes as filepath and
                // the one launchPDFReaderActivity passes to the reader.
                String mFilePath = act.getApplicationContext().getFilesDir().toString() + File.separator + act.getResources().getString(R.string.dl_foldername) + File.separator + act.getResources().getString(R.string.dl_folderdocs) + File.separator + current.getSlug() + File.separator + pdfFile.replace(" ","-");
                File file = new File(mFilePath);

                if (file.exists()) {
                    launchPDFReaderActivity(current, true);
                }
                else {
                    downloadPublication(current, true);
                }
            }
        }
    };

    /**
     * Handles the data reading choice: the Publication in the issue extra is handed on to
     * DataHomeViewController with no file check or download.
     */
    private final BroadcastReceiver dataModeReading = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Publication current = (Publication) extras.get("issue");

                Intent i = new Intent(act, DataHomeViewController.class);
                i.putExtra("issue", current);
                act.startActivity(i);
            }
        }
    };

    private BroadcastReceiver purchasesUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra replaces the list outright rather than adding to it.
            purchases = intent.getStringArrayListExtra("purchases");
        }
    };

    /**
     * Reacts to the result of a UserConnexionService check broadcast as UserConnexion; the extras
     * describe whether the user logged out and which account flags hold.
     */
    private BroadcastReceiver userCheckReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String userCheckDone = intent.getStringExtra("userCheckDone");
            boolean accountIsAdmin = intent.getBooleanExtra("isAdmin", false);
            boolean accountIsUser = intent.getBooleanExtra("isUser", false);
            String startDate = intent.getStringExtra("startDate");
            String endDate = intent.getStringExtra("endDate");
            boolean showMessage = intent.getBooleanExtra("showMessage", false);
            String customizedMessage = intent.getStringExtra("customMessage");

            // A logged-out result refreshes both adapters, shows an alert and reloads the list.
            if(userCheckDone.equals("userLoggedOut")){
                adapterPublications.notifyDataSetChanged();
                adapterFeaturedPublication.notifyDataSetChanged();

                // The receiver is registered on the application context, which cannot host a
                // dialog, so the dialog is built on the activity instance that
                // HomeActivityMultiBottomBar.getInstance returns.
                new AlertDialog.Builder(HomeActivityMultiBottomBar.getInstance())
                        .setTitle("Vous êtes déconnecté(e)")
                        .setMessage(null)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create().show();
                // Reload because doInBackground reads accountIsAdmin from preferences, so the
                // query can differ once the account flags change.
                new InitializePublicationsTask(PublicationsFragmentTabs.this).execute();
            }
            else if(showMessage && !accountIsUser && !accountIsAdmin){
                String errorMessage;
                if(customizedMessage == null) errorMessage = "Veuillez vérifier vos identifiants";
                else errorMessage = customizedMessage;

                new AlertDialog.Builder(HomeActivityMultiBottomBar.getInstance())
                        .setTitle("Echec de l'authentification")
                        .setMessage(errorMessage)
                        .setNegativeButton("Ok",null)
                        .setPositiveButton("Réessayer", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(HomeActivityMultiBottomBar.getInstance(), AccountActivity.class);
                                HomeActivityMultiBottomBar.getInstance().startActivity(i);

                            }
                        }).create().show();
            }
            else {
                // Any other result, such as a successful check or a failure with showMessage
                // false, just reloads the list.
                new InitializePublicationsTask(PublicationsFragmentTabs.this).execute();
            }

        }
    };
    /**
     * Revalidates stored credentials in the background, but only when preferences already mark the
     * account as user or admin; the request passes showMessage false as input, and its result
     * comes back through userCheckReceiver.
     */
    public void checkUser(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(HomeActivityMultiBottomBar.getInstance());
        boolean accountIsAdmin = sharedPref.getBoolean("accountIsAdmin", false);
        boolean accountIsUser = sharedPref.getBoolean("accountIsUser", false);
        String identifier = sharedPref.getString("username", null);
        String password = sharedPref.getString("password", null);

        if (accountIsAdmin || accountIsUser) {
            Data.Builder i = new Data.Builder();
            i.putString("identifier", identifier);
            i.putString("password", password);
            i.putBoolean("showMessage", false);
            WorkManager.getInstance(HomeActivityMultiBottomBar.getInstance()).enqueue(new OneTimeWorkRequest.Builder(UserConnexionService.class).setInputData(i.build()).build());
        }
    }
    /**
     * The context argument is not used; each call returns a new fragment with default state.
     */
    public static Fragment newInstance(Context context) {
        return new PublicationsFragmentTabs();
    }

    /**
     * Builds both lists with empty adapters and starts the first load; it relies on onCreate
     * having already set act, context and rotationEnabled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_home_multi_fragment_publications, container, false);

        // Nested scrolling is off on both lists so the surrounding kioskScrollView does the
        // scrolling for the whole page.
        recyclerViewFeaturedPublication = rootView.findViewById(R.id.recycler_view_featured_publication);
        recyclerViewFeaturedPublication.setNestedScrollingEnabled(false);
        LinearLayoutManager mLayoutManagerfeatured = new LinearLayoutManager(getActivity());
        recyclerViewFeaturedPublication.setLayoutManager(mLayoutManagerfeatured);


        recyclerViewPublications = rootView.findViewById(R.id.recycler_view_publications);
        recyclerViewPublications.setNestedScrollingEnabled(false);

        GridLayoutManager gridMan ;

        // Grid columns by screen size class, as landscape/portrait: small 3/2, normal 4/3, large
        // 5/4, xlarge 5/4, anything else 4/3. onConfigurationChanged repeats this table, so a
        // change here must be made there too.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                gridMan = new GridLayoutManager(context,3);
            else
                gridMan = new GridLayoutManager(context,2);
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                gridMan = new GridLayoutManager(context,4);
            else
                gridMan = new GridLayoutManager(context,3);
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                gridMan = new GridLayoutManager(context,5);
            else
                gridMan = new GridLayoutManager(context,4);
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                gridMan = new GridLayoutManager(context,5);
            else
                gridMan = new GridLayoutManager(context,4);
        } else {
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                gridMan = new GridLayoutManager(context,4);
            else
                gridMan = new GridLayoutManager(context,3);
        }
        recyclerViewPublications.setLayoutManager(gridMan);

        // The grid starts with an empty list that InitializePublicationsTask replaces; the last
        // argument is true on phones, where rotationEnabled is false.
        adapterPublications = new CardViewTabPublicationsAdapter(new ArrayList<Publication>(), R.layout.activity_home_multi_grid, act, new CardViewTabPublicationsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Publication publication)
            {
                handleIssue(publication);
            }
        }, !rotationEnabled);
        // The featured adapter starts with a blank Publication until the task hands it the first
        // loaded one.
        adapterFeaturedPublication = new CardViewFeaturedPublicationAdapter(new Publication(), R.layout.activity_home_multi_row_featured,  act, new CardViewFeaturedPublicationAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Publication publication)
            {
                handleIssue(publication);
            }
        });

        recyclerViewFeaturedPublication.setAdapter(adapterFeaturedPublication);
        recyclerViewPublications.setAdapter(adapterPublications);
        no_publication = rootView.findViewById(R.id.no_publication);
        no_publication.setVisibility(View.GONE);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // The task's onPreExecute scrolls this view back to the top, so it must be found before
        // any load runs.
        kioskScrollView = rootView.findViewById(R.id.kioskScrollView);
        // onCreate built the category buttons, if there is more than one category.
        if (categoryButtons != null) ((ViewGroup) rootView.findViewById(R.id.category_buttons)).addView(categoryButtons);

        // The first load starts once per fragment instance; later loads come from category buttons
        // and broadcasts.
        if (!hasLoadedContent) {
            new InitializePublicationsTask(this).execute();
            hasLoadedContent = true;
        }
        // Lists stay hidden behind the progress bar until onPostExecute shows them again.
        recyclerViewFeaturedPublication.setVisibility(View.GONE);
        recyclerViewPublications.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        return rootView;
    }

    /**
     * Loads publications off the main thread: onPreExecute and onPostExecute touch views on the
     * main thread, doInBackground only queries the database. The fragment is held weakly so a
     * running task does not keep a destroyed fragment alive.
     */
    public static class InitializePublicationsTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<PublicationsFragmentTabs> fragmentReference;

        public InitializePublicationsTask(PublicationsFragmentTabs fragment) {
            fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            // INVISIBLE rather than GONE keeps the lists' space in the layout while loading.
            recyclerViewFeaturedPublication.setVisibility(View.INVISIBLE);
            recyclerViewPublications.setVisibility(View.INVISIBLE);

            PublicationsFragmentTabs fragment = fragmentReference.get();
            fragment.mProgressBar.setVisibility(View.VISIBLE);
            // Reset scroll so a newly chosen category is shown from the top.
            fragment.kioskScrollView.scrollTo(0, 0);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Region id 0 is used when no region is stored or the stored JSON cannot be read.
            int selectedEntity = 0;
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(HomeActivityMultiBottomBar.getInstance());

            boolean accountIsAdmin = prefs.getBoolean("accountIsAdmin", false);

            PublicationsFragmentTabs fragment = fragmentReference.get();

            // The favourite region takes precedence over the closest one
            String currentRegion = prefs.getString("FavouriteRegion",null);
            if(currentRegion == null){
                currentRegion = prefs.getString("ClosestRegion",null);
            }
            if (currentRegion != null){
                try {
                    // The region preference holds a JSON object whose integer id field selects the
                    // region; a stored value such as {"id":7} gives selectedEntity 7.
                    JSONObject jsonObject = new JSONObject(currentRegion);
                    selectedEntity = jsonObject.getInt("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // With no category, admins get every publication regardless of region, and other users
            // get the displayed publications of the region; with a category, the region filter
            // applies to everyone, admins included.
            if(category.isEmpty() || category.equals(""))
            {
                if(accountIsAdmin) {
                    publications_list = fragment.dbh.getAllPublications();
                }
                else publications_list = fragment.dbh.getDisplayedPublications(selectedEntity);
            }
            else
                publications_list = fragment.dbh.getDisplayedPublicationsInCategory(category, selectedEntity, fragment.context);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            PublicationsFragmentTabs fragment = fragmentReference.get();

            // Work on a copy so removing the featured item below leaves publications_list whole
            // for picking the featured publication.
            List<Publication> templist = new ArrayList<>(publications_list);

            // One priced publication is enough to turn on the connection menu item, so the loop
            // stops at the first.
            for (Publication publication : templist) {
                if (publication.getPrice() > 0f) {
                    HomeActivityMultiBottomBar.getInstance().handleConnexionMenuItem(true);
                    break;
                }
            }
            // The first publication is shown as the featured one, not in the grid
            if (templist.size() > 0)templist.remove(0);

            // For example 5 loaded publications give 1 featured and 4 in the grid; a single one
            // leaves the grid empty.
            adapterPublications.catalogsList = templist;

            if(publications_list.size() > 0) {
                publication_featured = publications_list.get(0);
            }
            adapterPublications.notifyDataSetChanged();


            recyclerViewFeaturedPublication.setVisibility(View.VISIBLE);
            recyclerViewPublications.setVisibility(View.VISIBLE);
            fragment.mProgressBar.setVisibility(View.GONE);
            // The featured adapter is an instance field, so it is reached through the fragment
            // rather than statically.
            fragment.adapterFeaturedPublication.setFeaturedPublication(publication_featured);

            // An empty result shows the no-publication message under the now visible, empty lists.
            if(publications_list.isEmpty())
                fragment.no_publication.setVisibility(View.VISIBLE);

            super.onPostExecute(result);
        }

    }

    /**
     * Only the view goes away here; the receivers registered in onCreate stay active until
     * onDestroy.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The adapters made in onCreateView let go of their receivers when detached.
        recyclerViewFeaturedPublication.setAdapter(null);
        recyclerViewPublications.setAdapter(null);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Each receiver registered in onCreate is unregistered here; unregistering one that was
        // not registered throws IllegalArgumentException, so both lists must change together.
        act.getApplicationContext().unregisterReceiver(receiver);
        act.getApplicationContext().unregisterReceiver(purchasesUpdateReceiver);
        act.getApplicationContext().unregisterReceiver(userCheckReceiver);
        act.getApplicationContext().unregisterReceiver(updateReceiver);
        act.getApplicationContext().unregisterReceiver(classicModeReading);
        act.getApplicationContext().unregisterReceiver(dataModeReading);
    }

    /**
     * Sets up state that outlives the view: receivers, database access, category buttons and the
     * tablet check. The cast requires the host activity to be a HomeActivityMultiBottomBar.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this.getActivity();
        act = (HomeActivityMultiBottomBar) this.getActivity();

        // Registered on the application context with RECEIVER_NOT_EXPORTED, so only broadcasts
        // from this app reach them, and they stay registered until onDestroy even while the view
        // is gone.
        act.getApplicationContext().registerReceiver(receiver, new IntentFilter(DownloadService.NOTIFICATION), Context.RECEIVER_NOT_EXPORTED);
        act.getApplicationContext().registerReceiver(purchasesUpdateReceiver, new IntentFilter("purchasesUpdate"), Context.RECEIVER_NOT_EXPORTED);
        act.getApplicationContext().registerReceiver(userCheckReceiver, new IntentFilter("UserConnexion"), Context.RECEIVER_NOT_EXPORTED);
        act.getApplicationContext().registerReceiver(updateReceiver, new IntentFilter(PlistService.NOTIFICATION), Context.RECEIVER_NOT_EXPORTED);
        act.getApplicationContext().registerReceiver(classicModeReading, new IntentFilter("classicModeReading"), Context.RECEIVER_NOT_EXPORTED);
        act.getApplicationContext().registerReceiver(dataModeReading, new IntentFilter("dataModeReading"), Context.RECEIVER_NOT_EXPORTED);

        purchases = new ArrayList<>();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(act);

        dbh = DatabaseHandler.getInstance(context);
        dbh.getCategoriesName();

        // Category buttons are built only when the database holds more than one category;
        // onCreateView adds the row to its layout when it exists.
        if (dbh.getCategoriesCount() > 1)
        {
            categoryButtons = new LinearLayout(getActivity());
            // Padding, height and margins here are raw pixels, not dp.
            categoryButtons.setPadding(0, 12, 0, 12);

            for(int i = 0; i < dbh.getCategoriesCount(); i++) {
                Button btn = new Button(getActivity());
                final String category_complete_name = dbh.getCategoriesName().get(i);
                Log.d("CATEGORY PUBLICATIONS", dbh.getCategoriesCount() + " " + "category_complete_name : " + category_complete_name);

                if (!category_complete_name.isEmpty() || !category_complete_name.equals("")) {
                    String category_name;

                    // Category names may carry a three-character numeric prefix used for ordering
                    if (Character.isDigit(category_complete_name.charAt(0))) {
                        // Drops the first three characters when the name starts with a digit,
                        // assuming such names are at least three characters long; for example "01
                        // Sport" loses "01 " and shows as Sport.
                        category_name = category_complete_name.replaceFirst(category_complete_name.substring(0, 3), "");
                    } else {
                        category_name = category_complete_name;
                    }
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 70);
                    layoutParams.setMargins(5, 0, 5, 0);
                    btn.setLayoutParams(layoutParams);

                    btn.setBackgroundResource(R.drawable.shape_category);
                    btn.setTextColor(getResources().getColor(R.color.fond_activityhomemulti_buttons_text));
                    btn.setText(category_name);
                    // Ids start at 1, the button at index i getting i + 1.
                    btn.setId(i + 1);
                    btn.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            // The stored name keeps its prefix, so the database query receives the
                            // complete name shown in the log above.
                            category = category_complete_name;
                            new InitializePublicationsTask(PublicationsFragmentTabs.this).execute();
                        }
                    });
                    categoryButtons.addView(btn);
                }
            }
        }

        // Defaults to no filter on the first instance; a category chosen earlier is kept because
        // the field is static.
        if(category == null)
            category = "";
        if(code_app == null)
            code_app = "";

        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);


        int width = dm.widthPixels;
        int height = dm.heightPixels;

        float density = dm.density;
        // Converts pixels to dp; for example 1080 by 1920 pixels at density 3.0 gives 360 by 640
        // dp, whose smaller side is below 600, so rotation stays disabled.
        float screenWidthDp = width / density;
        float screenHeightDp = height / density;

        // Rotation is only enabled on tablets (smallest width of at least 600dp)
        float smallestWidthDp = Math.min(screenWidthDp, screenHeightDp);
        if (smallestWidthDp < 600) {
            rotationEnabled = false;
        } else {
            rotationEnabled = true;
        }

    }

    /**
     * Decides what tapping a publication does, in order: paywall page, reading-mode dialog for a
     * data feed, or the PDF reader, downloading the full file first when it is not on disk.
     */
    public void handleIssue(Publication publication)
    {

        final Publication currentpublication = publication;
        String filename = currentpublication.getDownloadurl().substring(currentpublication.getDownloadurl().lastIndexOf('/')+1);
        String pdfFile = (filename.endsWith(".zip")) ? "main.pdf" : filename;

        String mFilePath = act.getApplicationContext().getFilesDir().toString() + File.separator + act.getResources().getString(R.string.dl_foldername) + File.separator + act.getResources().getString(R.string.dl_folderdocs) + File.separator + currentpublication.getSlug() + File.separator + pdfFile.replace(" ","-");

        final File file = new File(mFilePath);

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(HomeActivityMultiBottomBar.getInstance());

        boolean accountIsAdmin = prefs.getBoolean("accountIsAdmin", false);
        boolean accountIsUser = prefs.getBoolean("accountIsUser", false);
        String startDate = prefs.getString("startDate", null);
        String endDate = prefs.getString("endDate", null);

        // Without a global subscription period, fall back to the one of the publication's category
        if(startDate == null && endDate == null){
            // Category periods are stored under the publication's categories value followed by
            // -startDate and -endDate.
            startDate = prefs.getString(currentpublication.getCategories()+"-startDate", null);
            endDate = prefs.getString(currentpublication.getCategories()+"-endDate", null);
        }
        // Admins can always read; users can read when there is no end date, or when both dates are
        // set and the publication date lies between them inclusive. For example start "100", end
        // "200" and date 150 allows reading, date 250 does not; a non-numeric stored date makes
        // parseInt throw NumberFormatException.
        boolean canReadPublication = (accountIsUser && (endDate == null || (startDate != null && Integer.parseInt(startDate) <= currentpublication.getDate() && endDate != null && Integer.parseInt(endDate) >= currentpublication.getDate()))) || accountIsAdmin;

        // A priced publication that is neither purchased nor covered by the account opens the
        // description page instead of the content.
        if(currentpublication.getPrice() > 0f && !purchases.contains(currentpublication.getInappId().toLowerCase()) && !canReadPublication)
        {
            Intent intentGridDetails = new Intent(act, PublicationDescription.class);
            intentGridDetails.putExtra("publication", currentpublication);
            startActivity(intentGridDetails);
        }
        else if(currentpublication.getDataFeedURL() != null && currentpublication.getDataFeedURL().length() > 0) {
            Intent intent = new Intent(act, ReadingModeDialogActivity.class);
            intent.putExtra("publication", currentpublication);
            startActivity(intent);
            act.overridePendingTransition(R.anim.short_fade_in, R.anim.short_fade_out);
        }
        else if (!isReaderRunning()) {
            if(currentpublication.getDataFeedURL() != null && currentpublication.getDataFeedURL().length() > 0) {
                Intent intent = new Intent(act, ReadingModeDialogActivity.class);
                intent.putExtra("publication", currentpublication);
                startActivity(intent);
                act.overridePendingTransition(R.anim.short_fade_in, R.anim.short_fade_out);
            } else {
                if (file.exists()) {
                    launchPDFReaderActivity(currentpublication, true);
                }
                else {
                    // Enqueues a full download; once DownloadService broadcasts opening_file, the
                    // receiver above launches the reader.
                    downloadPublication(currentpublication, true);
                }
            }
        }
    }


    /**
     * Only tablets recompute columns, using the same table as onCreateView; this callback runs
     * only when the activity handles configuration changes itself instead of being recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(rotationEnabled) {
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerViewPublications.getLayoutManager();
            // Every branch below overwrites this default.
            int numColumns = 3;

            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    numColumns = 3;
                else
                    numColumns = 2;
            } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    numColumns = 4;
                else
                    numColumns = 3;
            } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    numColumns = 5;
                else
                    numColumns = 4;
            } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    numColumns = 5;
                else
                    numColumns = 4;
            } else {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    numColumns = 4;
                else
                    numColumns = 3;
            }

            // setSpanCount makes the grid lay out again with the new column count.
            layoutManager.setSpanCount(numColumns);
            adapterFeaturedPublication.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the toggle group with one outlined button per category name, clearing old buttons
     * first; segmentedControl must be assigned before this is called.
     */
    private void setSegmentedControl()
    {
        segmentedControl.removeAllViews();
        for (String string : dbh.getCategoriesName())
        {
            MaterialButton button = new MaterialButton(act, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
            button.setText(string);
            segmentedControl.addView(button);
        }
    }

    /**
     * Opens the reader on a downloaded file: full mode takes the name from the download URL,
     * sample mode from the sample URL, and a .zip name maps to main.pdf or sample.pdf. The
     * filepath extra is the publication's folder, filesDir/dl_foldername/dl_folderdocs/slug, with
     * the file name sent apart.
     */
    private void launchPDFReaderActivity(Publication publication, boolean full)
    {
        Intent pdfIntent = new Intent(act, PDFReaderActivity.class);
        String filename;
        if(full){
            filename = publication.getDownloadurl().substring(publication.getDownloadurl().lastIndexOf('/')+1);
        } else {
            filename = publication.getSampleurl().substring(publication.getSampleurl().lastIndexOf('/')+1);
        }
        if(filename.endsWith(".zip")){
            if(full){
                filename = "main.pdf";
            } else {
                filename = "sample.pdf";
            }
        }
        pdfIntent.putExtra("filename", filename);

        String download_folder_filepath;
        File some_file = new File(publication.getDownloadurl());
        String download_folder_name = context.getResources().getString(R.string.dl_foldername);
        download_folder_filepath = context.getApplicationContext().getFilesDir().toString() + File.separator + download_folder_name +
                File.separator + context.getResources().getString(R.string.dl_folderdocs);
        String download_folder_sub_foldername = publication.getSlug();
        pdfIntent.putExtra("filepath", download_folder_filepath+File.separator+download_folder_sub_foldername );
        pdfIntent.putExtra("issue", publication);
        pdfIntent.putExtra("full", full);
        act.startActivity(pdfIntent);
    }

    private void downloadPublication(Publication publication, Boolean isFull)
    {
        final Data.Builder builder = new Data.Builder();
        builder.putBoolean("checkextract", !isFull);

        if(isFull){
            if (!publication.getDownloadurl().startsWith("https://")) {
                new AlertDialog.Builder(HomeActivityMultiBottomBar.getInstance())
                        .setTitle("Erreur de téléchargement")
                        .setMessage(null)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create().show();
                return;
            } else {
                // Only the last path segment is passed as filename; DownloadService gets the full
                // URL through urlpath.
                String filename = publication.getDownloadurl().substring(publication.getDownloadurl().lastIndexOf('/')+1);
                builder.putString("filename", filename);
            }
        } else {
            if (!publication.getSampleurl().startsWith("https://")) {
                new AlertDialog.Builder(HomeActivityMultiBottomBar.getInstance())
                        .setTitle("Erreur de téléchargement")
                        .setMessage(null)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create().show();
                return;
            } else {
                String sampleFilename = publication.getSampleurl().substring(publication.getSampleurl().lastIndexOf('/')+1);
                builder.putString("filename", sampleFilename);
            }
        }

        builder.putString("extractpath", publication.getSampleurl());
        File some_file = new File(publication.getDownloadurl());

        String download_folder_filepath;
        String download_folder_name = act.getResources().getString(R.string.dl_foldername);
        download_folder_filepath = act.getApplicationContext().getFilesDir().toString() + File.separator + download_folder_name +
                File.separator + act.getResources().getString(R.string.dl_folderdocs);
        String download_folder_subfolder = publication.getSlug();
        String download_folder_sub_foldername = publication.getSampleurl();


        // urlpath holds the download URL in both modes, while filename comes from the sample URL
        // in sample mode and extractpath carries the sample URL.
        builder.putString("urlpath", publication.getDownloadurl());
        builder.putString("filepath", download_folder_filepath+File.separator+download_folder_subfolder );
        builder.putString("extractpath", download_folder_sub_foldername);
        // The in-app id is sent as publication_id, the key the download receiver uses to look the
        // publication up again.
        builder.putString("publication_id", publication.getInappId());
        builder.putString("publication_title", publication.getTitle());
        builder.putString("publication_subtitle", publication.getSubtitle());

        OneTimeWorkRequest myDownload = new OneTimeWorkRequest.Builder(DownloadService.class)
                .setInputData(builder.build())
                .build();
        // The result comes back as a DownloadService.NOTIFICATION broadcast that the receiver
        // above turns into a reader launch.
        WorkManager.getInstance(act).enqueue(myDownload);
    }


    /**
     * Returns true when any running task has PDFReaderActivity as its top activity; the loop
     * checks every task and does not stop at the first match.
     */
    public boolean isReaderRunning() {
        boolean bool = false;

        ActivityManager activityManager =
                (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks =
                activityManager.getRunningTasks(Integer.MAX_VALUE);

        // Matches the ComponentName string form, ComponentInfo{package/class}, compared without
        // regard to case.
        String name ="ComponentInfo{"+act.getResources().getString(R.string.app_package)+"/"+PDFReaderActivity.class.getName()+"}";

        for(int i =0; i<tasks.size();i++){
            if(tasks.get(i).topActivity.toString().equalsIgnoreCase(name)){
                bool = true;
            }
        }
        return bool;

    }

    /**
     * Opens a publication's sample when it is on disk and the reader is not already on top,
     * otherwise enqueues a sample download; an existing sample with the reader running does
     * nothing.
     */
    public void handleSample(Publication p)
    {
        final Publication currentpublication = p;
        String sampleFilename = currentpublication.getSampleurl().substring(currentpublication.getSampleurl().lastIndexOf('/')+1);
        // A zipped sample is read as sample.pdf, mirroring the main.pdf rule for full downloads.
        String pdfFile = (sampleFilename.endsWith(".zip")) ? "sample.pdf" : sampleFilename;
        String mFilePath = act.getApplicationContext().getFilesDir().toString() + File.separator + act.getResources().getString(R.string.dl_foldername) + File.separator + act.getResources().getString(R.string.dl_folderdocs) + File.separator + currentpublication.getSlug() + File.separator + pdfFile.replace(" ","-");

        final File mFile = new File(mFilePath);

        if(mFile.exists())
        {
            if (!isReaderRunning()){
                launchPDFReaderActivity(currentpublication,false);
            }
        }
        else{
            downloadPublication(currentpublication, false);
        }
    }


    /**
     * Each resume enqueues a PlistService request to fetch the publication and URI plists into
     * filesDir/dl_foldername; its finish broadcast reaches updateReceiver.
     */
    @Override
    public void onResume()
    {
        String download_server_name = getResources().getString(R.string.dl_servername);
        String download_folder_name = getResources().getString(R.string.dl_foldername);
        String publication_plist = getResources().getString(R.string.dl_publication_plist);
        String uri_plist = getResources().getString(R.string.dl_uri_plist);

        String mFilePath = context.getFilesDir().toString() + File.separator + download_folder_name;

        super.onResume();

        Data.Builder data = new Data.Builder();
        // Remote URLs are joined with File.separator: server name, folder name, then plist name.
        data.putString("urlpublicationpath", download_server_name + File.separator + download_folder_name + File.separator + publication_plist);
        data.putString("urluripath", download_server_name + File.separator + download_folder_name + File.separator + uri_plist);
        data.putString("filepath", mFilePath);
        data.putString("filenamepublication", publication_plist);
        data.putString("filenameuri", uri_plist);

        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(PlistService.class).setInputData(data.build()).build());

    }

    /**
     * Assigned in onCreateView and read by InitializePublicationsTask, which scrolls it to the top
     * before each load.
     */
    public ScrollView kioskScrollView;

    /**
     * Forwards the drag to mItemTouchHelper, which must be set before a drag starts.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }
}
