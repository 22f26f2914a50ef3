/*
 * Tests MyWidgetProvider through WidgetScreen helpers that place a widget and render its view and
 * list rows. listWith gives each new widget its own category filter, sort and order preferences,
 * and the tests check the resulting row order and section headings. Others check the default look,
 * the intents behind the add, settings and open buttons, completing a task from its checkbox, and
 * opening a task from its row.
 */
package com.dev.reminder.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.dev.reminder.MainActivity;
import com.dev.reminder.R;
import com.dev.reminder.activities.Add_New_Task_Activity;
import com.dev.reminder.activities.Settings_Activity_Customize_Widget_Colors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.db.ReminderDatabase;
import app.db.ReminderUtils;

import static com.dev.reminder.widget.WidgetScreen.place;
import static com.dev.reminder.widget.WidgetScreen.rowTexts;
import static com.dev.reminder.widget.WidgetScreen.rows;
import static com.dev.reminder.widget.WidgetScreen.text;
import static com.dev.reminder.widget.WidgetScreen.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyWidgetProviderTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final ReminderDatabase database = new ReminderDatabase(context);

    // Taps a widget button as the home screen does and returns the activity the widget opens.
    private Intent tap(int widgetId, int buttonId) {
        // A click fires the button's broadcast. The latest recorded broadcast is that one, and it
        // is replayed into the provider, which starts the activity returned here.
        view(widgetId).findViewById(buttonId).performClick();
        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        new MyWidgetProvider().onReceive(context, broadcasts.get(broadcasts.size() - 1));
        return shadowOf(context).getNextStartedActivity();
    }

    // Ids 1 to 5, created in this order; "Done" is completed.
    private void insertTasks() {
        // Ids 1 to 5 follow insertion order, and created timestamps rise from 100 to 104. Only
        // "Done" has a non-zero completed flag.
        database.insertReminder("Overdue task", "2001-06-15", "09:00 AM", "0", "0", "1", "100", "0");
        database.insertReminder("Later B", "2099-06-16", "08:00 AM", "0", "0", "1", "101", "0");
        database.insertReminder("Later A", "2099-06-15", "08:00 AM", "0", "0", "1", "102", "0");
        database.insertReminder("No date", "", "", "0", "0", "1", "103", "0");
        database.insertReminder("Done", "2099-06-14", "", "0", "1700000000000", "1", "104", "0");
    }

    // Lists the tasks of a new widget with these settings of its own.
    private List<String> listWith(String todoType, int sortBy, int orderBy) {
        int widgetId = place();
        // Keys are prefixed with the widget id, so each widget keeps its own settings and other
        // widgets are unaffected.
        ReminderUtils.setStringPreference(context, widgetId + "pref_widget_account_todo_type", todoType);
        ReminderUtils.setIntPreference(context, widgetId + "pref_widget_sort_by", sortBy);
        ReminderUtils.setIntPreference(context, widgetId + "pref_widget_order_by", orderBy);
        return rowTexts(widgetId);
    }

    @Test
    public void byDueDateDescendingUndatedComeLastAndCompletedAfterThem() {
        insertTasks();
        // Sort 0 with order 0 sorts by due date descending: Later B (06-16) comes before Later A
        // (06-15), then the overdue task. A heading labels only the first row of each group, and
        // undated and completed tasks come after the dated ones.
        assertEquals(List.of("[Later] Later B", "Later A", "[Overdue] Overdue task", "[No due date] No date",
                "[Completed] Done"), listWith("All", 0, 0));
    }

    @Test
    public void otherSortsShowOnlyTheCompletedHeading() {
        insertTasks();
        // Sort 3 is by text, and order 0 is descending: "Overdue task" > "No date" > "Later B" >
        // "Later A". Completed tasks still come last under their heading.
        assertEquals(List.of("Overdue task", "No date", "Later B", "Later A", "[Completed] Done"),
                listWith("All", 3, 0));
        // Sort 1 goes by created timestamp, descending: 103, 102, 101, 100. "Pending" drops the
        // completed task, and no headings are shown.
        assertEquals(List.of("No date", "Later A", "Later B", "Overdue task"), listWith("Pending", 1, 0));
    }

    @Test
    public void widgetShowsCategoryColoursButtonsAndTheTaskList() {
        int widgetId = place();
        View widget = view(widgetId);
        // A new widget with no settings shows the Personal category, the empty-list message, a
        // title colour of 0xFF212121 and a background of 0xE6E8EEF1.
        assertEquals("(Personal)", text(widget, R.id.textViewCategoryTag));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.textViewNoTasksFound).getVisibility());
        assertEquals(0xFF212121, ((TextView) widget.findViewById(R.id.textViewTitleTag)).getCurrentTextColor());
        assertEquals(0xE6E8EEF1, ((ColorDrawable) widget.findViewById(R.id.layWidgetMain).getBackground()).getColor());

        Intent add = tap(widgetId, R.id.imageViewAddTransaction);
        assertEquals(Add_New_Task_Activity.class.getName(), add.getComponent().getClassName());
        // Add and open pass the widget id as a String extra "WIDGET_ID". Settings passes it as the
        // int EXTRA_APPWIDGET_ID.
        assertEquals(String.valueOf(widgetId), add.getStringExtra("WIDGET_ID"));
        Intent settings = tap(widgetId, R.id.imageViewWidgetSettings);
        assertEquals(Settings_Activity_Customize_Widget_Colors.class.getName(), settings.getComponent().getClassName());
        assertEquals(widgetId, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        Intent open = tap(widgetId, R.id.layWidgetMain);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(String.valueOf(widgetId), open.getStringExtra("WIDGET_ID"));

        insertTasks();
        // Inserting tasks does not redraw the widget, so updateWidgets is needed before the rows
        // can be read.
        ReminderUtils.updateWidgets(context);
        assertEquals(View.GONE, view(widgetId).findViewById(R.id.textViewNoTasksFound).getVisibility());
        // With no per-widget settings, dated tasks sort by due date ascending, the completed task
        // is left out, and the undated task comes last.
        assertEquals(List.of("[Overdue] Overdue task", "[Later] Later A", "Later B", "[No due date] No date"),
                rowTexts(widgetId));

        // Row 1 is "Later A", which is id 3 as the third task inserted. Its checkbox must complete
        // it in the database.
        rows(widgetId).get(1).findViewById(R.id.imageViewCheckBox).performClick();
        Cursor row = database.queryReminderById("3");
        assertTrue(row.moveToFirst());
        assertNotEquals("0", row.getString(row.getColumnIndexOrThrow("Reminder_Completed_Flag")));

        // Row 0 is the overdue task, id 1.
        rows(widgetId).get(0).findViewById(R.id.layMain).performClick();
        Intent task = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), task.getComponent().getClassName());
        assertEquals("1", task.getStringExtra("REMINDER_ID"));
    }
}
