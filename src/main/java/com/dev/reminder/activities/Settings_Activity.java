/*
 * Shows and edits the app's settings screen: the default notification time, the 12 or 24 hour time
 * format, the widget dark theme and text size label, the task bar service flag, and links to
 * rating, sharing, feedback, the privacy policy and the about dialog. Every choice is read from
 * and written back to preferences through ReminderUtils, and onClick routes each row tap to a
 * preference toggle, a dialog or an outgoing intent. Picking a new default time stores it, then
 * cancels and re-schedules the alarms of unfinished reminders that have no time of their own. The
 * upgrade row starts a one-product in-app purchase through the billing library, and a completed or
 * restored purchase is stored as a preference that hides the upgrade views from then on.
 */
package com.dev.reminder.activities;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.Purchase;
import com.dev.reminder.R;
import com.dev.reminder.utils.TaskBarService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import app.db.AppComponentMarker;
import app.db.ReminderDatabase;
import app.db.ReminderUtils;

import com.google.common.collect.ImmutableList;

/**
 * It implements OnTimeSetListener so that it can pass itself to the TimePickerDialog, and
 * OnClickListener so that every row registered in onCreate is dispatched to the single onClick
 * method.
 */
public class Settings_Activity extends AppCompatActivity implements AppComponentMarker,
        TimePickerDialog.OnTimeSetListener, View.OnClickListener {

    /**
     * These labels are found in onCreate and rewritten by refreshTimeLabels and
     * refreshTextSizeLabel whenever the stored values they show may have changed.
     */
    private TextView textViewNotificationTime, textViewTimeFormat2;
    private TextView textViewWidgetTextSize;
    /**
     * The colour is read once in onCreate and then used to tint the section headers and the
     * buttons and borders of every dialog this screen opens.
     */
    private int themeColor; //base theme color for this activity

    /**
     * The switches only mirror stored preferences: onClick flips them by hand when their row is
     * tapped, in step with the value it writes.
     */
    private SwitchCompat switchDarkThemeToWidget, switchTimeFormat, switchService;

    /**
     * The upgrade row and its companion view, kept as fields so hideUpgradeViews can remove both
     * once a purchase is stored or restored.
     */
    private LinearLayout layUpgradeToPro;
    private View viewUpgradeToPro;

    /**
     * Only the time format toggle sets this flag, and onBackPressed reads it to decide whether to
     * report RESULT_OK to the caller.
     */
    private boolean settingsChanged = false;

    /**
     * When the activity is first created, the onCreate() function is called.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The colour is read before the theme and layout are applied, because the header and
        // dialog tinting below depend on it.
        themeColor = ReminderUtils.getThemeColor(this);

        //apply the specified theme, before the layout...
        applyTheme();

        //set the layout...
        setContentView(R.layout.activity_settings);

        // The action bar can be absent, depending on the theme chosen in applyTheme, so the back
        // arrow is enabled only when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show back button
        }
        setTitle(getString(R.string.settings));

        //at the start the settings have not been changed...
        settingsChanged = false;

        textViewNotificationTime = findViewById(R.id.textViewNotificationTime);
        textViewTimeFormat2 = findViewById(R.id.textViewTimeFormat2);
        textViewWidgetTextSize = findViewById(R.id.textViewWidgetTextSizeValue);
        // This has to run after the three label fields are found, because it writes straight into
        // them.
        refreshTimeLabels();

        //set the version name in the about section
        TextView version_name_about = findViewById(R.id.textViewAppVersion);
        version_name_about.setText("1.4.9");


        LinearLayout layNotificationTime = findViewById(R.id.layNotificationTime);
        layNotificationTime.setOnClickListener(this);

        LinearLayout lineareRate = findViewById(R.id.LineareRate);
        LinearLayout layShare = findViewById(R.id.layShare);
        LinearLayout layMoreApps = findViewById(R.id.layMoreApps);
        LinearLayout layFeedback = findViewById(R.id.layFeedback);
        LinearLayout layPrivacyPolicy = findViewById(R.id.layPrivacyPolicy);
        LinearLayout layAbout = findViewById(R.id.layAbout);

        LinearLayout linearDarkThemeToWidget = findViewById(R.id.LinearDarkThemeToWidget);
        LinearLayout linearTimeFormat = findViewById(R.id.LinearTimeFormat);
        LinearLayout linearWidgetColors = findViewById(R.id.layWidgetColors);
        layUpgradeToPro = findViewById(R.id.layUpgradeToPro);
        viewUpgradeToPro = findViewById(R.id.viewUpgradeToPro);

        LinearLayout layService = findViewById(R.id.layService);
        LinearLayout layReminderNotWorking = findViewById(R.id.layReminderNotWorking);

        lineareRate.setOnClickListener(this);
        layShare.setOnClickListener(this);
        layMoreApps.setOnClickListener(this);
        layFeedback.setOnClickListener(this);
        layPrivacyPolicy.setOnClickListener(this);
        layAbout.setOnClickListener(this);
        linearDarkThemeToWidget.setOnClickListener(this);
        linearTimeFormat.setOnClickListener(this);
        linearWidgetColors.setOnClickListener(this);
        layUpgradeToPro.setOnClickListener(this);
        layService.setOnClickListener(this);
        layReminderNotWorking.setOnClickListener(this);

        TextView textViewTagNotifications = findViewById(R.id.textViewTagNotifications);
        TextView textViewTagCustomize = findViewById(R.id.textViewTagCustomize);
        TextView textViewTagSupportUs = findViewById(R.id.textViewTagSupportUs);
        TextView textViewTagOthers = findViewById(R.id.textViewTagOthers);

        textViewTagNotifications.setTextColor(themeColor);
        textViewTagCustomize.setTextColor(themeColor);
        textViewTagSupportUs.setTextColor(themeColor);
        textViewTagOthers.setTextColor(themeColor);


        // The widget dark theme flag is stored as a string: an empty string means off, and any
        // other text means on (onClick writes "true").
        switchDarkThemeToWidget = findViewById(R.id.switchDarkThemeToWidget);
        //if widget dark theme flag is empty then it means that the widget dark theme is off
        if (ReminderUtils.getStringPreference(this, "pref_dark_theme_widget", "").equals("")) {
            switchDarkThemeToWidget.setChecked(false);
        } else {
            switchDarkThemeToWidget.setChecked(true);
        }

        switchTimeFormat = findViewById(R.id.switchTimeFormat);
        // The time format is stored as "12" or "24". Any value other than "12", including "24",
        // turns the switch on.
        if (ReminderUtils.getStringPreference(this, "pref_time_format", "12").
                equals("12")) {//if time format is default 12 h time format
            switchTimeFormat.setChecked(false);
        } else {
            switchTimeFormat.setChecked(true);
        }
        switchService = findViewById(R.id.switchService);
        // The switch shows the stored service flag, which defaults to false when the preference
        // has never been written.
        if (ReminderUtils.getBooleanPreference(this, "pref_service_flag", false)) {
            switchService.setChecked(true);
        } else {
            switchService.setChecked(false);
        }

        // The purchase flag is a string, and only the exact text "true" hides the upgrade views. A
        // missing preference gives "false", so the row stays visible.
        if (ReminderUtils.getStringPreference(this, "pref_pro_app_purchased", "false")
                .equals("true")) {
            hideUpgradeViews();
        }
    }

    /**
     * hides the upgrade button & text view for already upgraded users
     **/
    private void hideUpgradeViews() {
        layUpgradeToPro.setVisibility(View.GONE);
        viewUpgradeToPro.setVisibility(View.GONE);
    }

    /**
     * shows the default notification time in the selected time format, along with the time format
     * and the widget text size labels
     **/
    private void refreshTimeLabels() {
        // The stored default time is read as is, falling back to "09:00 AM" when nothing has been
        // saved yet.
        String storedTime = ReminderUtils.getStringPreference(this, "pref_default_time", "09:00 AM");
        if (ReminderUtils.getStringPreference(this, "pref_time_format", "12").
                equals("24")) { //in 24 h format
            // In 24 hour mode only the displayed text goes through
            // ReminderUtils.convertToStorageTime; the stored preference itself is not rewritten.
            storedTime = ReminderUtils.convertToStorageTime(storedTime);
        }
        String time = getString(R.string.notification_for_tasks_without_due_times_will_appear_at) + " " + storedTime;
        textViewNotificationTime.setText(time);
        // The label is the raw format preference followed by the localised word for hours, so a
        // stored "24" shows as "24" plus a space and that word.
        textViewTimeFormat2.setText(ReminderUtils.getStringPreference(this, "pref_time_format", "12").
                concat(" " + getString(R.string.hours)));
        refreshTextSizeLabel();
    }

    private void refreshTextSizeLabel() {
        // The shared widget text size, which the widget colours screen stores under widget id 0
        int textSize = ReminderUtils.getIntPreference(this, 0 + "pref_widget_text_size", 15);
        // Only the sizes 12, 13, 14, 15, 16 and 18 have labels. Any other value, such as 17,
        // leaves the text view with whatever it showed before.
        if (textSize == 12) {
            textViewWidgetTextSize.setText(getString(R.string.strTextSizeXS));
        } else if (textSize == 13) {
            textViewWidgetTextSize.setText(getString(R.string.strTextSizeS));
        } else if (textSize == 14) {
            textViewWidgetTextSize.setText(getString(R.string.strTextSizeM));
        } else if (textSize == 15) {
            textViewWidgetTextSize.setText(getString(R.string.strTextSizeL));
        } else if (textSize == 16) {
            textViewWidgetTextSize.setText(getString(R.string.strTextSizeXL));
        } else if (textSize == 18) {
            textViewWidgetTextSize.setText(getString(R.string.strTextSizeH));
        }
    }

    /**
     * handle the action bar button i.e the 'back' button
     **/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button goes through onBackPressed rather than finish(), so the RESULT_OK
        // reporting there also applies to the action bar arrow.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handle actions on the select of the views...
     **/
    @Override
    public void onClick(View v) {

        // Branches that only build an intent leave it in this variable, and the one startActivity
        // call at the end starts it. Branches that start their own activity, open a dialog or
        // change a preference return early.
        Intent intent= null;
        if (v.getId() == R.id.layNotificationTime) {
            showTimePicker();
        } else if (v.getId() == R.id.LineareRate) {
            // The rate row opens this app's page through the store's market scheme, using the
            // package name at runtime.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.getPackageName()));
        } else if (v.getId() == R.id.layShare) {
            String shareBody = getString(R.string.strShareAppText) +
                    " https://play.google.com/store/apps/details?id=" + this.getPackageName();
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareSubject = getString(R.string.app_name);
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            // Wrapping the share intent in a chooser lets the user pick the target app each time,
            // with the localised title as the chooser heading.
            intent = Intent.createChooser(sharingIntent, getString(R.string.strShareVia));

        } else if (v.getId() == R.id.layMoreApps) {
            // The market scheme is tried first. If no app can handle it, ActivityNotFoundException
            // switches to the web address of the same developer page.
            try {
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://search?q=pub:" + getString(R.string.dev_pub_account)));
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/developer?id=" + getString(R.string.dev_pub_account)));
                startActivity(intent);
            }
            return;//the activity has already been started above
        } else if (v.getId() == R.id.layFeedback) {
            sendFeedbackEmail();
            return;
        } else if (v.getId() == R.id.layPrivacyPolicy) {
            String url = "https://docs.example/reminder-privacy-policy";
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else if (v.getId() == R.id.layAbout) {
            showAboutDialog();
            return;
        } else if (v.getId() == R.id.LinearDarkThemeToWidget) {
            // The toggle is driven by the switch's current state rather than the stored value: a
            // checked switch becomes unchecked and stores an empty string (off), otherwise it
            // stores "true".
            String storeVal;
            if (switchDarkThemeToWidget.isChecked()) {
                switchDarkThemeToWidget.setChecked(false);
                storeVal = "";
            } else {
                switchDarkThemeToWidget.setChecked(true);
                storeVal = "true";
            }
            ReminderUtils.setStringPreference(this, "pref_dark_theme_widget", storeVal);
            // The widgets are refreshed after the new flag is stored, so they redraw with the
            // updated dark theme setting.
            ReminderUtils.updateWidgets(this);
            return;
        } else if (v.getId() == R.id.LinearTimeFormat) {
            String storeVal;
            // The format flips between "12" and "24". The widgets and the labels on this screen
            // are refreshed only after the new value is stored, so both show it.
            if (switchTimeFormat.isChecked()) {
                switchTimeFormat.setChecked(false);
                storeVal = "12";
            } else {
                switchTimeFormat.setChecked(true);
                storeVal = "24";
            }
            ReminderUtils.setStringPreference(this, "pref_time_format", storeVal);
            ReminderUtils.updateWidgets(this);
            refreshTimeLabels();
            //the time format got changed, so the caller gets notified when leaving this screen
            settingsChanged = true;
            return;
        } else if (v.getId() == R.id.layWidgetColors) {
            intent = new Intent(this, Settings_Activity_Customize_Widget_Colors.class);
            startActivity(intent);
            return;
        } else if (v.getId() == R.id.layUpgradeToPro) {
            showUpgradeDialog();
            return;
        } else if (v.getId() == R.id.layService) {
            // The service toggle reads the stored flag rather than the switch, writes the opposite
            // value, and then sets the switch to match.
            if (!ReminderUtils.getBooleanPreference(this, "pref_service_flag", false)) {
                ReminderUtils.setBooleanPreference(this, "pref_service_flag", true);
                switchService.setChecked(true);
            } else {
                ReminderUtils.setBooleanPreference(this, "pref_service_flag", false);
                switchService.setChecked(false);
            }
            // The service helper is called only after the new flag has been written, whichever way
            // it flipped.
            ReminderUtils.ensureTaskBarService(this, TaskBarService.class);
            return;
        } else if (v.getId() == R.id.layReminderNotWorking) {
            showBatteryOptimizationDialog();
            return;
        }
        // The null check covers a tap on a view that matches none of the ids above, where no
        // intent was built.
        if (intent != null)
            startActivity(intent);
    }

    /**
     * opens up the dialog box to select the default time from the user
     **/
    private void showTimePicker() {
        //set the default time for the time picker
        String time = ReminderUtils.getStringPreference(this, "pref_default_time",
                "09:00 AM");
        // An empty stored time falls back to the current time formatted with displayTimeFormat, so
        // the parse below gets a value in its own format.
        if (time.equals("")) {
            time = getCurrentTimeString();//use the current time when no default time is stored
        }

        Date date = new Date(); //(this is today's date)
        // If parsing fails, the exception is printed and date keeps the current time set above, so
        // the picker opens at now instead of crashing.
        try {
            date = AppComponentMarker.displayTimeFormat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date == null) {
            date = new Date(); //(this is today's date)
        }
        // Only the hour and minute are taken from the parsed date. HOUR_OF_DAY gives 0 to 23
        // whatever the display format, so a stored evening time opens the picker at hour 21 rather
        // than 9.
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTime(date);

        int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
        int min = mCalendar.get(Calendar.MINUTE);
        boolean is24Format;
        // Any stored value other than exactly "24", including the default "12", opens the picker
        // in 12 hour mode.
        if (ReminderUtils.getStringPreference(this, "pref_time_format", "12").equals("24")) {
            is24Format = true;
        } else {
            // any other value means the 12 hour format...
            is24Format = false;
        }
        // Passing this as the listener means the chosen time arrives in onTimeSet.
        new TimePickerDialog(this, this, hour, min, is24Format).show();
    }

    /**
     * Get the current time as a string in the format used for the current time.
     *
     * @return the current time as a String...
     */
    private String getCurrentTimeString() {
        Calendar mCalendar = Calendar.getInstance();
        Date date = mCalendar.getTime();
        // The formatter is the shared displayTimeFormat from AppComponentMarker, the same one
        // showTimePicker parses with, so its output can be read back there.
        String time = AppComponentMarker.displayTimeFormat.format(date);
        return time;
    }

    /**
     * Stores the picked time as the default time, re-schedules the reminders using it and refreshes the labels.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The new time must be stored before rescheduleReminders runs, because that method reads
        // the default time preference for every alarm. For example, hour 14 and minute 5 build the
        // text "14:5", which is parsed and formatted into the display format before it is saved.
        ReminderUtils.setStringPreference(this, "pref_default_time", formatDisplayTime(hourOfDay + ":" + minute));
        //update the reminders in the alarm manager
        rescheduleReminders();
        refreshTimeLabels();
    }

    /**
     * converts a "HH:mm" time into the stored time format, or returns an empty string if it can't be parsed
     */
    private String formatDisplayTime(String text) {
        // The picker's values are joined without zero padding, such as "9:5". The default lenient
        // SimpleDateFormat still reads "9:5" with HH:mm as 09:05. Locale.ENGLISH keeps digit
        // parsing independent of the device locale.
        DateFormat in = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        try {
            Date date = in.parse(text);
            if (date != null) return AppComponentMarker.displayTimeFormat.format(date);
        } catch (ParseException ignored) {
        }
        // When parsing fails, an empty string is returned and stored. showTimePicker treats an
        // empty stored time as the current time.
        return "";
    }

    private void showAboutDialog() {
        final Dialog dialog = new Dialog(this);
        // The title bar is removed before the content view is set, because requestWindowFeature
        // has to be called before content is added to the window.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_about);
        TextView textViewAppVersion = dialog.findViewById(R.id.textViewAppVersion);
        textViewAppVersion.setText("1.4.9");
        TextView textViewDismissDialog = dialog.findViewById(R.id.textView2);
        textViewDismissDialog.setTextColor(themeColor);
        // The dismiss label is tinted with the theme colour and closes the dialog. The dialog has
        // no other action.
        textViewDismissDialog.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Cancels and re-schedules the alarms of the reminders that use the default notification time.
     */
    private void rescheduleReminders() {
        // Only rows returned for the completed flag "0" are re-scheduled, using the query the
        // database helper provides for reminders without their own time.
        ReminderDatabase reminderDatabase = new ReminderDatabase(this);
        //cursor from which we will get the required fields...
        String completedFlag = "0";
        Cursor cursor = reminderDatabase.queryRemindersUntimed(completedFlag);
        // An empty or null cursor skips the loop, so nothing is cancelled or scheduled.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Extract the data...
                String item_id = cursor.getString(cursor.getColumnIndexOrThrow("Reminder_Id"));
                String date = cursor.getString(cursor.getColumnIndexOrThrow("Reminder_Date"));
                //cancel the alarm pending intent...
                ReminderUtils.cancelAlarm(this, item_id);
                //re schedule the alarm with the new default time...
                ReminderUtils.scheduleAlarm(this, date, ReminderUtils.getStringPreference(this, "pref_default_time", "09:00 AM"), item_id);
            } while (cursor.moveToNext());
        }
        // The cursor is closed after the loop, whether or not it held any rows.
        if (cursor != null) cursor.close();
    }

    private void showBatteryOptimizationDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_settings_battery_optimizations);
        if (dialog.getWindow() != null) {
            // The dialog window is stretched to full width, with a height that wraps its content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        TextView textViewNeedHelp = dialog.findViewById(R.id.textViewNeedHelp);
        TextView textViewDone = dialog.findViewById(R.id.textViewDone);
        textViewDone.setTextColor(themeColor);
        // Need help starts a support email and closes the dialog, while Done only closes it.
        textViewNeedHelp.setOnClickListener(v -> sendNotWorkingEmail(dialog, v));
        textViewDone.setOnClickListener(v -> dismissBatteryDialog(dialog, v));
        dialog.show();
    }

    private void sendNotWorkingEmail(Dialog dialog, View view) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // The mailto: data with ACTION_SENDTO limits the chooser to email apps. The subject adds
        // the localised "not working" text to tell these messages apart from general feedback.
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_email_id)});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.strMailTo) + " " + getString(R.string.app_name)
                + " (" + getString(R.string.remindersAreNotWorking) + ")");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(this, getString(R.string.strNoEmailAppFound), Toast.LENGTH_LONG).show();
        }
        // The dialog is dismissed whether or not an email app was found, so a failure leaves only
        // the toast on screen.
        dialog.dismiss();
    }

    private static void dismissBatteryDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * send the feedback by email...
     */
    private void sendFeedbackEmail() {
        final String EMAIL_SCHEME = "mailto:";// only email apps should handle this
        String[] recipients = {getString(R.string.support_email_id)};
        String subject;
        //get the string parameters for the subject,message
        subject = getString(R.string.strMailTo) + " " + getString(R.string.app_name) + " (" + this.getPackageName() + ")";
        //now creating the email intent & collating all the data
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(EMAIL_SCHEME));
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        String emailBody = "";
        intent.putExtra(Intent.EXTRA_TEXT, emailBody);
        // Devices without an email app throw ActivityNotFoundException, which is turned into a
        // long toast instead of a crash.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(this, getString(R.string.strNoEmailAppFound), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * set the theme for the application here...
     */
    private void applyTheme() {

        // In system dark mode the all-dark theme wins unless the user chose to apply their
        // selected theme in dark mode too. The early return skips the numbered themes.
        if (!ReminderUtils.getBooleanPreference(this, "pref_apply_this_theme_to_dark_mode", false)
                && ReminderUtils.isDarkMode(this)) {
            setTheme(R.style.AppThemeForAllDarkTheme);
            return;
        }

        // The numbered theme is stored as an int; for example, a stored 3 applies AppThemeForAll3.
        int pref_selected_theme = ReminderUtils.getIntPreference(this, "pref_selected_app_number",
                0);
        // The checks are separate ifs, but the values are distinct, so at most one matches. A
        // value outside 0 to 24 calls setTheme with nothing, leaving the activity's declared theme
        // in place.
        if (pref_selected_theme == 0) {
            setTheme(R.style.AppThemeForAll);
        }
        if (pref_selected_theme == 1) {
            setTheme(R.style.AppThemeForAll1);
        }
        if (pref_selected_theme == 2) {
            setTheme(R.style.AppThemeForAll2);
        }
        if (pref_selected_theme == 3) {
            setTheme(R.style.AppThemeForAll3);
        }
        if (pref_selected_theme == 4) {
            setTheme(R.style.AppThemeForAll4);
        }
        if (pref_selected_theme == 5) {
            setTheme(R.style.AppThemeForAll5);
        }
        if (pref_selected_theme == 6) {
            setTheme(R.style.AppThemeForAll6);
        }
        if (pref_selected_theme == 7) {
            setTheme(R.style.AppThemeForAll7);
        }
        if (pref_selected_theme == 8) {
            setTheme(R.style.AppThemeForAll8);
        }
        if (pref_selected_theme == 9) {
            setTheme(R.style.AppThemeForAll9);
        }
        if (pref_selected_theme == 10) {
            setTheme(R.style.AppThemeForAll10);
        }
        if (pref_selected_theme == 11) {
            setTheme(R.style.AppThemeForAll11);
        }
        if (pref_selected_theme == 12) {
            setTheme(R.style.AppThemeForAll12);
        }
        if (pref_selected_theme == 13) {
            setTheme(R.style.AppThemeForAll13);
        }
        if (pref_selected_theme == 14) {
            setTheme(R.style.AppThemeForAll14);
        }
        if (pref_selected_theme == 15) {
            setTheme(R.style.AppThemeForAll15);
        }
        if (pref_selected_theme == 16) {
            setTheme(R.style.AppThemeForAll16);
        }
        if (pref_selected_theme == 17) {
            setTheme(R.style.AppThemeForAll17);
        }
        if (pref_selected_theme == 18) {
            setTheme(R.style.AppThemeForAll18);
        }
        if (pref_selected_theme == 19) {
            setTheme(R.style.AppThemeForAll19);
        }
        if (pref_selected_theme == 20) {
            setTheme(R.style.AppThemeForAll20);
        }
        if (pref_selected_theme == 21) {
            setTheme(R.style.AppThemeForAll21);
        }
        if (pref_selected_theme == 22) {
            setTheme(R.style.AppThemeForAll22);
        }
        if (pref_selected_theme == 23) {
            setTheme(R.style.AppThemeForAll23);
        }
        if (pref_selected_theme == 24) {
            setTheme(R.style.AppThemeForAll24);
        }
    }

    /**
     * set the basic properties for the upgrade to pro dialog
     **/
    private void showUpgradeDialog() {
        final Dialog dialog = new Dialog(this);
        // The title bar is removed before setContentView, for the same ordering reason as in the
        // other dialogs.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //Disable the title bar
        dialog.setContentView(R.layout.dialog_upgrade_to_pro);

        //set the width of the dialog
        if (dialog.getWindow() != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout layRoundBorder = (LinearLayout) dialog.findViewById(R.id.layRoundBorder);
        TextView textViewButtonCalculate = (TextView) dialog.findViewById(R.id.buttonUpgrade);
        ImageView imageViewHalfCircle = (ImageView) dialog.findViewById(R.id.imageViewHalfCircle);
        // SRC_ATOP tints the drawn shape with the theme colour while keeping its transparent
        // areas.
        imageViewHalfCircle.getBackground().setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);

        //tint the crown background with the background color of the dialog...
        ImageView imageViewCrownBackground = (ImageView) dialog.findViewById(R.id.imageViewCrownBackground);
        // The crown background is tinted with the dialog background colour rather than the theme
        // colour, so it blends into the dialog.
        imageViewCrownBackground.setColorFilter(ContextCompat.getColor(this, R.color.dialogBackgroundColor));

        TextView textViewUpgradeToProTag = (TextView) dialog.findViewById(R.id.textViewUpgradeToProTag);
        textViewUpgradeToProTag.setTextColor(themeColor);

        layRoundBorder.getBackground().setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
        textViewButtonCalculate.getBackground().setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
        textViewUpgradeToProTag.setTextColor(themeColor);

        //set the action & click for the upgrade button
        textViewButtonCalculate.setOnClickListener(v -> startPurchaseIfOnline(dialog, v));

        dialog.show();
    }

    private void startPurchaseIfOnline(Dialog dialog, View view) {
        // Billing is started only when a network connection is reported. Otherwise a message
        // dialog is shown and the upgrade dialog stays open.
        if (ReminderUtils.isNetworkConnected(this)) {//network is connected so try to connect to in app google play store billing
            startBillingConnection();
            // The upgrade dialog is closed right after the connection attempt starts. The billing
            // result arrives later through the callbacks below.
            dialog.dismiss();
        } else {//network is not connected so do not connect to the play store, show a message instead
            ReminderUtils.showMessageDialog(this, getString(R.string.strInternetConnectionOffline));
            return;
        }
    }

    @Override
    public void onBackPressed() {
        //if any settings were changed, report it to the caller...
        if (settingsChanged) {
            // RESULT_OK is set only after a time format change. Otherwise no result is set, so the
            // caller receives the activity's default of RESULT_CANCELED.
            setResult(RESULT_OK);
        }
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        // onResume runs on every return to this screen, including after the widget colours screen
        // opened from onClick closes, so the size label picks up any change made there.
        super.onResume();
        refreshTextSizeLabel();
    }

    //purchase...
    private BillingClient billingClient;
    /**
     * The listener is a field, created when the activity object is built, so it exists before any
     * billing client is created. Every purchase update is passed to handlePurchasesUpdate.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener =
            (billingResult, purchases) -> handlePurchasesUpdate(billingResult, purchases);

    /**
     * initialize & set listener for the billing process, then connect to the billing service
     */
    private void startBillingConnection() {
        // A new client is built on each upgrade attempt and stored in the field that
        // queryProductDetails, launchPurchaseFlow and handlePurchase use. enablePendingPurchases
        // is required by the billing library before build.
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        // connect to the google play billing service...
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                // A response code of 0 is the billing library's OK value. Only then are the
                // product details queried; any other setup code shows the failure message.
                if (responseCode == 0) {
                    queryProductDetails();//query the product(s) that have been set up in Google Play console...
                } else {
                    ReminderUtils.showMessageDialog(Settings_Activity.this, getString(R.string.strFailedToParsePurchaseData));
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection shows the same failure message. The code does not try to
                // connect again.
                ReminderUtils.showMessageDialog(Settings_Activity.this, getString(R.string.strFailedToParsePurchaseData));
            }
        });
    }

    /**
     * One in-app product id is queried, and the same id is matched again in launchPurchaseFlow
     * before a purchase flow starts.
     */
    private void queryProductDetails() {
        // set what in-app products you are selling here
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(ImmutableList.of(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId("reminder_pro_upgrade")
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build()
                        )
                )
                .build();
        // The query runs asynchronously, and its result and product list are passed to
        // launchPurchaseFlow.
        billingClient.queryProductDetailsAsync(params, (proRetrieveInfo, skuDetailsList) ->
                launchPurchaseFlow(proRetrieveInfo, skuDetailsList)
        );
    }

    //************** Launch purchase flow...

    private void launchPurchaseFlow(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        // Each returned product with the matching id starts a flow. An empty list starts nothing
        // and shows no message.
        for (ProductDetails productDetails : productDetailsList)
            if (productDetails.getProductId().equals("reminder_pro_upgrade")) {
                //the product matches the one queried above, so start the purchase flow...
                ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder().
                                        setProductDetails(productDetails).
                                        build()
                        );

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                // launchBillingFlow only reports whether the purchase screen could be shown. The
                // purchase outcome arrives later through purchasesUpdatedListener.
                BillingResult billingResultNew = billingClient.launchBillingFlow(this, billingFlowParams);
                int responseCode = billingResultNew.getResponseCode();
                // The launch code goes through the same handler that purchase updates use for an
                // already owned item.
                handleBillingResponse(responseCode);
            }
    }

    private void handleBillingResponse(int responseCode) {
        // These are the billing library codes for an unsupported feature (-2), a disconnected
        // service (-1), and an unavailable service, billing system or item, or a developer error
        // (2 to 5). Each shows the failure message; codes not listed, such as 0, do nothing here.
        if (responseCode == -2 || responseCode == -1
                || responseCode == 2 || responseCode == 3
                || responseCode == 4 || responseCode == 5) {
            ReminderUtils.showMessageDialog(this, getString(R.string.strFailedToParsePurchaseData));
        } else if (responseCode == 7) {
            //the item is already owned, so the purchase is restored
            ReminderUtils.setStringPreference(this, "pref_pro_app_purchased", "true");
            // Code 7, item already owned, is treated as a restore: the flag is stored and the
            // upgrade views are hidden, just as after a new purchase.
            hideUpgradeViews();
            ReminderUtils.showMessageDialog(this, getString(R.string.strPurchaseRestored));
        }
    }

    //************** purchases update listener callback...
    private void handlePurchasesUpdate(BillingResult billingResult, List<Purchase> purchases) {
        // Only an OK code with a non-null list processes purchases. An OK code with a null list
        // falls to the else branch and, being neither 1 nor 7, shows the failure message.
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }//end of the For loop
        } else {
            // Code 1 is the user cancelling the purchase screen, which gets its own message
            // instead of the failure text.
            if (billingResult.getResponseCode() == 1) {
                ReminderUtils.showMessageDialog(this, getString(R.string.strPurchaseCancelled));
            } else if (billingResult.getResponseCode() == 7) {
                //when the item has been purchased & since another purchase was requested
                handleBillingResponse(billingResult.getResponseCode());
            } else {
                // Every other code, including the error codes listed in handleBillingResponse,
                // shows the generic failure message.
                ReminderUtils.showMessageDialog(this, getString(R.string.strFailedToParsePurchaseData));
            }
        }
    }

    private void handlePurchase(Purchase purchase) {

        // State 1 is the library's PURCHASED state. Pending or unknown purchases are skipped, so
        // the flag is stored only for completed payments.
        if (purchase.getPurchaseState() == 1) {
            ReminderUtils.setStringPreference(this, "pref_pro_app_purchased", "true");
            hideUpgradeViews();
            ReminderUtils.showMessageDialog(this, getString(R.string.strPurchaseSuccessful));
            // Acknowledge the purchase if it hasn't already been acknowledged...
            if (!purchase.isAcknowledged()) {
                // Unacknowledged purchases are acknowledged with their token. The billing library
                // refunds in-app purchases that stay unacknowledged for too long.
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                // This call uses the billingClient field, so it needs the client created in
                // startBillingConnection, which is the only path that leads here.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams,acknowledgeListener);
            }
        }
    }

    /**
     * Acknowledgement results go to logAcknowledged, which does not inspect them.
     */
    AcknowledgePurchaseResponseListener acknowledgeListener= billingResult -> logAcknowledged(billingResult);

    private static void logAcknowledged(BillingResult billingResult) {
        // The message is logged for every acknowledgement callback, whatever response code the
        // result carries.
        Log.d("IN_APP","Purchase acknowledged!");
    }

}
