/*
 * Keeps an ongoing foreground notification that shows the next upcoming reminder. Each start runs
 * loadNextReminder first, which clears and then fills three fields: the reminder text, a time
 * label and the reminder's account id. onStartCommand then reads those fields to build the title,
 * the text and an intent to MainActivity that carries the account id. It creates the channel on
 * API 26+ and calls startForeground with id 101, so a new start replaces the notification's
 * content.
 */
package com.dev.reminder.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;

import com.dev.reminder.MainActivity;
import com.dev.reminder.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.db.ReminderDatabase;
import app.db.ReminderUtils;

public class TaskBarService extends Service {
	
	/**
	 * Shared between loadNextReminder and onStartCommand. They are cleared at each load so that
	 * values from an earlier start never survive.
	 */
	private String strReminderText = "";
	private String strNextReminderLabel = "";
	private String strAccountId = "";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	/**
	 * Only called on API 26+, where channels exist. The channel id is the package name, and the
	 * lock screen shows the notification only in private form.
	 */
	private String createChannel(NotificationManager notificationManager){
		String channelId = getPackageName();
		String channelName = getString(R.string.app_name);

		int importance = NotificationManager.IMPORTANCE_HIGH;
		NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
		notificationChannel.setImportance(NotificationManager.IMPORTANCE_NONE);
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		notificationManager.createNotificationChannel(notificationChannel);
		return channelId;
	}
	private void loadNextReminder()
	{
		strReminderText = "";
		strNextReminderLabel = "";
		strAccountId = "";
		
		ReminderDatabase mydbHelper = new ReminderDatabase(this);
		String strRemindersSortBy = "ASC";
		// The loop stops at the first row with a future time, so the reminder shown depends on the
		// order this query returns its rows.
		Cursor myCursor = mydbHelper.queryRemindersByCompleted("0",strRemindersSortBy);
		if(myCursor != null)
		{
			if(myCursor.moveToFirst())
			{
				do
				{
					String strText = myCursor.getString(myCursor.getColumnIndexOrThrow("Reminder_Text"));
					String strDate = myCursor.getString(myCursor.getColumnIndexOrThrow("Reminder_Date"));
					String strTime = myCursor.getString(myCursor.getColumnIndexOrThrow("Reminder_Time"));
					String strAccountIdOfNewReminder = myCursor.getString(myCursor.getColumnIndexOrThrow("Reminder_Account_Id"));
					
					String strDateTime = strDate + " " + strTime;
					// Date and time are joined with a space and parsed as 12-hour time with an
					// AM/PM marker, such as "09:30 PM". Locale.ENGLISH makes the marker parse
					// whatever the device language.
					DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.ENGLISH);
					// If parsing fails, this value stays at the current time. That is never later
					// than lCurrentTimeInMs, which is read afterwards, so rows that can't be
					// parsed are skipped.
					Date dtReminderDateTime = new Date();
					try {
						dtReminderDateTime = sdf.parse(strDateTime);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					if(dtReminderDateTime == null)
					{
						dtReminderDateTime = new Date();
					}
					long lReminderTimeInMs = dtReminderDateTime.getTime();
					long lCurrentTimeInMs = new Date().getTime();
					// The first reminder still in the future is the next one
					if(lReminderTimeInMs > lCurrentTimeInMs)
					{
						strReminderText = strText; strAccountId = strAccountIdOfNewReminder;
						DateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy, hh:mm a", Locale.ENGLISH);
						DateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
						// A stored "24" switches both formats to HH patterns; the default "12"
						// keeps hh with AM/PM.
						String strTimeFormat = ReminderUtils.getStringPreference(this, "pref_time_format", "12");
						if(strTimeFormat.equals("24"))
						{
							dateFormat = new SimpleDateFormat("EEE, d MMM yyyy, HH:mm", Locale.ENGLISH);
							timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
						}
						
						boolean bIsToday = DateUtils.isToday(dtReminderDateTime.getTime());
						Calendar cal = Calendar.getInstance();
				        cal.setTime(dtReminderDateTime);
				        // Calendar.add rolls the month and year over, so on the last day of a
				        // month "tomorrow" is the 1st of the next month. Year, month and day are
				        // then compared, ignoring the time of day.
				        Calendar tomorrow = Calendar.getInstance();
				        tomorrow.add(Calendar.DATE, 1);
						boolean bIsTomorrow = (tomorrow.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) && (tomorrow.get(Calendar.MONTH) == cal.get(Calendar.MONTH)) &&
				                (tomorrow.get(Calendar.DATE) == cal.get(Calendar.DATE));
						if(bIsToday)
						{
							// Produces the today string, a comma and the time. A reminder neither
							// today nor tomorrow gets the full weekday-and-date form.
							strNextReminderLabel = getString(R.string.today).concat(", ");
							strNextReminderLabel += timeFormat.format(dtReminderDateTime);
						}
						else if(bIsTomorrow)
						{
							strNextReminderLabel = getString(R.string.tomorrow).concat(", ");
							strNextReminderLabel += timeFormat.format(dtReminderDateTime);
						}
						else
						{
							strNextReminderLabel = dateFormat.format(dtReminderDateTime);
						}
						// Only the first future reminder is used.
						break;
					}
				}
				while(myCursor.moveToNext());
			}
			myCursor.close();
		}
		mydbHelper.close();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		loadNextReminder();
		// An empty text means no future reminder was found. A reminder whose own text is empty is
		// treated the same way.
		if(strReminderText.equals(""))
		{
			strReminderText = getString(R.string.app_name);
			strNextReminderLabel = getString(R.string.strNoRemindersFound);
		}
		else
		{
			// The final text is the "scheduled for" string, a space, and the label, such as
			// "Tomorrow, 21:30" in 24-hour mode.
			strNextReminderLabel = getString(R.string.strNextReminderScheduledFor).concat(" ").concat(strNextReminderLabel);
		}
		
		Intent notificationIntent = new Intent(this, MainActivity.class);
		// The extra is added only when a reminder was found.
		if(strAccountId.equals("") == false)
			notificationIntent.putExtra("ACCOUNT_ID", strAccountId);
		int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
		// request code and intent, so a changed account id takes effect.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, -1, notificationIntent, pendingIntentFlags);
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Below API 26 the id stays empty, and NotificationCompat ignores channels there.
		String channelId =  "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			channelId = createChannel(notificationManager);
		}
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
		Notification notification = notificationBuilder.setOngoing(true).setSmallIcon(R.mipmap.ic_notification)
				.setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setContentTitle(strReminderText).setContentText(strNextReminderLabel).setContentIntent(pendingIntent)
				.build();
		// On API 34 and later the foreground service type must be given, system-exempted here.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
		{
			startForeground(101, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
		}
		else
		{
			startForeground(101, notification);
		}
		
		return START_STICKY;
	}
}
