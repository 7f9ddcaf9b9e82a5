/*
 * Shows a login dialog whose content depends on account flags in the default preferences. When the
 * admin or user flag is set, the form is hidden, the stored username is shown and the button
 * disconnects by enqueuing UserConnexionService with empty credentials, then turns the view back
 * into the login form. Otherwise the button checks both fields and connectivity before enqueuing
 * the same worker with the typed values. A "UserConnexion" broadcast, listened for from onCreate
 * to onDestroy, closes the dialog.
 */
package com.quabedor.flippad.activity.main.connection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.quabedor.flippad.R;
import com.quabedor.flippad.activity.main.multi.HomeActivityMultiBottomBar;
import com.quabedor.flippad.function.Internet;
import com.quabedor.flippad.service.UserConnexionService;

public class AccountActivity extends Activity {

    SharedPreferences settings;
    ProgressBar spinner;
    Context context;

    String login_value;
    String pass_value;

    EditText form_connection_login;
    EditText form_connection_pass;
    Button form_connection_button;
    Button closeButton;
    TextView identifierLabel;

    TextView subtitleView;

    /**
     * Any broadcast with this action closes the screen whatever its extras hold; since it stays
     * registered until onDestroy, a result that arrives while the activity is paused still closes
     * it.
     */
    private final BroadcastReceiver userCheckReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setFinishOnTouchOutside(true);
        // Registered before the layout is set and paired with the unregister in onDestroy;
        // removing only one of the two makes unregisterReceiver throw IllegalArgumentException for
        // a receiver that was never registered.
        registerReceiver(userCheckReceiver, new IntentFilter("UserConnexion"), Context.RECEIVER_EXPORTED);
		setContentView(R.layout.activity_connection);

        // The title extra is optional; without it the layout's own title stays, which is the case
        // when the error alerts below reopen this screen.
        String title = getIntent().getStringExtra("accountDialogTitle");
        if(title != null) {
            TextView titleView = findViewById(R.id.titleView);
            titleView.setText(title);
        }

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		spinner=(ProgressBar)findViewById(R.id.connexionProgressBar);

		// Kept so the click listener, an inner class, can pass this activity to Internet.isOnline.
		context = this;

		closeButton = (Button)findViewById(R.id.close_button);
		form_connection_button = (Button)findViewById(R.id.btn_connect);
		form_connection_login = (EditText)findViewById(R.id.username);
		form_connection_pass = (EditText)findViewById(R.id.password);
        subtitleView = (TextView) findViewById(R.id.subtitleView);
		spinner=(ProgressBar)findViewById(R.id.connexionProgressBar);
		identifierLabel = (TextView)findViewById(R.id.identiferLabel);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Preferences are read through the home activity instance, so that activity must exist
        // when this dialog is created; default preferences are shared by the whole app, so these
        // are the same values as in settings.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HomeActivityMultiBottomBar.getInstance());
        boolean isAdmin = preferences.getBoolean("accountIsAdmin", false);
        boolean isUser = preferences.getBoolean("accountIsUser", false);
        String username = preferences.getString("username", null);
        // Either flag alone counts as signed in; the username shown is the one stored with them.
        if(isAdmin || isUser) {
            form_connection_login.setVisibility(View.GONE);
            form_connection_pass.setVisibility(View.GONE);
            form_connection_button.setText(getResources().getString(R.string.deconnect_button));
            subtitleView.setVisibility(View.GONE);

            identifierLabel.setVisibility(View.VISIBLE);
            identifierLabel.setText(username);
            form_connection_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Data.Builder userData = new Data.Builder();
                    // The disconnect request carries empty identifier and password and, unlike the
                    // login path, no showMessage flag.
                    userData.putString("identifier", "");
                    userData.putString("password", "");

                    login_value = form_connection_login.getText().toString().trim();
                    pass_value = form_connection_pass.getText().toString().trim();

                    OneTimeWorkRequest userCheck = new OneTimeWorkRequest.Builder(UserConnexionService.class)
                            .setInputData(userData.build())
                            .build();
                    WorkManager.getInstance(getApplicationContext()).enqueue(userCheck);

                    // The form is restored at once, without waiting for the worker or for the
                    // "UserConnexion" broadcast.
                    form_connection_login.setVisibility(View.VISIBLE);
                    form_connection_pass.setVisibility(View.VISIBLE);
                    form_connection_button.setText(getResources().getString(R.string.connexion));
                    subtitleView.setVisibility(View.VISIBLE);
                    identifierLabel.setVisibility(View.GONE);
                }
            });
        } else {
            // Saisie de type adresse e-mail (pour éviter les majuscules auto)
            form_connection_login.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            // Sécurisation du mot de passe
            login_value = form_connection_login.getText().toString().trim();
            // Masking comes from the transformation method rather than from a password input type,
            // and the default typeface is set explicitly on the field.
            form_connection_pass.setTypeface(Typeface.DEFAULT);
            form_connection_pass.setTransformationMethod(new PasswordTransformationMethod());
            // At creation both fields are still as the layout fills them; the click handler reads
            // them again, so these early values are replaced before any use.
            pass_value = form_connection_pass.getText().toString().trim();

            // set focus on EditText
            form_connection_login.requestFocus();
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

            //Verification et tratitement des champs du formulaire de connexion	
            form_connection_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The checks run in a fixed order, identifier, then password, then
                    // connectivity, and only the first failing one shows an alert; with both
                    // fields empty the user sees the identifier message, never the password one.
                    if (form_connection_login.getText().length() > 0) {//On vérifie que l'identifiant est renseigné
                        if (form_connection_pass.getText().length() > 0) {//On vérifie que le mot de passe est renseigné
                            // Connectivity is tested only once both fields are filled, so an
                            // offline user with an empty field is told about the field first.
                            if (Internet.isOnline(context)){
                                //On affiche le le wait spinner
                                spinner.setVisibility(View.VISIBLE);
                                login_value = form_connection_login.getText().toString().trim();
                                pass_value = form_connection_pass.getText().toString().trim();
                                // Lance la vérification des identifiants via le service correspondant
                                Data.Builder userData = new Data.Builder();
                                // Both values are trimmed, so a password made only of spaces
                                // passes the length check above but reaches the worker as an empty
                                // string.
                                userData.putString("identifier", login_value);
                                userData.putString("password", pass_value);
                                // Only this login path sets showMessage to true.
                                userData.putBoolean("showMessage", true);

                                OneTimeWorkRequest adsDownload = new OneTimeWorkRequest.Builder(UserConnexionService.class)
                                        .setInputData(userData.build())
                                        .build();
                                // The spinner stays visible after the enqueue; this screen is
                                // closed by the broadcast receiver rather than by the result of
                                // this call.
                                WorkManager.getInstance(getApplicationContext()).enqueue(adsDownload);

                            } else {
                                // Finition et ré-ouverture de l'activité pour s'assurer de l'ouverture de la dialog alert et que l'utilisateur ne puisse pas quitter l'appli depuis la dialog
                                finish();
                                // The alert is built on the home activity because this activity
                                // has just called finish; setCancelable(false) leaves OK as the
                                // only way out, and OK opens a fresh AccountActivity without the
                                // title extra.
                                AlertDialog.Builder alert2 = new AlertDialog.Builder(HomeActivityMultiBottomBar.getInstance());
                                alert2.setMessage("Veuillez vous connecter à Internet")
                                        .setCancelable(false)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                Intent errorInternetActivity = new Intent(HomeActivityMultiBottomBar.getInstance(), AccountActivity.class);
                                                HomeActivityMultiBottomBar.getInstance().startActivity(errorInternetActivity);
                                            }
                                        });
                                AlertDialog alert3 = alert2.create();
                                alert3.show();
                            }
                        } else {
                            // Finition et ré-ouverture de l'activité pour s'assurer de l'ouverture de la dialog alert et que l'utilisateur ne puisse pas quitter l'appli depuis la dialog
                            finish();
                            AlertDialog.Builder alert2 = new AlertDialog.Builder(HomeActivityMultiBottomBar.getInstance());
                            // Same pattern as the offline alert: this screen is finished, the
                            // message is shown over the home activity, and OK reopens an empty
                            // login dialog.
                            alert2.setMessage("Veuillez saisir votre mot de passe")
                                    .setCancelable(false)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent errorInternetActivity = new Intent(HomeActivityMultiBottomBar.getInstance(), AccountActivity.class);
                                            HomeActivityMultiBottomBar.getInstance().startActivity(errorInternetActivity);
                                        }
                                    });
                            AlertDialog alert3 = alert2.create();
                            alert3.show();
                        }
                    } else {
                        // Finition et ré-ouverture de l'activité pour s'assurer de l'ouverture de la dialog alert et que l'utilisateur ne puisse pas quitter l'appli depuis la dialog
                        finish();
                        AlertDialog.Builder alert2 = new AlertDialog.Builder(HomeActivityMultiBottomBar.getInstance());
                        // Same pattern again, for an empty identifier; the values the user had
                        // typed are lost because the reopened activity starts with a new form.
                        alert2.setMessage("Veuillez saisir votre identifiant")
                                .setCancelable(false)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent errorInternetActivity = new Intent(HomeActivityMultiBottomBar.getInstance(), AccountActivity.class);
                                        HomeActivityMultiBottomBar.getInstance().startActivity(errorInternetActivity);
                                    }
                                });
                        AlertDialog alert3 = alert2.create();
                        alert3.show();
                    }
                }
            });
        }

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so the receiver is dropped exactly once when the
        // activity is destroyed.
        unregisterReceiver(userCheckReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
