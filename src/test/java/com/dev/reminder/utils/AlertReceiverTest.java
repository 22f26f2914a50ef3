/*
 * Covers the alarm path. ReminderUtils.scheduleAlarm sets an RTC_WAKEUP alarm whose pending
 * broadcast targets AlertReceiver. Firing that broadcast posts a notification keyed by the task
 * id, with three buttons routed to ActionReceiver and a tap that leads through MainActivity to
 * Edit_Task_Activity. Other tests check that completed tasks stay silent, that cancelling goes by
 * id, and that past times set nothing. The two static helpers are shared with ActionReceiverTest
 * so both tests fire alarms the same way.
 */
package com.dev.reminder.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dev.reminder.MainActivity;
import com.dev.reminder.activities.Edit_Task_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.Locale;

import app.db.ReminderDatabase;
import app.db.ReminderUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ReminderDatabase database = new ReminderDatabase(context);

    // Schedules the task's alarm as the app does and returns the broadcast the alarm would send.
    static Intent scheduleAndFire(Context context, String date, String time, String id) {
        ReminderUtils.scheduleAlarm(context, date, time, id);
        // Robolectric never delivers the alarm, so the pending intent's saved broadcast is read
        // back and handed to the caller. For a past time getNextScheduledAlarm returns null and
        // this line throws.
        ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        return shadowOf(alarm.operation).getSavedIntent();
    }

    // The date, "yyyy-MM-dd", of the next scheduled alarm.
    static String alarmDate(Context context) {
        // triggerAtTime is formatted in the default time zone, and the time of day is dropped.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(
                shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void firedAlarmPostsNotificationWithActionsAndTapOpeningTheTask() throws Exception {
        database.insertReminder("Water the plants", "2099-06-15", "09:30 AM", "0", "0", "1", "100", "0");
        String id = database.getLastReminderId();

        ReminderUtils.scheduleAlarm(context, "2099-06-15", "09:30 AM", id);
        ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The expected trigger is the stored date and 12-hour time parsed in the default time
        // zone. "2099-06-15 09:30 AM" must match to the millisecond.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.ENGLISH).parse("2099-06-15 09:30 AM").getTime(),
                alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlertReceiver.class.getName(), fired.getComponent().getClassName());
        // onReceive is called by hand because Robolectric does not deliver the alarm.
        new AlertReceiver().onReceive(context, fired);

        Notification notification = shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(Integer.parseInt(id));
        assertEquals("Water the plants", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The buttons must appear in exactly this order. Each intent's action string equals the
        // button title and carries the task id as REMINDER_ID.
        String[] actions = {"completed", "ignore", "delete"};
        assertEquals(3, notification.actions.length);
        for (int i = 0; i < 3; i++) {
            assertEquals(actions[i], notification.actions[i].title.toString());
            Intent action = shadowOf(notification.actions[i].actionIntent).getSavedIntent();
            assertEquals(ActionReceiver.class.getName(), action.getComponent().getClassName());
            assertEquals(actions[i], action.getAction());
            assertEquals(id, action.getStringExtra("REMINDER_ID"));
        }

        // The tap opens MainActivity, which must pass the same REMINDER_ID straight on to
        // Edit_Task_Activity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Edit_Task_Activity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getStringExtra("REMINDER_ID"));
    }

    @Test
    public void completedTaskGetsNoNotification() {
        // Any non-zero completed flag marks the task done. The alarm still fires, but
        // AlertReceiver must post nothing.
        database.insertReminder("Done already", "2099-06-15", "09:30 AM", "0", "1700000000000", "1", "100", "0");
        String id = database.getLastReminderId();

        new AlertReceiver().onReceive(context, scheduleAndFire(context, "2099-06-15", "09:30 AM", id));

        assertTrue(shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void cancelAlarmRemovesTheScheduledAlarm() {
        // Alarms are told apart by REMINDER_ID. Cancelling "5" must leave the alarm for "6", and
        // neither id needs a database row.
        ReminderUtils.scheduleAlarm(context, "2099-06-15", "09:30 AM", "5");
        ReminderUtils.scheduleAlarm(context, "2099-06-16", "09:30 AM", "6");
        ReminderUtils.cancelAlarm(context, "5");

        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        assertEquals("6", shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent()
                .getStringExtra("REMINDER_ID"));
    }

    @Test
    public void pastTimeSetsNoAlarm() {
        // A time already past sets no alarm at all, rather than one that fires at once.
        ReminderUtils.scheduleAlarm(context, "2001-06-15", "09:30 AM", "5");
        assertNull(shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }
}
