/*
 * Loads one stored reminder by the REMINDER_ID launch extra, shows it in editable views, and
 * writes the edits back through ReminderDatabase. onCreate fills the views from the reminder row
 * and the account rows. Click handlers, date and time pickers, and popup menus then change the
 * text of those views and set hasUnsavedChanges. saveTask reads every value back out of the view
 * text, so the shown labels are the state that gets saved, and it cancels and reschedules the
 * alarm for the reminder. Delete removes the row and its alarm, and back navigation with pending
 * edits asks whether to save, discard or stay.
 */
package com.dev.reminder.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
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
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.dev.reminder.R;
import com.google.android.gms.ads.AdView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.db.AppComponentMarker;
import app.db.ReminderDatabase;
import app.db.ReminderUtils;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * The activity is itself the click, date-set and time-set listener. onCreate registers this on the
 * clickable layouts, and the pickers opened in showDatePicker and showTimePicker report back to
 * onDateSet and onTimeSet.
 */
public class Edit_Task_Activity extends AppCompatActivity
        implements AppComponentMarker, View.OnClickListener, DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {

    private EditText taskText;
    private TextView dueDateView, dueTimeView;
    private TextView repeatView;
    private TextView completedTagView, completedOnView;
    private TextView categoryView;
    private ImageView completedImage;
    private ImageView dueDateRemoveImage, dueTimeRemoveImage;
    private ReminderDatabase dbHelper;
    /**
     * Set from the REMINDER_ID extra in onCreate. The update, delete, alarm cancel and alarm
     * schedule calls are all keyed on it, and it stays null when the launch intent carries no
     * extras.
     */
    private String reminderId;
    private AdView adView;
    private InterstitialAd interstitialAd;
    /**
     * accountIds and accountNames are parallel lists filled from the same account rows. Index i in one matches
     * index i in the other, and the category lookup in onCreate relies on that.
     */
    private ArrayList<String> accountIds = new ArrayList<>();
    private ArrayList<String> accountNames = new ArrayList<>();
    /**
     * Holds the account id read from the reminder row, and onCreate uses it to pick the category
     * label. saveTask declares a local of the same name and does not read this field.
     */
    private String accountId = "";
    /**
     * Read from the reminder row. Passed unchanged to ReminderUtils.saveAndScheduleReminder when a
     * task is newly marked complete on this screen.
     */
    private String createdTimestamp = "";
    /**
     * "0" means not completed. Any other value is the completion time in epoch milliseconds as
     * text, which updateCompletedView parses with Long.parseLong.
     */
    private String completedFlag = "0";
    private String storedCompletedFlag = "0"; // completedFlag as loaded from the database
    /**
     * Set by the text watcher, the pickers, the popup menus, the remove icons and the completed
     * checkbox. onBackPressed reads it to decide whether to prompt.
     */
    private boolean hasUnsavedChanges = false;

    /**
     * Runs only on API level S and above, and only when AlarmManager reports that exact alarms are
     * not allowed. Proceed opens the system settings screen and Not now does nothing. onCreate
     * calls it last, so the prompt appears on every opening until the permission is granted.
     */
    private void showExactAlarmPermissionDialog() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            if (!alarmManager.canScheduleExactAlarms()) {
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setMessage(getString(R.string.strAllScheduleNotificationPermission))
                        .setPositiveButton(getString(R.string.strProceed), this::openExactAlarmSettings)
                        .setNegativeButton(getString(R.string.strNotNow), Edit_Task_Activity::onNotNow).show();
            }
        }
    }

    /**
     * Below API level S there is no exact-alarm permission to check, so the result stays true.
     * saveTask calls this at save time, so a permission granted after the prompt is picked up
     * without reopening the screen.
     */
    private boolean canScheduleExactAlarms() {

        boolean returnValue = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            returnValue = alarmManager.canScheduleExactAlarms();
        }
        return returnValue;
    }

    /**
     * Normalizes the picker's unpadded "H:m" text into displayTimeFormat. For example, "9:5" parses as
     * 09:05 and is re-emitted in displayTimeFormat. Text that fails to parse yields "".
     */
    private String formatTime24(String time) {

        SimpleDateFormat inputSdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        Date inputTime;
        try {
            inputTime = inputSdf.parse(time);
            // Falls back to the current time if parse gives null, so the format call below never
            // receives null.
            if (inputTime == null) {
                inputTime = new Date();
            }
        } catch (ParseException e) {
            return "";
        }

        return displayTimeFormat.format(inputTime);
    }

    /**
     * Yes leads to onDeleteConfirmed. No is a no-op, so the dialog just closes and nothing
     * changes.
     */
    private void showDeleteConfirmation() {

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.are_you_sure))
                .setMessage(getString(R.string.are_you_sure_you_want_to_delete_this_task))
                .setPositiveButton(android.R.string.yes, this::onDeleteConfirmed)
                .setNegativeButton(android.R.string.no, Edit_Task_Activity::onDeleteCancelled)
                .show();
    }

    /**
     * Today's date in displayDateFormat. Used as the default date in onCreate, showDatePicker and
     * updateRepeatViews.
     */
    private String getCurrentDate() {

        Date nowDate = Calendar.getInstance().getTime();
        return displayDateFormat.format(nowDate);
    }

    /**
     * The current time in displayTimeFormat. Used as the default time in onCreate and
     * updateRepeatViews.
     */
    private String getCurrentTime() {

        Date nowTime = Calendar.getInstance().getTime();
        return displayTimeFormat.format(nowTime);
    }

    /**
     * The due date view may hold the localized "today", "tomorrow" or "yesterday" label. These are
     * turned back into displayDateFormat text using the current clock. Any other text is returned
     * unchanged, including the date_not_set label that callers compare against.
     */
    private String getDueDateValue() {

        String dueDate = dueDateView.getText().toString();
        if (dueDate.equals(getString(R.string.today))) {
            dueDate = displayDateFormat.format(new Date());
        } else if (dueDate.equals(getString(R.string.tomorrow))) {
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            dueDate = displayDateFormat.format(tomorrow.getTime());
        } else if (dueDate.equals(getString(R.string.yesterday))) {
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            dueDate = displayDateFormat.format(yesterday.getTime());
        }
        return dueDate;
    }

    /**
     * Reverses setRepeatText by comparing the repeat label with each localized string. Any text
     * that matches none of them, including repeat_never, gives "0". For example, a label equal to
     * repeat_week gives "2".
     */
    private String getRepeatCode() {

        String repeat = "0";
        if (repeatView.getText().toString().equals(getString(R.string.repeat_everyday))) {
            repeat = "1";
        } else if (repeatView.getText().toString().equals(getString(R.string.repeat_week))) {
            repeat = "2";
        } else if (repeatView.getText().toString().equals(getString(R.string.repeat_everymonth))) {
            repeat = "3";
        } else if (repeatView.getText().toString().equals(getString(R.string.repeat_everyyear))) {
            repeat = "4";
        } else if (repeatView.getText().toString().equals(getString(R.string.repeat_last_day_of_every_month))) {
            repeat = "5";
        }
        return repeat;
    }

    /**
     * Gives "" when the view shows time_not_set, and showTimePicker and saveTask rely on that. In
     * 24-hour mode the view holds text produced by convertToStorageTime in setDueTimeText, so it
     * is run through convertToDisplayTime here. In 12-hour mode the view text is returned as
     * shown.
     */
    private String getDueTimeValue() {

        String dueTime = "";
        if (!dueTimeView.getText().toString().equals(getString(R.string.time_not_set))) {
            if (ReminderUtils.getStringPreference(this, "pref_time_format", "12")
                    .equals("24")) {
                dueTime = ReminderUtils.convertToDisplayTime(dueTimeView.getText().toString());
            } else {
                dueTime = dueTimeView.getText().toString();
            }
        }
        return dueTime;
    }

    /**
     * Only opens the system screen; no result is awaited. Whether alarms can be scheduled is
     * checked again by canScheduleExactAlarms when the task is saved.
     */
    private void openExactAlarmSettings(DialogInterface dialog, int which) {

        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        startActivity(intent);
    }

    private static void onNotNow(DialogInterface dialog, int which) {
    }

    /**
     * Deletes the row, cancels its alarm so it cannot fire for a removed task, refreshes widgets
     * so they stop listing it, then returns RESULT_OK so the caller can reload before finishing.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {

        dbHelper.deleteReminder(reminderId);
        ReminderUtils.cancelAlarm(this, reminderId);
        ReminderUtils.updateWidgets(this);
        setResult(RESULT_OK);
        finish();
    }

    private static void onDeleteCancelled(DialogInterface dialog, int which) {
    }

    /**
     * If the task text is empty, saveTask shows a toast and the activity stays open with its
     * edits.
     */
    private void onSaveConfirmed(DialogInterface dialog, int which) {
        saveTask();
    }

    /**
     * Calls the superclass directly, because the overridden onBackPressed would show this same
     * dialog again while hasUnsavedChanges is still true.
     */
    private void onDiscardConfirmed(DialogInterface dialog, int which) {
        super.onBackPressed();
    }

    /**
     * The dialog is passed in from the lambda in onBackPressed, because the Cancel button is set
     * up before the dialog can refer to itself in its own listener.
     */
    private static void dismissDialog(androidx.appcompat.app.AlertDialog alertDialog, DialogInterface dialog, int which) {
        alertDialog.dismiss();
    }

    /**
     * Puts the chosen account name into categoryView. saveTask later turns that name into an
     * account id with findAccountIdByName.
     */
    private boolean onCategorySelected(MenuItem item) {

        hasUnsavedChanges = true;
        if (item.getTitle() != null) {
            categoryView.setText(item.getTitle().toString());
        }

        for (String id : accountIds) {
            if (categoryView.getText().toString().equals(id)) {
                accountId = id;
            }
        }

        return true;
    }

    /**
     * Sets the repeat label first, because updateRepeatViews decides what to show by reading that
     * label.
     */
    private boolean onRepeatSelected(MenuItem item) {

        hasUnsavedChanges = true;
        if (item.getTitle() != null) {
            repeatView.setText(item.getTitle().toString());
        }
        updateRepeatViews();

        return true;
    }

    /**
     * Stores false under the same key that showRepeatInfoDialog checks, so the note does not
     * appear again.
     */
    private void onNeverShowRepeatInfo(DialogInterface dialog, int which) {
        ReminderUtils.setBooleanPreference(this, "pref_repeat_task_info", false);
    }

    /**
     * Opens the picker on the current due date. getDueDateValue turns a relative label into a real
     * date, and date_not_set falls back to today.
     */
    private void showDatePicker() {

        String strDueDate = getDueDateValue();
        if (strDueDate.equals(getString(R.string.date_not_set))) {
            strDueDate = getCurrentDate();
        }

        // Starts as now, so if parsing throws, the picker still opens on today.
        Date dueDate = new Date();
        try {
            dueDate = displayDateFormat.parse(strDueDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (dueDate == null) {
            dueDate = new Date();
        }

        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(dueDate);

        int year = cal1.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, which is what DatePickerDialog expects. onDateSet adds
        // 1 back.
        int month = cal1.get(Calendar.MONTH);
        int day = cal1.get(Calendar.DAY_OF_MONTH);
        new DatePickerDialog(this, this, year, month, day).show();
    }

    private void showTimePicker() {
        boolean timeNotSet = false;
        String strDueTime = getDueTimeValue();
        if (strDueTime.equals("")) { // getDueTimeValue gives "" when no time is set
            strDueTime = displayTimeFormat.format(new Date());
            timeNotSet = true;
        }

        Date dueTime = new Date();
        try {
            dueTime = displayTimeFormat.parse(strDueTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (dueTime == null) {
            dueTime = new Date();
        }

        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(dueTime);
        // With no time set, the picker proposes the next full hour. At 14:37 it opens at 15:00,
        // and at 23:37 adding an hour rolls over, so HOUR_OF_DAY reads 0 and it opens at 00:00.
        if (timeNotSet) {
            cal1.add(Calendar.HOUR, 1);
            cal1.set(Calendar.MINUTE, 0);
        }
        int hour = cal1.get(Calendar.HOUR_OF_DAY);
        int min = cal1.get(Calendar.MINUTE);

        // The picker clock style follows the same pref_time_format preference that setDueTimeText
        // uses for the text.
        boolean is24HourFormat =
                ReminderUtils.getStringPreference(this, "pref_time_format", "12")
                        .equals("24");
        new TimePickerDialog(this, this, hour, min, is24HourFormat).show();
    }

    /**
     * Reads every value from the views, writes the row, then rebuilds the alarm. Only the length
     * is checked, so text made only of spaces is saved.
     */
    private void saveTask() {

        String taskTextString = taskText.getText().toString();
        // With empty text nothing is written and the activity stays open.
        if (taskTextString.length() == 0) {
            Toast.makeText(this, getString(R.string.can_not_add_empty_task),
                    Toast.LENGTH_SHORT).show();
        } else {
            // An empty date string is how a missing date is stored. onCreate reads "" back as
            // date_not_set.
            String dueDate = "";
            if (!getDueDateValue().equals(getString(R.string.date_not_set))) {
                dueDate = ReminderUtils.convertToStorageDate(getDueDateValue());
            }

            String dueTime = getDueTimeValue();
            String repeat = getRepeatCode();
            // This local accountId shadows the field. The account saved is resolved from the category
            // name currently shown, not from the id read at load time.
            String accountId = dbHelper.findAccountIdByName(categoryView.getText().toString());
            dbHelper.updateReminder(reminderId, taskTextString, dueDate, dueTime,
                    repeat, completedFlag, accountId);
            // Any existing alarm is cancelled first, so a changed date or a completed task does
            // not leave an old alarm behind.
            ReminderUtils.cancelAlarm(this, reminderId);
            // Schedules only when exact alarms are allowed, the task is not completed and a date
            // is set. With no time, the pref_default_time preference is used, which defaults to
            // "09:00 AM".
            if (canScheduleExactAlarms() && completedFlag.equals("0")) {
                if (!dueDate.equals("")) {
                    if (dueTime.equals("")) {
                        ReminderUtils.scheduleAlarm(this, dueDate,
                                ReminderUtils.getStringPreference(this, "pref_default_time",
                                                "09:00 AM"),
                                reminderId);
                    } else {
                        ReminderUtils.scheduleAlarm(this, dueDate, dueTime, reminderId);
                    }
                }
            }

            // A task completed on this screen is passed to ReminderUtils.saveAndScheduleReminder
            // with its original created timestamp instead of the branch above. One completed
            // before keeps its completion time.
            if (!completedFlag.equals("0") && !completedFlag.equals(storedCompletedFlag)) {
                ReminderUtils.saveAndScheduleReminder(this, taskTextString, dueDate, dueTime,
                        reminderId, repeat, accountId, true, createdTimestamp);
            }
            // Runs after both the update and any completion handling, so the backup and widgets
            // reflect the saved state.
            ReminderUtils.backupDatabaseIfNeeded(this);
            ReminderUtils.updateWidgets(this);
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * "0" shows the empty checkbox and hides the completed-on line. Any other flag must be numeric
     * milliseconds, because it goes through Long.parseLong to build the completed-on text.
     */
    private void updateCompletedView() {

        if (completedFlag.equals("0")) {
            completedImage.setImageResource(R.drawable.ic_checkbox);
            completedTagView.setText(getString(R.string.task_completed_que));
            completedOnView.setVisibility(View.GONE);
        } else {
            completedImage.setImageResource(R.drawable.ic_checkbox_completed);
            completedTagView.setText(getString(R.string.strCompletedOn));
            completedOnView.setText(ReminderUtils.getFormattedDateTime(this,
                    Long.parseLong(completedFlag)));
            completedOnView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The input must parse with displayDateFormat, otherwise a RuntimeException wrapping the
     * ParseException is thrown. The result is the label from ReminderUtils.getDateLabel, so it may
     * be a relative word rather than a date.
     */
    private String formatDateForDisplay(String date) {

        Date originalDate;
        try {
            originalDate = displayDateFormat.parse(date);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        if (originalDate == null) {
            originalDate = new Date();
        }

        return ReminderUtils.getDateLabel(this, originalDate.getTime());
    }

    /**
     * Must run before setContentView in onCreate, so the inflated views pick up the chosen theme.
     * In dark mode the dark theme wins unless pref_apply_this_theme_to_dark_mode is true. Stored
     * values outside 0 to 24 match no branch and set no theme here.
     */
    private void applyThemeFromPrefs() {

        if (!ReminderUtils.getBooleanPreference(this,
                "pref_apply_this_theme_to_dark_mode", false) &&
                ReminderUtils.isDarkMode(this)) {
            setTheme(R.style.AppThemeForAllDarkTheme);
        } else {
            int storedValue = ReminderUtils.getIntPreference(this,
                    "pref_selected_app_number", 0);
            if (storedValue == 0) {
                setTheme(R.style.AppThemeForAll);
            }
            if (storedValue == 1) {
                setTheme(R.style.AppThemeForAll1);
            }
            if (storedValue == 2) {
                setTheme(R.style.AppThemeForAll2);
            }
            if (storedValue == 3) {
                setTheme(R.style.AppThemeForAll3);
            }
            if (storedValue == 4) {
                setTheme(R.style.AppThemeForAll4);
            }
            if (storedValue == 5) {
                setTheme(R.style.AppThemeForAll5);
            }
            if (storedValue == 6) {
                setTheme(R.style.AppThemeForAll6);
            }
            if (storedValue == 7) {
                setTheme(R.style.AppThemeForAll7);
            }
            if (storedValue == 8) {
                setTheme(R.style.AppThemeForAll8);
            }
            if (storedValue == 9) {
                setTheme(R.style.AppThemeForAll9);
            }
            if (storedValue == 10) {
                setTheme(R.style.AppThemeForAll10);
            }
            if (storedValue == 11) {
                setTheme(R.style.AppThemeForAll11);
            }
            if (storedValue == 12) {
                setTheme(R.style.AppThemeForAll12);
            }
            if (storedValue == 13) {
                setTheme(R.style.AppThemeForAll13);
            }
            if (storedValue == 14) {
                setTheme(R.style.AppThemeForAll14);
            }
            if (storedValue == 15) {
                setTheme(R.style.AppThemeForAll15);
            }
            if (storedValue == 16) {
                setTheme(R.style.AppThemeForAll16);
            }
            if (storedValue == 17) {
                setTheme(R.style.AppThemeForAll17);
            }
            if (storedValue == 18) {
                setTheme(R.style.AppThemeForAll18);
            }
            if (storedValue == 19) {
                setTheme(R.style.AppThemeForAll19);
            }
            if (storedValue == 20) {
                setTheme(R.style.AppThemeForAll20);
            }
            if (storedValue == 21) {
                setTheme(R.style.AppThemeForAll21);
            }
            if (storedValue == 22) {
                setTheme(R.style.AppThemeForAll22);
            }
            if (storedValue == 23) {
                setTheme(R.style.AppThemeForAll23);
            }
            if (storedValue == 24) {
                setTheme(R.style.AppThemeForAll24);
            }
        }
    }

    /**
     * Reverses getRepeatCode. Codes "1" to "5" map to their labels, and "0" or any unknown code
     * shows repeat_never. For example, "3" shows repeat_everymonth.
     */
    private void setRepeatText(String repeatCode) {

        int resourceId;
        switch (repeatCode) {
            case "1":
                resourceId = R.string.repeat_everyday;
                break;
            case "2":
                resourceId = R.string.repeat_week;
                break;
            case "3":
                resourceId = R.string.repeat_everymonth;
                break;
            case "4":
                resourceId = R.string.repeat_everyyear;
                break;
            case "5":
                resourceId = R.string.repeat_last_day_of_every_month;
                break;
            default:
                resourceId = R.string.repeat_never;
                break;
        }
        repeatView.setText(getString(resourceId));
    }

    /**
     * Resets the remove icons and time clickability first, so each branch starts from the same
     * state. The branch is then chosen by comparing the repeat label text with each localized
     * string.
     */
    private void updateRepeatViews() {

        dueDateRemoveImage.setVisibility(View.GONE);
        dueTimeRemoveImage.setVisibility(View.GONE);
        dueTimeView.setEnabled(true);
        dueTimeView.setClickable(true);
        if (repeatView.getText().toString().equals(
                getString(R.string.repeat_last_day_of_every_month))) {
            // For last-day-of-month repeats the time cannot be picked. The date text is cleared to
            // "" rather than date_not_set, and the default time preference is shown.
            dueTimeView.setEnabled(false);
            dueTimeView.setClickable(false);
            dueDateView.setText("");
            setDueTimeText(ReminderUtils
                    .getStringPreference(this, "pref_default_time", "09:00 AM"));
        } else if (repeatView.getText().toString().equals(getString(R.string.repeat_everyday)) ||
                repeatView.getText().toString().equals(getString(R.string.repeat_week)) ||
                repeatView.getText().toString().equals(getString(R.string.repeat_everymonth)) ||
                repeatView.getText().toString().equals(getString(R.string.repeat_everyyear))) {
            // getDueDateValue returns date_not_set unchanged, so this comparison still works after
            // relative labels are resolved. A recurring task gets today's date and the current
            // time if either is missing.
            if (getDueDateValue().equals(getString(R.string.date_not_set))) {
                dueDateView.setText(formatDateForDisplay(getCurrentDate()));
            }
            if (dueTimeView.getText().toString().equals(getString(R.string.time_not_set))) {
                setDueTimeText(getCurrentTime());
            }
            // The remove icons stay hidden for recurring repeats, so the date and time cannot be
            // cleared while a repeat is chosen.
            dueDateRemoveImage.setVisibility(View.GONE);
            dueTimeRemoveImage.setVisibility(View.GONE);
            showRepeatInfoDialog();
        } else if (repeatView.getText().toString().equals(getString(R.string.repeat_never))) {
            // Only the never-repeat label brings the remove icons back.
            dueDateRemoveImage.setVisibility(View.VISIBLE);
            dueTimeRemoveImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In 24-hour mode the text is passed through convertToStorageTime before it is shown.
     * getDueTimeValue undoes this step, so both modes hand the same kind of value to saveTask.
     */
    private void setDueTimeText(String time) {
        String displayTime = time;
        if (ReminderUtils.getStringPreference(this, "pref_time_format", "12")
                .equals("24")) {
            displayTime = ReminderUtils.convertToStorageTime(time);
        }
        dueTimeView.setText(displayTime);
    }

    /**
     * The banner view is made visible only once an ad has loaded. adView is kept in a field so
     * onPause, onResume and onDestroy can forward to it.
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

    /**
     * A loaded interstitial is shown right away through showInterstitialAd. A failed load is
     * logged and the field is cleared.
     */
    private void loadInterstitialAd() {

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,
                getString(R.string.ads_interstitial_id), adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i("ADS_INTERSTITIAL", loadAdError.getMessage());
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        showInterstitialAd();
                    }
                });
    }

    /**
     * The field is cleared once the ad has been shown, so the same ad object is not shown a second
     * time.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    interstitialAd = null;
                }
            });
        }
    }

    private void showRepeatInfoDialog() {
        // The preference defaults to true, so the note appears until the user picks never show
        // again. OK has a null listener and just closes the dialog.
        if (ReminderUtils.getBooleanPreference(this,
                "pref_repeat_task_info", true)) {
            androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.strNote));
            builder.setMessage(getString(R.string.strNoteRepeatTaskDescription));
            builder.setPositiveButton(getString(R.string.strNeverShowMeAgain),
                    this::onNeverShowRepeatInfo);
            builder.setNegativeButton(getString(R.string.ok), null);
            builder.create().show();
        }
    }

    /**
     * The toolbar up arrow also ends up here through onOptionsItemSelected. Save goes through
     * saveTask, which still rejects empty text.
     */
    @Override
    public void onBackPressed() {
        if (hasUnsavedChanges) {
            final androidx.appcompat.app.AlertDialog confirmDialog =
                    new androidx.appcompat.app.AlertDialog.Builder(this)
                    .create();
            confirmDialog.setMessage(getString(R.string.strSaveYourChangesOrDiscardThem));
            confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.label_dialog_save),
                    this::onSaveConfirmed);
            confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.strDiscard),
                    this::onDiscardConfirmed);
            confirmDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                    getString(R.string.strCancel),
                    (dialog, which) -> dismissDialog(confirmDialog, dialog, which));
            confirmDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the clicked view. onCreate registers this listener on each of
        // these ids.
        switch (v.getId()) {

// Handle due date view click.
            case R.id.layDueDate:
                showDatePicker();
                break;

// Handle due time view click.
            case R.id.layDueTime:
                // A time can only be picked after a date is set. This matches saveTask, which
                // schedules nothing without a date.
                if (getDueDateValue().equals(getString(R.string.date_not_set))) {
                    Toast.makeText(this, getString(R.string.strPleaseSetDueDateFirst),
                            Toast.LENGTH_SHORT).show();
                } else {
                    showTimePicker();
                }
                break;

// Handle remove due date image click.
            case R.id.imageViewDueDateRemove:
                // Setting the not-set label is what clears the value. getDueDateValue passes it
                // through and saveTask stores "" for it.
                dueDateView.setText(getString(R.string.date_not_set));
                hasUnsavedChanges = true;
                break;

// Handle remove due time image click.
            case R.id.imageViewDueTimeRemove:
                // getDueTimeValue turns this label into "", so the save stores no time and the
                // alarm falls back to the default time.
                dueTimeView.setText(getString(R.string.time_not_set));
                hasUnsavedChanges = true;
                break;

// Handle category view click.
            case R.id.layCategory:
                ContextThemeWrapper wrapper = new
                        ContextThemeWrapper(this,
                        R.style.popupMenuStyle);
                PopupMenu menuBuilder =
                        new PopupMenu(wrapper, categoryView);

                // Items are added with titles only. onCategorySelected copies the chosen title
                // into categoryView, which saveTask resolves back to an account id by name.
                for (String name : accountNames) {
                    menuBuilder.getMenu().add(name);
                }

                menuBuilder.setOnMenuItemClickListener(this::onCategorySelected);
                menuBuilder.show();
                break;

// Handle repeat view click.
            case R.id.layRepeat:
                // These labels must match the strings getRepeatCode compares against, otherwise a
                // choice would save as "0".
                String[] repeatArray = {getString(R.string.repeat_never),
                        getString(R.string.repeat_everyday),
                        getString(R.string.repeat_week),
                        getString(R.string.repeat_everymonth),
                        getString(R.string.repeat_everyyear)};
                ContextThemeWrapper wrapper1 = new
                        ContextThemeWrapper(this, R.style.popupMenuStyle);
                PopupMenu menuBuilder1 =
                        new PopupMenu(wrapper1, repeatView);

                for (String repeat : repeatArray) {
                    menuBuilder1.getMenu().add(repeat);
                }

                menuBuilder1.setOnMenuItemClickListener(this::onRepeatSelected);
                menuBuilder1.show();
                break;

// Handle task completed image click.
            case R.id.imageViewTaskCompleted:
                // Marking stores the current time in milliseconds, and unmarking stores "0".
                // saveTask compares the result with storedCompletedFlag to see whether the task
                // was completed on this screen.
                if (completedFlag.equals("0")) {
                    completedFlag = String.valueOf(System.currentTimeMillis());
                } else {
                    completedFlag = "0";
                }
                updateCompletedView();
                hasUnsavedChanges = true;
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme color is read once here and later applied to the value text views.
        int color = ReminderUtils
                .getThemeColor(this);
        applyThemeFromPrefs();
        setContentView(R.layout.activity_add_new_task);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.edit_task));

        hasUnsavedChanges = false;
// Initialize the database helper.
        dbHelper = new ReminderDatabase(this);

// Get view references from the layout.
        completedTagView = findViewById(R.id.textViewTaskCompletedTag);
        completedOnView = findViewById(R.id.textViewTaskCompleted);
        View completedView = findViewById(R.id.layTaskCompleted);
        completedView.setVisibility(View.VISIBLE);
        View layRepeat = findViewById(R.id.layRepeat);
        View layCategory = findViewById(R.id.layCategory);
        layRepeat.setOnClickListener(this);
        layCategory.setOnClickListener(this);
        repeatView = findViewById(R.id.textViewRepeat);
        categoryView = findViewById(R.id.textViewCategory);
        ImageView dueDateImage = findViewById(R.id.imageViewDueDate);
        ImageView dueTimeImage = findViewById(R.id.imageViewDueTime);
        ImageView repeatImage = findViewById(R.id.imageViewRepeat);
        ImageView categoryImage = findViewById(R.id.imageViewCategory);
        completedImage = findViewById(R.id.imageViewTaskCompleted);
        completedImage.setOnClickListener(this);
        repeatImage.setColorFilter(ContextCompat.getColor(this, R.color.textColorSemiDark));
        categoryImage.setColorFilter(ContextCompat.getColor(this, R.color.textColorSemiDark));
        dueDateImage.setColorFilter(ContextCompat.getColor(this, R.color.textColorSemiDark));
        dueTimeImage.setColorFilter(ContextCompat.getColor(this, R.color.textColorSemiDark));
        completedImage.setColorFilter(ContextCompat.getColor(this, R.color.textColorSemiDark));
        View layDueDate = findViewById(R.id.layDueDate);
        View layDueTime = findViewById(R.id.layDueTime);
        layDueDate.setOnClickListener(this);
        layDueTime.setOnClickListener(this);
        this.dueDateView = findViewById(R.id.textViewDueDate);
        // Today's date and the current time are defaults. They are overwritten below when a
        // reminder row is found, and stay as they are when there are no extras or no row.
        this.dueDateView.setText(formatDateForDisplay(getCurrentDate()));
        dueTimeView = findViewById(R.id.textViewDueTime);
        dueTimeView.setText(getCurrentTime());
        TextView lastModifiedView = findViewById(R.id.textViewLastModified);
        ImageView repeatArrow = findViewById(R.id.imageViewArrowRepeat);
        ImageView categoryArrow = findViewById(R.id.imageViewArrowCategory);
        repeatArrow.setColorFilter(ContextCompat.getColor(this, R.color.textColorSemiDark));
        categoryArrow.setColorFilter(ContextCompat.getColor(this, R.color.textColorSemiDark));
        dueDateRemoveImage = findViewById(R.id.imageViewDueDateRemove);
        dueTimeRemoveImage = findViewById(R.id.imageViewDueTimeRemove);
        dueDateRemoveImage.setColorFilter(ContextCompat
                .getColor(this, R.color.textColorSemiDark));
        dueTimeRemoveImage.setColorFilter(ContextCompat
                .getColor(this, R.color.textColorSemiDark));
        dueDateRemoveImage.setOnClickListener(this);
        dueTimeRemoveImage.setOnClickListener(this);
        taskText = findViewById(R.id.editTextTask);

// Adapt views to color set in the Theme.
        completedOnView.setTextColor(color);
        this.dueDateView.setTextColor(color);
        dueTimeView.setTextColor(color);
        repeatView.setTextColor(color);
        categoryView.setTextColor(color);

// Read the reminder id passed in the intent extras.
        Bundle extras = getIntent().getExtras();
        // Without extras, reminderId stays null and the screen keeps its default values.
        if (extras != null) {
            reminderId = extras.getString("REMINDER_ID");

// Use the id to get the corresponding reminder row from the database.
            Cursor reminderData = dbHelper.queryReminderById(reminderId);
            if (reminderData != null) {
                if (reminderData.moveToFirst()) {
                    // Each row overwrites the same fields, so with more than one row the last one
                    // wins.
                    do {
                        String task = reminderData.getString(reminderData
                                .getColumnIndexOrThrow("Reminder_Text"));
                        String repeatCode = reminderData.getString(reminderData
                                .getColumnIndexOrThrow("Reminder_Repeat_Type"));
                        String dueDate = reminderData.getString(reminderData
                                .getColumnIndexOrThrow("Reminder_Date"));
                        String dueTime = reminderData.getString(reminderData
                                .getColumnIndexOrThrow("Reminder_Time"));
                        accountId = reminderData.getString(reminderData
                                .getColumnIndexOrThrow("Reminder_Account_Id"));
                        createdTimestamp = reminderData.getString(reminderData
                                .getColumnIndexOrThrow("Reminder_Created_Timestamp"));
                        completedFlag = reminderData.getString(reminderData
                                .getColumnIndexOrThrow("Reminder_Completed_Flag"));
                        // A snapshot of the loaded completion state, kept for saveTask to compare
                        // against after the checkbox may have been toggled.
                        storedCompletedFlag = completedFlag;
                        String modifiedTimestamp = reminderData.getString(reminderData
                                .getColumnIndexOrThrow("Reminder_Modified_Timestamp"));
                        updateCompletedView();

// Populate the views with the stored reminder values.
                        taskText.setText(task);
                        // A stored empty string means no date. Otherwise the stored date is
                        // converted to display form and then to a label, which may be a relative
                        // word such as today.
                        if (!dueDate.equals("")) {
                            this.dueDateView.setText(formatDateForDisplay(
                                    ReminderUtils.convertToDisplayDate(dueDate)));
                        } else {
                            this.dueDateView.setText(getString(R.string.date_not_set));
                        }
                        if (!dueTime.equals("")) {
                            setDueTimeText(dueTime);
                        } else {
                            dueTimeView.setText(getString(R.string.time_not_set));
                        }
                        setRepeatText(repeatCode);
                        lastModifiedView.setVisibility(View.VISIBLE);
                        // The modified timestamp must be numeric milliseconds, because it goes
                        // through Long.parseLong.
                        lastModifiedView.setText(
                                getString(R.string.strLastModified).concat(": ")
                                        .concat(ReminderUtils.getShortDateLabel(this,
                                                Long.parseLong(modifiedTimestamp))));
                    } while (reminderData.moveToNext());
                }
                reminderData.close();
            }
        }
        // Attached after the stored text is loaded by setText, so filling the field does not count
        // as an unsaved change.
        taskText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                hasUnsavedChanges = true;
            }
        });

        // Both lists are rebuilt from the same cursor rows in the same order, which keeps them
        // index-aligned.
        accountIds = new ArrayList<>();
        accountNames = new ArrayList<>();
        Cursor accountsData = dbHelper.queryAccounts();
        if (accountsData != null) {
            if (accountsData.moveToFirst()) {
                do {
                    String accountIdData = accountsData.getString(accountsData
                            .getColumnIndexOrThrow("Account_Id"));
                    String accountNameData = accountsData.getString(accountsData
                            .getColumnIndexOrThrow("Account_Name"));
                    accountIds.add(accountIdData);
                    accountNames.add(accountNameData);
                } while (accountsData.moveToNext());
            }
            accountsData.close();
        }
        // An account id not found in accountIds falls back to the first account name.
        try {
            int position = accountIds.indexOf(accountId);
            if (position > -1) {
                categoryView.setText(accountNames.get(position));
            } else {
                categoryView.setText(accountNames.get(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
            categoryView.setText(accountNames.get(0));
        }

        // Ads load only with a network connection and when the pro purchase preference is still
        // "false".
        if (ReminderUtils.isNetworkConnected(this) &&
                ReminderUtils.getStringPreference(this, "pref_pro_app_purchased", "false")
                        .equals("false")) {
            loadBannerAd();
            // The counter makes every third opening load an interstitial. With the counter at 0 it
            // becomes 1, then 2, and on the next opening it reads 2, resets to 0 and loads the ad.
            if (ReminderUtils
                    .getIntPreference(this, "pref_ads_add_transaction_activity",
                            0) >= 2) {
                ReminderUtils
                        .setIntPreference(this, "pref_ads_add_transaction_activity",
                                0);
                loadInterstitialAd();
            } else {
                ReminderUtils.setIntPreference(this, "pref_ads_add_transaction_activity",
                        ReminderUtils.getIntPreference(this, "pref_ads_add_transaction_activity",
                                0) + 1);
            }
        }
        // Last in onCreate, after the views are filled, so the permission dialog opens over the
        // finished screen.
        showExactAlarmPermissionDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu provides the save item (itemAddTask) and the delete item handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.add_delete_task, menu);
        return true;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month,
                          int day) {
        // The picker month counts from zero, so 1 is added. A month of 2 and a day of 5 build text
        // ending in "-3-5", without zero padding, before convertToDisplayDate and
        // formatDateForDisplay turn it into a label.
        dueDateView.setText(formatDateForDisplay(ReminderUtils
                .convertToDisplayDate(year + "-" + (month + 1) + "-" + day)));
        hasUnsavedChanges = true;
    }

    @Override
    public void onDestroy() {
        // adView is set only when loadBannerAd ran, so it can be null here.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

// Handle item selection.
        switch (item.getItemId()) {
            // The up arrow behaves like the back button, including the unsaved-changes prompt.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.itemAddTask:
                saveTask();
                return true;
            case R.id.itemDeleteTask:
                showDeleteConfirmation();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // adView is set only when the banner was loaded in onCreate, so it is null-checked before
        // pausing.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumed after super.onResume, the reverse of the order used in onPause.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay,
                          int minute) {
        // The picker values are joined without padding, so 14 and 0 become "14:0". formatTime24
        // normalizes that text, and setDueTimeText then applies the user's time format.
        setDueTimeText(formatTime24(hourOfDay + ":" + minute));
        hasUnsavedChanges = true;
    }
}
