package com.quabedor.flippad.activity.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.quabedor.flippad.R;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;
import com.quabedor.flippad.database.DatabaseHandler;
import com.quabedor.flippad.service.AdsService;
import com.quabedor.flippad.service.PlistService;
import com.quabedor.flippad.service.XMLParserService;

import java.io.File;

/**
 * Splash activity contenant la vue affichée au démarrage de l'application
 *
 */

public class SplashActivity extends Activity {

	/**
	 * Holds this literal until onCreate replaces it with the application's package name, so code
	 * reading it before the first onCreate gets the literal.
	 */
	public static String PACKAGE_NAME = "quabedor.flippad.splashactivity";

	// The plist download, whose state onResume reads
	private OneTimeWorkRequest plistDownload;

	// Receiver informant de l'état du téléchargement du fichier plist
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the "message" extra is read. It is matched against string resources, and a
			// missing bundle or any other message is ignored.
			Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String string = bundle.getString("message");
                if(getResources().getString(R.string.download_finish).equals(string)) {
                	// Both a finished download and an already-present plist lead to the home
                	// screen.
                	Log.d("DEBUG RECEIVER",string);

                	launchHomeActivity();
				} else if (getResources().getString(R.string.plist_found).equals(string)) {
                	Log.d("DEBUG RECEIVER",string);
					launchHomeActivity();
				} else if (getResources().getString(R.string.plist_not_found).equals(string)) {
                	Log.d("DEBUG RECEIVER",string);
					quitAlert();
				}
            }
		}
	};


	// Broadcast receiver qui va recevoir le message si la récupération du flux RSS est ok
	private final BroadcastReceiver feedSyncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("FeedSyncMessage");
			finish();
			launchHomeActivity();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Masquage de la barre d'état
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		// The no-title feature must be requested before setContentView, or Android throws when the
		// window feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_splash);

		// Package name pour permettre des intents intra application
		PACKAGE_NAME = getApplicationContext().getPackageName();

		// Variables de configuration du téléchargement
		String serverName = getResources().getString(R.string.dl_servername);
		String folderName = getResources().getString(R.string.dl_foldername);
		String folderCovers = getResources().getString(R.string.dl_foldercovers);
		String pubPlist = getResources().getString(R.string.dl_publication_plist);
		String uriPlist = getResources().getString(R.string.dl_uri_plist);
		// The covers cache sits inside this folder, for example files/<folderName>/<folderCovers>.
		String localStoragePath = getApplicationContext().getFilesDir().toString() + File.separator + folderName;
		File cacheDir = new File(getApplicationContext().getFilesDir() + File.separator + folderName + File.separator + folderCovers);

		// Configuration du chargement des images
		ImageLoaderConfiguration imgLoaderConfiguration = new ImageLoaderConfiguration.Builder(SplashActivity.this)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCache(new UnlimitedDiscCache(cacheDir))
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024) // 50 Mb
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs()
				.build();
		// This initialises the shared ImageLoader singleton. Other screens such as
		// SubscriptionActivity call getInstance().displayImage and depend on this init having run.
		ImageLoader.getInstance().init(imgLoaderConfiguration);

		// Lance le téléchargement du fichier Plist via le service correspondant
		Data.Builder plistData = new Data.Builder();
		// File.separator is "/" on Android, so this gives server/folder/publication-plist. A
		// trailing slash on serverName would produce a double slash.
		plistData.putString("urlpublicationpath", serverName + File.separator + folderName + File.separator + pubPlist);
		plistData.putString("urluripath", serverName + File.separator + folderName + File.separator + uriPlist);
		plistData.putString("filepath", localStoragePath);
		plistData.putString("filenamepublication", pubPlist);
		plistData.putString("filenameuri", uriPlist);

		plistDownload = new OneTimeWorkRequest.Builder(PlistService.class)
				.setInputData(plistData.build())
				.build();
		// The enqueue is asynchronous. This screen learns the outcome through the
		// PlistService.NOTIFICATION broadcast handled by receiver, or from the work's state in
		// onResume when the broadcast came while it was paused.
		WorkManager.getInstance(getApplicationContext()).enqueue(plistDownload);

		// Lance le téléchargement du fichier Ads via le service correspondant
		Data.Builder adsData = new Data.Builder();
		// The ads file name is fixed as "ads.plist" both on the server and locally.
		adsData.putString("ads_file_url", serverName + File.separator + getResources().getString(R.string.dl_foldername) + File.separator + "ads.plist");
		adsData.putString("ads_local_filename", "ads.plist");
		adsData.putString("ads_folder_path", localStoragePath);

		OneTimeWorkRequest adsDownload = new OneTimeWorkRequest.Builder(AdsService.class)
				.setInputData(adsData.build())
				.build();
		WorkManager.getInstance(getApplicationContext()).enqueue(adsDownload);

		// On effectue un parsing XML des flux RSS si une URL est renseignée dans les Strings
		DatabaseHandler db = new DatabaseHandler(getApplicationContext());
		String FeedURL = getString(R.string.FEED_URL);
		// The feed is fetched only when FEED_URL is non-empty and the database holds no feed items
		// yet. Once items are stored, later launches skip this request.
		if ((FeedURL.length()>0) && (db.getAllFeedItems().size() == 0)) {
			Data.Builder rssFeedData = new Data.Builder();
			rssFeedData.putString("FeedURL", getString(R.string.FEED_URL));

			OneTimeWorkRequest feedDownload = new OneTimeWorkRequest.Builder(XMLParserService.class)
					.setInputData(rssFeedData.build())
					.build();
			WorkManager.getInstance(getApplicationContext()).enqueue(feedDownload);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume and unregistered in onPause, so plist broadcasts sent while the
		// screen is paused are not received. The two calls must stay paired, or unregisterReceiver
		// throws.
		registerReceiver(receiver, new IntentFilter(PlistService.NOTIFICATION), Context.RECEIVER_EXPORTED);
		// A plist download that ended while the screen was paused, its broadcast missed, opens
		// the home screen here once the catalogue is stored.
		try {
			WorkInfo plistWork = WorkManager.getInstance(getApplicationContext()).getWorkInfoById(plistDownload.getId()).get();
			if (plistWork != null && plistWork.getState().isFinished() && DatabaseHandler.getInstance(getApplicationContext()).getPublicationCount() >= 1)
				launchHomeActivity();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
		Log.d("SPLASH", "Dans le onPause");
	}

	@Override
	public void onStop() {	
		super.onStop();   

	}

	// Fonction qui lance le splash pendant une durée préenregistrée
	public void splashTimer(){
		// Waits 2000 ms, then opens the home screen only if feed items already exist. Otherwise
		// the splash stays up.
		Thread splash = new Thread() {
			@Override
			public void run() {
				try {
					synchronized(this){
						wait(2000);
					}
				} catch (InterruptedException e) {}
				DatabaseHandler db = DatabaseHandler.getInstance(getApplicationContext());
				if (db.getAllFeedItems().size() > 0) {
					finish();
					launchHomeActivity();
				}
			}
		};
		splash.start();
	}

	// Fonction de lancement de l'activité suivante
	public void launchHomeActivity(){
		// Finishing keeps the splash out of the back stack, so Back from the home screen does not
		// return here.
		startActivity(new Intent(SplashActivity.this,HomeActivityMultiBottomBar.class));
		finish();
	}

	// Fonction avec dialog alert pour prévenir l'utilisateur que l'application
	//   a besoin d'internet pour télécharger les données (première connexion)
	private void quitAlert(){
		// The dialog cannot be cancelled, so OK is the only way out, and OK finishes the activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Veuillez vous connecter à Internet et relancer l'application.")
		.setCancelable(false)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// On quitte l'application
				finish();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

}
