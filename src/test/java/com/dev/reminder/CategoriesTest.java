/*
 * Robolectric tests drive the category list screen: reaching it from the main screen's drawer,
 * adding and renaming categories in a name dialog, switching the active one, starting a task for a
 * row, and deleting after confirmation. Each test sets up data through ReminderDatabase and
 * ReminderUtils preferences and then acts on row views. It checks the rows() strings, toasts,
 * dialog messages, stored names and preferences. Personal is row 0 in each test because every
 * other category is added after it.
 */
package com.dev.reminder;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dev.reminder.activities.Add_New_Task_Activity;
import com.dev.reminder.activities.Category_List_Activity;
import com.dev.reminder.widget.MyWidgetProvider;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.db.ReminderDatabase;
import app.db.ReminderUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    /**
     * JUnit 4 makes a new instance for every test method, so these initialisers run again before
     * each test, top to bottom.
     */
    private final Context app = Ui.app();
    private final ReminderDatabase db = new ReminderDatabase(app);
    /**
     * Used as Personal's id: the delete test expects the selected-category and widget preferences
     * to fall back to it, and db.getAccountNameById(personal) to give "Personal".
     */
    private final String personal = Ui.firstStartDone();

    /**
     * Builds the list screen on its own, without MainActivity; setup() carries it through create,
     * start and resume before Ui.idle() runs.
     */
    private static Category_List_Activity openList() {
        Category_List_Activity activity = Robolectric.buildActivity(Category_List_Activity.class).setup().get();
        Ui.idle();
        return activity;
    }

    private static View row(Activity activity, int position) {
        return Ui.row(activity.findViewById(R.id.listViewCategory), position);
    }

    /** Each row as "name state", e.g. "Personal Active". */
    private static List<String> rows(Activity activity) {
        List<String> rows = new ArrayList<>();
        ListView list = activity.findViewById(R.id.listViewCategory);
        // Loops up to the adapter's count, giving one entry per category in adapter order; an
        // empty adapter gives an empty list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(activity, i);
            rows.add(((TextView) row.findViewById(R.id.textViewName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.textViewActiveFlag)).getText());
        }
        return rows;
    }

    /**
     * The add and rename dialogs both use editTextAccName and textViewSave, so one helper serves
     * both; after a refused name the tests call it again on the same dialog.
     */
    private static void typeAndSave(String name) {
        ((EditText) Ui.latestDialog().findViewById(R.id.editTextAccName)).setText(name);
        Ui.latestDialog().findViewById(R.id.textViewSave).performClick();
    }

    @Test
    public void manageCategoriesAddsRenamesSelectsAndAddsTaskForOne() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle();
        Ui.tapInDrawer(main, R.id.layManageCategories);
        // The started intent is kept so that the result delivered to main at the end answers this
        // same request.
        Intent manage = shadowOf(main).getNextStartedActivity();
        Category_List_Activity list = Robolectric.buildActivity(Category_List_Activity.class, manage).setup().get();
        assertEquals(List.of("Personal Active"), rows(list));

        list.findViewById(R.id.fabAddNew).performClick();
        typeAndSave("Home");
        // A new category goes below the existing ones and starts inactive.
        assertEquals(List.of("Personal Active", "Home Inactive"), rows(list));
        ListView listView = list.findViewById(R.id.listViewCategory);
        // Clicking a row opens the rename dialog for that category, here Home at position 1.
        listView.performItemClick(row(list, 1), 1, 0);
        typeAndSave("House");
        ((CheckBox) row(list, 1).findViewById(R.id.checkBox1)).setChecked(true);
        assertEquals(List.of("Personal Inactive", "House Active"), rows(list));

        // The row's add icon starts Add_New_Task_Activity with that category's id in the
        // ACCOUNT_ID extra.
        row(list, 1).findViewById(R.id.imageViewAddTransaction).performClick();
        Intent addTask = shadowOf(list).getNextStartedActivity();
        assertEquals(Add_New_Task_Activity.class.getName(), addTask.getComponent().getClassName());
        assertEquals(db.findAccountIdByName("House"), addTask.getStringExtra("ACCOUNT_ID"));

        // Even a cancelled result with no data leaves the main screen with both categories as
        // tabs, House selected and named in the drawer's textView.
        shadowOf(main).receiveResult(manage, Activity.RESULT_CANCELED, null);
        Ui.idle();
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        assertEquals("House", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        assertEquals(2, tabs.getTabCount());
        assertEquals("House", ((TextView) main.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void addAndRenameRefuseEmptyOrExistingName() {
        // Work is inserted after Personal, so it is row 1 and, as the last assert shows, id "2".
        db.insertAccount("Work");
        Category_List_Activity list = openList();
        list.findViewById(R.id.fabAddNew).performClick();
        typeAndSave("Work");
        assertEquals("A category with this name already exists", ShadowToast.getTextOfLatestToast());

        ListView listView = list.findViewById(R.id.listViewCategory);
        listView.performItemClick(row(list, 1), 1, 0);
        typeAndSave("");
        assertEquals("Please enter a category name", ShadowToast.getTextOfLatestToast());

        // The edit icon opens a rename dialog prefilled with the row's current name.
        row(list, 1).findViewById(R.id.imageViewEdit).performClick();
        assertEquals("Work", ((EditText) Ui.latestDialog().findViewById(R.id.editTextAccName)).getText().toString());
        // Renaming to another category's name is refused as well, and the same dialog takes the
        // next tries.
        typeAndSave("Personal");
        assertEquals("A category with this name already exists", ShadowToast.getTextOfLatestToast());
        typeAndSave("");
        assertEquals("Please enter a category name", ShadowToast.getTextOfLatestToast());
        typeAndSave("Job");
        // Only the name changes: row order and the Inactive state stay, and id 2 now reads "Job".
        assertEquals(List.of("Personal Active", "Job Inactive"), rows(list));
        assertEquals("Job", db.getAccountNameById("2"));
    }

    @Test
    public void deleteAfterConfirmingTakesTasksAndMovesSelectionAndWidgetsButNeverTheLastOne() {
        db.insertAccount("Work");
        String work = db.findAccountIdByName("Work");
        // Work's one task is later checked as reminder "1", which the delete must remove.
        db.insertReminder("Work task", "", "", "0", "0", work, "1", "0");
        ReminderUtils.setStringPreference(app, "pref_selected_account_id", work);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout_new);
        // Widget settings are keyed by the widget id put in front of the key, e.g. an id of 1
        // gives "1pref_widget_account_id".
        ReminderUtils.setStringPreference(app, widget + "pref_widget_account_id", work);
        Category_List_Activity list = openList();

        row(list, 1).findViewById(R.id.imageViewDelete).performClick();
        Ui.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, rows(list).size());
        row(list, 1).findViewById(R.id.imageViewDelete).performClick();
        // Confirming removes Work with its task and moves the main screen's selection and the
        // widget's category to Personal.
        Ui.press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(List.of("Personal Active"), rows(list));
        assertEquals(null, Ui.stored("1", "Reminder_Text"));
        assertEquals(personal, ReminderUtils.getStringPreference(app, "pref_selected_account_id", ""));
        assertEquals(personal, ReminderUtils.getStringPreference(app, widget + "pref_widget_account_id", ""));
        // The widget is redrawn too, its category tag showing the new category's name in
        // parentheses.
        assertEquals("(Personal)", ((TextView) widgets.getViewFor(widget).findViewById(R.id.textViewCategoryTag)).getText().toString());

        // With one category left, delete shows a message instead of a confirmation, and Personal
        // stays stored.
        row(list, 0).findViewById(R.id.imageViewDelete).performClick();
        assertEquals("You cannot delete the only category.", Ui.dialogMessage());
        assertEquals("Personal", db.getAccountNameById(personal));
    }
}
