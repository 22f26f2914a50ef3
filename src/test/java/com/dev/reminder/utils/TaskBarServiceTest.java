/*
 * Checks TaskBarService, a foreground service whose ongoing notification names the next open task
 * that is due. runService builds the service the way startService would and returns its
 * notification's title and text joined by " | ". The tests cover starting and stopping it from the
 * Settings switch, picking the earliest future task, the category carried by its tap, the empty
 * state, and the "Tomorrow" label with a 24-hour clock.
 */
package com.dev.reminder.utils;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.dev.reminder.R;
import com.dev.reminder.activities.Settings_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.db.ReminderDatabase;
import app.db.ReminderUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskBarServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final ReminderDatabase database = new ReminderDatabase(context);

    // Runs the service the way startService does and returns its ongoing notification's title and text.
    private String runService(Intent intent) {
        // create() followed by startCommand(0, 1) is the order the system uses for startService,
        // with no flags and start id 1.
        TaskBarService service = Robolectric.buildService(TaskBarService.class, intent).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Masking with the flag proves the notification is marked ongoing, whatever other flags
        // are set.
        assertEquals(Notification.FLAG_ONGOING_EVENT, notification.flags & Notification.FLAG_ONGOING_EVENT);
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void settingsSwitchRunsServiceShowingTheNextDueTask() throws Exception {
        // The overdue 2001 task must be skipped. Dentist (2099-06-15) must win over Later one
        // (2099-07-01) even though it was inserted last, so the choice goes by due time, not by
        // insertion order.
        database.insertReminder("Missed call", "2001-06-15", "09:30 AM", "0", "0", "1", "100", "0");
        database.insertReminder("Later one", "2099-07-01", "08:00 AM", "0", "0", "1", "100", "0");
        database.insertReminder("Dentist", "2099-06-15", "09:30 AM", "0", "0", "1", "100", "0");
        Settings_Activity settings = Robolectric.buildActivity(Settings_Activity.class).setup().get();

        settings.findViewById(R.id.layService).performClick();
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(TaskBarService.class.getName(), started.getComponent().getClassName());
        // The expected text is rebuilt with the same pattern, so the check does not depend on the
        // weekday name of the test date.
        String when = new SimpleDateFormat("EEE, d MMM yyyy, hh:mm a", Locale.ENGLISH)
                .format(new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.ENGLISH).parse("2099-06-15 09:30 AM"));
        assertEquals("Dentist | Next reminder: " + when, runService(started));

        // A second click stops the service and must store pref_service_flag as false. The default
        // of true passed here proves the value was actually written.
        settings.findViewById(R.id.layService).performClick();
        assertEquals(TaskBarService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertEquals(false, ReminderUtils.getBooleanPreference(context, "pref_service_flag", true));
    }

    @Test
    public void tapOpensTheCategoryOfTheTaskShownNow() {
        database.insertReminder("Dentist", "2099-06-15", "09:30 AM", "0", "0", "1", "100", "0");
        runService(new Intent(context, TaskBarService.class));
        // Flight, in account 2, is due before Dentist, so the second run must replace the
        // notification shown by the first.
        database.insertReminder("Flight", "2099-06-01", "07:00 AM", "0", "0", "2", "100", "0");
        runService(new Intent(context, TaskBarService.class));

        // The service posts under notification id 101. Its tap must carry the account of the task
        // shown now ("2"), not the one shown first.
        Intent tap = shadowOf(shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(101).contentIntent).getSavedIntent();
        assertEquals("2", tap.getStringExtra("ACCOUNT_ID"));
    }

    @Test
    public void withoutFutureTasksItSaysNoReminders() {
        database.insertReminder("Missed call", "2001-06-15", "09:30 AM", "0", "0", "1", "100", "0");
        // With only past tasks, the title falls back to "Reminder".
        assertEquals("Reminder | No upcoming reminders", runService(new Intent(context, TaskBarService.class)));
    }

    @Test
    public void taskDueTomorrowIsLabelledTomorrowInTheChosenTimeFormat() {
        // The date is taken from the real clock, so the test stays valid on any day it runs.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(tomorrow.getTime());
        database.insertReminder("Gym", date, "06:45 PM", "0", "0", "1", "100", "0");
        ReminderUtils.setStringPreference(context, "pref_time_format", "24");

        // With pref_time_format "24", "06:45 PM" is shown as "18:45", and the date gives way to
        // "Tomorrow".
        assertEquals("Gym | Next reminder: Tomorrow, 18:45", runService(new Intent(context, TaskBarService.class)));
    }
}
