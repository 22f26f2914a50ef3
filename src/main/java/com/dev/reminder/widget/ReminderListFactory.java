/*
 * Supplies the rows of a home-screen list widget from reminders stored in the database. Both
 * onCreate and onDataSetChanged call loadSettings, which reads this widget's preferences (falling
 * back to the values stored under widget id 0, then to built-in defaults) and then calls
 * loadReminders to rebuild the reminders list. getCount and getViewAt read that list together with
 * the color, size and sort fields set during the same load, so each row reflects the most recent
 * load. Each row carries two fill-in intents addressed to ActionReceiver with the reminder id: one
 * for the checkbox and one for the row body.
 */
package com.dev.reminder.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.dev.reminder.R;
import com.dev.reminder.utils.ActionReceiver;

import java.util.ArrayList;

import model.Reminder2;

import app.db.AppComponentMarker;
import app.db.ReminderDatabase;
import app.db.ReminderUtils;

public class ReminderListFactory implements RemoteViewsService.RemoteViewsFactory, AppComponentMarker {
    private final Context context;
    private final int widgetId;
    private final ReminderDatabase dbHelper;

    /**
     * Row positions index straight into this list. loadReminders replaces it with a new list on
     * every load: pending reminders first, then completed ones when the widget shows "All".
     */
    private ArrayList<Reminder2> reminders = new ArrayList<>();
    /**
     * Selects the query: 0 date/time, 1 created, 2 modified, 3 text. Any other value leaves the
     * cursor null in both query steps, so the list stays empty. Mode 0 also enables day-tag
     * headers and the undated-last ordering.
     */
    private int sortMode = 0;
    /**
     * Passed unchanged to every database query as the sort direction; loadSettings sets it to
     * "DESC" or "ASC".
     */
    private String orderDirection = "DESC";
    /**
     * Colors are stored as hex digits without '#'. Every use prefixes '#' before Color.parseColor,
     * which throws IllegalArgumentException on a malformed value.
     */
    private String accountId, backColor, textColor, dateColor, overdueColor;
    private int textSize;

    /**
     * AppWidgetManager.INVALID_APPWIDGET_ID is 0, so an intent without the id makes every
     * per-widget preference key equal the shared "0" fallback key.
     */
    ReminderListFactory(Context context, Intent intent) {
        this.context = context;
        widgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
        );
        Log.d("AppWidgetId", String.valueOf(widgetId));
        dbHelper = new ReminderDatabase(context);
    }

    /**
     * Builds the row's date text. An empty date gives "". Otherwise the stored date is converted
     * to display form, turned into a relative label, and the time is appended after ", " when
     * present. A null date throws, because date.equals runs outside the try. Any exception inside
     * the try, including a null time, yields "".
     */
    public static String formatDueText(Context context, String date, String time) {
        if (!date.equals("")) {
            try {
                String convertedDate = ReminderUtils.convertToDisplayDate(date);
                String datePart = ReminderUtils.getRelativeDate(context, convertedDate);

                // Append formatted time if present
                if (!time.equals("")) {
                    String timeFormat = ReminderUtils.getStringPreference(
                            context,
                            "pref_time_format",
                            "12"
                    );

                    // Only the value "24" converts the time. The default "12" and any other value
                    // append the stored time as it is.
                    if (timeFormat.equals("24")) {
                        time = ReminderUtils.convertToStorageTime(time);
                    }
                    return datePart + ", " + time;
                }

                // Only date available
                return datePart;
            } catch (Exception e) {
                // The row's date view still shows for a dated reminder, but with empty text.
                e.printStackTrace();
                return "";
            }
        }
        return "";
    }

    /**
     * Pending rows come from the "0" completed-flag query and completed rows from the "1" query,
     * both for the same account and direction. In sort mode 0, undated pending reminders are held
     * back and appended after the dated ones, each group keeping query order. For example, query
     * order [A undated, B dated, C dated] becomes [B, C, A]. In other modes, undated reminders
     * stay where the query put them.
     */
    private void loadReminders(String todoType) {
        reminders = new ArrayList<>();

        ArrayList<Reminder2> noDatePendingReminders = new ArrayList<>();
        // Load incomplete pending reminders first based on sort mode
        Cursor cursor = null;
        if (sortMode == 0) {
            cursor = dbHelper.queryRemindersByAccountSortedByDateTime("0", accountId, orderDirection);
        } else if (sortMode == 1) {
            cursor = dbHelper.queryRemindersByAccountSortedByCreated("0", accountId, orderDirection);
        } else if (sortMode == 2) {
            cursor = dbHelper.queryRemindersByAccountSortedByModified("0", accountId, orderDirection);
        } else if (sortMode == 3) {
            cursor = dbHelper.queryRemindersByAccountSortedByText("0", accountId, orderDirection);
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String reminderId = cursor.getString(cursor.getColumnIndexOrThrow("Reminder_Id"));
                    String reminderText = cursor.getString(cursor.getColumnIndexOrThrow("Reminder_Text"));
                    String reminderDate = cursor.getString(cursor.getColumnIndexOrThrow("Reminder_Date"));
                    String reminderTime = cursor.getString(cursor.getColumnIndexOrThrow("Reminder_Time"));
                    String reminderRepeat_type  = cursor.getString(cursor.getColumnIndexOrThrow("Reminder_Repeat_Type"));
                    String reminderCompleted_flag  = cursor.getString(cursor.getColumnIndexOrThrow("Reminder_Completed_Flag"));
                    String reminderCreated_timestamp  = cursor.getString(cursor.getColumnIndexOrThrow("Reminder_Created_Timestamp"));
                    String reminderModified_timestamp  = cursor.getString(cursor.getColumnIndexOrThrow("Reminder_Modified_Timestamp"));

                    // The due text and day tag are computed once per load and stored in the
                    // Reminder2, so getViewAt does no date formatting.
                    String duetext = formatDueText(context, reminderDate, reminderTime);
                    String dayTag = ReminderUtils.getDueDateLabel(context, reminderDate, reminderTime);

                    if(!reminderDate.equals("")) {
                        reminders.add(new Reminder2(reminderId, reminderText, reminderDate, reminderTime,
                                reminderRepeat_type, reminderCompleted_flag, reminderCreated_timestamp,
                                reminderModified_timestamp, dayTag, duetext));
                    } else {
                        if (sortMode == 0) {
                            noDatePendingReminders.add(new Reminder2(reminderId, reminderText, reminderDate, reminderTime,
                                    reminderRepeat_type, reminderCompleted_flag, reminderCreated_timestamp,
                                    reminderModified_timestamp, dayTag, duetext));
                        } else {
                            reminders.add(new Reminder2(reminderId, reminderText, reminderDate, reminderTime,
                                    reminderRepeat_type, reminderCompleted_flag, reminderCreated_timestamp,
                                    reminderModified_timestamp, dayTag, duetext));
                        }
                    }
                } while (cursor.moveToNext());
            }
            // Closed once the rows are read, so the cursor can be reused for the
            // completed-reminders query below.
            cursor.close();
        }
        if (sortMode == 0) {
            // Runs after the loop so undated pending reminders follow every dated one but still
            // come before any completed reminders.
            reminders.addAll(noDatePendingReminders);
        }

        // Only the exact string "All" adds completed reminders. The default "Pending", or any
        // other value, shows pending ones only.
        if (todoType.equals("All")) {
            // Load COMPLETED reminders
            if (sortMode == 0) {
                cursor = dbHelper.queryRemindersByAccountSortedByDateTime("1", accountId, orderDirection);
            } else if (sortMode == 1) {
                cursor = dbHelper.queryRemindersByAccountSortedByCreated("1", accountId, orderDirection);
            } else if (sortMode == 2) {
                cursor = dbHelper.queryRemindersByAccountSortedByModified("1", accountId, orderDirection);
            } else if (sortMode == 3) {
                cursor = dbHelper.queryRemindersByAccountSortedByText("1", accountId, orderDirection);
            }
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String reminderId = cursor.getString(cursor.getColumnIndexOrThrow("Reminder_Id"));
                        String reminderText = cursor.getString(cursor.getColumnIndexOrThrow("Reminder_Text"));
                        String reminderDate = cursor.getString(cursor.getColumnIndexOrThrow("Reminder_Date"));
                        String reminderTime = cursor.getString(cursor.getColumnIndexOrThrow("Reminder_Time"));
                        String reminderRepeat_type  = cursor.getString(cursor.getColumnIndexOrThrow("Reminder_Repeat_Type"));
                        String reminderCompleted_flag  = cursor.getString(cursor.getColumnIndexOrThrow("Reminder_Completed_Flag"));
                        String reminderCreated_timestamp  = cursor.getString(cursor.getColumnIndexOrThrow("Reminder_Created_Timestamp"));
                        String reminderModified_timestamp  = cursor.getString(cursor.getColumnIndexOrThrow("Reminder_Modified_Timestamp"));

                        String dueText = formatDueText(context, reminderDate, reminderTime);
                        // Every completed row gets the same tag whatever its date. getViewAt
                        // relies on that string to give completed rows one header and their own
                        // tag color.
                        String dayTag = context.getString(R.string.strCompleted);

                        reminders.add(new Reminder2(reminderId, reminderText, reminderDate, reminderTime,
                                reminderRepeat_type, reminderCompleted_flag, reminderCreated_timestamp,
                                reminderModified_timestamp, dayTag, dueText));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
    }

    /**
     * Each setting is looked up under the widget id prefix first, and the shared lookup supplies
     * the default. For example, widget 7 with no back color of its own uses
     * "0pref_widget_back_color" if set, else "E8EEF1".
     */
    private void loadSettings()
    {
        // Get Account
        String defaultAccId = dbHelper.getFirstAccountId();
        // The account falls back directly to the database's first account, with no widget-0 step.
        accountId = ReminderUtils.getStringPreference(
                context,
                widgetId + "pref_widget_account_id",
                defaultAccId
        );

        // Each setting is read for this widget id, else from the values stored under widget id 0, else the default
        String todoType = ReminderUtils.getStringPreference(
                context,
                widgetId + "pref_widget_account_todo_type",
                ReminderUtils.getStringPreference(
                        context,
                        "0pref_widget_account_todo_type",
                        "Pending"
                )
        );

        backColor = ReminderUtils.getStringPreference(
                context,
                widgetId + "pref_widget_back_color",
                ReminderUtils.getStringPreference(
                        context,
                        "0pref_widget_back_color",
                        "E8EEF1"
                )
        );

        textColor = ReminderUtils.getStringPreference(
                context,
                widgetId + "pref_widget_back_color_1",
                ReminderUtils.getStringPreference(
                        context,
                        "0pref_widget_back_color_1",
                        "212121"
                )
        );

        dateColor = ReminderUtils.getStringPreference(
                context,
                widgetId + "pref_widget_back_color_2",
                ReminderUtils.getStringPreference(
                        context,
                        "0pref_widget_back_color_2",
                        "1995AD"
                )
        );

        overdueColor = ReminderUtils.getStringPreference(
                context,
                widgetId + "pref_widget_back_color_3",
                ReminderUtils.getStringPreference(
                        context,
                        "0pref_widget_back_color_3",
                        "F44236"
                )
        );

        // Default 15 gives 15 for the reminder text and 13 for the date line.
        textSize = ReminderUtils.getIntPreference(
                context,
                widgetId + "pref_widget_text_size",
                ReminderUtils.getIntPreference(
                        context,
                        "0pref_widget_text_size",
                        15
                )
        );

        // Stored as an int; must be 0–3 for any rows to load.
        sortMode = ReminderUtils.getIntPreference(
                context,
                widgetId + "pref_widget_sort_by",
                ReminderUtils.getIntPreference(
                        context,
                        "0pref_widget_sort_by",
                        0
                )
        );

        // Order By
        int orderVal = ReminderUtils.getIntPreference(
                context,
                widgetId + "pref_widget_order_by",
                ReminderUtils.getIntPreference(
                        context,
                        "0pref_widget_order_by",
                        1
                )
        );

        // Convert int to the SQL sort order passed to the database queries
        if (orderVal == 0) {
            // Only 0 means descending. The default 1, and any other value, sorts ascending.
            orderDirection = "DESC";
        } else {
            orderDirection = "ASC";
        }

        // Load Reminders
        loadReminders(todoType);
    }

    @Override
    public void onCreate() {
        loadSettings();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        // Reflects the list from the latest load; the host asks for rows 0 to size−1.
        return reminders.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // A new RemoteViews is built for every row. Visibility, color and paint flags are set in
        // both branches so no row depends on the layout's defaults.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_new_list_items);

        // Set values
        views.setTextViewText(R.id.textViewText, reminders.get(position).getText());
        views.setTextViewText(R.id.textViewDateTime, reminders.get(position).getDueText());
        // Repeat type "0" means no repeat icon; any other string shows it.
        if (reminders.get(position).getRepeatType().equals("0")) {
            views.setViewVisibility(R.id.imageViewRepeat, View.GONE);
        } else {
            views.setViewVisibility(R.id.imageViewRepeat, View.VISIBLE);
        }

        // Hide or Show date and time
        if (reminders.get(position).getDate().equals("")) {
            views.setViewVisibility(R.id.textViewDateTime, View.GONE);
        } else {
            views.setViewVisibility(R.id.textViewDateTime, View.VISIBLE);
        }

        // Overdue
        if (ReminderUtils.isDateTimePast(context, reminders.get(position).getDate(), reminders.get(position).getTime())) {
            views.setTextColor(R.id.textViewDateTime, Color.parseColor("#" + overdueColor));
        } else {
            views.setTextColor(R.id.textViewDateTime, Color.parseColor("#" + dateColor));
        }

        // Set text color, size
        views.setTextColor(R.id.textViewText, Color.parseColor("#" + textColor));
        views.setInt(R.id.imageViewCheckBox, "setColorFilter", Color.parseColor("#" + textColor));
        views.setInt(R.id.imageViewRepeat, "setColorFilter", Color.parseColor("#" + textColor));
        views.setFloat(R.id.textViewText, "setTextSize", textSize);
        // Keeps the date line two units below the reminder text, e.g. 15 and 13.
        views.setFloat(R.id.textViewDateTime, "setTextSize", textSize - 2); // Slightly smaller than the task
        // Completed flag "0" shows the empty checkbox; any other value shows the ticked one.
        views.setInt(R.id.imageViewCheckBox, "setImageResource", reminders.get(position).getCompletedFlag().equals("0") ? R.drawable.ic_checkbox : R.drawable.ic_checkbox_completed);

        // Show day tag and divider
        views.setTextViewText(R.id.textViewDayTag, reminders.get(position).getDateTag());
        // Hidden first, then shown only at the start of a run of equal tags. For tags [Today,
        // Today, Tomorrow] in mode 0, headers appear at positions 0 and 2. position − 1 is read
        // only when position > 0 because of the short-circuit.
        views.setViewVisibility(R.id.layDayTag, View.GONE);
        if (sortMode == 0) {
            if (position == 0 || !reminders.get(position).getDateTag().equals(reminders.get(position - 1).getDateTag())) {
                views.setViewVisibility(R.id.layDayTag, View.VISIBLE);
            }
        }
        // Completed rows get a header at the first completed row in every sort mode, since their
        // shared tag differs from the last pending row's tag.
        if (reminders.get(position).getDateTag().equals(context.getString(R.string.strCompleted))){
            if (position == 0 || !reminders.get(position).getDateTag().equals(reminders.get(position - 1).getDateTag())) {
                views.setViewVisibility(R.id.layDayTag, View.VISIBLE);
            }
        }

        // Set divider and day tag text colors
        views.setInt(R.id.view, "setBackgroundColor", ReminderUtils.getDividerColor(context, Color.parseColor("#" + backColor)));
        int tagColor;
        // The tag color follows the tag text: the overdue string uses the overdue color, the
        // completed string a lighter text color, and anything else a lighter date color.
        if (reminders.get(position).getDateTag().equals(context.getString(R.string.overdue))) {
            tagColor = Color.parseColor("#" + overdueColor);
        } else if (reminders.get(position).getDateTag().equals(context.getString(R.string.strCompleted))) {
            tagColor = ReminderUtils.applyAlpha(Color.parseColor("#" + textColor), 75); // Set it lighter
        } else {
            tagColor = ReminderUtils.applyAlpha(Color.parseColor("#" + dateColor), 75); // Set it lighter
        }
        views.setTextColor(R.id.textViewDayTag, tagColor);

        // Pending reminders are drawn plain, completed ones struck through and lighter
        if (reminders.get(position).getCompletedFlag().equals("0")) {
            views.setInt(R.id.textViewText, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
            views.setInt(R.id.textViewDateTime, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
        } else {
            // Strike-through plus anti-aliasing for completed rows. The color calls below come
            // after the earlier setTextColor calls for the same views, so the faded value is what
            // shows.
            views.setInt(R.id.textViewText, "setPaintFlags", Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
            views.setInt(R.id.textViewDateTime, "setPaintFlags", Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
            views.setTextColor(R.id.textViewText, ReminderUtils.applyAlpha(Color.parseColor("#" + textColor), 50));
            views.setTextColor(R.id.textViewDateTime, ReminderUtils.applyAlpha(Color.parseColor("#" + textColor), 50));
        }

        // Fill Intent for Complete Checkbox
        Intent fillInIntent = new Intent(this.context, ActionReceiver.class);
        // Both intents carry the same id. The action string ("completed" or "open_task") is what
        // tells ActionReceiver a checkbox tap from a body tap.
        fillInIntent.putExtra("REMINDER_ID", reminders.get(position).getId());
        fillInIntent.setAction("completed");
        views.setOnClickFillInIntent(R.id.imageViewCheckBox, fillInIntent);

        // Fill Intent for Body Click (open task)
        Intent bodyIntent = new Intent(this.context, ActionReceiver.class);
        bodyIntent.putExtra("REMINDER_ID", reminders.get(position).getId());
        bodyIntent.setAction("open_task");
        views.setOnClickFillInIntent(R.id.layMain, bodyIntent);

        return views;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the single widget_layout_new_list_items layout.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id; hasStableIds reports false to match.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        // getItemId gives the position, which a data refresh can give to another reminder.
        return false;
    }

    @Override
    public void onDataSetChanged() {
        // Settings are reread as well as reminders, so preference changes for this widget take
        // effect on the next data refresh.
        loadSettings();
    }
}
