/*
 * Runs when a reminder is due. It looks up the reminder by the REMINDER_ID extra, falling back to
 * the intent action, and posts a notification only if the row's completed flag is "0". Tapping the
 * notification opens MainActivity on that reminder and its account, and its three buttons send
 * "completed", "ignore" and "delete" broadcasts to ActionReceiver. The reminder id, parsed as an
 * int, is both the PendingIntent request code and the notification id, which lets ActionReceiver
 * cancel the same notification. Widgets are refreshed whether or not a notification was posted.
 */
package com.dev.reminder.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.dev.reminder.MainActivity;
import com.dev.reminder.R;

import app.db.AppComponentMarker;
import app.db.ReminderDatabase;
import app.db.ReminderUtils;

public class AlertReceiver extends BroadcastReceiver implements AppComponentMarker {

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager notificationManager;

        // Initialize reminder ID and acc ID.
        String reminderId = intent.getStringExtra("REMINDER_ID");

        // When there is no extra, the action string is read as the id instead.
        if (reminderId == null) {
            reminderId = intent.getAction();
        }

        // This guarantees a non-null string for the query and for the Integer.parseInt calls
        // below.
        if (reminderId == null) reminderId = "0";

        String reminderText = "";
        String reminderAccountId = "";
        // Stays empty when no row is found, so the completed check fails and only the widget
        // update runs.
        String completedFlag = "";

        ReminderDatabase database = new ReminderDatabase(context);
        Cursor cursor = database.queryReminderById(reminderId);

        // If several rows match, the loop keeps the values of the last one.
        if (cursor != null && cursor.moveToFirst()) {

            do {

                reminderText = cursor.getString(cursor
                        .getColumnIndexOrThrow("Reminder_Text"));
                reminderAccountId = cursor.getString(cursor
                        .getColumnIndexOrThrow("Reminder_Account_Id"));
                completedFlag = cursor.getString(cursor
                        .getColumnIndexOrThrow("Reminder_Completed_Flag"));

            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        // The cursor and database are both closed before any notification work.
        database.close();

        // Check if completed.
        if (completedFlag.equals("0")) {
            // Create on tap intent.
            Intent tapIntent = new Intent(context, MainActivity.class);

            // Send reminder and acc ID to main activity.
            tapIntent.putExtra("REMINDER_ID", reminderId);
            tapIntent.putExtra("ACCOUNT_ID", reminderAccountId);

            // Check android version and create pending intent.
            PendingIntent tapPendingIntent;

            // From M on, the tap PendingIntent is immutable. Earlier versions use
            // FLAG_UPDATE_CURRENT, so a reused request code picks up the new extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tapPendingIntent = PendingIntent.getActivity(context,
                        Integer.parseInt(reminderId), tapIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                tapPendingIntent = PendingIntent.getActivity(context,
                        Integer.parseInt(reminderId), tapIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // Get system notification manager.
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                // Channels exist only from O. The builder below names the "default" channel either
                // way, and creating an existing channel id again does not fail.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Initialize notification channel.
                    NotificationChannel notificationChannel = new NotificationChannel("default",
                            context.getPackageName(), NotificationManager.IMPORTANCE_DEFAULT);

                    String channelDescription = context.getString(R.string.strTaskReminderApp);
                    notificationChannel.setDescription(channelDescription);

                    notificationManager.createNotificationChannel(notificationChannel);
                }

                // Create done intent.
                Intent doneIntent = new Intent(context, ActionReceiver.class);

                // Send reminder ID and action to receiver.
                doneIntent.putExtra("REMINDER_ID", reminderId);
                // The three ActionReceiver intents share the reminder id as request code but
                // differ in action, so the system keeps them as separate PendingIntents instead of
                // one replacing another.
                doneIntent.setAction("completed");

                // Check android version and create pending intent.
                PendingIntent donePendingIntent;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    donePendingIntent = PendingIntent.getBroadcast(context,
                            Integer.parseInt(reminderId), doneIntent, PendingIntent.FLAG_IMMUTABLE);
                } else {
                    donePendingIntent = PendingIntent.getBroadcast(context,
                            Integer.parseInt(reminderId), doneIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                // Create ignore intent.
                Intent ignoreIntent = new Intent(context, ActionReceiver.class);

                // Send reminder ID and action to receiver.
                ignoreIntent.putExtra("REMINDER_ID", reminderId);
                ignoreIntent.setAction("ignore");

                // Check android version and create pending intent.
                PendingIntent ignorePendingIntent;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ignorePendingIntent = PendingIntent.getBroadcast(context,
                            Integer.parseInt(reminderId), ignoreIntent, PendingIntent.FLAG_IMMUTABLE);
                } else {
                    ignorePendingIntent = PendingIntent.getBroadcast(context,
                            Integer.parseInt(reminderId), ignoreIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                // Create delete intent.
                Intent deleteIntent = new Intent(context, ActionReceiver.class);

                // Send reminder ID and action to receiver.
                deleteIntent.putExtra("REMINDER_ID", reminderId);
                deleteIntent.setAction("delete");

                // Check android version and create pending intent.
                PendingIntent deletePendingIntent;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    deletePendingIntent = PendingIntent.getBroadcast(context,
                            Integer.parseInt(reminderId), deleteIntent, PendingIntent.FLAG_IMMUTABLE);
                } else {
                    deletePendingIntent = PendingIntent.getBroadcast(context,
                            Integer.parseInt(reminderId), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                // Initialize notification builder.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
                // Auto-cancel removes the notification on tap. The action labels are the literal
                // action names, and the later setDefaults call replaces the DEFAULT_ALL value set
                // first, since the builder keeps only the last one.
                builder.setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL).setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                        .addAction(R.mipmap.ic_check_white_24dp, "completed", donePendingIntent)
                        .addAction(R.mipmap.ic_launcher, "ignore", ignorePendingIntent)
                        .addAction(R.mipmap.ic_delete_white_24dp, "delete", deletePendingIntent)
                        .setTicker(context.getString(R.string.app_name))
                        .setContentTitle(HtmlCompat.fromHtml("<font color=\""
                                        + ContextCompat.getColor(context, R.color.colorPrimary)
                                        + "\">" + context.getString(R.string.app_name) + "</font>",
                                HtmlCompat.FROM_HTML_MODE_LEGACY))
                        .setContentText(reminderText).setPriority(Notification.PRIORITY_HIGH)
                        .setCategory(Notification.CATEGORY_REMINDER)
                        .setDefaults(7)
                        .setContentIntent(tapPendingIntent)
                        .setContentInfo("Info");

                // Build notification.
                Notification notification = builder.build();

                // Add notification.
                notificationManager.notify(Integer.parseInt(reminderId), notification);
            }
        }
        // Update widgets.
        ReminderUtils.updateWidgets(context);
    }
}
