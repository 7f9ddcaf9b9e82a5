package com.quabedor.flippad.service;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Worker for the API. It logs in when no "authToken" preference exists, stores the token, and
 * calls the requested endpoint with it; doWork reports the result once the request ends.
 */
public class FLPAPIManager extends Worker {

    // Params
    public final static String ENDPOINT_KEY = "endpointKey";

    // Member
    private String callEndpoint;
    private Result result = Result.failure();
    private final CountDownLatch done = new CountDownLatch(1);

    // Endpoints TODO
    public final static String GET_PUBLICATIONS_ENDPOINT = "/publications";
    public final static String GET_CATEGORIES_ENDPOINT = "/categories";
    public final static String GET_PAGES_ENDPOINT = "/pages";
    public final static String GET_ADS_ENDPOINT = "/ads";
    public final static String GET_AREAS_ENDPOINT = "/areas";

    // Preferences
    private SharedPreferences settings;

    /**
     * Settings come from the default SharedPreferences of the application context, the same store
     * read in doWork.
     */
    public FLPAPIManager(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        this.settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
    }

    // Constantes pour le compte API
    private String APILoginURL = "https://api.example/login";
    private String APIKey = "YOUR_API_KEY";
    private String APISecret = "YOUR_API_SECRET";
    // BASE URL pour appeler les endpoints
    private String BASE_URL = "https://api.example/prod/";
    // Le path de la réponse contenant les publications
    private String PUBLICATION_ENDPOINT = "/application";

    /**
     * The callbacks return the WorkManager Result that callEndpoint hands to doWork.
     */
    public interface requestListener {
        Result onRequestSucceed(String response);
        Result onRequestFailed();
    }

    @NonNull
    @Override
    public Result doWork() {
        callEndpoint = getInputData().getString(ENDPOINT_KEY);
        // A null token, not an empty one, is what triggers the login call.
        if (this.settings.getString("authToken", null) == null) { //TODO localstorage manager
            getAPIToken(); // Get API Token
        } else {
            callEndpoint(new requestListener() { //TODO get from local storage
                @Override
                public Result onRequestSucceed(String response) {
                    return Result.success();
                }

                @Override
                public Result onRequestFailed() { //TODO Local storage manager
                    return Result.failure();
                }
            });
        }
        try {
            done.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    // GET asynchrone sur l'endpoint demandé avec le token, réponse passée au listener
    void callEndpoint(requestListener listener) {
        // Each call creates a new single-thread executor and returns at once. The request runs
        // there while doWork waits for it (done).
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                URL url = new URL(BASE_URL + callEndpoint);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("auth-token", settings.getString("authToken", null));
                int loginResponseCode = conn.getResponseCode();
                // Any status other than 200 is reported as a failure.
                if (loginResponseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                    String line = null;
                    StringBuilder sb = new StringBuilder();
                    while ((line = br.readLine()) != null){
                        sb.append(line+"\n");
                    }
                    br.close();
                    result = listener.onRequestSucceed(sb.toString());
                } else {
                    result = listener.onRequestFailed();
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = listener.onRequestFailed();
            }
            done.countDown();
        });
    }

    // Appel API
    void getAPIToken() { //TODO callback
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                URL url = new URL(APILoginURL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                JSONObject loginCredentials = new JSONObject();
                // The API key and secret are sent as the JSON fields username and password.
                loginCredentials.put("username", APIKey);
                loginCredentials.put("password", APISecret);
                OutputStream os = conn.getOutputStream();
                os.write(loginCredentials.toString().getBytes());
                os.flush();
                // TODO gérer autrement
                int loginResponseCode = conn.getResponseCode();
                if (loginResponseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String inputLine = in.readLine();
                    // Only the first response line is read. Any non-null line counts as a
                    // successful login, and it is stored as the token.
                    if (inputLine != null) {
                        settings.edit().putString("authToken", inputLine).apply();
                        // Call endpoint retreived
                        callEndpoint(new requestListener() {
                            @Override
                            public Result onRequestSucceed(String response) {
                                return Result.success();
                            }

                            @Override
                            public Result onRequestFailed() {
                                return Result.failure();
                            }
                        });
                        return;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The login failed: doWork reports the failure
            done.countDown();

        });
    }
}
