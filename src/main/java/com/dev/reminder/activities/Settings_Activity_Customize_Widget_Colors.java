package com.dev.reminder.activities;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.dev.reminder.R;

import java.util.ArrayList;
import java.util.List;

import app.db.ReminderDatabase;
import app.db.ReminderUtils;

/**
 * Edits what a home-screen widget shows: its category, pending or all tasks, sort and order,
 * colour theme, background opacity and text size. Opened from a widget (EXTRA_APPWIDGET_ID) the
 * values are stored for that widget; opened from Settings (no extra, widget id 0) they are the
 * shared defaults that every widget without its own values uses. The category is a widget's own
 * only (the first one until it chooses), so Settings does not offer it.
 */
public class Settings_Activity_Customize_Widget_Colors extends AppCompatActivity {

    // Background, text, date and overdue colours of the light and the black theme
    private static final String[][] THEME_COLORS = {
            {"E8EEF1", "212121", "1995AD", "F44236"},
            {"17110E", "FFFFFF", "1995AD", "F44236"}};
    private static final String[] TODO_TYPES = {"Pending", "All"};
    private static final int[] TRANSPARENCIES = {100, 95, 90, 85, 80, 75, 70, 65, 60, 55, 50, 45, 40, 35, 30, 25, 20,
            15, 10, 5, 0};
    private static final int[] TEXT_SIZES = {12, 13, 14, 15, 16, 18};

    private int widgetId;
    private final List<String> accountIds = new ArrayList<>();
    private String[] themeNames;
    private Spinner categorySpinner, todoTypeSpinner, sortBySpinner, orderBySpinner, themeSpinner,
            transparencySpinner, textSizeSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customize_widget);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.customize_widget));
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        // Until the user saves, a widget opened for the first time keeps its current look.
        setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));

        ReminderDatabase database = new ReminderDatabase(this);
        List<String> accountNames = new ArrayList<>();
        Cursor cursor = database.queryAccounts();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                accountIds.add(cursor.getString(cursor.getColumnIndexOrThrow("Account_Id")));
                accountNames.add(cursor.getString(cursor.getColumnIndexOrThrow("Account_Name")));
            }
            cursor.close();
        }
        themeNames = new String[]{getString(R.string.light), getString(R.string.black)};
        List<String> transparencyLabels = new ArrayList<>();
        for (int transparency : TRANSPARENCIES) transparencyLabels.add(transparency + "%");

        categorySpinner = setUpSpinner(R.id.spinnerCategory, accountNames, accountIds.indexOf(
                ReminderUtils.getStringPreference(this, widgetId + "pref_widget_account_id", database.getFirstAccountId())));
        if (widgetId == 0) {
            findViewById(R.id.textViewCategoryLabel).setVisibility(View.GONE);
            categorySpinner.setVisibility(View.GONE);
        }
        todoTypeSpinner = setUpSpinner(R.id.spinnerTodoType, List.of(getResources().getStringArray(R.array.widget_todo_types)),
                List.of(TODO_TYPES).indexOf(getWidgetString("pref_widget_account_todo_type", "Pending")));
        sortBySpinner = setUpSpinner(R.id.spinnerSortBy, List.of(getResources().getStringArray(R.array.widget_sort_by)),
                getWidgetInt("pref_widget_sort_by", 0));
        orderBySpinner = setUpSpinner(R.id.spinnerOrderBy, List.of(getResources().getStringArray(R.array.widget_order_by)),
                getWidgetInt("pref_widget_order_by", 1));
        themeSpinner = setUpSpinner(R.id.spinnerTheme, List.of(themeNames),
                List.of(themeNames).indexOf(getWidgetString("pref_widget_selected_theme", themeNames[0])));
        transparencySpinner = setUpSpinner(R.id.spinnerTransparency, transparencyLabels,
                indexOf(TRANSPARENCIES, getWidgetInt("pref_widget_transparency", 90)));
        textSizeSpinner = setUpSpinner(R.id.spinnerTextSize, List.of(getResources().getStringArray(R.array.widget_text_sizes)),
                indexOf(TEXT_SIZES, getWidgetInt("pref_widget_text_size", 15)));
    }

    private Spinner setUpSpinner(int id, List<String> labels, int selection) {
        Spinner spinner = findViewById(id);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (selection >= 0 && selection < labels.size()) spinner.setSelection(selection);
        return spinner;
    }

    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) return i;
        }
        return -1;
    }

    // A widget's own value, else the shared one stored under widget id 0, else the default
    private String getWidgetString(String key, String defaultValue) {
        return ReminderUtils.getStringPreference(this, widgetId + key,
                ReminderUtils.getStringPreference(this, 0 + key, defaultValue));
    }

    private int getWidgetInt(String key, int defaultValue) {
        return ReminderUtils.getIntPreference(this, widgetId + key,
                ReminderUtils.getIntPreference(this, 0 + key, defaultValue));
    }

    private void save() {
        if (widgetId != 0 && !accountIds.isEmpty()) {
            ReminderUtils.setStringPreference(this, widgetId + "pref_widget_account_id",
                    accountIds.get(categorySpinner.getSelectedItemPosition()));
        }
        ReminderUtils.setStringPreference(this, widgetId + "pref_widget_account_todo_type",
                TODO_TYPES[todoTypeSpinner.getSelectedItemPosition()]);
        ReminderUtils.setIntPreference(this, widgetId + "pref_widget_sort_by", sortBySpinner.getSelectedItemPosition());
        ReminderUtils.setIntPreference(this, widgetId + "pref_widget_order_by", orderBySpinner.getSelectedItemPosition());
        int theme = themeSpinner.getSelectedItemPosition();
        ReminderUtils.setStringPreference(this, widgetId + "pref_widget_selected_theme", themeNames[theme]);
        ReminderUtils.setStringPreference(this, widgetId + "pref_widget_back_color", THEME_COLORS[theme][0]);
        ReminderUtils.setStringPreference(this, widgetId + "pref_widget_back_color_1", THEME_COLORS[theme][1]);
        ReminderUtils.setStringPreference(this, widgetId + "pref_widget_back_color_2", THEME_COLORS[theme][2]);
        ReminderUtils.setStringPreference(this, widgetId + "pref_widget_back_color_3", THEME_COLORS[theme][3]);
        ReminderUtils.setIntPreference(this, widgetId + "pref_widget_transparency",
                TRANSPARENCIES[transparencySpinner.getSelectedItemPosition()]);
        ReminderUtils.setIntPreference(this, widgetId + "pref_widget_text_size",
                TEXT_SIZES[textSizeSpinner.getSelectedItemPosition()]);
        ReminderUtils.updateWidgets(this);
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_task, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.itemAddTask) {
            save();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
