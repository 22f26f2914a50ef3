package com.dev.reminder;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.db.AppComponentMarker;
import app.db.ReminderDatabase;
import app.db.ReminderUtils;

import static org.robolectric.Shadows.shadowOf;

/** What the screen tests share: the main looper, dialogs, popup menus, stored rows and alarms. */
final class Ui {

    private Ui() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The state after the first start with exact alarms allowed and the timestamp upgrade done:
     * the "Personal" category exists. Returns its id.
     */
    static String firstStartDone() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ReminderUtils.initializeAccount(app());
        ReminderUtils.setBooleanPreference(app(), "pref_first_app_launch_after_db_v2_upgrade", true);
        return new ReminderDatabase(app()).getFirstAccountId();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A stored date (yyyy-MM-dd) the given number of days from today. */
    static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, offset);
        return AppComponentMarker.storageDateFormat.format(calendar.getTime());
    }

    /** The moment a stored date and time stand for. */
    static long at(String date, String time) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.ENGLISH).parse(date + " " + time).getTime();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String dialogMessage() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button of the latest alert dialog; the click is delivered through the looper. */
    static void press(int whichButton) {
        Dialog dialog = latestDialog();
        View button = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(whichButton)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(whichButton);
        button.performClick();
        idle();
    }

    /** Taps the item with this title in the popup menu shown last (an AppCompat PopupMenu). */
    static void pickPopupItem(String title) {
        idle();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        ListView list = findList(windows.getRootView(names[names.length - 1]));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                list.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    /** Opens the main screen's drawer and taps one of its items. */
    static void tapInDrawer(MainActivity activity, int itemId) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        activity.findViewById(itemId).performClick();
    }

    /** A row of a list as its adapter makes it, with its listeners. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** One column of a stored reminder, or null when there is no such row. */
    static String stored(String reminderId, String column) {
        try (Cursor cursor = new ReminderDatabase(app()).queryReminderById(reminderId)) {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(column)) : null;
        }
    }

    /** When the reminder's alarm goes off, or -1 when none is set. */
    static long alarmAt(String reminderId) {
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (reminderId.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("REMINDER_ID"))) {
                return alarm.triggerAtTime;
            }
        }
        return -1;
    }
}
