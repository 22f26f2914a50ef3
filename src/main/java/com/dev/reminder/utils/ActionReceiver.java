/*
 * Handles the buttons of a reminder notification, chosen by the intent action. "completed"
 * re-saves the reminder through ReminderUtils.saveAndScheduleReminder and sends a broadcast;
 * "open_task" starts MainActivity; "delete" removes the row and refreshes widgets; "ignore" only
 * logs. The completed and delete paths also call backupDatabaseIfNeeded. Whatever the action, the
 * method then cancels the notification whose id is the reminder id.
 */
package com.dev.reminder.utils;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.dev.reminder.MainActivity;

import app.db.AppComponentMarker;
import app.db.ReminderDatabase;
import app.db.ReminderUtils;

public class ActionReceiver extends BroadcastReceiver implements AppComponentMarker {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Initialize action and reminder ID.
        String action = intent.getAction();
        // May be null; in that case it matters only at the end, where it becomes "0" for the
        // cancel.
        String reminderId = intent.getStringExtra("REMINDER_ID");

        // Check if action is "completed", "ignore", "open_task" or "delete".
        if ("completed".equals(action)) {
            // Save each matching reminder with its current state.
            ReminderDatabase database = new ReminderDatabase(context);

            // These stay empty if no row matches, and then nothing is saved.
            String reminderText = "";
            String repeatType = "";
            String reminderDate = "";
            String reminderTime = "";
            String reminderAccountId = "";
            String completedFlag = "";

            Cursor cursor = database.queryReminderById(reminderId);

            if (cursor != null && cursor.moveToFirst()) {
                do {

                    reminderText = cursor.getString(
                            cursor.getColumnIndexOrThrow("Reminder_Text"));
                    repeatType = cursor.getString(
                            cursor.getColumnIndexOrThrow("Reminder_Repeat_Type"));
                    reminderDate = cursor.getString(
                            cursor.getColumnIndexOrThrow("Reminder_Date"));
                    reminderTime = cursor.getString(
                            cursor.getColumnIndexOrThrow("Reminder_Time"));
                    reminderAccountId = cursor.getString(
                            cursor.getColumnIndexOrThrow("Reminder_Account_Id"));
                    completedFlag = cursor.getString(
                            cursor.getColumnIndexOrThrow("Reminder_Completed_Flag"));

                    // True only for an open reminder (flag "0"); a reminder already completed is
                    // re-saved with false.
                    boolean createNextInstance = cursor.getString(
                            cursor.getColumnIndexOrThrow("Reminder_Completed_Flag")).equals("0");

                    // The last argument is the created timestamp that the completed copy of a
                    // repeating reminder keeps.
                    String createdTimestamp = cursor.getString(
                            cursor.getColumnIndexOrThrow("Reminder_Created_Timestamp"));

                    ReminderUtils.saveAndScheduleReminder(context, reminderText, reminderDate, reminderTime, reminderId, repeatType, reminderAccountId, createNextInstance, createdTimestamp);

                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();

            context.sendBroadcast(new Intent(context.getPackageName()));

            ReminderUtils.backupDatabaseIfNeeded(context);

        } else if ("ignore".equals(action)) {
            // Dummy action.
            Log.d("IGNORE", "IGNORE ACTION");

        } else if ("open_task".equals(action)) {
            // go to MainActivity.
            Intent openIntent = new Intent(context, MainActivity.class);
            openIntent.putExtra("REMINDER_ID", reminderId);
            // ACCOUNT_ID is empty here, whereas the tap intent built by AlertReceiver carries the
            // reminder's account.
            openIntent.putExtra("ACCOUNT_ID", "");

            // Set flag.
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
            // non-activity context.
            context.startActivity(openIntent);

        } else if ("delete".equals(action)) {
            // Delete reminder.
            ReminderDatabase database = new ReminderDatabase(context);

            // Delete reminder with given ID.
            database.deleteReminder(reminderId);

            // Update widgets.
            ReminderUtils.updateWidgets(context);

            ReminderUtils.backupDatabaseIfNeeded(context);

        }

        // This runs after every action, including unrecognized ones. The reminder id is also the
        // notification id AlertReceiver posted with, so this removes that notification.
        if (reminderId == null) reminderId = "0";

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.cancel(Integer.parseInt(reminderId));
        }
    }
}
