package com.dev.reminder;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.dev.reminder.activities.BackupAndRestoreActivity;
import com.dev.reminder.utils.DriveBackupService;
import com.dev.reminder.widget.MyWidgetProvider;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.db.AppComponentMarker;
import app.db.ReminderDatabase;
import app.db.ReminderUtils;
import drive.DriveServer;
import model.Reminder2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Backup and restore through Google Drive, run by use: the real Drive client talks to the Drive
 * stand-in server (stubs/drive/DriveServer) on 127.0.0.1, reached through "pref_drive_root_url";
 * sign-in is the stand-in's, with a "com.google" account on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupAndRestoreTest {

    private static final String EMAIL = "tester@example.com";
    // Thirty days ahead at 10:00 AM, so the restored task gets an alarm whatever day this runs.
    private static final String DUE_DATE = AppComponentMarker.storageDateFormat.format(
            new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30)));

    private final Application app = RuntimeEnvironment.getApplication();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Queue<Future<?>> tasks = new ConcurrentLinkedQueue<>();
    private DriveServer drive;

    @Before
    public void setUp() throws Exception {
        drive = new DriveServer("127.0.0.1", 0);
        ReminderUtils.setStringPreference(app, "pref_drive_root_url", drive.rootUrl());
        // AsyncTasks run on a worker this test can wait for.
        ShadowPausedAsyncTask.overrideExecutor(task -> tasks.add(worker.submit(task)));
        // Android's clock (DateUtils.isToday) starts at 1970 under Robolectric; set it to now.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The device's /data/data/<package>/databases, where the backup copy is written.
        new File(Environment.getDataDirectory(), "data/" + app.getPackageName() + "/databases").mkdirs();
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
    }

    @After
    public void tearDown() {
        drive.stop();
        worker.shutdownNow();
    }

    // Runs the started AsyncTasks (and those they start) to the end, with their onPostExecute.
    private void finishTasks() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Future<?> task; (task = tasks.poll()) != null; ) {
            task.get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String addTasks(String category, String... texts) {
        ReminderDatabase db = new ReminderDatabase(RuntimeEnvironment.getApplication());
        db.insertAccount(category);
        String id = db.findAccountIdByName(category);
        for (String text : texts) {
            db.insertReminder(text, DUE_DATE, "10:00 AM", "0", "0", id, "1", "");
        }
        db.close();
        return id;
    }

    private static List<String> storedTasks() {
        List<String> texts = new ArrayList<>();
        Cursor cursor = new ReminderDatabase(RuntimeEnvironment.getApplication()).queryRemindersByDateTime("ASC");
        while (cursor.moveToNext()) texts.add(cursor.getString(cursor.getColumnIndexOrThrow("Reminder_Text")));
        cursor.close();
        Collections.sort(texts);
        return texts;
    }

    private ActivityController<BackupAndRestoreActivity> openScreen(Intent intent) throws Exception {
        ActivityController<BackupAndRestoreActivity> screen =
                Robolectric.buildActivity(BackupAndRestoreActivity.class, intent).setup();
        finishTasks();
        return screen;
    }

    // Log in: the stand-in's sign-in intent comes back as the sign-in screen would hand it back.
    private BackupAndRestoreActivity signIn(ActivityController<BackupAndRestoreActivity> screen) throws Exception {
        BackupAndRestoreActivity activity = screen.get();
        activity.findViewById(R.id.textViewLoginLogout).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        screen.pause();
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, signIn);
        screen.resume();
        finishTasks();
        return activity;
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String lastBackupLabel() {
        Date time = new Date(Long.parseLong(pref("pref_drive_database_backup_timestamp")));
        return "Last backup: Today, " + AppComponentMarker.displayTimeFormat.format(time);
    }

    private String pref(String key) {
        return ReminderUtils.getStringPreference(app, key, null);
    }

    // Another device signed in to the same Drive.
    private Drive otherDevice() {
        return new Drive.Builder(new NetHttpTransport(), new GsonFactory(),
                request -> request.getHeaders().setAuthorization("Bearer other-device"))
                .setRootUrl(drive.rootUrl()).setApplicationName("test").build();
    }

    @Test
    public void signInShowsAccountAndMakesFirstBackup() throws Exception {
        addTasks("Personal", "Pay rent");

        BackupAndRestoreActivity activity = signIn(openScreen(null));

        assertEquals(EMAIL, text(activity, R.id.textViewBackupEmailID));
        assertEquals("Log out", text(activity, R.id.textViewLoginLogout));
        for (int id : new int[]{R.id.switchBackupOnlyOverWiFi, R.id.switchBackupAuto, R.id.textViewBackup,
                R.id.textViewBackupRestore}) {
            assertTrue(activity.findViewById(id).isEnabled());
        }
        assertEquals(Collections.singleton(pref("pref_drive_database_file_id")), drive.fileIds());
        assertEquals(lastBackupLabel(), text(activity, R.id.textViewBackupDateTime));
    }

    @Test
    public void backUpNowReplacesTheEarlierCopy() throws Exception {
        addTasks("Personal", "Pay rent");
        BackupAndRestoreActivity activity = signIn(openScreen(null));
        String first = pref("pref_drive_database_file_id");

        activity.findViewById(R.id.textViewBackup).performClick();
        finishTasks();

        String second = pref("pref_drive_database_file_id");
        assertNotEquals(first, second);
        assertEquals(Collections.singleton(second), drive.fileIds());
        assertEquals(lastBackupLabel(), text(activity, R.id.textViewBackupDateTime));
    }

    @Test
    public void signInFindsAnEarlierBackupOnDrive() throws Exception {
        // A backup another device made two days ago, uploaded as the app does.
        Date made = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2));
        String backup = otherDevice().files().create(new com.google.api.services.drive.model.File()
                        .setName(DriveBackupService.backupFileName).setParents(Collections.singletonList("appDataFolder"))
                        .setModifiedTime(new DateTime(made)),
                new ByteArrayContent("*/*", new byte[]{1, 2, 3})).execute().getId();

        BackupAndRestoreActivity activity = signIn(openScreen(null));

        assertEquals(Collections.singleton(backup), drive.fileIds());
        assertEquals(backup, pref("pref_drive_database_file_id"));
        assertEquals("Last backup: " + AppComponentMarker.displayDateFormat.format(made) + ", "
                + AppComponentMarker.displayTimeFormat.format(made), text(activity, R.id.textViewBackupDateTime));
    }

    @Test
    public void backupWhoseCopyFailsKeepsTheEarlierDriveCopy() throws Exception {
        addTasks("Personal", "Pay rent");
        BackupAndRestoreActivity activity = signIn(openScreen(null));
        String first = pref("pref_drive_database_file_id");
        // The folder the backup copy is written to is gone, so the copy fails.
        File folder = new File(Environment.getDataDirectory(), "data/" + app.getPackageName() + "/databases");
        new File(folder, DriveBackupService.backupFileName).delete();
        folder.delete();

        activity.findViewById(R.id.textViewBackup).performClick();
        finishTasks();
        assertEquals(Collections.singleton(first), drive.fileIds());
        assertEquals(first, pref("pref_drive_database_file_id"));

        runService(new Intent(app, DriveBackupService.class));
        assertEquals(Collections.singleton(first), drive.fileIds());
    }

    @Test
    public void restoreThatFailsKeepsTheLocalTasks() throws Exception {
        addTasks("Personal", "Pay rent");
        BackupAndRestoreActivity activity = signIn(openScreen(null));
        otherDevice().files().delete(pref("pref_drive_database_file_id")).execute();

        activity.findViewById(R.id.textViewBackupRestore).performClick();
        confirm();
        finishTasks();

        assertEquals(Collections.singletonList("Pay rent"), storedTasks());
        assertEquals("Restore failed. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreBringsBackTheBackedUpTasks() throws Exception {
        addTasks("Personal", "Pay rent", "Water plants");
        signIn(openScreen(null));
        // After the backup: the category and its tasks are replaced by others, a widget shows them.
        ReminderDatabase db = new ReminderDatabase(app);
        String personal = db.findAccountIdByName("Personal");
        db.deleteRemindersByAccount(personal);
        db.deleteAccount(personal);
        db.close();
        String work = addTasks("Work", "Draft report");
        ReminderUtils.setStringPreference(app, "pref_selected_account_id", work);
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(7, new ComponentName(app, MyWidgetProvider.class));
        ReminderUtils.setStringPreference(app, "7pref_widget_account_id", work);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.layBackupAndRestore).performClick();
        Intent openBackup = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<BackupAndRestoreActivity> screen = openScreen(openBackup);

        screen.get().findViewById(R.id.textViewBackupRestore).performClick();
        confirm();
        finishTasks();

        assertEquals(Arrays.asList("Pay rent", "Water plants"), storedTasks());
        assertEquals(personal, pref("pref_selected_account_id"));
        assertEquals(personal, pref("7pref_widget_account_id"));
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms();
        assertEquals(2, alarms.size());
        long due = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.ENGLISH).parse(DUE_DATE + " 10:00 AM").getTime();
        for (ScheduledAlarm alarm : alarms) assertEquals(due, alarm.getTriggerAtMs());

        screen.get().onBackPressed();
        shadowOf(main).receiveResult(openBackup, shadowOf(screen.get()).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.listViewCompleted);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(((Reminder2) list.getAdapter().getItem(i)).getText());
        }
        Collections.sort(shown);
        assertEquals(Arrays.asList("Pay rent", "Water plants"), shown);
    }

    @Test
    public void signOutForgetsAccountAndGreysOut() throws Exception {
        BackupAndRestoreActivity activity = signIn(openScreen(null));

        activity.findViewById(R.id.textViewLoginLogout).performClick();
        confirm();

        assertNull(GoogleSignIn.getLastSignedInAccount(app));
        assertNull(pref("pref_drive_email_id"));
        assertNull(pref("pref_drive_database_file_id"));
        assertNull(pref("pref_drive_database_backup_timestamp"));
        assertEquals("You are not logged in", text(activity, R.id.textViewBackupEmailID));
        assertEquals("Log in", text(activity, R.id.textViewLoginLogout));
        assertEquals("No backup found", text(activity, R.id.textViewBackupDateTime));
        assertFalse(activity.findViewById(R.id.textViewBackup).isEnabled());
        assertFalse(activity.findViewById(R.id.switchBackupAuto).isEnabled());
    }

    @Test
    public void switchesAreRememberedAndOfflineIsShown() throws Exception {
        BackupAndRestoreActivity activity = signIn(openScreen(null));
        ((SwitchCompat) activity.findViewById(R.id.switchBackupOnlyOverWiFi)).setChecked(true);
        ((SwitchCompat) activity.findViewById(R.id.switchBackupAuto)).setChecked(false);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        BackupAndRestoreActivity reopened = openScreen(null).get();

        assertTrue(((SwitchCompat) reopened.findViewById(R.id.switchBackupOnlyOverWiFi)).isChecked());
        assertFalse(((SwitchCompat) reopened.findViewById(R.id.switchBackupAuto)).isChecked());
        assertEquals("Internet connection is offline",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(reopened.findViewById(R.id.textViewBackup).isEnabled());
    }

    // Auto backup: signed in through the sign-in stand-in as the screen would, then the daily check.
    private Intent signInAndCheckDailyBackup() {
        Intent chosen = GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN).getSignInIntent();
        GoogleSignIn.getSignedInAccountFromIntent(chosen);
        ReminderUtils.backupDatabaseIfNeeded(app);
        return shadowOf(app).getNextStartedService();
    }

    // Starts the service as Android would and waits until it stops itself.
    private void runService(Intent intent) throws Exception {
        ServiceController<DriveBackupService> service = Robolectric.buildService(DriveBackupService.class, intent);
        service.create().startCommand(0, 1);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!shadowOf(service.get()).isStoppedBySelf() && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void autoBackupUploadsOnceADay() throws Exception {
        addTasks("Personal", "Pay rent");

        Intent start = signInAndCheckDailyBackup();
        assertEquals(DriveBackupService.class.getName(), start.getComponent().getClassName());
        runService(start);

        assertEquals(Collections.singleton(pref("pref_drive_database_file_id")), drive.fileIds());
        assertTrue(DateUtils.isToday(Long.parseLong(pref("pref_drive_database_backup_timestamp"))));
        ReminderUtils.backupDatabaseIfNeeded(app);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void wifiOnlyBackupWaitsForWifi() throws Exception {
        addTasks("Personal", "Pay rent");
        ReminderUtils.setBooleanPreference(app, "pref_drive_backup_only_over_wifi", true);
        Intent start = signInAndCheckDailyBackup();

        runService(start);
        assertTrue(drive.fileIds().isEmpty());

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        runService(start);
        assertEquals(Collections.singleton(pref("pref_drive_database_file_id")), drive.fileIds());
    }

    @Test
    public void autoBackupOffStartsNoService() {
        ReminderUtils.setBooleanPreference(app, "pref_drive_backup_auto_backup", false);

        assertNull(signInAndCheckDailyBackup());
    }
}
