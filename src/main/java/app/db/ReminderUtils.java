/*
 * Static helpers for a reminder app. They read and write one private SharedPreferences file, set
 * and cancel an exact alarm for each reminder, convert and label dates and times, and pick widget
 * and theme colours. saveAndScheduleReminder joins several of them: it updates the reminder
 * through ReminderDatabase, then cancels or sets its AlertReceiver alarm, may start a Drive backup
 * when the stored backup timestamp is not from today, and last refreshes the home-screen widgets
 * and the taskbar service. The reminder id serves as both the intent action and the PendingIntent
 * request code, so scheduleAlarm and cancelAlarm must build matching intents. Dates move between
 * display and storage strings through formats held in AppComponentMarker, while the alarm code
 * parses "yyyy-MM-dd hh:mm a" strings directly.
 */
package app.db;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.format.DateUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.dev.reminder.R;
import com.dev.reminder.utils.AlertReceiver;
import com.dev.reminder.utils.DriveBackupService;
import com.dev.reminder.utils.TaskBarService;
import com.dev.reminder.widget.MyWidgetProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The class has no fields; every member is static. The date and time formats it uses come from
 * AppComponentMarker, which it implements.
 */
@SuppressWarnings("WeakerAccess")
public class ReminderUtils implements AppComponentMarker {

    /**
     * Makes the taskbar service follow pref_service_flag, which defaults to off. With the flag on,
     * a foreground instance is stopped before startService is called again. With the flag off, the
     * service is stopped whether or not it runs. The running check uses the class argument, while
     * start and stop both target TaskBarService.
     */
    public static void ensureTaskBarService(Context context, Class<?> service) {
        if (ReminderUtils.getBooleanPreference(context, "pref_service_flag", false)) {
            if (isForegroundServiceRunning(context, service)) {
                context.stopService(new Intent(context, TaskBarService.class));
            }
            context.startService(new Intent(context, TaskBarService.class));
        } else {
            context.stopService(new Intent(context, TaskBarService.class));
        }
    }

    /**
     * Unlike ensureTaskBarService, this leaves a foreground instance running and starts one only
     * when none is found. With the flag off it stops the service.
     */
    @SuppressWarnings("unused")
    public static void restartTaskBarService(Context context, Class<?> service) {
        if (ReminderUtils.getBooleanPreference(context, "pref_service_flag", false)) {
            if (!isForegroundServiceRunning(context, service)) {
                context.startService(new Intent(context, TaskBarService.class));
            }
        } else {
            context.stopService(new Intent(context, TaskBarService.class));
        }
    }

    /**
     * Matches running services by fully qualified class name. It returns true only when the
     * matching entry runs in the foreground, so an instance running in the background gives false.
     * Passing Integer.MAX_VALUE keeps the list size limit from hiding any entry.
     */
    private static boolean isForegroundServiceRunning(Context context, Class<?> cls) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (cls.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Redraws every placed MyWidgetProvider widget by calling its onUpdate directly. It then
     * brings the taskbar service in line with its preference.
     */
    public static void updateWidgets(Context context) {
        ComponentName widget = new ComponentName(context, MyWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widget);
        // When no widgets are placed, onUpdate is skipped.
        if (appWidgetIds.length > 0) {
            new MyWidgetProvider().onUpdate(context, appWidgetManager, appWidgetIds);
        }
        // This runs even when no widget exists, so every widget refresh also re-checks
        // pref_service_flag.
        ensureTaskBarService(context, TaskBarService.class);
    }

    /**
     * Auto-backup defaults to on, so a missing pref_drive_backup_auto_backup allows the backup.
     * The service is not started again while it already runs in the foreground. ContextCompat
     * picks startForegroundService on platforms that need it and plain startService on older ones.
     */
    @SuppressWarnings("unused")
    public static void startDriveBackup(Context context) {
        boolean canBackup = ReminderUtils.getBooleanPreference(context, "pref_drive_backup_auto_backup", true);
        if (canBackup && !isServiceRunningInForeground(context, DriveBackupService.class)) {
            ContextCompat.startForegroundService(context, new Intent(context, DriveBackupService.class));
        }
    }

    /**
     * The default "0" parses to the epoch, which is never today, so a backup is tried when no
     * timestamp has been stored. Long.parseLong throws NumberFormatException if the stored value
     * is not a whole number.
     */
    public static void backupDatabaseIfNeeded(Context context) {
        String val = getStringPreference(context, "pref_drive_database_backup_timestamp", "0");
        if (!DateUtils.isToday(Long.parseLong(val))) {
            startDriveBackup(context);
        }
    }

    /**
     * Public form of the foreground check: it returns true only for a matching service that runs
     * in the foreground.
     */
    public static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shows a message with a single OK button, set as the negative button. Its handler does
     * nothing, and the dialog closes on tap by AlertDialog's default. The context must be able to
     * show a dialog, such as an activity.
     */
    public static void showNoticeDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setNegativeButton(android.R.string.ok, ReminderUtils::onInfoOkClick)
                .show();
    }

    private static void onInfoOkClick(DialogInterface dialog, int which) {
        // Do nothing.
    }

    /**
     * Behaves the same as showNoticeDialog, with its own no-op handler.
     */
    public static void showMessageDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setNegativeButton(android.R.string.ok, ReminderUtils::onAlertOkClick)
                .show();
    }

    private static void onAlertOkClick(DialogInterface dialog, int which) {
        // Do nothing.
    }

    /**
     * Sets up a default account the first time it runs. It then points the selected account, each
     * placed widget and every stored reminder at that account.
     */
    public static void initializeAccount(Context context) {
        String initialized = ReminderUtils.getStringPreference(context, "pref_account_initialization", "");
        // The flag is written before any database work. The body therefore runs at most once per
        // preferences file, even when accounts already exist, the cursor is null or a later step
        // throws.
        if (initialized.equals("")) {
            ReminderUtils.setStringPreference(context, "pref_account_initialization", "done");

            String accountName = "Personal";
            ReminderDatabase database = new ReminderDatabase(context);
            Cursor cursor = database.queryAccounts();
            // Only an empty account table leads to creating "Personal". In every other case the
            // method just closes the cursor and the database.
            if (cursor != null && cursor.getCount() == 0) {
                database.insertAccount(accountName);

                // The new account's id is looked up by name, because the result of insertAccount
                // is not used.
                String accountId = database.findAccountIdByName(accountName);
                ReminderUtils.setStringPreference(context, "pref_selected_account_id", accountId);

                AppWidgetManager manager = AppWidgetManager.getInstance(context.getApplicationContext());
                ComponentName widget = new ComponentName(context, MyWidgetProvider.class);
                int[] appWidgetIds = manager.getAppWidgetIds(widget);
                for (int appWidgetId : appWidgetIds) {
                    ReminderUtils.setStringPreference(context, appWidgetId + "pref_widget_account_id", accountId);
                    ReminderUtils.setStringPreference(context, appWidgetId + "pref_widget_account_todo_type",
                            "Pending");
                }

                String timeOrder = "ASC";
                // Every reminder the query returns is moved to the new account.
                // getColumnIndexOrThrow throws IllegalArgumentException if the "Reminder_Id"
                // column is absent.
                Cursor reminderCursor = database.queryRemindersByDateTime(timeOrder);
                if (reminderCursor != null && reminderCursor.moveToFirst()) {
                    do {
                        String id = reminderCursor.getString(reminderCursor.getColumnIndexOrThrow("Reminder_Id"));
                        database.updateReminderAccount(id, accountId);
                    } while (reminderCursor.moveToNext());
                }
                if (reminderCursor != null) reminderCursor.close();
                // The widgets are redrawn so they show the account they were just assigned.
                if (appWidgetIds.length > 0) {
                    new MyWidgetProvider().onUpdate(context, manager, appWidgetIds);
                }
            }
            if (cursor != null) cursor.close();
            database.close();
        }
    }

    /**
     * Returns true only when the connectivity service exists and its active network reports it is
     * connected. With no active network it returns false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                isConnected = true;
            }
        }
        return isConnected;
    }

    /**
     * The mask keeps only the night-mode bits. Only UI_MODE_NIGHT_YES gives true; UI_MODE_NIGHT_NO
     * and an undefined mode both give false.
     */
    public static boolean isDarkMode(Context context) {
        int currentNightMode = context.getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;
        boolean darkMode = false;
        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                darkMode = true;
                break;
        }
        return darkMode;
    }

    /**
     * Parses a time in the shared display format and rewrites it as 24-hour "HH:mm". A null parse
     * result is replaced by the current time. A ParseException gives an empty string.
     */
    @SuppressWarnings("unused")
    public static String formatTime24h(String time) {
        try {
            Date date = AppComponentMarker.displayTimeFormat.parse(time);
            if (date == null) date = new Date();

            SimpleDateFormat outFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            return outFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    // Returns "Today", "Yesterday" or "Tomorrow" for such dates, else the given date unchanged.
    public static String getRelativeDate(Context context, String date) {
        // If parsing throws, the method returns an empty string rather than the input. A null
        // parse result counts as now, and so as "Today".
        String relativeDate = date;
        try {
            Date dateTime = AppComponentMarker.displayDateFormat.parse(date);
            if (dateTime == null) dateTime = new Date();
            if (DateUtils.isToday(dateTime.getTime())) {
                relativeDate = context.getString(R.string.today);
            } else {
                // Yesterday and tomorrow are matched on both year and day-of-year, so the test
                // holds across a year end. On the first day of a year, for example, yesterday
                // carries the previous year and its last day number.
                Calendar yesterdayDate = Calendar.getInstance();
                yesterdayDate.add(Calendar.DAY_OF_YEAR, -1);

                Calendar tomorrowDate = Calendar.getInstance();
                tomorrowDate.add(Calendar.DAY_OF_YEAR, +1);

                Calendar inputDateTime = Calendar.getInstance();
                inputDateTime.setTime(dateTime);

                if (yesterdayDate.get(Calendar.YEAR) == inputDateTime.get(Calendar.YEAR) &&
                        yesterdayDate.get(Calendar.DAY_OF_YEAR) == inputDateTime.get(Calendar.DAY_OF_YEAR)) {
                    relativeDate = context.getString(R.string.yesterday);
                } else if (tomorrowDate.get(Calendar.YEAR) == inputDateTime.get(Calendar.YEAR) &&
                        tomorrowDate.get(Calendar.DAY_OF_YEAR) == inputDateTime.get(Calendar.DAY_OF_YEAR)) {
                    relativeDate = context.getString(R.string.tomorrow);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
            relativeDate = "";
        }
        return relativeDate;
    }

    /**
     * All preference helpers share the private file "sharedpreferences". apply() updates the
     * in-memory copy at once and writes to disk in the background, so a later getter sees the new
     * value straight away.
     */
    public static void setStringPreference(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Stored through the same file as the string values. Reading this key back with a getter of
     * another type makes SharedPreferences throw ClassCastException.
     */
    public static void setBooleanPreference(Context context, String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Stored as an int. getIntPreference is the matching getter; reading the key with a getter of
     * another type throws ClassCastException.
     */
    public static void setIntPreference(Context context, String key, int value) {
        SharedPreferences preferences = context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Returns defValue when the key is absent. A key stored as another type makes
     * SharedPreferences throw ClassCastException.
     */
    public static String getStringPreference(Context context, String key, String defValue) {
        SharedPreferences preferences = context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE);
        return preferences.getString(key, defValue);
    }

    @SuppressWarnings("SameParameterValue")
    public static boolean getBooleanPreference(Context context, String key, boolean defValue) {
        SharedPreferences preferences = context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defValue);
    }

    /**
     * Used for the theme number in getThemeColor and getThemeBarColor, where the default 0 selects
     * the default colour.
     */
    public static int getIntPreference(Context context, String key, int defValue) {
        SharedPreferences preferences = context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE);
        return preferences.getInt(key, defValue);
    }

    /**
     * After removal, each getter returns the default its caller passes.
     */
    public static void removePreference(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Tells whether the reminder's moment is at or before now. The date is expected as
     * "yyyy-MM-dd" and the time as "hh:mm a" in English.
     */
    public static boolean isDateTimePast(Context context, String selectedDate, String selectedTime) {
        // A reminder with no date counts as past.
        if (selectedDate.equals("")) return true;

        // A blank time takes the user's pref_default_time, or "09:00 AM" when that preference is
        // unset.
        if (selectedTime.equals("")) {
            String defaultReminderTime = "pref_default_time";
            String defTime = "09:00 AM";
            selectedTime = ReminderUtils.getStringPreference(context, defaultReminderTime, defTime);
        }
        String inputFormat = "yyyy-MM-dd hh:mm a";
        SimpleDateFormat sdfInput = new SimpleDateFormat(inputFormat, Locale.ENGLISH);
        // Starts as now, so if parsing throws, the comparison below uses the current minute. That
        // minute, with seconds cleared, is never later than now, so the result is true.
        Date dateSelected = new Date();
        try {
            dateSelected = sdfInput.parse(selectedDate + " " + selectedTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (dateSelected == null) dateSelected = new Date();

        Calendar selectedDateTime = Calendar.getInstance();
        selectedDateTime.setTimeInMillis(dateSelected.getTime());
        // Seconds and milliseconds are cleared, so a time that falls in the current minute already
        // counts as past.
        selectedDateTime.set(Calendar.SECOND, 0);
        selectedDateTime.set(Calendar.MILLISECOND, 0);

        // A moment equal to now counts as past; only a strictly later moment returns false.
        return !(selectedDateTime.getTimeInMillis() > Calendar.getInstance().getTimeInMillis());
    }

    /**
     * Sets an exact wake-up alarm that fires AlertReceiver at the reminder's date and time, but
     * only when that moment is still ahead.
     */
    public static void scheduleAlarm(Context context, String date, String time, String id) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr != null) {
            // Create an Intent and set the class that will execute when Alarm triggers.
            Intent intentAlarm = new Intent(context, AlertReceiver.class);
            // The extra carries the id to AlertReceiver. The action is also set to the id because
            // PendingIntent matching ignores extras, so without it different reminders could
            // resolve to one PendingIntent.
            intentAlarm.putExtra("REMINDER_ID", id);
            intentAlarm.setAction(id);
            PendingIntent pendingIntent;
            // Integer.parseInt makes the id the request code, so the id must be a decimal integer
            // string or NumberFormatException is thrown. FLAG_IMMUTABLE is used only from API 23
            // onward, and older versions pass 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int flag = PendingIntent.FLAG_IMMUTABLE;
                pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(id), intentAlarm, flag);
            } else {
                pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(id), intentAlarm, 0);
            }

            String inputFormat = "yyyy-MM-dd hh:mm a";
            SimpleDateFormat sdfInput = new SimpleDateFormat(inputFormat, Locale.ENGLISH);
            // With no date, getAdjustedDate picks today if the time is still ahead, otherwise
            // tomorrow.
            if (date.equals("")) {
                date = ReminderUtils.getAdjustedDate(time, 0);
            }
            Date dateSelected = new Date();
            try {
                dateSelected = sdfInput.parse(date + " " + time);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // A null parse result becomes now. After seconds are cleared, that moment is not in
            // the future, so no alarm is set.
            if (dateSelected == null) dateSelected = new Date();

            Calendar selectedDateTime = Calendar.getInstance();
            selectedDateTime.setTimeInMillis(dateSelected.getTime());
            selectedDateTime.set(Calendar.SECOND, 0);
            selectedDateTime.set(Calendar.MILLISECOND, 0);

            // A past or current moment sets nothing and leaves any earlier alarm for this id as it
            // is.
            if (selectedDateTime.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
                // RTC_WAKEUP on every version, so the alarm wakes a sleeping device at its time.
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP, selectedDateTime.getTimeInMillis(), pendingIntent);
            }
        }
    }

    // Cancels the alarm scheduled for the given reminder id.
    public static void cancelAlarm(Context context, String id) {
        // Rebuilds the intent with the same component, action and request code as scheduleAlarm,
        // so the system finds the same PendingIntent. No extra is needed because extras are not
        // compared. The id must parse as an integer here too.
        PendingIntent pendingIntent;
        Intent alarmIntent = new Intent(context, AlertReceiver.class);
        alarmIntent.setAction(id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flag = PendingIntent.FLAG_IMMUTABLE;
            pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(id), alarmIntent, flag);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(id), alarmIntent, 0);
        }
        // The PendingIntent is cancelled first, then the alarm holding it is removed from
        // AlarmManager.
        pendingIntent.cancel();

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr != null) {
            alarmMgr.cancel(pendingIntent);
        }
    }

    // Returns the date on which the given time next occurs, starting numOfDaysToAdd days from today.
    private static String getAdjustedDate(String selectedTime, int numOfDaysToAdd) {
        // Example: called at 2 PM with "09:00 AM" and 0, today's 9 AM is already past. The method
        // then calls itself with 1 and gets tomorrow's date. That moment lies ahead, so the
        // recursion stops there.
        String inputFormat = "yyyy-MM-dd hh:mm a";
        SimpleDateFormat sdfInput = new SimpleDateFormat(inputFormat, Locale.ENGLISH);
        SimpleDateFormat sdfOutput = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, numOfDaysToAdd);
        String selectedDate = sdfOutput.format(c.getTime());

        try {
            Date dateSelected = sdfInput.parse(selectedDate + " " + selectedTime);
            if (dateSelected != null && dateSelected.getTime() < Calendar.getInstance().getTimeInMillis()) {
                selectedDate = getAdjustedDate(selectedTime, 1);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return selectedDate;
    }

    /**
     * Completes or reopens one reminder, then refreshes its alarm, the backup and the widgets. A
     * repeatType of "0" marks a one-off reminder; other values advance the date through
     * getNextRepeatDate.
     */
    public static void saveAndScheduleReminder(Context context, String text, String date, String time, String id,
                                               String repeatType, String accountId, boolean markCompleted, String createdTimestamp) {

        ReminderDatabase database = new ReminderDatabase(context);

        if (markCompleted) {
            // A one-off reminder is marked completed with the current time in milliseconds, and
            // its alarm is removed.
            if (repeatType.equals("0")) {
                String completionDate = String.valueOf(System.currentTimeMillis());
                database.updateReminderCompleted(id, completionDate);

                ReminderUtils.cancelAlarm(context, id);
            } else {
                // For a repeating reminder, the same row moves to the next date and its completion
                // flag is reset to "0", so it stays open.
                String newDate = ReminderUtils.getNextRepeatDate(date, repeatType);

                database.updateReminderDate(id, newDate, time);
                database.updateReminderCompleted(id, "0");

                String completionDate = String.valueOf(System.currentTimeMillis());
                // A separate row is inserted with the previous date and time and the current
                // milliseconds, so the occurrence just finished is kept alongside the advanced
                // row.
                database.insertReminder(text, date, time, "0", completionDate, accountId, createdTimestamp, "0");

                // The cancel must come before the schedule. Both use the same id and so the same
                // PendingIntent, so cancelling afterwards would remove the new alarm.
                ReminderUtils.cancelAlarm(context, id);
                ReminderUtils.scheduleAlarm(context, newDate, time, id);
            }
        } else {
            database.updateReminderCompleted(id, "0");
            // When a reminder is not being completed, it is reopened and its alarm is set again for
            // its current date and time; a date without a time uses the default reminder time.
            if (time.equals("") && !date.equals("")) time = getStringPreference(context, "pref_default_time", "09:00 AM");
            scheduleAlarm(context.getApplicationContext(), date, time, id);
        }
        // Runs after all database writes. The backup check comes first, then the widgets and the
        // taskbar service are refreshed to show the new state.
        backupDatabaseIfNeeded(context);
        updateWidgets(context);
    }

    /**
     * Picks the dark divider resource when isDarkColor judges the widget's theme colour dark, and
     * the light one otherwise.
     */
    public static int getDividerColor(Context context, int widgetThemeColor) {
        boolean isDarkColor = ReminderUtils.isDarkColor(widgetThemeColor);
        int dividerResId = R.color.dividerColorWidgetLight;
        if (isDarkColor) {
            dividerResId = R.color.dividerColorWidgetDark;
        }
        return ContextCompat.getColor(context, dividerResId);
    }

    /**
     * alpha is one of the percentage steps known to alphaToHex; any other value gives full
     * opacity. The returned int is the ARGB colour parsed back by Color.parseColor.
     */
    public static int applyAlpha(int color, int alpha) {
        String alphaHex = ReminderUtils.alphaToHex(alpha);
        // The mask drops the colour's own alpha, leaving six hex digits. For example, 0xFF336699
        // with alpha 50 becomes "#80336699".
        String colorStr = String.format("#%06X", (0xFFFFFF & color));
        colorStr = colorStr.replace("#", "");
        String applied = "#" + alphaHex + colorStr;
        return Color.parseColor(applied);
    }

    /**
     * Judges a colour dark when its weighted brightness is at most half.
     */
    public static boolean isDarkColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Luminance runs from 0 to 1. Pure red (255, 0, 0) gives 0.299, so 1 - 0.299 = 0.701 is
        // not below 0.5 and the colour counts as dark. Grey (128, 128, 128) gives about 0.502, so
        // the difference 0.498 is below 0.5 and the colour counts as light.
        double luminance = (0.299 * red + 0.587 * green + 0.114 * blue) / 255;
        return !(1 - luminance < 0.5);
    }

    /**
     * Maps opacity percentages in steps of 5 from 0 to 100 to two hex digits. Any other value,
     * such as 42 or 150, falls back to "FF", which is fully opaque.
     */
    public static String alphaToHex(int alpha) {
        String hex = "FF";
        if (alpha == 100) {
            hex = "FF";
        } else if (alpha == 95) {
            hex = "F2";
        } else if (alpha == 90) {
            hex = "E6";
        } else if (alpha == 85) {
            hex = "D9";
        } else if (alpha == 80) {
            hex = "CC";
        } else if (alpha == 75) {
            hex = "BF";
        } else if (alpha == 70) {
            hex = "B3";
        } else if (alpha == 65) {
            hex = "A6";
        } else if (alpha == 60) {
            hex = "99";
        } else if (alpha == 55) {
            hex = "8C";
        } else if (alpha == 50) {
            hex = "80";
        } else if (alpha == 45) {
            hex = "73";
        } else if (alpha == 40) {
            hex = "66";
        } else if (alpha == 35) {
            hex = "59";
        } else if (alpha == 30) {
            hex = "4D";
        } else if (alpha == 25) {
            hex = "40";
        } else if (alpha == 20) {
            hex = "33";
        } else if (alpha == 15) {
            hex = "26";
        } else if (alpha == 10) {
            hex = "1A";
        } else if (alpha == 5) {
            hex = "0D";
        } else if (alpha == 0) {
            hex = "00";
        }
        return hex;
    }

    // Calculates date for reminder auto-scheduling
    private static String getNextRepeatDate(String presentDate, String selectedOption) {

        // Option "1" adds a day, "2" a week, "3" a month and "4" a year. Any other option returns
        // the same date, re-formatted.
        String newDate = presentDate;

        try {
            // If parsing throws, presentDate is returned unchanged. A null parse result instead
            // counts from today.
            Date dateObject = AppComponentMarker.storageDateFormat.parse(presentDate);
            if (dateObject == null) {
                dateObject = new Date();
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateObject);
            switch (selectedOption) {
                case "1":
                    cal.add(Calendar.DATE, 1);
                    break;
                case "2":
                    cal.add(Calendar.DATE, 7);
                    break;
                case "3":
                    // Calendar.add clamps the day of month, so the 31st plus one month lands on
                    // the last day of a shorter month.
                    cal.add(Calendar.MONTH, 1);
                    break;
                case "4":
                    cal.add(Calendar.YEAR, 1);
                    break;
            }
            newDate = AppComponentMarker.storageDateFormat.format(cal.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return newDate;
    }

    /**
     * Sorts a reminder into a due bucket: "no due date", "overdue", "today", "tomorrow", "this
     * week", "next week", "this month", "next month" or "later", tested in that order.
     */
    public static String getDueDateLabel(Context context, String date, String time) {

        String dueDateText = context.getString(R.string.no_due_date);
        if (!date.equals("")) {
            String dateTimeFormat = "yyyy-MM-dd hh:mm a";
            SimpleDateFormat sdfInput = new SimpleDateFormat(dateTimeFormat, Locale.ENGLISH);
            // A blank time counts as 11:59 PM, so a reminder with only a date becomes overdue only
            // after that minute of its day.
            String defaultTime = "11:59 PM";
            if (time.equals("")) {
                time = defaultTime;
            }
            Date dateObject;
            try {
                dateObject = sdfInput.parse(date + " " + time);
            } catch (ParseException e) {
                e.printStackTrace();
                // An unparseable date or time gets the "no due date" label.
                return dueDateText;
            }
            if (dateObject == null) dateObject = new Date();

            Calendar today = Calendar.getInstance();
            Calendar dueDateTime = Calendar.getInstance();
            dueDateTime.setTime(dateObject);

            // The overdue test comes first, so "today" is given only to a time still ahead today,
            // and a due time equal to now is overdue.
            if (dueDateTime.getTimeInMillis() <= today.getTimeInMillis()) {
                dueDateText = context.getString(R.string.overdue);
            } else if (DateUtils.isToday(dueDateTime.getTimeInMillis())) {
                dueDateText = context.getString(R.string.today);
            } else {
                // The week and month tests also require the due year to equal the current year. A
                // due date in the next calendar year therefore falls through to "later" unless it
                // is tomorrow. Week numbers follow the default locale's Calendar rules.
                int weekOfDueDate = dueDateTime.get(Calendar.WEEK_OF_YEAR);
                int monthOfDueDate = dueDateTime.get(Calendar.MONTH);
                int yearOfDueDate = dueDateTime.get(Calendar.YEAR);
                int weekOfTodayDate = today.get(Calendar.WEEK_OF_YEAR);
                Calendar nextWeek = Calendar.getInstance();
                nextWeek.add(Calendar.WEEK_OF_YEAR, 1);
                int weekOfNextWeek = nextWeek.get(Calendar.WEEK_OF_YEAR);
                int monthOfTodayDate = today.get(Calendar.MONTH);
                Calendar nextMonth = Calendar.getInstance();
                nextMonth.add(Calendar.MONTH, 1);
                int monthOfNextMonth = nextMonth.get(Calendar.MONTH);

                int year = today.get(Calendar.YEAR);

                Calendar tomorrowDate = Calendar.getInstance();
                tomorrowDate.add(Calendar.DAY_OF_YEAR, 1);
                int yearTomorrow = tomorrowDate.get(Calendar.YEAR);
                int monthTomorrow = tomorrowDate.get(Calendar.MONTH);
                int dayTomorrow = tomorrowDate.get(Calendar.DAY_OF_MONTH);
                int yearDueDate = dueDateTime.get(Calendar.YEAR);
                int monthDueDate = dueDateTime.get(Calendar.MONTH);
                int dayDueDate = dueDateTime.get(Calendar.DAY_OF_MONTH);

                // Tomorrow is matched on year, month and day of month, so the test also holds
                // across month and year ends.
                if ((yearTomorrow == yearDueDate) && (monthTomorrow == monthDueDate) && (dayTomorrow == dayDueDate)) {
                    dueDateText = context.getString(R.string.tomorrow);
                } else if ((weekOfTodayDate == weekOfDueDate) && (year == yearOfDueDate)) {
                    dueDateText = context.getString(R.string.this_week);
                } else if ((weekOfDueDate == weekOfNextWeek) && (year == yearOfDueDate)) {
                    dueDateText = context.getString(R.string.next_week);
                } else if ((monthOfTodayDate == monthOfDueDate) && (year == yearOfDueDate)) {
                    dueDateText = context.getString(R.string.this_month);
                } else if ((monthOfDueDate == monthOfNextMonth) && (year == yearOfDueDate)) {
                    dueDateText = context.getString(R.string.next_month);
                } else {
                    dueDateText = context.getString(R.string.later);
                }
            }
        }
        return dueDateText;
    }

    /**
     * Turns a display-format date into storage format. Any exception or a null parse result is
     * replaced by today's date, so the method always returns a formatted date.
     */
    public static String convertToStorageDate(String date) {
        Date dateStored;
        try {
            dateStored = AppComponentMarker.displayDateFormat.parse(date);
        } catch (Exception e) {
            dateStored = null;
            e.printStackTrace();
        }
        if (dateStored == null) dateStored = new Date();

        return AppComponentMarker.storageDateFormat.format(dateStored);
    }

    /**
     * The reverse of convertToStorageDate, with the same fallback to today on failure.
     */
    public static String convertToDisplayDate(String date) {
        Date dateStored;
        try {
            dateStored = AppComponentMarker.storageDateFormat.parse(date);
        } catch (Exception e) {
            dateStored = null;
            e.printStackTrace();
        }
        if (dateStored == null) dateStored = new Date();

        return AppComponentMarker.displayDateFormat.format(dateStored);
    }

    /**
     * Formats a moment as "Today", "Yesterday" or "Tomorrow" plus the time, or as a full
     * weekday-date-time string otherwise.
     */
    public static String getFormattedDateTime(Context context, long timeInMillis) {
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy, hh:mm a", Locale.ENGLISH);
        SimpleDateFormat formatterTime = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

        // Only the stored value "24" switches both patterns to 24-hour time. The default "12", and
        // any other value, keep hh:mm a.
        if (getStringPreference(context, "pref_time_format", "12").equals("24")) {
            formatter = new SimpleDateFormat("EEE, d MMM yyyy, HH:mm", Locale.ENGLISH);
            formatterTime = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        }

        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(new Date(timeInMillis));

        Calendar today = Calendar.getInstance();

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);

        // Days are matched on year and day-of-year, which also holds across a year end.
        if ((dateCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)) &&
                (dateCalendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))) {
            return context.getString(R.string.today) + ", " + formatterTime.format(new Date(timeInMillis));

        } else if ((dateCalendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)) &&
                (dateCalendar.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR))) {
            return context.getString(R.string.yesterday) + ", " + formatterTime.format(new Date(timeInMillis));
        } else if ((dateCalendar.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR)) &&
                (dateCalendar.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR))) {
            return context.getString(R.string.tomorrow) + ", " + formatterTime.format(new Date(timeInMillis));
        } else {
            return formatter.format(new Date(timeInMillis));
        }
    }

    /**
     * Minutes 0 to 15 move to :15 and 16 to 30 to :30. Minutes 31 to 45 move to :45, and 46 to 59
     * move to the next hour's :00. For example, 10:15 stays 10:15 and 23:50 rolls over to 00:00 of
     * the next day. Seconds and milliseconds keep their current values.
     */
    public static long getNextQuarterHourMillis() {
        Calendar calendar = Calendar.getInstance();
        int minutes = calendar.get(Calendar.MINUTE);
        if (minutes > 15) {
            if (minutes > 30) {
                if (minutes > 45) {
                    calendar.add(Calendar.HOUR_OF_DAY, 1);
                    calendar.set(Calendar.MINUTE, 0);
                } else { // add last quarter
                    calendar.set(Calendar.MINUTE, 45);
                }
            } else { // add third quarter
                calendar.set(Calendar.MINUTE, 30);
            }
        } else { // add second quarter
            calendar.set(Calendar.MINUTE, 15);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Gives "Today", "Yesterday" or "Tomorrow" for those days and the shared display date format
     * for any other day.
     */
    public static String getDateLabel(Context mContext, long timeInMillis) {
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(new Date(timeInMillis));

        Calendar today = Calendar.getInstance();

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);

        if ((dateCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)) &&
                (dateCalendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))) {
            return mContext.getString(R.string.today);
        } else if ((dateCalendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)) &&
                (dateCalendar.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR))) {
            return mContext.getString(R.string.yesterday);
        } else if ((dateCalendar.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR)) &&
                (dateCalendar.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR))) {
            return mContext.getString(R.string.tomorrow);
        } else {
            return AppComponentMarker.displayDateFormat.format(new Date(timeInMillis));
        }
    }

    /**
     * The same as getDateLabel, except that other days use the shared short date format.
     */
    public static String getShortDateLabel(Context mContext, long timeInMillis) {
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(new Date(timeInMillis));

        Calendar today = Calendar.getInstance();

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);

        if ((dateCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)) &&
                (dateCalendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))) {
            return mContext.getString(R.string.today);
        } else if ((dateCalendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)) &&
                (dateCalendar.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR))) {
            return mContext.getString(R.string.yesterday);
        } else if ((dateCalendar.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR)) &&
                (dateCalendar.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR))) {
            return mContext.getString(R.string.tomorrow);
        } else {
            return AppComponentMarker.shortDateFormat.format(new Date(timeInMillis));
        }
    }

    /**
     * Turns a display-format time into storage format. Any exception or a null parse result is
     * replaced by the current time.
     */
    public static String convertToStorageTime(String time) {
        Date dateStored;
        try {
            dateStored = AppComponentMarker.displayTimeFormat.parse(time);
        } catch (Exception e) {
            dateStored = null;
            e.printStackTrace();
        }
        if (dateStored == null) dateStored = new Date();

        return AppComponentMarker.storageTimeFormat.format(dateStored);
    }

    /**
     * The reverse of convertToStorageTime, with the same fallback to the current time.
     */
    public static String convertToDisplayTime(String time) {
        Date dateStored;
        try {
            dateStored = AppComponentMarker.storageTimeFormat.parse(time);
        } catch (Exception e) {
            dateStored = null;
            e.printStackTrace();
        }
        if (dateStored == null) dateStored = new Date();

        return AppComponentMarker.displayTimeFormat.format(dateStored);
    }

    /**
     * Picks the app's primary colour for the selected theme number.
     */
    public static int getThemeColor(Context context) {
        int colorId;
        boolean applyDarkTheme = ReminderUtils.getBooleanPreference(context, "pref_apply_this_theme_to_dark_mode",
                false);
        // The selected theme applies in light mode, or in dark mode when
        // pref_apply_this_theme_to_dark_mode is on. Dark mode without that override uses the
        // default colorPrimary.
        if (applyDarkTheme || !isDarkMode(context)) {
            int selectedTheme = ReminderUtils.getIntPreference(context, "pref_selected_app_number", 0);
            // Theme numbers 1 to 24 map to their own colour. The default 0, and any other number,
            // use colorPrimary.
            colorId = switch (selectedTheme) {
                case 1 -> R.color.colorPrimary1;
                case 2 -> R.color.colorPrimary2;
                case 3 -> R.color.colorPrimary3;
                case 4 -> R.color.colorPrimary4;
                case 5 -> R.color.colorPrimary5;
                case 6 -> R.color.colorPrimary6;
                case 7 -> R.color.colorPrimary7;
                case 8 -> R.color.colorPrimary8;
                case 9 -> R.color.colorPrimary9;
                case 10 -> R.color.colorPrimary10;
                case 11 -> R.color.colorPrimary11;
                case 12 -> R.color.colorPrimary12;
                case 13 -> R.color.colorPrimary13;
                case 14 -> R.color.colorPrimary14;
                case 15 -> R.color.colorPrimary15;
                case 16 -> R.color.colorPrimary16;
                case 17 -> R.color.colorPrimary17;
                case 18 -> R.color.colorPrimary18;
                case 19 -> R.color.colorPrimary19;
                case 20 -> R.color.colorPrimary20;
                case 21 -> R.color.colorPrimary21;
                case 22 -> R.color.colorPrimary22;
                case 23 -> R.color.colorPrimary23;
                case 24 -> R.color.colorPrimary24;
                default -> R.color.colorPrimary;
            };
        } else {
            colorId = R.color.colorPrimary;
        }
        return ContextCompat.getColor(context, colorId);
    }

    /**
     * Uses the same theme-number mapping as getThemeColor. The difference is dark mode without the
     * override, which gives colorPrimaryDarkDarkTheme instead of colorPrimary.
     */
    public static int getThemeBarColor(Context context) {
        int colorId;
        boolean applyDarkTheme = ReminderUtils.getBooleanPreference(context, "pref_apply_this_theme_to_dark_mode",
                false);
        if (applyDarkTheme || !isDarkMode(context)) {
            int selectedTheme = ReminderUtils.getIntPreference(context, "pref_selected_app_number", 0);
            colorId = switch (selectedTheme) {
                case 1 -> R.color.colorPrimary1;
                case 2 -> R.color.colorPrimary2;
                case 3 -> R.color.colorPrimary3;
                case 4 -> R.color.colorPrimary4;
                case 5 -> R.color.colorPrimary5;
                case 6 -> R.color.colorPrimary6;
                case 7 -> R.color.colorPrimary7;
                case 8 -> R.color.colorPrimary8;
                case 9 -> R.color.colorPrimary9;
                case 10 -> R.color.colorPrimary10;
                case 11 -> R.color.colorPrimary11;
                case 12 -> R.color.colorPrimary12;
                case 13 -> R.color.colorPrimary13;
                case 14 -> R.color.colorPrimary14;
                case 15 -> R.color.colorPrimary15;
                case 16 -> R.color.colorPrimary16;
                case 17 -> R.color.colorPrimary17;
                case 18 -> R.color.colorPrimary18;
                case 19 -> R.color.colorPrimary19;
                case 20 -> R.color.colorPrimary20;
                case 21 -> R.color.colorPrimary21;
                case 22 -> R.color.colorPrimary22;
                case 23 -> R.color.colorPrimary23;
                case 24 -> R.color.colorPrimary24;
                default -> R.color.colorPrimary;
            };
        } else {
            colorId = R.color.colorPrimaryDarkDarkTheme;
        }
        return ContextCompat.getColor(context, colorId);
    }
}
