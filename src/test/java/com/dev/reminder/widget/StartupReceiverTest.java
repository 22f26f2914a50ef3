/*
 * Simulates a device boot. StartupReceiver must schedule alarms again for open tasks that have a
 * date, redraw placed widgets, and start TaskBarService once when pref_service_flag is true. An
 * open dated task without a time gets an alarm at pref_default_time. Undated and completed tasks
 * get none.
 */
package com.dev.reminder.widget;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.dev.reminder.R;

import com.dev.reminder.utils.TaskBarService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.db.ReminderDatabase;
import app.db.ReminderUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupReceiverTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void bootReschedulesOpenDatedTasksUpdatesTheWidgetAndStartsTheTaskBarService() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // The widget is placed before boot so the receiver's redraw can be seen afterwards.
        int widgetId = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout_new);
        ReminderDatabase database = new ReminderDatabase(context);
        database.insertReminder("Timed", "2099-06-15", "06:45 PM", "0", "0", "1", "100", "0");
        database.insertReminder("Untimed", "2099-06-16", "", "0", "0", "1", "100", "0");
        database.insertReminder("Undated", "", "", "0", "0", "1", "100", "0");
        database.insertReminder("Done", "2099-06-17", "08:00 AM", "0", "1700000000000", "1", "100", "0");
        // The untimed task "Untimed" must be scheduled at this time: 2099-06-16 07:15 AM.
        ReminderUtils.setStringPreference(context, "pref_default_time", "07:15 AM");
        ReminderUtils.setBooleanPreference(context, "pref_service_flag", true);

        new StartupReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

        List<String> alarms = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.ENGLISH);
        // Each alarm is written as its trigger time plus REMINDER_ID, in the order Robolectric
        // lists them.
        for (ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            alarms.add(format.format(alarm.triggerAtTime) + " "
                    + shadowOf(alarm.operation).getSavedIntent().getStringExtra("REMINDER_ID"));
        }
        // Only ids 1 and 2 appear. The undated id 3 and the completed id 4 get no alarm.
        assertEquals(List.of("2099-06-15 06:45 PM 1", "2099-06-16 07:15 AM 2"), alarms);
        Intent service = shadowOf(context).getNextStartedService();
        assertEquals(TaskBarService.class.getName(), service.getComponent().getClassName());
        // The service is started exactly once.
        assertNull(shadowOf(context).getNextStartedService());
        // The redraw at boot must find the open tasks and hide the "no tasks" message.
        assertEquals(View.GONE, widgets.getViewFor(widgetId).findViewById(R.id.textViewNoTasksFound).getVisibility());
    }
}
