/*
 * Runs the screen for creating one reminder task. It fills a form with today's date, a default
 * time, a repeat choice and an account category, and lets the user change each one through pickers
 * and popup menus. On save it writes a row through ReminderDatabase and schedules an alarm through
 * ReminderUtils. The date, time, repeat and category text views hold the form's state: getDueDate,
 * getDueTime and getRepeatCode read their shown text back into values, so anything that writes
 * those views must use the labels and formats these readers expect. The hasChanges flag, set by
 * edits and picks, decides whether back navigation asks to save.
 */
package com.dev.reminder.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.dev.reminder.R;
import com.google.android.gms.ads.AdView;

import app.db.AppComponentMarker;
import app.db.ReminderDatabase;
import app.db.ReminderUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * The activity is itself the click listener for its rows and icons and the callback for both
 * picker dialogs, so onClick, onDateSet and onTimeSet receive every user pick and write it back
 * into the text views.
 */
public class Add_New_Task_Activity extends AppCompatActivity implements AppComponentMarker, View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    private TextView dueDateText;
    private EditText taskInput;
    private TextView dueTimeText;
    private ReminderDatabase taskDatabase;
    private TextView repeatText;
    private TextView categoryText;
    private ImageView dueDateRemoveIcon;
    private ImageView dueTimeRemoveIcon;
    /**
     * accountIds and accountNames are parallel lists filled together from the same cursor rows in
     * onCreate, so one index refers to the same account in both.
     */
    private ArrayList<String> accountIds = new ArrayList<>();
    private ArrayList<String> accountNames = new ArrayList<>();
    /**
     * Starts as the ACCOUNT_ID or widget-derived id from the launching intent and chooses which
     * category name is shown first; saveTask does not store this field but looks the id up again
     * from the shown name.
     */
    private String accountId = "";
    /**
     * Set by typing, picking a date, time, repeat or category; onBackPressed only asks to save or
     * discard when it is true.
     */
    private boolean hasChanges = false;
    private AdView adView;
    /**
     * Holds a loaded interstitial until it is shown, then is cleared so the same ad is not shown
     * twice.
     */
    private InterstitialAd interstitialAd;

    private void checkExactAlarmPermission() {
        // Exact-alarm permission exists only from Android 12 (API S); on older versions nothing is
        // asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (!alarmManager.canScheduleExactAlarms()) {
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.strAllScheduleNotificationPermission))
                        .setPositiveButton(getString(R.string.strProceed), this::openExactAlarmSettings)
                        .setNegativeButton(getString(R.string.strNotNow), Add_New_Task_Activity::doNothing)
                        .show();
            }
        }
    }

    /**
     * Reports true below Android 12 because exact alarms need no grant there, so saveTask
     * schedules unconditionally on those versions.
     */
    private boolean canScheduleExactAlarms() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            return alarmManager.canScheduleExactAlarms();
        }
        return true;
    }

    private String toDisplayTime(String time) {
        // Parses the "hours:minutes" string built by onTimeSet; lenient parsing accepts single
        // digits, so "9:5" reads as 09:05 and is then reformatted in the app's display time
        // format.
        SimpleDateFormat formatLocal = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        try {
            Date date;
            date = formatLocal.parse(time);
            if (date == null) {
                date = new Date();
            }
            return AppComponentMarker.displayTimeFormat.format(date);
        } catch (ParseException e) {
            // A string that cannot be parsed yields an empty time rather than an exception.
            return "";
        }
    }

    private String getCurrentDate() {
        Calendar calendar = Calendar.getInstance();
        Date today = calendar.getTime();
        return AppComponentMarker.displayDateFormat.format(today);
    }

    private String getCurrentTime() {
        // The default time is the next quarter hour from ReminderUtils, not the current minute.
        Date date = new Date(ReminderUtils.getNextQuarterHourMillis());
        return AppComponentMarker.displayTimeFormat.format(date);
    }

    /**
     * Reverses the relative labels that the date text may show: "today", "tomorrow" and
     * "yesterday" are turned back into a date in displayDateFormat, computed from the current
     * clock. Any other text, including the date_not_set label, is returned unchanged, which is why
     * callers compare the result with date_not_set.
     */
    private String getDueDate() {
        String dueDateString = dueDateText.getText().toString();
        if (dueDateString.equals(getString(R.string.today))) {
            return AppComponentMarker.displayDateFormat.format(new Date());
        } else if (dueDateString.equals(getString(R.string.tomorrow))) {
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            return AppComponentMarker.displayDateFormat.format(tomorrow.getTime());
        } else if (dueDateString.equals(getString(R.string.yesterday))) {
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            return AppComponentMarker.displayDateFormat.format(yesterday.getTime());
        }
        return dueDateString;
    }

    /**
     * Maps the shown repeat label to the stored repeat code: never or any unknown text gives "0",
     * every day "1", every week "2", every month "3", every year "4" and last day of every month
     * "5".
     */
    private String getRepeatCode() {
        if (repeatText.getText().toString().equals(getString(R.string.repeat_everyday))) {
            return "1";
        } else if (repeatText.getText().toString().equals(getString(R.string.repeat_week))) {
            return "2";
        } else if (repeatText.getText().toString().equals(getString(R.string.repeat_everymonth))) {
            return "3";
        } else if (repeatText.getText().toString().equals(getString(R.string.repeat_everyyear))) {
            return "4";
        } else if (repeatText.getText().toString().equals(getString(R.string.repeat_last_day_of_every_month))) {
            return "5";
        }
        return "0";
    }

    /**
     * In 24-hour mode setDueTimeText stored the time converted by convertToStorageTime, so it is
     * converted back here; callers therefore get one time format whatever the preference. The
     * time_not_set label yields an empty string.
     */
    private String getDueTime() {
        if (!dueTimeText.getText().toString().equals(getString(R.string.time_not_set))) {
            if (ReminderUtils.getStringPreference(this, "pref_time_format", "12").equals("24")) {
                return ReminderUtils.convertToDisplayTime(dueTimeText.getText().toString());
            }
            return dueTimeText.getText().toString();
        }
        return "";
    }

    /**
     * Sends the user to the system screen where the exact-alarm grant can be given; nothing is
     * rechecked when they return.
     */
    private void openExactAlarmSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        startActivity(intent);
    }

    private static void doNothing(DialogInterface dialog, int which) {
    }

    private void onSaveChangesConfirmed(DialogInterface dialog, int which) {
        saveTask();
    }

    private void onDiscardChangesConfirmed(DialogInterface dialog, int which) {
        // Calls the superclass directly so the overridden onBackPressed, which would show the save
        // prompt again, is skipped.
        super.onBackPressed();
    }

    private static void dismissDialog(AlertDialog alertDialog, DialogInterface dialog, int which) {
        alertDialog.dismiss();
    }

    /**
     * Shows the picked account name; the loop only updates the field when the shown text equals
     * one of the stored ids.
     */
    private boolean onCategorySelected(MenuItem item) {
        hasChanges = true;
        if (item.getTitle() != null) {
            categoryText.setText(item.getTitle().toString());
        }
        for (String id : accountIds) {
            if (categoryText.getText().toString().equals(id)) {
                accountId = id;
            }
        }
        return true;
    }

    /**
     * Changing the repeat choice also resets the date, time and remove icons through
     * updateRepeatUi.
     */
    private boolean onRepeatSelected(MenuItem item) {
        hasChanges = true;
        if (item.getTitle() != null) {
            repeatText.setText(item.getTitle().toString());
        }
        updateRepeatUi();
        return true;
    }

    private void onNeverShowAgainClicked(DialogInterface dialog, int which) {
        ReminderUtils.setBooleanPreference(this, "pref_repeat_task_info", false);
    }

    /**
     * Opens the date picker on the currently chosen date, or on today when no date is set or the
     * text cannot be parsed; Calendar.MONTH is zero-based, matching what DatePickerDialog expects.
     */
    private void showDatePicker() {
        String dueDate = getDueDate();
        if (dueDate.equals(getString(R.string.date_not_set))) {
            dueDate = getCurrentDate();
        }
        Date date = new Date();
        try {
            date = AppComponentMarker.displayDateFormat.parse(dueDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date == null) {
            date = new Date();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int mYear = cal.get(Calendar.YEAR);
        int mMonth = cal.get(Calendar.MONTH);
        int mDay = cal.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(
                Add_New_Task_Activity.this,
                Add_New_Task_Activity.this,
                mYear, mMonth, mDay);
        dialog.show();
    }

    /**
     * Opens the time picker on the chosen time; with no time set it starts one hour ahead on the
     * hour, so at 14:37 it shows 15:00, and at 23:20 the hour wraps to 00:00.
     */
    private void showTimePicker() {
        // show time picker
        String dueTime = getDueTime();
        boolean setOneHourGap = false;
        if (dueTime.equals("")) { // getDueTime gives "" when no time is set
            dueTime = AppComponentMarker.displayTimeFormat.format(new Date());
            setOneHourGap = true;
        }
        Date date = new Date();
        try {
            date = AppComponentMarker.displayTimeFormat.parse(dueTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date == null) {
            date = new Date();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (setOneHourGap) {
            cal.add(Calendar.HOUR, 1);
            cal.set(Calendar.MINUTE, 0);
        }
        int mHour = cal.get(Calendar.HOUR_OF_DAY);
        int mMinute = cal.get(Calendar.MINUTE);
        // The picker's 12/24-hour style follows the same pref_time_format preference that
        // setDueTimeText uses.
        boolean is24Hours = ReminderUtils.getStringPreference(Add_New_Task_Activity.this, "pref_time_format", "12").equals("24");
        TimePickerDialog dialog = new TimePickerDialog(
                Add_New_Task_Activity.this,
                Add_New_Task_Activity.this,
                mHour, mMinute, is24Hours);
        dialog.show();
    }

    /**
     * Saving requires non-empty task text; otherwise only a toast is shown and the screen stays
     * open.
     */
    private void saveTask() {
        String task = taskInput.getText().toString();
        if (task.length() == 0) {
            Toast.makeText(this, getString(R.string.can_not_add_empty_task), Toast.LENGTH_SHORT).show();
        } else {
            String dueDate = "";
            // The date is stored only when one is set, converted from display format into storage
            // format; an empty dueDate means an undated task with no alarm.
            if (!getDueDate().equals(getString(R.string.date_not_set))) {
                dueDate = ReminderUtils.convertToStorageDate(getDueDate());
            }
            String dueTime = getDueTime();
            String repeatCode = getRepeatCode();

            // This local accountId comes from the category name currently shown, and it shadows
            // the field of the same name.
            String accountId = taskDatabase.findAccountIdByName(categoryText.getText().toString());
            // The reminder row must be inserted before scheduleReminder runs, because scheduling
            // reads the last reminder id from the database.
            taskDatabase.insertReminder(task, dueDate, dueTime, repeatCode, "0", accountId, String.valueOf(System.currentTimeMillis()), "0");

            if (canScheduleExactAlarms() && !dueDate.equals("")) {//if user not set due date no need to schedule notification
                if (dueTime.equals("")) {//if user didn't set time set default reminder time
                    // Tasks with a date but no time are alarmed at the pref_default_time
                    // preference, "09:00 AM" when unset.
                    String time = ReminderUtils.getStringPreference(this, "pref_default_time", "09:00 AM");
                    scheduleReminder(dueDate, time);
                } else {
                    scheduleReminder(dueDate, dueTime);
                }
            }
            ReminderUtils.backupDatabaseIfNeeded(Add_New_Task_Activity.this);
            ReminderUtils.updateWidgets(this);
            // RESULT_OK tells the calling activity that a task was added before this screen
            // closes.
            this.setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Turns a displayDateFormat string into the label ReminderUtils.getDateLabel builds from its
     * milliseconds; unlike the picker helpers, a parse failure here is rethrown as a
     * RuntimeException.
     */
    private String toDisplayDate(String date) {
        Date date2;
        try {
            date2 = AppComponentMarker.displayDateFormat.parse(date);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        if (date2 == null) {
            date2 = new Date();
        }
        return ReminderUtils.getDateLabel(this, date2.getTime());
    }

    private void scheduleReminder(String date, String time) {
        // When no reminder id is found the alarm is scheduled with id "0".
        String reminderId = taskDatabase.getLastReminderId();
        if (reminderId.equals("")) {
            reminderId = "0";
        }
        ReminderUtils.scheduleAlarm(this, date, time, reminderId);
    }

    /**
     * Picks the activity theme; it must run before setContentView so the layout inflates with it.
     * Dark mode forces the dark theme unless the user chose to keep their theme in dark mode.
     */
    private void applyTheme() {
        if (!ReminderUtils.getBooleanPreference(this, "pref_apply_this_theme_to_dark_mode", false)) {
            if (ReminderUtils.isDarkMode(this)) {
                setTheme(R.style.AppThemeForAllDarkTheme);
                return;
            }
        }

        // Positions 0 to 24 each select one theme; any other value sets no theme here.
        int selectedPosition = ReminderUtils.getIntPreference(this, "pref_selected_app_number", 0);
        if (selectedPosition == 0) {
            setTheme(R.style.AppThemeForAll);
        }
        if (selectedPosition == 1) {
            setTheme(R.style.AppThemeForAll1);
        }
        if (selectedPosition == 2) {
            setTheme(R.style.AppThemeForAll2);
        }
        if (selectedPosition == 3) {
            setTheme(R.style.AppThemeForAll3);
        }
        if (selectedPosition == 4) {
            setTheme(R.style.AppThemeForAll4);
        }
        if (selectedPosition == 5) {
            setTheme(R.style.AppThemeForAll5);
        }
        if (selectedPosition == 6) {
            setTheme(R.style.AppThemeForAll6);
        }
        if (selectedPosition == 7) {
            setTheme(R.style.AppThemeForAll7);
        }
        if (selectedPosition == 8) {
            setTheme(R.style.AppThemeForAll8);
        }
        if (selectedPosition == 9) {
            setTheme(R.style.AppThemeForAll9);
        }
        if (selectedPosition == 10) {
            setTheme(R.style.AppThemeForAll10);
        }
        if (selectedPosition == 11) {
            setTheme(R.style.AppThemeForAll11);
        }
        if (selectedPosition == 12) {
            setTheme(R.style.AppThemeForAll12);
        }
        if (selectedPosition == 13) {
            setTheme(R.style.AppThemeForAll13);
        }
        if (selectedPosition == 14) {
            setTheme(R.style.AppThemeForAll14);
        }
        if (selectedPosition == 15) {
            setTheme(R.style.AppThemeForAll15);
        }
        if (selectedPosition == 16) {
            setTheme(R.style.AppThemeForAll16);
        }
        if (selectedPosition == 17) {
            setTheme(R.style.AppThemeForAll17);
        }
        if (selectedPosition == 18) {
            setTheme(R.style.AppThemeForAll18);
        }
        if (selectedPosition == 19) {
            setTheme(R.style.AppThemeForAll19);
        }
        if (selectedPosition == 20) {
            setTheme(R.style.AppThemeForAll20);
        }
        if (selectedPosition == 21) {
            setTheme(R.style.AppThemeForAll21);
        }
        if (selectedPosition == 22) {
            setTheme(R.style.AppThemeForAll22);
        }
        if (selectedPosition == 23) {
            setTheme(R.style.AppThemeForAll23);
        }
        if (selectedPosition == 24) {
            setTheme(R.style.AppThemeForAll24);
        }
    }

    /**
     * Resets the form to suit the chosen repeat: both remove icons are hidden and the time row is
     * enabled, then each repeat kind adjusts from there. The "last day of every month" choice
     * clears the date, locks the time row and puts in the default time. Daily, weekly, monthly and
     * yearly fill any unset date with today and any unset time with the next quarter hour. Only
     * "never" shows the remove icons again, so repeating tasks always keep a date and time.
     */
    private void updateRepeatUi() {
        dueDateRemoveIcon.setVisibility(View.GONE);
        dueTimeRemoveIcon.setVisibility(View.GONE);
        dueTimeText.setEnabled(true);
        dueTimeText.setClickable(true);
        if (repeatText.getText().toString().equals(getString(R.string.repeat_last_day_of_every_month))) {
            dueTimeText.setEnabled(false);
            dueTimeText.setClickable(false);
            dueDateText.setText("");
            // The time is shown in the user's 12/24-hour style through setDueTimeText.
            setDueTimeText(ReminderUtils.getStringPreference(this, "pref_default_time", "09:00 AM"));
        } else if (repeatText.getText().toString().equals(getString(R.string.repeat_everyday)) ||
                repeatText.getText().toString().equals(getString(R.string.repeat_week)) ||
                repeatText.getText().toString().equals(getString(R.string.repeat_everymonth)) ||
                repeatText.getText().toString().equals(getString(R.string.repeat_everyyear))) {
            if (getDueDate().equals(getString(R.string.date_not_set))) {
                dueDateText.setText(toDisplayDate(getCurrentDate()));
            }
            if (dueTimeText.getText().toString().equals(getString(R.string.time_not_set))) {
                setDueTimeText(getCurrentTime());
            }
            dueDateRemoveIcon.setVisibility(View.GONE);
            dueTimeRemoveIcon.setVisibility(View.GONE);
            showRepeatInfoDialog();
        } else if (repeatText.getText().toString().equals(getString(R.string.repeat_never))) {
            dueDateRemoveIcon.setVisibility(View.VISIBLE);
            dueTimeRemoveIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes a time in 12-hour display form and, in 24-hour mode, converts it with
     * convertToStorageTime before showing it; getDueTime undoes this.
     */
    private void setDueTimeText(String time) {
        if (ReminderUtils.getStringPreference(this, "pref_time_format", "12").equals("24")) {
            time = ReminderUtils.convertToStorageTime(time);
        }
        dueTimeText.setText(time);
    }

    /**
     * The banner view stays hidden until an ad actually loads.
     */
    private void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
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

        // The interstitial is shown as soon as it finishes loading; a failed load only logs the
        // message and leaves the field null.
        InterstitialAd.load(
                this,
                getString(R.string.ads_interstitial_id),
                adRequest,
                new InterstitialAdLoadCallback() { // Anonymous class
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i("ADS_INTERSTITIAL", loadAdError.getMessage());
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        Add_New_Task_Activity.this.interstitialAd = interstitialAd;
                        showInterstitialAd();
                    }
                });
    }

    private void showInterstitialAd() {
        // Copies the field to a local so the null check and the show call see the same ad even if
        // a callback clears the field.
        final InterstitialAd loadedAd = interstitialAd;
        if (loadedAd != null) {
            loadedAd.show(Add_New_Task_Activity.this);
            loadedAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() { // Anonymous class
                        @Override
                        public void onAdDismissedFullScreenContent() {
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Clearing the field once the ad is on screen keeps a later
                            // showInterstitialAd call from showing it again.
                            interstitialAd = null;
                        }
                    });
        }
    }

    private void showRepeatInfoDialog() {
        // The note about repeating tasks appears each time a repeat is picked until "never show me
        // again" sets pref_repeat_task_info to false.
        if (ReminderUtils.getBooleanPreference(this, "pref_repeat_task_info", true)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.strNote));
            builder.setMessage(getString(R.string.strNoteRepeatTaskDescription));
            builder.setPositiveButton(getString(R.string.strNeverShowMeAgain), this::onNeverShowAgainClicked);
            builder.setNegativeButton(getString(R.string.ok), null);
            builder.create().show();
        }
    }

    @Override
    public void onBackPressed() {
        // With unsaved changes a three-way dialog appears: Save runs saveTask, which still refuses
        // empty text; Discard leaves; Cancel only closes the dialog.
        if (hasChanges) {
            AlertDialog alertDialog = new AlertDialog.Builder(Add_New_Task_Activity.this).create();
            alertDialog.setMessage(getString(R.string.strSaveYourChangesOrDiscardThem));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.label_dialog_save), this::onSaveChangesConfirmed);
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.strDiscard), this::onDiscardChangesConfirmed);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.strCancel), (dialog, which) -> {
                Add_New_Task_Activity.dismissDialog(alertDialog, dialog, which);
            });
            alertDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layDueDate) {
            showDatePicker();
        } else if (id == R.id.layDueTime) {
            // A time can only be set after a date, since alarms are scheduled only for dated
            // tasks.
            if (getDueDate().equals(getString(R.string.date_not_set))) {
                Toast.makeText(this, getString(R.string.strPleaseSetDueDateFirst), Toast.LENGTH_SHORT).show();
            } else {
                showTimePicker();
            }
        } else if (id == R.id.imageViewDueDateRemove) {
            // Resetting to the not-set labels is what makes getDueDate and getDueTime report no
            // date or time; these removals do not set hasChanges.
            dueDateText.setText(getString(R.string.date_not_set));
        } else if (id == R.id.imageViewDueTimeRemove) {
            dueTimeText.setText(getString(R.string.time_not_set));
        } else if (id == R.id.layCategory) {
            ContextThemeWrapper wrapper = new ContextThemeWrapper(Add_New_Task_Activity.this, R.style.popupMenuStyle);
            final PopupMenu popupMenu = new PopupMenu(wrapper, categoryText);
            // The category menu lists every account name loaded in onCreate, in cursor order.
            for (String accountName : accountNames) {
                popupMenu.getMenu().add(accountName);
            }
            popupMenu.setOnMenuItemClickListener(this::onCategorySelected);
            popupMenu.show();
        } else if (id == R.id.layRepeat) {
            // show repeat choice popup
            final String[] repeatOptions = {
                    getString(R.string.repeat_never),
                    getString(R.string.repeat_everyday),
                    getString(R.string.repeat_week),
                    getString(R.string.repeat_everymonth),
                    getString(R.string.repeat_everyyear)};

            ContextThemeWrapper wrapper = new ContextThemeWrapper(Add_New_Task_Activity.this, R.style.popupMenuStyle);
            final PopupMenu popupMenu = new PopupMenu(wrapper, repeatText);
            for (String repeatOption : repeatOptions) {
                popupMenu.getMenu().add(repeatOption);
            }
            popupMenu.setOnMenuItemClickListener(this::onRepeatSelected);
            popupMenu.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme color is read before applyTheme and is later used to tint the four value
        // texts.
        int themeColor = ReminderUtils.getThemeColor(this);
        applyTheme();

        setContentView(R.layout.activity_add_new_task);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.add_new_task));
        taskDatabase = new ReminderDatabase(this);
        Bundle extra = getIntent().getExtras();
        // A non-empty WIDGET_ID overrides ACCOUNT_ID with the account saved for that widget under
        // widgetId plus "pref_widget_account_id", falling back to the first account.
        if (extra != null) {
            accountId = extra.getString("ACCOUNT_ID");
            String widgetId = extra.getString("WIDGET_ID");
            if (widgetId != null) {
                if (!widgetId.equals("")) {
                    accountId = ReminderUtils.getStringPreference(this, widgetId + "pref_widget_account_id", taskDatabase.getFirstAccountId());
                }
            }
        }
        hasChanges = false;
        LinearLayout layRepeat = findViewById(R.id.layRepeat);
        LinearLayout layCategory = findViewById(R.id.layCategory);
        layRepeat.setOnClickListener(this);
        layCategory.setOnClickListener(this);
        repeatText = findViewById(R.id.textViewRepeat);
        categoryText = findViewById(R.id.textViewCategory);
        ImageView iconDueDate = findViewById(R.id.imageViewDueDate);
        ImageView iconDueTime = findViewById(R.id.imageViewDueTime);
        ImageView iconRepeat = findViewById(R.id.imageViewRepeat);
        ImageView iconCategory = findViewById(R.id.imageViewCategory);

        iconRepeat.setColorFilter(ContextCompat.getColor(this, R.color.textColorSemiDark));
        iconCategory.setColorFilter(ContextCompat.getColor(this, R.color.textColorSemiDark));
        iconDueDate.setColorFilter(ContextCompat.getColor(this, R.color.textColorSemiDark));
        iconDueTime.setColorFilter(ContextCompat.getColor(this, R.color.textColorSemiDark));
        LinearLayout layDueDate = findViewById(R.id.layDueDate);
        LinearLayout layDueTime = findViewById(R.id.layDueTime);
        layDueDate.setOnClickListener(this);
        layDueTime.setOnClickListener(this);
        dueDateText = findViewById(R.id.textViewDueDate);
        // New tasks start dated today and timed at the next quarter hour, so the remove icons are
        // the way to make an undated task.
        dueDateText.setText(toDisplayDate(getCurrentDate()));
        dueTimeText = findViewById(R.id.textViewDueTime);
        setDueTimeText(getCurrentTime());

        ImageView arrowRepeat = findViewById(R.id.imageViewArrowRepeat);
        ImageView arrowCategory = findViewById(R.id.imageViewArrowCategory);
        arrowRepeat.setColorFilter(ContextCompat.getColor(this, R.color.textColorSemiDark));
        arrowCategory.setColorFilter(ContextCompat.getColor(this, R.color.textColorSemiDark));

        dueDateRemoveIcon = findViewById(R.id.imageViewDueDateRemove);
        dueTimeRemoveIcon = findViewById(R.id.imageViewDueTimeRemove);
        dueDateRemoveIcon.setColorFilter(ContextCompat.getColor(this, R.color.textColorSemiDark));
        dueTimeRemoveIcon.setColorFilter(ContextCompat.getColor(this, R.color.textColorSemiDark));
        dueDateRemoveIcon.setOnClickListener(this);
        dueTimeRemoveIcon.setOnClickListener(this);

        taskInput = findViewById(R.id.editTextTask);

        dueDateText.setTextColor(themeColor);
        dueTimeText.setTextColor(themeColor);
        repeatText.setTextColor(themeColor);
        categoryText.setTextColor(themeColor);


        accountIds = new ArrayList<>();
        accountNames = new ArrayList<>();

        // Loads every account into the parallel lists; the cursor is closed once all rows are
        // read.
        Cursor cursor = taskDatabase.queryAccounts();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String accountIdTemp = cursor.getString(cursor.getColumnIndexOrThrow("Account_Id"));
                    String accountName = cursor.getString(cursor.getColumnIndexOrThrow("Account_Name"));
                    accountIds.add(accountIdTemp);
                    accountNames.add(accountName);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        try {
            // Shows the intent's account when its id is among the loaded ids, otherwise the first
            // account name; a missing ACCOUNT_ID extra leaves the field null, so indexOf gives -1
            // and the first name is used.
            int index = accountIds.indexOf(accountId);
            if (index > -1) {
                categoryText.setText(accountNames.get(index));
            } else {
                categoryText.setText(accountNames.get(0));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            categoryText.setText(accountNames.get(0));
        }

        taskInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the task text, even one that empties it, counts as a change for the
                // back prompt.
                hasChanges = true;
            }
        });

        // Ads load only when online and when pref_pro_app_purchased is the string "false".
        if (ReminderUtils.isNetworkConnected(this)) {
            if (ReminderUtils.getStringPreference(this, "pref_pro_app_purchased", "false").equals("false")) {
                loadBannerAd();
                // The counter makes every third open load an interstitial: it goes 0 to 1 and 1 to
                // 2 on the first two opens, then at 2 it is reset to 0 and an ad is loaded.
                if (ReminderUtils.getIntPreference(this, "pref_ads_add_transaction_activity", 0) >= 2) {
                    ReminderUtils.setIntPreference(this, "pref_ads_add_transaction_activity", 0);
                    loadInterstitialAd();
                } else {
                    ReminderUtils.setIntPreference(this, "pref_ads_add_transaction_activity", ReminderUtils.getIntPreference(this, "pref_ads_add_transaction_activity", 0) + 1);
                }
            }
        }
        // The exact-alarm prompt runs on each open while the grant is missing; saving still works
        // without it but then no alarm is scheduled.
        checkExactAlarmPermission();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_task, menu);
        return true;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, so January arrives as 0 and is written as 1; the date is
        // built as year-month-day without zero padding and then passed through
        // convertToDisplayDate and toDisplayDate.
        dueDateText.setText(toDisplayDate(ReminderUtils.convertToDisplayDate(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth)));
        hasChanges = true;
    }

    @Override
    public void onDestroy() {
        // adView is null when no banner was requested, such as offline or after purchase, so each
        // lifecycle forward checks it first.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Up navigation goes through onBackPressed so unsaved changes get the same prompt as the
        // back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // The add-task action saves directly; an empty task only shows a toast.
        if (id == R.id.itemAddTask) {
            saveTask();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

    }

    @Override
    public void onTimeSet(TimePicker view, int hours, int minutes) {
        // The time is rebuilt as unpadded "hours:minutes", so 9 and 5 give "9:5", which
        // toDisplayTime reformats before setDueTimeText applies the 24-hour conversion.
        setDueTimeText(toDisplayTime(hours + ":" + minutes));
        hasChanges = true;
    }
}
