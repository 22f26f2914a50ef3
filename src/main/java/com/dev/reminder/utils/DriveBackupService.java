/*
 * Backs up the reminder database to the signed-in user's Google Drive app data folder from a
 * foreground service. onStartCommand posts the syncing notification, then stops early unless there
 * is a network, Wi-Fi when the Wi-Fi-only preference is set, and a signed-in account. If all three
 * hold, it hands runBackupIfEnabled to a worker thread. There, performBackup copies the database
 * file, builds a Drive client into driveService and calls uploadBackup. uploadBackup stores the
 * new file id and modified time in preferences and then deletes the previous backup by its stored
 * id.
 */
package com.dev.reminder.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.dev.reminder.MainActivity;
import com.dev.reminder.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import app.db.AppComponentMarker;
import app.db.ReminderUtils;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.common.io.Files;

public class DriveBackupService extends Service implements AppComponentMarker {

	/**
	 * The name of both the local copy and the Drive file, since uploadBackup names the Drive file
	 * after backupFile.
	 */
	public static String backupFileName = "ToDoListReminderDB.txt";
	private File backupFile;
	private Drive driveService;
	
	/**
	 * Set in onStartCommand before the worker thread starts and read again in performBackup, so
	 * Wi-Fi is checked both at start and just before the upload.
	 */
	private boolean wifiOnly = false;
	private boolean isWifiConnected() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    // A null result, as on a device without Wi-Fi, counts as not connected.
	    NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

	    if(networkInfo != null) {
	        return networkInfo.isConnected();
	    }
	    return false;
	}
	private void createNotificationChannel() {
		// Must match the CHANNEL_ID that onStartCommand gives the notification builder.
		String CHANNEL_ID = "com.dev.reminder.service";
		String CHANNEL_NAME = "com.dev.reminder.service.channel";
		
		// Notification channels exist only on API 26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    int importance = NotificationManager.IMPORTANCE_DEFAULT;
		    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
		    
		    // Register the channel with the system
		    NotificationManager notificationManager = getSystemService(NotificationManager.class);
		    notificationManager.createNotificationChannel(channel);
		}
	}
	private void runBackupIfEnabled() {
		// With no stored preference the default is true, so the backup runs.
		boolean bAutoBackup = ReminderUtils.getBooleanPreference(this, "pref_drive_backup_auto_backup", true);
		if(bAutoBackup)
			performBackup();
		// performBackup returns on every path, uploaded or not, so the service stops here.
		stopSelf();
	}
	private void performBackup() {
		// The copy goes into the app's own databases directory under backupFileName. A failed copy
		// ends the backup, so no stale or missing file is uploaded.
		backupFile = new File(Environment.getDataDirectory()+"/data/"+getPackageName()+"/databases/"+backupFileName);
		String strInFileName = getDatabasePath("reminder.sqlite").getPath();
		File fiSrc = new File(strInFileName);
		try {
			Files.copy(fiSrc, backupFile);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(this);
		if(acct != null)
		{
			// Use the authenticated account to sign in to the Drive service.
			GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this,Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));
			credential.setSelectedAccount(acct.getAccount());
			Drive.Builder builder = new Drive.Builder(AndroidHttp.newCompatibleTransport(),new GsonFactory(),credential);
			// The Drive root URL comes from a preference, with the public API endpoint as the
			// default.
			builder.setRootUrl(ReminderUtils.getStringPreference(this, "pref_drive_root_url", "https://www.googleapis.com/"));
			builder.setApplicationName(getString(R.string.app_name));
			driveService = builder.build();
		}
		if(driveService == null)
			return;
		
		if(acct != null)
		{
			// Wi-Fi is checked again here because the worker thread runs after onStartCommand's
			// check.
			if(wifiOnly)
			{
				if(isWifiConnected())
				{
					uploadBackup();
				}
			}
			else
			{
				uploadBackup();
			}
		}
	}
	private void uploadBackup()
	{
		// Read before the upload, which overwrites this preference with the new id, so the
		// previous backup can still be found and deleted afterwards.
		String strFileId = ReminderUtils.getStringPreference(DriveBackupService.this, "pref_drive_database_file_id", "");
		try
		{
			com.google.api.services.drive.model.File gFile = new com.google.api.services.drive.model.File();
			gFile.setParents(Collections.singletonList("appDataFolder"));
			gFile.setName(backupFile.getName());
			
			FileContent mediaContent = new FileContent("*/*",backupFile);
					
			// Only id and modifiedTime are requested in the response, and those are the two values
			// stored next.
			com.google.api.services.drive.model.File file = driveService.files().create(gFile,mediaContent).setFields("id, modifiedTime").execute();
			ReminderUtils.setStringPreference(DriveBackupService.this, "pref_drive_database_file_id", file.getId());
			// DateTime.getValue gives milliseconds since the epoch, stored as a decimal string.
			ReminderUtils.setStringPreference(DriveBackupService.this, "pref_drive_database_backup_timestamp", String.valueOf(file.getModifiedTime().getValue()));
		}
		catch (Exception e) {
			e.printStackTrace();
			// A failed upload returns before the delete, so the previous backup and its stored id
			// stay in place.
			return;
		}
		try
		{
			// The file id stored by the last successful upload is deleted only now that the new
			// copy is on Drive. Any failure there is logged.
			if(strFileId.equals("") == false)
			{
				driveService.files().delete(strFileId).execute();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Stops after a completed upload; runBackupIfEnabled also calls stopSelf once
		// performBackup returns.
		stopSelf();
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		wifiOnly = ReminderUtils.getBooleanPreference(this, "pref_drive_backup_only_over_wifi", false);
		
		createNotificationChannel();
		String CHANNEL_ID = "com.dev.reminder.service";
		
		Intent notificationIntent = new Intent(this, MainActivity.class);
		// FLAG_IMMUTABLE exists from API 23, and from API 31 every PendingIntent must declare its
		// mutability.
		int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, pendingIntentFlags);
		// setProgress with indeterminate true shows a moving bar rather than a percentage.
		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.strSyncing))
				.setSmallIcon(R.mipmap.ic_launcher)
				.setProgress(100, 0, true)
				.setContentIntent(pendingIntent)
				.build();
		// The notification is posted before any check below can stop the service. API 34 and later
		// require the foreground service type, data sync here.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
		{
			startForeground(102, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
		}
		else
		{
			startForeground(102, notification);
		}
		
		// Each early exit stops the service without starting the worker thread.
		if(ReminderUtils.isNetworkConnected(this) == false)
		{
			stopSelf();
			return START_STICKY;
		}
		
		if(wifiOnly)
		{
			if(isWifiConnected() == false)
			{
				stopSelf();
				return START_STICKY;
			}
		}
		GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(this);
		if(acct == null)
		{
			stopSelf();
			return START_STICKY;
		}
		
		// The copy and the network calls run on a worker thread because onStartCommand runs on the
		// main thread, where network I/O throws.
		Thread thread = new Thread() {
			@Override
			public void run() {
				runBackupIfEnabled();
			}
		};
		thread.start();
		return START_STICKY;
	}

}
