/*
 * Robolectric tests that drive the add, edit, main and search screens through their views, menu
 * items, dialogs and popup menus. Each one checks the results through stored reminder columns
 * (Ui.stored) and the shadow AlarmManager's scheduled alarms (Ui.alarmAt). Started activities are
 * never launched by Robolectric, so each test takes the next started intent and opens it itself
 * with open(). The tests rely on the first inserted reminder getting id "1", the next "2", and so
 * on.
 */
package com.dev.reminder;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dev.reminder.activities.Add_New_Task_Activity;
import com.dev.reminder.activities.AllTasksActivity;
import com.dev.reminder.activities.Edit_Task_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.db.AppComponentMarker;
import app.db.ReminderDatabase;
import app.db.ReminderUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * JUnit makes a new instance for every test, so the field initializers below run again each time
 * against a freshly reset application.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskEditingTest {

    private final Context app = Ui.app();
    private final ReminderDatabase db = new ReminderDatabase(app);
    /**
     * Allows exact alarms and creates the "Personal" category; holds its id for direct inserts.
     */
    private final String personal = Ui.firstStartDone();

    /**
     * A null intent is allowed; the screen then starts as if opened without extras. Idling
     * afterwards lets posted work such as list loading finish before the assertions.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Ui.idle();
        return activity;
    }

    /**
     * The id is passed as a string extra, the same form that the notification path forwards.
     */
    private Edit_Task_Activity edit(String reminderId) {
        return open(Edit_Task_Activity.class, new Intent(app, Edit_Task_Activity.class).putExtra("REMINDER_ID", reminderId));
    }

    /** The edit screen of task 1, dated 2099-03-05 03:30 PM with its alarm set. */
    private Edit_Task_Activity editArmedTask() {
        db.insertReminder("Dentist", "2099-03-05", "03:30 PM", "0", "0", personal, "1000", "0");
        // Arms the alarm under id "1", the new row's id, so tests can see whether saving keeps,
        // moves or cancels it.
        ReminderUtils.scheduleAlarm(app, "2099-03-05", "03:30 PM", "1");
        return edit("1");
    }

    private static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /**
     * The add and edit screens both save through the same itemAddTask menu id.
     */
    private static void save(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.itemAddTask);
        Ui.idle();
    }

    /**
     * Popup items are matched by their visible title, so the strings passed in must equal the menu
     * titles exactly.
     */
    private static void chooseRepeatAndCategory(Activity screen, String repeat, String category) {
        screen.findViewById(R.id.layRepeat).performClick();
        Ui.pickPopupItem(repeat);
        Ui.latestDialog().dismiss(); // the note on repeating tasks
        screen.findViewById(R.id.layCategory).performClick();
        Ui.pickPopupItem(category);
    }

    /** The screen closed with RESULT_OK, task 1 is stored in "Work" as given and armed at its time. */
    private void assertSavedToWork(Activity screen, String text, String date, String time, String repeat) throws Exception {
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // All five columns go into one comparison so that a failure shows every mismatch at once.
        // The repeat codes used here are "2" for weekly and "3" for monthly.
        assertEquals(List.of(text, date, time, repeat, db.findAccountIdByName("Work")),
                List.of(Ui.stored("1", "Reminder_Text"), Ui.stored("1", "Reminder_Date"), Ui.stored("1", "Reminder_Time"),
                        Ui.stored("1", "Reminder_Repeat_Type"), Ui.stored("1", "Reminder_Account_Id")));
        // Ui.at parses the stored pair in 12-hour English form. For example, "2099-03-05" with
        // "03:30 PM" becomes 15:30 local time that day.
        assertEquals(Ui.at(date, time), Ui.alarmAt("1"));
    }

    @Test
    public void addTaskSavesTextDateTimeRepeatAndCategoryAndArmsItsAlarm() throws Exception {
        // The category is created before the main screen opens so that it shows up in the category
        // popup.
        db.insertAccount("Work");
        MainActivity main = open(MainActivity.class, null);
        main.findViewById(R.id.fabAddNewGoal).performClick();
        Add_New_Task_Activity add = open(Add_New_Task_Activity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Personal", text(add, R.id.textViewCategory));

        // Saving with empty text shows a toast and keeps the screen open.
        save(add);
        assertEquals("Cannot add an empty task", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        ((EditText) add.findViewById(R.id.editTextTask)).setText("Dentist");
        // Months are zero-based: 2 is March, which gives "2099-03-05". The 15:30 below is stored
        // as "03:30 PM".
        add.onDateSet(null, 2099, 2, 5);
        add.onTimeSet(null, 15, 30);
        chooseRepeatAndCategory(add, "Every week", "Work");
        // Back with unsaved changes asks first; the positive button saves and closes.
        add.onBackPressed();
        assertEquals("Save your changes or discard them?", Ui.dialogMessage());
        Ui.press(DialogInterface.BUTTON_POSITIVE);

        assertSavedToWork(add, "Dentist", "2099-03-05", "03:30 PM", "2");
    }

    @Test
    public void addTaskWithDateButNoTimeIsRemindedAtDefaultTime() throws Exception {
        ReminderUtils.setStringPreference(app, "pref_default_time", "07:45 AM");
        Add_New_Task_Activity add = open(Add_New_Task_Activity.class, null);
        ((EditText) add.findViewById(R.id.editTextTask)).setText("Passport");
        // Month 0 is January, so the date is stored as "2099-01-09".
        add.onDateSet(null, 2099, 0, 9);
        // With the time removed the stored time is empty, and the alarm falls back to the
        // default-time preference, 07:45 AM here.
        add.findViewById(R.id.imageViewDueTimeRemove).performClick();
        save(add);

        assertEquals("", Ui.stored("1", "Reminder_Time"));
        assertEquals(Ui.at("2099-01-09", "07:45 AM"), Ui.alarmAt("1"));
    }

    @Test
    public void backWithChangesCancelStaysAndDiscardLeavesWithoutSaving() {
        Add_New_Task_Activity add = open(Add_New_Task_Activity.class, null);
        ((EditText) add.findViewById(R.id.editTextTask)).setText("Maybe");
        add.onBackPressed();
        // Neutral cancels and stays on the screen; negative, below, discards and closes.
        Ui.press(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(add.isFinishing());

        add.onBackPressed();
        Ui.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(add.isFinishing());
        // Ui.stored gives null when no row exists, so nothing was saved.
        assertEquals(null, Ui.stored("1", "Reminder_Text"));
    }

    @Test
    public void untouchedDefaultTimeIn24HourModeIsShownAndStoredAsTheSameTime() throws Exception {
        ReminderUtils.setStringPreference(app, "pref_time_format", "24");
        // The default time is read before and after opening, because the next quarter hour can
        // roll over in between; the shown value must match one of the two.
        long before = ReminderUtils.getNextQuarterHourMillis();
        Add_New_Task_Activity add = open(Add_New_Task_Activity.class, null);
        long after = ReminderUtils.getNextQuarterHourMillis();
        String shown = text(add, R.id.textViewDueTime); // the next quarter hour, read as HH:mm
        assertTrue(shown, List.of(AppComponentMarker.storageTimeFormat.format(new Date(before)),
                AppComponentMarker.storageTimeFormat.format(new Date(after))).contains(shown));

        ((EditText) add.findViewById(R.id.editTextTask)).setText("Late call");
        save(add);
        // The shown HH:mm text is parsed with the storage format and reformatted with the display
        // format, and the stored time must equal the result.
        assertEquals(AppComponentMarker.displayTimeFormat.format(AppComponentMarker.storageTimeFormat.parse(shown)),
                Ui.stored("1", "Reminder_Time"));
    }

    @Test
    public void timePickerWithoutTimeOpensAtNextFullHour() {
        // The hour is read before the screens open; the list below also allows for the next hour.
        int hourNow = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        Add_New_Task_Activity add = open(Add_New_Task_Activity.class, null);
        add.findViewById(R.id.imageViewDueTimeRemove).performClick();
        add.findViewById(R.id.layDueTime).performClick();
        ShadowTimePickerDialog addPicker = shadowOf((TimePickerDialog) Ui.latestDialog());
        // A task dated five days from today with an empty time, so the edit screen has no time to
        // preset either.
        db.insertReminder("Untimed", Ui.day(5), "", "0", "0", personal, "1", "0");
        edit("1").findViewById(R.id.layDueTime).performClick();
        ShadowTimePickerDialog editPicker = shadowOf((TimePickerDialog) Ui.latestDialog());
        // the hour after the current one (or after the next, should the hour turn meanwhile)
        List<Integer> nextHours = List.of((hourNow + 1) % 24, (hourNow + 2) % 24);

        for (ShadowTimePickerDialog picker : new ShadowTimePickerDialog[]{addPicker, editPicker}) {
            assertTrue(nextHours.contains(picker.getHourOfDay()));
            assertEquals(0, picker.getMinute());
        }
    }

    @Test
    public void editFromNotificationOrListSavesChangesAndRearmsAlarm() throws Exception {
        db.insertAccount("Work");
        db.insertReminder("Dentist", "2099-03-05", "03:30 PM", "0", "0", personal, "1000", "0");
        ReminderUtils.scheduleAlarm(app, "2099-03-05", "03:30 PM", "1");
        // Opened with a reminder id, the main screen finishes itself and forwards the id in the
        // intent it starts.
        MainActivity fromNotification = open(MainActivity.class, new Intent(app, MainActivity.class).putExtra("REMINDER_ID", "1"));
        assertTrue(fromNotification.isFinishing());
        assertEquals("1", shadowOf(fromNotification).getNextStartedActivity().getStringExtra("REMINDER_ID"));

        MainActivity main = open(MainActivity.class, null);
        ListView list = main.findViewById(R.id.listViewCompleted);
        // The row is built through the adapter because its click listener is attached in getView.
        list.getAdapter().getView(0, null, list).findViewById(R.id.layMain).performClick();
        Edit_Task_Activity edit = open(Edit_Task_Activity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Dentist", text(edit, R.id.editTextTask));
        // 5 March 2099 is a Thursday.
        assertEquals("Thu, 5 Mar 2099", text(edit, R.id.textViewDueDate));
        assertEquals("03:30 PM", text(edit, R.id.textViewDueTime));

        ((EditText) edit.findViewById(R.id.editTextTask)).setText("Dentist visit");
        // January 9, 08:05, which is stored as "08:05 AM".
        edit.onDateSet(null, 2099, 0, 9);
        edit.onTimeSet(null, 8, 5);
        chooseRepeatAndCategory(edit, "Every month", "Work");
        save(edit);

        assertSavedToWork(edit, "Dentist visit", "2099-01-09", "08:05 AM", "3");
    }

    @Test
    public void editClearingTheDateCancelsTheAlarm() {
        Edit_Task_Activity edit = editArmedTask();
        // Clearing the date stores an empty date and removes the alarm, so alarmAt gives -1.
        edit.findViewById(R.id.imageViewDueDateRemove).performClick();
        save(edit);

        assertEquals("", Ui.stored("1", "Reminder_Date"));
        assertEquals(-1, Ui.alarmAt("1"));
    }

    @Test
    public void markCompletedCancelsAlarmAndLaterEditsKeepTheCompletionTime() {
        Edit_Task_Activity edit = editArmedTask();
        edit.findViewById(R.id.imageViewTaskCompleted).performClick();
        assertEquals("Completed on", text(edit, R.id.textViewTaskCompletedTag));
        save(edit);
        // Saving while marked completed stores a value other than "0" in the completion column.
        String completedAt = Ui.stored("1", "Reminder_Completed_Flag");
        assertNotEquals("0", completedAt);
        assertEquals(-1, Ui.alarmAt("1"));

        // A fixed completion value is written directly, so the check below shows that a later edit
        // keeps it rather than resetting it.
        db.updateReminderCompleted("1", "1700000000000");
        edit = edit("1");
        ((EditText) edit.findViewById(R.id.editTextTask)).setText("Dentist, paid");
        save(edit);
        assertEquals("Dentist, paid", Ui.stored("1", "Reminder_Text"));
        assertEquals("1700000000000", Ui.stored("1", "Reminder_Completed_Flag"));
    }

    @Test
    public void deleteAsksFirstAndBackWithChangesAsks() {
        Edit_Task_Activity edit = editArmedTask();
        shadowOf(edit).clickMenuItem(R.id.itemDeleteTask);
        // Negative declines the deletion, and the row keeps its text.
        Ui.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Dentist", Ui.stored("1", "Reminder_Text"));

        ((EditText) edit.findViewById(R.id.editTextTask)).setText("Dentist?");
        edit.onBackPressed();
        assertEquals("Save your changes or discard them?", Ui.dialogMessage());
        Ui.press(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(edit.isFinishing());

        shadowOf(edit).clickMenuItem(R.id.itemDeleteTask);
        // Confirming deletes the row and cancels its alarm.
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
        assertEquals(null, Ui.stored("1", "Reminder_Text"));
        assertEquals(-1, Ui.alarmAt("1"));
    }

    @Test
    public void searchFiltersTasksOfAllCategoriesAndTapOpensTaskForEditing() {
        db.insertAccount("Work");
        db.insertReminder("Buy milk", "", "", "0", "0", personal, "1", "0");
        // A completed, dated task in "Work". Search still lists it along with the undated tasks of
        // both categories, for three in all.
        db.insertReminder("Milk the cow", "2099-01-01", "", "0", "1700000000000", db.findAccountIdByName("Work"), "1", "0");
        db.insertReminder("Call Bob", "", "", "0", "0", db.findAccountIdByName("Work"), "1", "0");
        MainActivity main = open(MainActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.actionSearch);
        AllTasksActivity search = open(AllTasksActivity.class, shadowOf(main).getNextStartedActivity());
        ListView list = search.findViewById(R.id.listViewTasks);
        assertEquals(3, list.getAdapter().getCount());

        ((EditText) search.findViewById(R.id.editTextSearch)).setText("MILK");
        assertEquals(2, list.getAdapter().getCount());
        ((EditText) search.findViewById(R.id.editTextSearch)).setText("bob");
        assertEquals(1, list.getAdapter().getCount());
        ((EditText) search.findViewById(R.id.editTextSearch)).setText("nothing like it");
        // When no task matches, the empty-state text is shown.
        assertEquals(View.VISIBLE, search.findViewById(R.id.textViewNoTasks).getVisibility());

        ((EditText) search.findViewById(R.id.editTextSearch)).setText("bob");
        // Under the filter "bob" the only row is the third inserted task, so the opened id is "3".
        shadowOf(list).performItemClick(0);
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(Edit_Task_Activity.class.getName(), opened.getComponent().getClassName());
        assertEquals("3", opened.getStringExtra("REMINDER_ID"));
    }
}
