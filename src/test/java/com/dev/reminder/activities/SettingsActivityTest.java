/*
 * Robolectric tests of the settings screen. Each test first stores the reminders and preferences
 * it needs, then opens the screen lazily through settings(). It taps rows and checks the intents
 * started, the latest dialog or toast, the stored preferences, the scheduled alarms and a placed
 * widget's rows. Because the screen opens on first use, anything written before that first call is
 * already visible to its onCreate.
 */
package com.dev.reminder.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dev.reminder.R;
import com.dev.reminder.widget.WidgetScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Locale;

import app.db.ReminderDatabase;
import app.db.ReminderUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * JUnit makes a new instance for every test, so activity starts out null each time.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private Settings_Activity activity;

    // Opens Settings on first use, after the test has stored what it needs.
    private Settings_Activity settings() {
        // Built only on first use, so preferences written beforehand take effect when the screen
        // is created.
        if (activity == null) activity = Robolectric.buildActivity(Settings_Activity.class).setup().get();
        return activity;
    }

    private String label(int id) {
        return ((TextView) settings().findViewById(id)).getText().toString();
    }

    /**
     * Returns the intent the click started, or null when the click only showed a dialog or toast.
     */
    private Intent click(int id) {
        settings().findViewById(id).performClick();
        return shadowOf(settings()).getNextStartedActivity();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void pickedNotificationTimeReschedulesUntimedTasksAndShowsInTheLabel() {
        ReminderDatabase database = new ReminderDatabase(context);
        // Four reminders, of which only this one is dated, uncompleted and untimed. The others
        // have their own time, are completed or have no date, so exactly one alarm is expected.
        database.insertReminder("Untimed", "2099-06-16", "", "0", "0", "1", "100", "0");
        database.insertReminder("Timed", "2099-06-17", "06:45 PM", "0", "0", "1", "100", "0");
        database.insertReminder("Done", "2099-06-18", "", "0", "1700000000000", "1", "100", "0");
        database.insertReminder("Undated", "", "", "0", "0", "1", "100", "0");

        click(R.id.layNotificationTime);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // With no time stored, the picker opens at 9, matching the "09:00" label in the
        // time-format test.
        assertEquals(9, shadowOf(picker).getHourOfDay());
        picker.updateTime(7, 15);
        // Confirming stores the 7:15 pick as "07:15 AM" and moves the untimed task's alarm to that
        // time on its date.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals("07:15 AM", ReminderUtils.getStringPreference(context, "pref_default_time", ""));
        assertEquals("Notifications for tasks without a due time appear at 07:15 AM", label(R.id.textViewNotificationTime));
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals("2099-06-16 07:15 AM", new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.ENGLISH)
                .format(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime));
    }

    @Test
    public void timeFormatSwitchChangesTheLabelsEverywhere() {
        new ReminderDatabase(context).insertReminder("Gym", "2099-06-15", "06:45 PM", "0", "0", "1", "100", "0");
        // A widget is placed so the test can check that its rows also follow the time format.
        int widgetId = WidgetScreen.place();
        assertEquals("12 hours", label(R.id.textViewTimeFormat2));

        // Tapping the row switches from the 12-hour format to the 24-hour one.
        click(R.id.LinearTimeFormat);
        assertEquals("24 hours", label(R.id.textViewTimeFormat2));
        assertEquals("Notifications for tasks without a due time appear at 09:00", label(R.id.textViewNotificationTime));
        // 15 June 2099 is a Monday, and 06:45 PM now reads 18:45.
        assertEquals("Mon, 15 Jun 2099, 18:45",
                WidgetScreen.text(WidgetScreen.rows(widgetId).get(0), R.id.textViewDateTime));
        // Leaving the screen after the change reports RESULT_OK to its caller.
        settings().onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(settings()).getResultCode());
    }

    @Test
    public void aboutAndBatteryHelpDialogs() {
        click(R.id.layAbout);
        assertEquals("1.4.9", dialogText(R.id.textViewAppVersion));
        Dialog about = ShadowDialog.getLatestDialog();
        // This text view closes the about dialog.
        about.findViewById(R.id.textView2).performClick();
        assertFalse(about.isShowing());

        click(R.id.layReminderNotWorking);
        Dialog battery = ShadowDialog.getLatestDialog();
        // The help link starts a mail-to intent with a fixed subject and also closes the dialog.
        battery.findViewById(R.id.textViewNeedHelp).performClick();
        Intent email = shadowOf(settings()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        assertEquals("support@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback: Reminder (Reminders are not working)", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertFalse(battery.isShowing());
    }

    @Test
    public void feedbackRateShareMoreAppsAndPrivacyOpenTheirPages() {
        Intent feedback = click(R.id.layFeedback);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("support@example.com", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback: Reminder (com.dev.reminder)", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        // Rating opens the store page by package id through the market scheme.
        assertEquals("market://details?id=com.dev.reminder", click(R.id.LineareRate).getDataString());
        // Share starts a chooser that wraps the actual send intent in EXTRA_INTENT.
        Intent share = click(R.id.layShare).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Try this reminder app: https://play.google.com/store/apps/details?id=com.dev.reminder",
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("market://search?q=pub:Reminder Dev", click(R.id.layMoreApps).getDataString());
        assertEquals("https://docs.example/reminder-privacy-policy", click(R.id.layPrivacyPolicy).getDataString());
    }

    @Test
    public void feedbackWithoutEmailAppSaysSo() {
        // With activity checking on, starting an intent nothing can handle throws
        // ActivityNotFoundException, which the feedback row answers with a toast.
        shadowOf(context).checkActivities(true);

        // Clicked directly because no started intent is expected.
        settings().findViewById(R.id.layFeedback).performClick();
        assertEquals("No email app found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upgradeToProAnswersUnpaid() {
        click(R.id.layUpgradeToPro);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonUpgrade).performClick();
        // Lets the posted purchase outcome reach the screen before the message is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Purchase failed. Please try again later.", dialogText(android.R.id.message));
        assertEquals(View.VISIBLE, settings().findViewById(R.id.layUpgradeToPro).getVisibility());
        // After a failed purchase the paid flag is not set to "true".
        assertNotEquals("true", ReminderUtils.getStringPreference(context, "pref_pro_app_purchased", "false"));
    }

    @Test
    public void upgradeOfflineSaysSo() {
        // With no active network, the click reports the missing connection itself, without any
        // looper idling.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(R.id.layUpgradeToPro);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonUpgrade).performClick();

        assertEquals("No internet connection", dialogText(android.R.id.message));
    }

    @Test
    public void paidAppHidesTheUpgrade() {
        // Written before settings() is first called, so the screen hides the upgrade row when it
        // is created.
        ReminderUtils.setStringPreference(context, "pref_pro_app_purchased", "true");
        assertEquals(View.GONE, settings().findViewById(R.id.layUpgradeToPro).getVisibility());
    }
}
