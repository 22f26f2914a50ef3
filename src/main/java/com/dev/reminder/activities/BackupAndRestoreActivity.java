/*
 * Lets the user sign in with a Google account, back the reminder SQLite database up to the Drive
 * app-data folder, restore it from there, and see ads while the purchase preference reads "false".
 * onCreate wires the switches and buttons. onPostResume checks the network and, when an account is
 * already signed in, builds the shared Drive client and calls updateLoginUi(true), which starts a
 * lookup of the latest Drive backup. Sign-in leaves through startSignIn and returns through
 * onActivityResult and handleSignInResult. Backup, lookup and restore run as AsyncTasks that share
 * driveService and the stored file-id and timestamp preferences. A confirmed restore sets
 * restoreRequested, so leaving the screen reports RESULT_OK.
 */
package com.dev.reminder.activities;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import app.db.AppComponentMarker;
import app.db.ReminderDatabase;
import app.db.ReminderUtils;

import com.dev.reminder.R;
import com.dev.reminder.utils.DriveBackupService;
import com.dev.reminder.widget.MyWidgetProvider;
import com.dev.reminder.widget.ReminderListFactory;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Serves as its own click and checked-change listener, so onClick and onCheckedChanged tell views
 * apart by id; AppComponentMarker supplies the date and time formats used for the last-backup
 * label.
 */
public class BackupAndRestoreActivity extends AppCompatActivity
        implements AppComponentMarker, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String LOG_TAG = "reminder.Backup&Restore";

    private TextView backupButton;
    private TextView restoreButton;
    private TextView loginLogoutButton;
    private TextView emailView;

    private SwitchCompat backupOverWifiSwitch;
    private SwitchCompat autoBackupSwitch;
    private TextView lastBackupView;

    /**
     * Holds a loaded interstitial only between its load callback and its display; it is cleared
     * again when loading fails or after the ad has shown.
     */
    private InterstitialAd interstitialAd = null;
    private AdView adView;
    /**
     * Drive client for the signed-in account, built by onSignInSucceeded or onSignedIn; the three
     * tasks use it on their background threads and assume it is already set.
     */
    private Drive driveService;
    private ReminderDatabase reminderDatabase;
    /**
     * Set once a restore is confirmed and read by onBackPressed to return RESULT_OK; onCreate
     * resets it for each new instance.
     */
    private boolean restoreRequested = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1 is the one startSignIn passes; a cancelled sign-in or a null intent is
        // ignored, so the screen stays logged out.
        if (requestCode == 1 && resultCode == RESULT_OK && intent != null) {
            handleSignInResult(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Only a confirmed restore sets RESULT_OK; otherwise the caller gets the activity's
        // default result, RESULT_CANCELED.
        if (restoreRequested)
            setResult(android.app.Activity.RESULT_OK);

        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Maps each switch id to its preference key; any other view returns before writing, so no
        // preference changes.
        String key = null;
        if (compoundButton.getId() == R.id.switchBackupOnlyOverWiFi) {
            key = "pref_drive_backup_only_over_wifi";
        } else if (compoundButton.getId() == R.id.switchBackupAuto) {
            key = "pref_drive_backup_auto_backup";
        } else {
            return;
        }

        ReminderUtils.setBooleanPreference(this, key, isChecked);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.textViewBackup) {
            // Backup starts with no confirmation; the button is enabled only while updateLoginUi
            // shows the logged-in state.
            new BackupDatabaseTask().execute();
        } else if (v.getId() == R.id.textViewBackupRestore) {
            // Restore replaces the local database, so it starts only from this dialog's positive
            // button, through onRestoreConfirmed; cancelling does nothing.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.strAlert))
                    .setMessage(getString(R.string.strReplaceAllReminders))
                    .setPositiveButton(getString(R.string.strRestore), this::onRestoreConfirmed)
                    .setNegativeButton(android.R.string.cancel, BackupAndRestoreActivity::onRestoreCancelled)
                    .show();
        } else if (v.getId() == R.id.textViewLoginLogout) {
            onLoginLogoutClicked();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The accent colour is read here and later tints the background of the header icon.
        int accentColor = ReminderUtils.getThemeColor(this);
        // setTheme has to run before setContentView, or the layout is inflated with the manifest
        // theme instead.
        applyTheme();
        setContentView(R.layout.activity_backup_and_restore);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getString(R.string.strBackupAndRestore));

        reminderDatabase = new ReminderDatabase(this);

        lastBackupView = findViewById(R.id.textViewBackupDateTime);
        emailView = findViewById(R.id.textViewBackupEmailID);
        findViewById(R.id.imageViewBackupAndRestoreIcon).getBackground()
                .setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);

        backupOverWifiSwitch = findViewById(R.id.switchBackupOnlyOverWiFi);
        // Each switch state is set before its listener is attached, so restoring it does not write
        // the preference back; Wi-Fi only defaults to off and auto backup to on.
        backupOverWifiSwitch.setChecked(ReminderUtils.getBooleanPreference(this, "pref_drive_backup_only_over_wifi", false));
        backupOverWifiSwitch.setOnCheckedChangeListener(this);

        autoBackupSwitch = findViewById(R.id.switchBackupAuto);
        autoBackupSwitch.setChecked(ReminderUtils.getBooleanPreference(this, "pref_drive_backup_auto_backup", true));
        autoBackupSwitch.setOnCheckedChangeListener(this);

        backupButton = findViewById(R.id.textViewBackup);
        backupButton.setOnClickListener(this);

        restoreButton = findViewById(R.id.textViewBackupRestore);
        restoreButton.setOnClickListener(this);

        loginLogoutButton = findViewById(R.id.textViewLoginLogout);
        loginLogoutButton.setOnClickListener(this);

        // Must follow the lookups above, because updateLoginUi uses those fields; the screen
        // starts in the greyed, logged-out look until onPostResume finds an account.
        updateLoginUi(false);

        restoreRequested = false;

        // Ads load only when online and when the purchase preference is the string "false"; a
        // missing preference also counts as "false".
        if (ReminderUtils.isNetworkConnected(this)) {
            if (ReminderUtils.getStringPreference(this, "pref_pro_app_purchased", "false").equals("false")) {
                loadBannerAd();

                // show an interstitial on every third visit
                if (ReminderUtils.getIntPreference(this, "pref_ads_add_transaction_activity", 0) >= 2) {
                    // The counter runs 0, 1, 2: visits that find 0 or 1 add one, and the visit
                    // that finds 2 resets it to 0 and loads the interstitial.
                    ReminderUtils.setIntPreference(this, "pref_ads_add_transaction_activity", 0);
                    loadInterstitialAd();
                } else {
                    ReminderUtils.setIntPreference(this, "pref_ads_add_transaction_activity",
                            ReminderUtils.getIntPreference(this, "pref_ads_add_transaction_activity", 0) + 1);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow goes through onBackPressed, so it too returns RESULT_OK after a restore.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Runs on every return to the screen, including after the sign-in activity, so the UI is
        // first reset to logged out and raised to logged in only once an account is confirmed.
        updateLoginUi(false);

        // When offline, a message is shown and the screen stays logged out even if an account is
        // cached, since no Drive call could succeed.
        if (!ReminderUtils.isNetworkConnected(this)) {
            ReminderUtils.showMessageDialog(this, getResources().getString(R.string.strInterConnOffline));
            return;
        }

        // Returns the cached account, or null when nobody has signed in or the user signed out.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account != null) {
            onSignedIn(account);
        } else {
            updateLoginUi(false);
        }
    }

    private void applyTheme() {
        // The stored theme index applies when the user chose to keep it in dark mode or the system
        // is not in dark mode; otherwise the dark theme is used.
        if (ReminderUtils.getBooleanPreference(this, "pref_apply_this_theme_to_dark_mode", false)
                || !ReminderUtils.isDarkMode(this)) {
            // Indexes 0 to 24 pick the matching numbered style, for example 7 gives
            // AppThemeForAll7; any other value calls no setTheme, which leaves the manifest theme
            // in place.
            int theme = ReminderUtils.getIntPreference(this, "pref_selected_app_number", 0);

            if (theme == 0) setTheme(R.style.AppThemeForAll);
            if (theme == 1) setTheme(R.style.AppThemeForAll1);
            if (theme == 2) setTheme(R.style.AppThemeForAll2);
            if (theme == 3) setTheme(R.style.AppThemeForAll3);
            if (theme == 4) setTheme(R.style.AppThemeForAll4);
            if (theme == 5) setTheme(R.style.AppThemeForAll5);
            if (theme == 6) setTheme(R.style.AppThemeForAll6);
            if (theme == 7) setTheme(R.style.AppThemeForAll7);
            if (theme == 8) setTheme(R.style.AppThemeForAll8);
            if (theme == 9) setTheme(R.style.AppThemeForAll9);
            if (theme == 10) setTheme(R.style.AppThemeForAll10);
            if (theme == 11) setTheme(R.style.AppThemeForAll11);
            if (theme == 12) setTheme(R.style.AppThemeForAll12);
            if (theme == 13) setTheme(R.style.AppThemeForAll13);
            if (theme == 14) setTheme(R.style.AppThemeForAll14);
            if (theme == 15) setTheme(R.style.AppThemeForAll15);
            if (theme == 16) setTheme(R.style.AppThemeForAll16);
            if (theme == 17) setTheme(R.style.AppThemeForAll17);
            if (theme == 18) setTheme(R.style.AppThemeForAll18);
            if (theme == 19) setTheme(R.style.AppThemeForAll19);
            if (theme == 20) setTheme(R.style.AppThemeForAll20);
            if (theme == 21) setTheme(R.style.AppThemeForAll21);
            if (theme == 22) setTheme(R.style.AppThemeForAll22);
            if (theme == 23) setTheme(R.style.AppThemeForAll23);
            if (theme == 24) setTheme(R.style.AppThemeForAll24);
        } else {
            setTheme(R.style.AppThemeForAllDarkTheme);
        }
    }

    private void handleSignInResult(Intent intent) {
        // Parsing the sign-in result is asynchronous; the listeners run later on the main thread,
        // one for the account and one for the error.
        GoogleSignIn.getSignedInAccountFromIntent(intent)
                .addOnSuccessListener(this::onSignInSucceeded)
                .addOnFailureListener(this::onSignInFailed);
    }

    private void onLoginLogoutClicked() {
        // With no cached account the button starts sign-in; with one it asks for confirmation
        // before signOut runs.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account == null) {
            startSignIn();
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.strAreYouSureYouWantToLogout))
                    .setPositiveButton(getString(R.string.strLogout), this::signOut)
                    .setNegativeButton(android.R.string.no, null).create().show();
        }
    }

    private void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner is made visible only after its listener reports a loaded ad.
        adView = findViewById(R.id.adView);
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loading is asynchronous; onAdLoaded calls showInterstitialAd straight away, so the ad
        // appears as soon as it arrives.
        InterstitialAd.load(this, getString(R.string.ads_interstitial_id),
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError interstitialAdLoadAdError) {
                        Log.i("ADS_INTERSTITIAL", interstitialAdLoadAdError.getMessage());
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAdImpl) {
                        interstitialAd = interstitialAdImpl;

                        showInterstitialAd();
                    }
                });
    }

    private void showInterstitialAd() {
        // Guards against a failed load, which leaves interstitialAd null.
        if (interstitialAd != null) {
            interstitialAd.show(BackupAndRestoreActivity.this);

            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    //no-op
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    //no-op
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Dropping the reference after display keeps the same ad from being shown a
                    // second time.
                    interstitialAd = null;
                }
            });
        }
    }

    private void signOut(DialogInterface dialog, int which) {
        // Builds a client with the same options as startSignIn, so signing out and revoking apply
        // to the same account and app-data scope.
        GoogleSignInClient client = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
                        .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata")).build());
        client.signOut();
        // Revoking access removes the granted Drive scope, so the next sign-in asks for consent
        // again.
        client.revokeAccess();

        // Clears the stored email, Drive file id and backup timestamp, so a later restore has no
        // id to use and the email label falls back to the not-logged-in text.
        ReminderUtils.removePreference(this, "pref_drive_email_id");
        ReminderUtils.removePreference(this, "pref_drive_database_file_id");
        ReminderUtils.removePreference(this, "pref_drive_database_backup_timestamp");

        updateLoginUi(false);
    }

    private void onSignInSucceeded(GoogleSignInAccount googleSignInAccount) {
        Log.d(LOG_TAG, "Signed in as " + googleSignInAccount.getEmail());
        // The email is stored because updateLoginUi reads it back from preferences rather than
        // from the account.
        ReminderUtils.setStringPreference(this, "pref_drive_email_id", googleSignInAccount.getEmail());

        emailView.setText(googleSignInAccount.getEmail());

        // The credential is limited to the Drive app-data scope, the same one requested at
        // sign-in.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(BackupAndRestoreActivity.this,
                Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));
        credential.setSelectedAccount(googleSignInAccount.getAccount());

        // The root URL comes from a preference and falls back to the standard Google APIs root;
        // this method does not call updateLoginUi(true), which only onSignedIn does.
        driveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setRootUrl(ReminderUtils.getStringPreference(this, "pref_drive_root_url", "https://www.googleapis.com/"))
                .setApplicationName(getString(R.string.app_name)).build();
    }

    private void onSignInFailed(Exception e) {
        // The exception details are discarded; the user only sees a toast.
        Toast.makeText(this, getString(R.string.strUnableToSignInPleaseTryAgain), Toast.LENGTH_LONG).show();
    }

    private void onRestoreConfirmed(DialogInterface dialog, int which) {
        // restoreRequested is set as soon as the task starts, before its outcome is known.
        new RestoreDatabaseTask().execute();
        restoreRequested = true;
    }

    private static void onRestoreCancelled(DialogInterface dialog, int which) {
        // no-op
    }

    /**
     * Registers an alarm for each row the query returns for completed flag "0", in ascending
     * order, so alarms match the rows of the restored database.
     */
    private void rescheduleReminders() {
        Cursor cursor = reminderDatabase.queryRemindersByCompleted("0", "ASC");
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndexOrThrow("Reminder_Id"));
                String date = cursor.getString(cursor.getColumnIndexOrThrow("Reminder_Date"));
                String time = cursor.getString(cursor.getColumnIndexOrThrow("Reminder_Time"));

                // Rows with an empty date get no alarm; an empty time falls back to the
                // default-time preference, or 09:00 AM when that is unset, so a dated row with no
                // time still gets an alarm.
                if (!date.equals("")) {
                    if (time.equals(""))
                        time = ReminderUtils.getStringPreference(BackupAndRestoreActivity.this, "pref_default_time", "09:00 AM");

                    ReminderUtils.scheduleAlarm(BackupAndRestoreActivity.this, date, time, id);
                }
            } while (cursor.moveToNext());
        }
        // The cursor is closed whether or not it held rows.
        if (cursor != null) cursor.close();
    }

    private void startSignIn() {
        Log.d(LOG_TAG, "Requesting sign-in");

        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);

        // Request code 1 matches the check in onActivityResult.
        startActivityForResult(client.getSignInIntent(), 1);
    }

    /**
     * Collects the account ids from the restored database and repoints the selected account and
     * each home-screen widget at the first of them when their stored id names an absent account.
     */
    private void refreshWidgetAccounts() {
        List<String> accountIds = new ArrayList<>();

        Cursor cursor = reminderDatabase.queryAccounts();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                accountIds.add(cursor.getString(cursor.getColumnIndexOrThrow("Account_Id")));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        String currentAccountId = ReminderUtils.getStringPreference(this, "pref_selected_account_id",
                reminderDatabase.getFirstAccountId());
        // Nothing changes when the restored database holds no accounts. Example: stored id "5",
        // restored ids ["2", "3"], so the selection becomes "2".
        if (!accountIds.contains(currentAccountId) && accountIds.size() > 0) {
            ReminderUtils.setStringPreference(this, "pref_selected_account_id", accountIds.get(0));
        }

        // point widgets whose account no longer exists at the first restored account
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // Each widget keeps its own preference key, prefixed with the widget id; widget 12 uses
        // "12pref_widget_account_id".
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(this, MyWidgetProvider.class));
        for (int id : ids) {
            String widgetAccountId = ReminderUtils.getStringPreference(this, id + "pref_widget_account_id",
                    reminderDatabase.getFirstAccountId());
            // The widget check asks the database through accountExists rather than searching the
            // collected list; both see the restored data.
            if (!reminderDatabase.accountExists(widgetAccountId) && accountIds.size() > 0) {
                ReminderUtils.setStringPreference(this, id + "pref_widget_account_id", accountIds.get(0));
            }
        }
    }

    /**
     * Disables and greys every backup control, then re-enables and darkens them when loggedIn is
     * true. When logged in it also calls backupDatabaseIfNeeded, starts LastBackupLookupTask and
     * labels the button logout; when logged out the button reads login and the last-backup label
     * reads no backup found.
     */
    private void updateLoginUi(boolean loggedIn) {
        ImageView wifiOnlyIcon = findViewById(R.id.imageViewBackupOnlyOverWiFi);
        ImageView autoBackupIcon = findViewById(R.id.imageViewBackupAuto);
        ImageView backupIcon = findViewById(R.id.imageViewBackup);
        ImageView restoreIcon = findViewById(R.id.imageViewBackupRestore);
        ImageView loginLogoutIcon = findViewById(R.id.imageViewLoginLogout);

        backupOverWifiSwitch.setEnabled(false);
        autoBackupSwitch.setEnabled(false);
        backupButton.setEnabled(false);
        restoreButton.setEnabled(false);
        // The login/logout icon keeps the darker tint in both states, because that button has to
        // stay usable while logged out.
        loginLogoutIcon.setColorFilter(ContextCompat.getColor(this, R.color.textColorSemiDark));

        int iconColor = ContextCompat.getColor(this, R.color.textColorGreyLight);
        int textColor = ContextCompat.getColor(this, R.color.textColorGrey);

        if (loggedIn) {
            backupOverWifiSwitch.setEnabled(true);
            autoBackupSwitch.setEnabled(true);
            backupButton.setEnabled(true);
            restoreButton.setEnabled(true);

            iconColor = ContextCompat.getColor(this, R.color.textColorSemiDark);
            textColor = ContextCompat.getColor(this, R.color.textColorDark);
        }

        wifiOnlyIcon.setColorFilter(iconColor);
        autoBackupIcon.setColorFilter(iconColor);
        backupIcon.setColorFilter(iconColor);
        restoreIcon.setColorFilter(iconColor);

        backupOverWifiSwitch.setTextColor(textColor);
        autoBackupSwitch.setTextColor(textColor);
        backupButton.setTextColor(textColor);
        restoreButton.setTextColor(textColor);

        TextView textView;
        int text;
        if (loggedIn) {
            // onPostResume reaches this on every resume with an account, so each return to the
            // screen queries Drive again.
            ReminderUtils.backupDatabaseIfNeeded(this);
            new LastBackupLookupTask().execute();

            textView = loginLogoutButton;
            text = R.string.strLogout;
        } else {
            loginLogoutButton.setText(getString(R.string.strLogin));

            textView = lastBackupView;
            text = R.string.strNoBackupFound;
        }

        // Only one label is set here: the logout button when logged in, or the last-backup label
        // otherwise; in the logged-in case LastBackupLookupTask fills the last-backup label.
        textView.setText(getString(text));
        // The email comes from preferences, and the not-logged-in text shows once signOut has
        // removed it.
        emailView.setText(ReminderUtils.getStringPreference(this, "pref_drive_email_id", getString(R.string.strYouAreNotLoggedIn)));
    }

    /**
     * Same Drive client set-up as onSignInSucceeded, used on resume for an account already signed
     * in; it then enables the controls and starts the backup lookup.
     */
    private void onSignedIn(GoogleSignInAccount googleSignInAccount) {

        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(BackupAndRestoreActivity.this,
                Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));
        credential.setSelectedAccount(googleSignInAccount.getAccount());

        driveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setRootUrl(ReminderUtils.getStringPreference(this, "pref_drive_root_url", "https://www.googleapis.com/"))
                .setApplicationName(getString(R.string.app_name)).build();

        updateLoginUi(true);
    }

    /**
     * Builds the backup file, uploads it to appDataFolder, then deletes the earlier Drive copy by
     * its stored id. A failed copy or upload stops there and returns false, so the earlier copy
     * and its stored id are kept.
     */
    private class BackupDatabaseTask extends AsyncTask<String, Integer, Boolean> {

        private File backupFile;
        private ProgressDialog progressDialog;
        private String lastBackupTimestamp;

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The copy is written into the app's databases directory under the
                // DriveBackupService file name, the name LastBackupLookupTask later matches on
                // Drive.
                backupFile = new File(Environment.getDataDirectory()
                        + "/data/" + getPackageName()
                        + "/databases/" + DriveBackupService.backupFileName);

                String currentDBPath = getDatabasePath("reminder.sqlite").getPath();
                File currentDB = new File(currentDBPath);
                try {
                    // Guava's copy replaces any earlier copy at that path; a failure returns false
                    // before Drive is touched.
                    Files.copy(currentDB, backupFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            // Read before the upload stores the new id, so the earlier copy's id survives and can
            // be deleted afterwards.
            String fileId = ReminderUtils.getStringPreference(BackupAndRestoreActivity.this, "pref_drive_database_file_id", "");
            try {
                com.google.api.services.drive.model.File googleDriveFileMetadata
                        = new com.google.api.services.drive.model.File();
                googleDriveFileMetadata.setParents(Collections.singletonList("appDataFolder"));
                googleDriveFileMetadata.setName(backupFile.getName());
                FileContent fileContent = new FileContent("*/*", backupFile);
                // Only id and modifiedTime are requested, the two fields stored just below.
                com.google.api.services.drive.model.File fileMetaData = driveService.files().create(googleDriveFileMetadata, fileContent)
                        .setFields("id, modifiedTime").execute();
                ReminderUtils.setStringPreference(BackupAndRestoreActivity.this, "pref_drive_database_file_id",
                        fileMetaData.getId());

                // The Drive modified time is kept as epoch milliseconds in string form;
                // onPostExecute parses it back into the label text.
                Date date = new Date(fileMetaData.getModifiedTime().getValue());
                lastBackupTimestamp = String.valueOf(date.getTime());
                ReminderUtils.setStringPreference(BackupAndRestoreActivity.this, "pref_drive_database_backup_timestamp",
                        String.valueOf(date.getTime()));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            // remove the previous backup now that the new one is uploaded
            try {
                // An empty id means no earlier copy is known; a failed delete is only logged, and
                // the task still returns true because the new copy is in place.
                if (!fileId.equals("")) {
                    driveService.files().delete(fileId).execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {

            try {
                String formattedDate = ReminderListFactory.formatDueText(BackupAndRestoreActivity.this,
                        AppComponentMarker.storageDateFormat.format(new Date(Long.parseLong(lastBackupTimestamp))),
                        AppComponentMarker.displayTimeFormat.format(new Date(Long.parseLong(lastBackupTimestamp))));
                lastBackupView.setText(getString(R.string.strLastBackup).concat(" ").concat(formattedDate));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Dismissal has its own try block, so a failure while formatting the label cannot
                // leave the dialog on screen.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.incrementProgressBy(values[0]);
        }

        @Override
        protected void onPreExecute() {
            // A non-cancelable dialog blocks the screen until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(BackupAndRestoreActivity.this);
            progressDialog.setMessage(getString(R.string.strPleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Lists the non-trashed files in the app-data folder, stores the id and modified time of the
     * first one whose name ends with the backup file name, and shows that time; if the listing
     * works but finds no match, it starts a backup.
     */
    private class LastBackupLookupTask extends AsyncTask<String, Void, Boolean> {

        private ProgressDialog progressDialog;
        private Date lastBackupDate;

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                boolean found = false;

                // Only the single page returned by this call is read.
                FileList googleDriveFileList = driveService.files().list()
                        .setQ("trashed = false")
                        .setFields("files(id, name, modifiedTime)").setSpaces("appDataFolder").execute();
                for (com.google.api.services.drive.model.File file : googleDriveFileList.getFiles()) {
                    // endsWith rather than equals, so any name ending in the backup file name
                    // counts; the loop stops at the first match.
                    if (file.getName().endsWith(DriveBackupService.backupFileName)) {
                        ReminderUtils.setStringPreference(BackupAndRestoreActivity.this, "pref_drive_database_file_id",
                                file.getId());

                        lastBackupDate = new Date(file.getModifiedTime().getValue());
                        ReminderUtils.setStringPreference(BackupAndRestoreActivity.this, "pref_drive_database_backup_timestamp",
                                String.valueOf(lastBackupDate.getTime()));

                        found = true;
                        break;
                    }
                }

                // true means a match was found and stored; false means the listing succeeded with
                // no match.
                return found;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // null: the listing failed, which does not mean that Drive holds no backup
            return null;
        }

        @Override
        protected void onPostExecute(Boolean isFound) {
            super.onPostExecute(isFound);

            // Boolean.TRUE.equals also handles the null from a failed listing, which leaves the
            // label unchanged.
            if (Boolean.TRUE.equals(isFound)) {
                if (lastBackupDate != null) {
                    String formattedDate = ReminderListFactory.formatDueText(BackupAndRestoreActivity.this,
                            AppComponentMarker.storageDateFormat.format(lastBackupDate),
                            AppComponentMarker.displayTimeFormat.format(lastBackupDate));
                    lastBackupView.setText(getString(R.string.strLastBackup).concat(" ").concat(formattedDate));
                } else {
                    lastBackupView.setText(getString(R.string.strNoBackupFound));
                }
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // no backup on Drive yet: create one
            if (Boolean.FALSE.equals(isFound)) {
                // Checking FALSE rather than !TRUE keeps a failed listing (null) from starting an
                // upload.
                new BackupDatabaseTask().execute();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(BackupAndRestoreActivity.this);
            progressDialog.setMessage(getString(R.string.strPleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Replaces the local database with the Drive file whose id is stored. With no stored id, or
     * when the download fails, it returns false and the local database is left as it was. On
     * success onPostExecute reschedules reminders and fixes account ids; on failure it says so.
     */
    private class RestoreDatabaseTask extends AsyncTask<String, Integer, Boolean> {

        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // With no stored id there is nothing to download, so the task returns false and
                // the local database is untouched.
                String fileId = ReminderUtils.getStringPreference(BackupAndRestoreActivity.this, "pref_drive_database_file_id", "");
                if (fileId.equals(""))
                    return false;

                String databasePath = getDatabasePath("reminder.sqlite").getPath();

                // The download goes to a file beside reminder.sqlite, which is replaced only once
                // the whole file has arrived.
                File downloadFile = new File(databasePath + ".download");
                // try-with-resources closes the stream before the copy below, so the full download
                // is on disk when it is read.
                try (FileOutputStream outputStream = new FileOutputStream(downloadFile)) {
                    driveService.files().get(fileId)
                            .executeMediaAndDownloadTo(outputStream);
                }
                // Overwrites reminder.sqlite in place; if this copy throws, the download file
                // stays and the task returns false.
                Files.copy(downloadFile, new File(databasePath));
                // The delete result is not checked; a leftover download file is overwritten by the
                // next restore.
                downloadFile.delete();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {

            try {
                if (isSuccess) {
                    // Alarms are rebuilt from the restored rows first, then stored account ids are
                    // pointed at accounts that exist in the new data.
                    rescheduleReminders();
                    refreshWidgetAccounts();
                } else {
                    // A missing file id and a failed download both lead to this toast.
                    Toast.makeText(BackupAndRestoreActivity.this, getString(R.string.strRestoreFailed), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Dismissal is kept in its own try block, so an exception thrown during
                // rescheduling cannot leave the dialog showing.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.incrementProgressBy(values[0]);
        }

        @Override
        protected void onPreExecute() {
            // Same blocking, non-cancelable dialog as the backup task, closed in onPostExecute.
            progressDialog = new ProgressDialog(BackupAndRestoreActivity.this);
            progressDialog.setMessage(getString(R.string.strPleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
