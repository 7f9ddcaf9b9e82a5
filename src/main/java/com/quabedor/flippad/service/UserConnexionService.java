/*
 * Checks an identifier and password against two remote endpoints and reports the account role. It
 * first queries the admin endpoint with both values in the URL path and counts the account as
 * admin when an application slug matches the dl_foldername resource. Otherwise it posts the same
 * values as a form to the user endpoint, where a JSON object means a registered user with start
 * and end dates. If neither matches, another worker, loaded by class name, receives the
 * credentials. publishResults saves the outcome in the default SharedPreferences and broadcasts it
 * inside the app.
 */
package com.quabedor.flippad.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quabedor.flippad.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a service who send a request to the server to know the role of the user and connect
 * them if they're registered
 */
public class UserConnexionService extends Worker {
    /**
     * MESSAGE serves as both an extra key and the usual message value. The other constants name
     * extras and input keys, and START_DATE and END_DATE are also preference keys.
     */
    public static final String MESSAGE = "userCheckDone";
    public static final String IS_ADMIN = "isAdmin";
    public static final String IS_USER = "isUser";
    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";
    public static final String IDENTIFIER = "identifier";
    public static final String PASSWORD = "password";
    public static final String SHOW_MESSAGE = "showMessage";

    public UserConnexionService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String userConnexionUrl = this.getApplicationContext().getResources().getString(R.string.USER_CONNEXION_URL);
        String adminConnexionUrl = this.getApplicationContext().getResources().getString(R.string.ADMIN_CONNEXION_URL);
        String identifier = this.getInputData().getString(IDENTIFIER);
        String password = this.getInputData().getString(PASSWORD);
        boolean showMessage = this.getInputData().getBoolean(SHOW_MESSAGE, false);

        // Missing input ends with failure and no broadcast, so the stored account is left as it
        // was.
        if (identifier == null || password == null) {
            return Result.failure();
        }
        // If it's a logout we don't need to make a request
        if (identifier.equals("") && password.equals("")) {
            // Writes false for both roles and null for name, password and dates, which removes
            // those string keys from the preferences. The run still returns failure.
            this.publishResults("userLoggedOut", false, false, null, null, null, null, false);
            return Result.failure();
        }

        // Every Java platform must support UTF-8, so these catch blocks do not run in practice.
        // Encoding turns a space into "+" and "@" into "%40".
        String identifierEncoded = null, passwordEncoded = null;
        try {
            identifierEncoded = URLEncoder.encode(identifier, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            passwordEncoded = URLEncoder.encode(password, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The admin URL is the resource URL followed by encodedIdentifier/encodedPassword. The
        // user URL gets the dl_foldername resource appended, the same slug the admin check
        // compares against.
        adminConnexionUrl = adminConnexionUrl+ identifierEncoded + "/" + passwordEncoded;
        userConnexionUrl += this.getApplicationContext().getResources().getString(R.string.dl_foldername);

        boolean isAdmin = false;
        boolean isUser = false;
        String startDate = null;
        String endDate = null;

        try {
            String retour = "";

            //Link with the server for administrator connexion
            URL adminConnexionUrlFormatted = new URL(adminConnexionUrl);
            HttpsURLConnection httpCon = (HttpsURLConnection) adminConnexionUrlFormatted.openConnection();
            // Redirects are not followed, so a redirect answer is not HTTP_OK and ends the run
            // through the exception handler.
            httpCon.setInstanceFollowRedirects(false);
            httpCon.setDoOutput(false);
            httpCon.setDoInput(true);
            httpCon.setUseCaches(false);
            httpCon.setRequestMethod("GET");
            httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            int httpResponseCode = httpCon.getResponseCode();
            // A non-200 admin answer throws, so the user check below is never attempted.
            if (httpResponseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Post failed with error code " + httpResponseCode);
            } else {
                BufferedReader in = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
                String output = null;

                while (true) {
                    try {
                        output = in.readLine();
                        if (output == null) {
                            break;
                        }
                    } catch (IOException e) {
                        throw e;
                    }
                    // Lines starting with an XML declaration are dropped, and the rest are joined
                    // without separators before JSON parsing.
                    if (!output.startsWith("<?xml")) {
                        retour += output;
                    }
                }

                // The admin answer must be a JSON array, and only its first object is examined. An
                // empty array means not admin, while a first object without "Application" throws
                // JSONException and ends the run as a failure.
                JSONArray feedJSONobject = new JSONArray(retour);
                if (feedJSONobject.length() > 0) {
                    JSONObject userObject = feedJSONobject.getJSONObject(0);
                    JSONArray applicationArray = userObject.getJSONArray("Application");
                    for (int i = 0; i < applicationArray.length(); i++) {
                        JSONObject applicationObject = applicationArray.getJSONObject(i);
                        if (applicationObject.getString("slug").equals(
                                this.getApplicationContext().getResources().getString(R.string.dl_foldername)
                        )) {
                            isAdmin = true;
                            break;
                        }
                    }

                }

                in.close();
            }
            // The user endpoint is asked only when the admin check found no matching slug.
            if (!isAdmin) {
                retour = "";

                //Link with the server for user connexion
                URL userConnexionUrlFormatted = new URL(userConnexionUrl);
                httpCon = (HttpsURLConnection) userConnexionUrlFormatted.openConnection();
                httpCon.setInstanceFollowRedirects(false);
                httpCon.setDoOutput(true);
                httpCon.setDoInput(true);
                httpCon.setUseCaches(false);
                httpCon.setRequestMethod("POST");
                httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                // The form body reuses the URL-encoded values, as
                // application/x-www-form-urlencoded expects.
                byte[] requestData = ("username=" + identifierEncoded + "&password=" + passwordEncoded).getBytes(StandardCharsets.UTF_8);
                OutputStream os = httpCon.getOutputStream();
                os.write(requestData);
                os.close();
                httpResponseCode = httpCon.getResponseCode();
                if (httpResponseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Post failed with error code " + httpResponseCode);
                } else {
                    BufferedReader in = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
                    String output = null;

                    while (true) {
                        try {
                            output = in.readLine();
                            if (output == null) {
                                break;
                            }
                        } catch (IOException e) {
                            throw e;
                        }
                        if (!output.startsWith("<?xml")) {
                            retour += output;
                        }
                    }

                    // "0" means no such user, and an empty JSON object also leaves isUser false. A
                    // non-empty object must carry start_date and end_date, or getString throws.
                    if (!retour.equals("0")) {
                        JSONObject feedJSONobject = new JSONObject(retour);
                        if (feedJSONobject.length() > 0) {
                            isUser = true;
                            startDate = feedJSONobject.getString("start_date");
                            endDate = feedJSONobject.getString("end_date");
                            // Dates arrive as yyyy-MM-dd read in GMT and are rewritten as yyyyMMdd
                            // using the device's first locale. If either fails to parse, both keep
                            // their received form, because formatting happens only after both
                            // parses.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                            try {
                                Date startDateFormatted = simpleDateFormat.parse(startDate);
                                Date endDateFormatted = simpleDateFormat.parse(endDate);
                                simpleDateFormat = new SimpleDateFormat("yyyyMMdd", this.getApplicationContext().getResources().getConfiguration().getLocales().get(0));
                                startDate = simpleDateFormat.format(startDateFormatted);
                                endDate = simpleDateFormat.format(endDateFormatted);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    in.close();
                }
                // Neither admin nor user: the credentials go to a worker found by class name, and
                // this run broadcasts nothing. Only when that class is absent does it publish a
                // result with both roles false.
                if (!isUser) {
                    // Si l'utilisateur n'est ni administrateur ni utilisateur on lance une connexion non enregistrée
                    Data.Builder dataBuilder = new Data.Builder();
                    dataBuilder.putString(IDENTIFIER, identifier);
                    dataBuilder.putString(PASSWORD, password);
                    try {
                        OneTimeWorkRequest userConnexionWorker = new OneTimeWorkRequest.Builder((Class) Class.forName("com.kiosk.custom_classes.UserConnexionService"))
                                .setInputData(dataBuilder.build())
                                .build();
                        WorkManager.getInstance(this.getApplicationContext()).enqueue(userConnexionWorker);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        this.publishResults(MESSAGE, false, false, null, null, null, null, showMessage);
                    }

                } else {
                    this.publishResults(MESSAGE, isAdmin, isUser, startDate, endDate, identifier, password, showMessage);
                }
            } else {
                this.publishResults(MESSAGE, isAdmin, isUser, startDate, endDate, identifier, password, showMessage);
            }

        } catch(JSONException | IOException e) {
            e.printStackTrace();
            // Only the login form waits for an answer; a silent check keeps the stored account
            if (showMessage) this.publishResults(MESSAGE, false, false, null, null, null, null, showMessage);
            return Result.failure();
        }

        return Result.success();
    }

    /**
     * Each preference gets its own edit and apply, so they are saved one by one rather than as a
     * single change. The broadcast uses the "UserConnexion" action, and setPackage limits delivery
     * to receivers in this app.
     */
    private void publishResults(String message, boolean isAdmin, boolean isUser, String startDate, String endDate, String identifier, String password, boolean showMessage) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        sharedPref.edit().putBoolean("accountIsAdmin", isAdmin).apply();
        sharedPref.edit().putBoolean("accountIsUser", isUser).apply();
        sharedPref.edit().putString("password", password).apply();
        sharedPref.edit().putString("username", identifier).apply();
        sharedPref.edit().putString(START_DATE, startDate).apply();
        sharedPref.edit().putString(END_DATE, endDate).apply();

        Intent intent = new Intent("UserConnexion");
        intent.setPackage(this.getApplicationContext().getPackageName());
        intent.putExtra(MESSAGE, message);
        intent.putExtra(IS_ADMIN, isAdmin);
        intent.putExtra(IS_USER, isUser);
        intent.putExtra(START_DATE, startDate);
        intent.putExtra(END_DATE, endDate);
        intent.putExtra(IDENTIFIER, identifier);
        intent.putExtra(PASSWORD, password);
        intent.putExtra(SHOW_MESSAGE, showMessage);
        this.getApplicationContext().sendBroadcast(intent);
    }


}
