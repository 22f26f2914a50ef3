/*
 * Runs each notification button end to end. A task is inserted, its alarm is scheduled and fired
 * through AlertReceiver, and the saved intent behind one of the posted notification's actions is
 * replayed into ActionReceiver. Each test then reads the task row back to see what the button did:
 * completed it, moved a repeating task on, deleted it, or left it open. A last test sends the
 * open_task action straight to ActionReceiver and checks the activity it starts.
 */
package com.dev.reminder.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.dev.reminder.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import app.db.ReminderDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActionReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ReminderDatabase database = new ReminderDatabase(context);
    private final ShadowNotificationManager notifications =
            shadowOf(context.getSystemService(NotificationManager.class));

    // Inserts an open task, fires its alarm and presses the notification's button with this title.
    private String pressNotificationButton(String repeatType, String title) {
        // The fifth argument is the completed flag, "0" while open. Account "1" and created
        // timestamp "100" are checked again on the completed copy of a repeating task.
        database.insertReminder("Pay rent", "2099-06-15", "09:30 AM", repeatType, "0", "1", "100", "0");
        String id = database.getLastReminderId();
        // The date must lie in the future, or no alarm is scheduled and scheduleAndFire has no
        // alarm to read.
        new AlertReceiver().onReceive(context, AlertReceiverTest.scheduleAndFire(context, "2099-06-15", "09:30 AM", id));
        // The notification is posted under the task id itself, parsed to an int.
        Notification notification = notifications.getNotification(Integer.parseInt(id));
        // Only the button whose title matches is replayed. A misspelt title replays nothing, so
        // the notification stays and the check below fails.
        for (Notification.Action action : notification.actions) {
            if (action.title.toString().equals(title)) {
                new ActionReceiver().onReceive(context, shadowOf(action.actionIntent).getSavedIntent());
            }
        }
        // Every button, ignore included, must also dismiss the notification.
        assertTrue(notifications.getAllNotifications().isEmpty());
        return id;
    }

    private String column(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndexOrThrow(name));
    }

    private String completedFlag(String id) {
        Cursor row = database.queryReminderById(id);
        assertTrue(row.moveToFirst());
        return column(row, "Reminder_Completed_Flag");
    }

    @Test
    public void completedFromNotificationCompletesTheTask() {
        // Completion writes some non-zero flag, not necessarily "1", so only inequality with "0"
        // is asserted.
        assertNotEquals("0", completedFlag(pressNotificationButton("0", "completed")));
    }

    @Test
    public void completedRepeatingTaskMovesToNextDateAndKeepsACompletedCopy() {
        // Repeat type "1" advances the task one day: 2099-06-15 becomes 2099-06-16.
        String id = pressNotificationButton("1", "completed");

        Cursor row = database.queryReminderById(id);
        assertTrue(row.moveToFirst());
        // The same row is reused with the next date, is reopened with flag "0", and gets a new
        // alarm for that date.
        assertEquals("2099-06-16", column(row, "Reminder_Date"));
        assertEquals("0", column(row, "Reminder_Completed_Flag"));
        assertEquals("2099-06-16", AlertReceiverTest.alarmDate(context));

        // The finished occurrence is kept as a separate completed row that holds the old date,
        // account and created timestamp.
        Cursor copy = database.queryRemindersByCompleted("1", "ASC");
        assertTrue(copy.moveToFirst());
        assertEquals("Pay rent", column(copy, "Reminder_Text"));
        assertEquals("2099-06-15", column(copy, "Reminder_Date"));
        assertEquals("1", column(copy, "Reminder_Account_Id"));
        assertEquals("100", column(copy, "Reminder_Created_Timestamp"));
    }

    @Test
    public void deleteFromNotificationDeletesTheTask() {
        String id = pressNotificationButton("0", "delete");
        assertFalse(database.queryReminderById(id).moveToFirst());
    }

    @Test
    public void ignoreOnlyDismissesTheNotification() {
        assertEquals("0", completedFlag(pressNotificationButton("0", "ignore")));
    }

    @Test
    public void openTaskStartsMainActivityWithTheTask() {
        // The intent is built directly rather than taken from a notification, so id "7" need not
        // exist in the database.
        new ActionReceiver().onReceive(context, new Intent(context, ActionReceiver.class)
                .setAction("open_task").putExtra("REMINDER_ID", "7"));

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("7", started.getStringExtra("REMINDER_ID"));
        // A receiver has no activity to launch from, so the start must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
