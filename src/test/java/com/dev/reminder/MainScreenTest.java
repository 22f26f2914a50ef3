/*
 * Robolectric tests exercise MainActivity's task list and drawer: quick add, checking tasks off
 * and reopening them, repeat periods, sort orders with day headings, and showing and purging
 * completed tasks. They also cover switching and adding categories, the accent colour, the rate
 * prompt, outside links and the pro upgrade. Each test first writes rows through ReminderDatabase
 * and preferences through ReminderUtils, then calls start() and acts on views, menu items or
 * dialogs. texts() and headings() both read the ListView through column(), so assertions compare
 * whole columns of strings, alongside stored values, alarms and started intents.
 */
package com.dev.reminder;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dev.reminder.widget.MyWidgetProvider;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.db.ReminderDatabase;
import app.db.ReminderUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * JUnit 4 builds a new instance per test method, so these run again before each test.
     */
    private final Context app = Ui.app();
    private final ReminderDatabase db = new ReminderDatabase(app);
    private final String personal = Ui.firstStartDone();

    /**
     * Each call builds a new MainActivity over the same database and preferences, so a second call
     * stands for another launch; the sort, rate and pro tests rely on that.
     */
    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle();
        return activity;
    }

    /**
     * Despite its id, listViewCompleted holds every task the screen lists, open ones included, as
     * the checks on open tasks show.
     */
    private static View row(MainActivity activity, int position) {
        return Ui.row(activity.findViewById(R.id.listViewCompleted), position);
    }

    /** The task texts of the list, top to bottom. */
    private static List<String> texts(MainActivity activity) {
        return column(activity, R.id.textViewText, false);
    }

    /** The day headings of the list; "" where a row shows none. */
    private static List<String> headings(MainActivity activity) {
        return column(activity, R.id.textViewDateTag, true);
    }

    /**
     * With onlyVisible set, a view that is not VISIBLE reads as "" instead of its text, so a
     * hidden heading does not count; two tasks on the same day read as "Tomorrow" then "".
     */
    private static List<String> column(MainActivity activity, int viewId, boolean onlyVisible) {
        List<String> values = new ArrayList<>();
        ListView list = activity.findViewById(R.id.listViewCompleted);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView view = row(activity, i).findViewById(viewId);
            values.add(onlyVisible && view.getVisibility() != View.VISIBLE ? "" : view.getText().toString());
        }
        return values;
    }

    @Test
    public void quickAddPutsUndatedTaskInSelectedCategoryAndRefreshesWidgetButNotAnEmptyOne() {
        db.insertAccount("Work");
        String work = db.findAccountIdByName("Work");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout_new);
        ReminderUtils.setStringPreference(app, widget + "pref_widget_account_id", work);
        MainActivity activity = start();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        Ui.idle();
        // Before any task exists, the widget bound to Work shows its no-tasks text.
        assertEquals(View.VISIBLE, widgets.getViewFor(widget).findViewById(R.id.textViewNoTasksFound).getVisibility());

        EditText input = activity.findViewById(R.id.editText1);
        input.setText("Buy milk");
        // Done on the keyboard adds the typed text as a task.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        input.setText("Call Bob");
        // The add icon adds the field's text as well.
        activity.findViewById(R.id.imageView1).performClick();
        input.onEditorAction(EditorInfo.IME_ACTION_DONE); // on the emptied field: adds nothing
        Ui.idle();

        assertEquals(List.of("Buy milk", "Call Bob"), texts(activity));
        // Both undated tasks share one group, so only the first row shows the "No due date"
        // heading.
        assertEquals(List.of("No due date", ""), headings(activity));
        assertEquals("", input.getText().toString());
        // Quick-added tasks take the selected tab's category and an empty date.
        assertEquals(work, Ui.stored("1", "Reminder_Account_Id"));
        assertEquals("", Ui.stored("2", "Reminder_Date"));
        // Adding a task redraws the widget, whose no-tasks text is now gone.
        assertEquals(View.GONE, widgets.getViewFor(widget).findViewById(R.id.textViewNoTasksFound).getVisibility());
    }

    @Test
    public void checkingOffCompletesOneTimeTaskAndMovesRepeatingOneOnUncheckingReopens() throws Exception {
        db.insertReminder("Pay rent", Ui.day(3), "10:00 AM", "0", "0", personal, "1000", "0");
        db.insertReminder("Water plants", Ui.day(1), "08:00 PM", "1", "0", personal, "2000", "0");
        MainActivity activity = start();

        row(activity, 0).findViewById(R.id.checkBox1).performClick(); // Water plants, daily
        Ui.idle();
        // The repeating task stays open, its date moved on and its alarm rearmed at 08:00 PM on
        // the new date.
        assertEquals(Ui.day(2), Ui.stored("2", "Reminder_Date"));
        assertEquals("0", Ui.stored("2", "Reminder_Completed_Flag"));
        assertEquals(Ui.at(Ui.day(2), "08:00 PM"), Ui.alarmAt("2"));
        // Its completed copy is stored as a new row, id "3", keeping the old date and the original
        // created timestamp.
        assertEquals("Water plants", Ui.stored("3", "Reminder_Text")); // the completed copy
        assertEquals(Ui.day(1), Ui.stored("3", "Reminder_Date"));
        assertEquals("2000", Ui.stored("3", "Reminder_Created_Timestamp"));
        assertNotEquals("0", Ui.stored("3", "Reminder_Completed_Flag"));

        // An alarm is armed for Pay rent first, so the next step can show that completing a
        // one-time task cancels it, leaving -1.
        ReminderUtils.scheduleAlarm(app, Ui.day(3), "10:00 AM", "1");
        row(activity, 1).findViewById(R.id.checkBox1).performClick(); // Pay rent
        Ui.idle();
        // Completed tasks stay hidden until shown, so only the open Water plants row is left.
        assertEquals(List.of("Water plants"), texts(activity));
        assertEquals(-1, Ui.alarmAt("1"));

        shadowOf(activity).clickMenuItem(R.id.actionShowCompletedTasks);
        // With completed tasks shown, the open task comes first, then the completed copy and Pay
        // rent.
        assertEquals(List.of("Water plants", "Water plants", "Pay rent"), texts(activity));
        // Unchecking the completed Pay rent at row 2 reopens it and rearms its alarm at its stored
        // date and time.
        row(activity, 2).findViewById(R.id.checkBox1).performClick();
        Ui.idle();
        assertEquals("0", Ui.stored("1", "Reminder_Completed_Flag"));
        assertEquals(Ui.at(Ui.day(3), "10:00 AM"), Ui.alarmAt("1"));
    }

    @Test
    public void reopeningDatedTaskWithoutTimeArmsItAtDefaultTime() throws Exception {
        ReminderUtils.setStringPreference(app, "pref_default_time", "07:45 AM");
        // The task is completed and has a date but an empty time; showing completed tasks puts it
        // at row 0.
        db.insertReminder("Call mum", Ui.day(5), "", "0", "1700000000000", personal, "1000", "0");
        ReminderUtils.setBooleanPreference(app, "pref_show_completed_tasks", true);
        MainActivity activity = start();

        row(activity, 0).findViewById(R.id.checkBox1).performClick();
        Ui.idle();

        assertEquals("0", Ui.stored("1", "Reminder_Completed_Flag"));
        // Lacking a time of its own, the reopened task is armed on its date at pref_default_time.
        assertEquals(Ui.at(Ui.day(5), "07:45 AM"), Ui.alarmAt("1"));
    }

    @Test
    public void repeatingTaskMovesOnByItsPeriod() {
        db.insertReminder("Weekly", "2030-01-31", "09:00 AM", "2", "0", personal, "1", "0");
        db.insertReminder("Monthly", "2030-01-31", "09:00 AM", "3", "0", personal, "1", "0");
        db.insertReminder("Yearly", "2030-01-31", "09:00 AM", "4", "0", personal, "1", "0");
        // saveAndScheduleReminder runs for ids 1 to 3 with each row's stored repeat type, and each
        // date moves on by one period from 2030-01-31.
        for (String id : new String[]{"1", "2", "3"}) {
            ReminderUtils.saveAndScheduleReminder(app, "t", "2030-01-31", "09:00 AM", id,
                    Ui.stored(id, "Reminder_Repeat_Type"), personal, true, "1");
        }

        // Weekly: 31 January plus 7 days is 7 February.
        assertEquals("2030-02-07", Ui.stored("1", "Reminder_Date"));
        // Monthly: February 2030 has no 31st and 2030 is no leap year, so the date lands on the
        // 28th.
        assertEquals("2030-02-28", Ui.stored("2", "Reminder_Date"));
        // Yearly: only the year goes up, to 2031-01-31.
        assertEquals("2031-01-31", Ui.stored("3", "Reminder_Date"));
    }

    @Test
    public void sortChoicesOrderTheListAndAreRememberedAcrossStarts() {
        db.insertReminder("Apple", "", "", "0", "0", personal, "1000", "0");
        db.insertReminder("banana", Ui.day(1), "09:00 PM", "0", "0", personal, "3000", "0");
        db.insertReminder("cherry", Ui.day(1), "10:00 AM", "0", "0", personal, "2000", "0");
        db.insertReminder("date", Ui.day(-1), "11:00 AM", "0", "0", personal, "4000", "0");
        // Reminder 3 is cherry; its 9000, the largest timestamp here, puts it first in the
        // date-modified sort below.
        db.updateReminderTimestamps("3", "2000", "9000");
        MainActivity activity = start();

        // By default the Overdue task comes first, then tomorrow's two by time of day, 10:00 AM
        // before 09:00 PM, and undated Apple last.
        assertEquals(List.of("date", "cherry", "banana", "Apple"), texts(activity));
        assertEquals(List.of("Overdue", "Tomorrow", "", "No due date"), headings(activity));
        shadowOf(activity).clickMenuItem(R.id.action_descending);
        // Descending reverses the dated tasks, but undated Apple stays last.
        assertEquals(List.of("banana", "cherry", "date", "Apple"), texts(activity));
        shadowOf(activity).clickMenuItem(R.id.action_date_created);
        // Still descending, creation times 4000, 3000, 2000 and 1000 give date, banana, cherry,
        // Apple.
        assertEquals(List.of("date", "banana", "cherry", "Apple"), texts(activity));
        // Sorting by creation time hides every day heading.
        assertEquals(List.of("", "", "", ""), headings(activity));
        shadowOf(activity).clickMenuItem(R.id.action_date_modified);
        assertEquals(List.of("cherry", "date", "banana", "Apple"), texts(activity));
        shadowOf(activity).clickMenuItem(R.id.action_reminder_text);
        shadowOf(activity).clickMenuItem(R.id.action_ascending);
        assertEquals(List.of("Apple", "banana", "cherry", "date"), texts(activity));

        // A new launch keeps text ascending, so both choices were stored.
        assertEquals(List.of("Apple", "banana", "cherry", "date"), texts(start()));
    }

    @Test
    public void showCompletedAndDeleteCompletedOfTheCategoryAfterConfirming() {
        db.insertAccount("Work");
        db.insertReminder("Open task", "", "", "0", "0", personal, "1", "0");
        db.insertReminder("Done task", "", "", "0", "1700000000000", personal, "1", "0");
        // This completed task belongs to Work, so it must survive purging Personal's completed
        // tasks.
        db.insertReminder("Done at work", "", "", "0", "1700000000000", db.findAccountIdByName("Work"), "1", "0");
        MainActivity activity = start();
        assertEquals(List.of("Open task"), texts(activity));

        shadowOf(activity).clickMenuItem(R.id.actionShowCompletedTasks);
        assertEquals(List.of("Open task", "Done task"), texts(activity));
        // A completed task shows the Completed heading and a checked box.
        assertEquals("Completed", headings(activity).get(1));
        assertTrue(((CheckBox) row(activity, 1).findViewById(R.id.checkBox1)).isChecked());

        shadowOf(activity).clickMenuItem(R.id.actionDeleteCompletedTasks);
        // Confirming deletes only the current category's completed tasks.
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Open task"), texts(activity));
        assertEquals(null, Ui.stored("2", "Reminder_Text"));
        assertEquals("Done at work", Ui.stored("3", "Reminder_Text"));
    }

    @Test
    public void tabsSwitchCategoryAndDrawerAddsCategoryRefusingEmptyOrExistingName() {
        db.insertAccount("Work");
        db.insertReminder("Home task", "", "", "0", "0", personal, "1", "0");
        db.insertReminder("Work task", "", "", "0", "0", db.findAccountIdByName("Work"), "1", "0");
        MainActivity activity = start();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // The drawer's textView names the selected category.
        TextView drawerName = activity.findViewById(R.id.textView);
        assertEquals(List.of("Home task"), texts(activity));
        assertEquals("Personal", drawerName.getText().toString());

        tabs.getTabAt(1).select();
        Ui.idle();
        assertEquals(List.of("Work task"), texts(activity));
        assertEquals("Work", drawerName.getText().toString());

        Ui.tapInDrawer(activity, R.id.layAddNewCategory);
        EditText name = Ui.latestDialog().findViewById(R.id.editTextAccName);
        // Saving with the field untouched is refused as empty.
        Ui.latestDialog().findViewById(R.id.textViewSave).performClick();
        assertEquals("Please enter a category name", ShadowToast.getTextOfLatestToast());
        name.setText("Work");
        Ui.latestDialog().findViewById(R.id.textViewSave).performClick();
        assertEquals("A category with this name already exists", ShadowToast.getTextOfLatestToast());
        name.setText("Errands");
        Ui.latestDialog().findViewById(R.id.textViewSave).performClick();
        // An accepted name becomes a new last tab, position 2, that is selected, named in the
        // drawer and empty.
        Ui.idle();

        assertEquals(3, tabs.getTabCount());
        assertEquals(2, tabs.getSelectedTabPosition());
        assertEquals("Errands", drawerName.getText().toString());
        assertEquals(List.of(), texts(activity));
    }

    @Test
    public void accentColourRestartsTheScreenInThatColourAlsoInDarkMode() {
        MainActivity activity = start();
        Ui.tapInDrawer(activity, R.id.layAccentColor);
        GridView colours = Ui.latestDialog().findViewById(R.id.gridViewAppColor);
        // The grid offers 25 colours; picking position 7 should later give colorPrimary7.
        assertEquals(25, colours.getAdapter().getCount());
        colours.performItemClick(null, 7, 0);
        ((CheckBox) Ui.latestDialog().findViewById(R.id.cbApplyInDarkMode)).setChecked(true);
        // Applying finishes this screen and starts a new MainActivity instead of recolouring in
        // place.
        Ui.latestDialog().findViewById(R.id.textViewApply).performClick();

        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Night qualifiers are set before the restart, so with apply-in-dark-mode checked the
        // colour must hold in dark mode too.
        RuntimeEnvironment.setQualifiers("+night");
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary7),
                ((ColorDrawable) restarted.findViewById(R.id.tabLayout).getBackground()).getColor());
    }

    @Test
    public void rateDialogOnFifthStartAndDrawerLinksOpenTheirIntents() {
        // Each pass is another launch; the rate dialog must appear on the fifth and not before.
        for (int start = 1; start <= 5; start++) {
            MainActivity activity = start();
            // The null check counts a start with no dialog as not shown.
            boolean rateShown = Ui.latestDialog() != null && Ui.latestDialog().isShowing();
            assertEquals("start " + start, start == 5, rateShown);
            if (rateShown) {
                // Rate now opens the store page through a market: link, and the check after the
                // loop expects "RATED" stored.
                Ui.latestDialog().findViewById(R.id.textViewRateNow).performClick();
                assertEquals("market://details?id=com.dev.reminder",
                        shadowOf(activity).getNextStartedActivity().getDataString());
            }
        }
        assertEquals("RATED", ReminderUtils.getStringPreference(app, "pref_rate_app", ""));

        // Each drawer link is checked only by the intent it starts.
        MainActivity activity = start();
        Ui.tapInDrawer(activity, R.id.layEmailUs);
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        Ui.tapInDrawer(activity, R.id.layShareApp);
        // The share text sits inside the EXTRA_INTENT of the intent that is started.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.dev.reminder"));
        Ui.tapInDrawer(activity, R.id.layRateApp);
        assertEquals("market://details?id=com.dev.reminder", shadowOf(activity).getNextStartedActivity().getDataString());
        Ui.tapInDrawer(activity, R.id.layMoreApps);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://search?q=pub:"));
    }

    @Test
    public void withoutStoreAppRateOpensTheStorePageInTheBrowser() {
        MainActivity activity = start();
        // With checkActivities on, Robolectric refuses intents that no activity resolves, so the
        // market: link cannot open and only the http store page, registered for a browser, can.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.dev.reminder"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);

        Ui.tapInDrawer(activity, R.id.layRateApp);
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void rateLaterAsksAgainAndNeverStopsAsking() {
        // A count of 5 makes the next start show the rate dialog.
        ReminderUtils.setIntPreference(app, "pref_rate_app_count", 5);
        start();
        Ui.latestDialog().findViewById(R.id.textViewLater).performClick();
        // Later resets the counter to 0, so the prompt returns after more starts.
        assertEquals(0, ReminderUtils.getIntPreference(app, "pref_rate_app_count", -1));

        ReminderUtils.setIntPreference(app, "pref_rate_app_count", 5);
        start();
        assertTrue(Ui.latestDialog().isShowing());
        Ui.latestDialog().findViewById(R.id.textViewNever).performClick();
        ReminderUtils.setIntPreference(app, "pref_rate_app_count", 5);
        start();
        // After Never, even a count of 5 brings no dialog back.
        assertFalse(Ui.latestDialog().isShowing());
    }

    @Test
    public void upgradeAnswersUnpaidOnlineAndOfflineMessageWithoutNetworkWhileFreeUserSeesBanner() {
        MainActivity activity = start();
        // A free user sees the adView banner.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

        Ui.tapInDrawer(activity, R.id.layUpgradeToPro);
        Ui.latestDialog().findViewById(R.id.buttonUpgrade).performClick();
        Ui.idle();
        // The upgrade attempt ends in the purchase failure message, and the pro flag stays
        // "false".
        assertEquals("Purchase failed. Please try again later.", Ui.dialogMessage());
        assertEquals("false", ReminderUtils.getStringPreference(app, "pref_pro_app_purchased", "false"));

        // Clearing the active network makes the same button report no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Ui.tapInDrawer(activity, R.id.layUpgradeToPro);
        Ui.latestDialog().findViewById(R.id.buttonUpgrade).performClick();
        assertEquals("No internet connection", Ui.dialogMessage());
    }

    @Test
    public void proUserGetsNoBannerAndNoUpgradeRow() {
        // Pro status is kept as the string "true", not a boolean preference.
        ReminderUtils.setStringPreference(app, "pref_pro_app_purchased", "true");
        MainActivity activity = start();

        // A pro user gets neither the banner nor the upgrade row.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layUpgradeToPro).getVisibility());
    }
}
