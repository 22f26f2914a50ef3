/*
 * Calls MyWidgetProvider.onUpdate with every id registered for that provider and restarts
 * TaskBarService through ReminderUtils. On the boot action it also walks the incomplete reminders
 * and asks ReminderUtils to schedule each one's alarm again, since alarms do not survive a reboot.
 */
package com.dev.reminder.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.dev.reminder.utils.TaskBarService;

import app.db.ReminderDatabase;
import app.db.ReminderUtils;

/**
 * Updates the widgets and starts the services on every broadcast it receives. Only after boot
 * does it also schedule every pending reminder again.
 */
public class StartupReceiver extends BroadcastReceiver {
	
	/**
	 * Rows with an empty date get no alarm. A row with an empty time uses the default-time
	 * preference, which falls back to "09:00 AM".
	 */
	private void rescheduleReminders(Context context)
	{
		ReminderDatabase mydbHelper = new ReminderDatabase(context);
		Cursor myCursor = mydbHelper.queryRemindersByCompleted("0","ASC");
		if(myCursor != null)
		{
			if(myCursor.moveToFirst())
			{
				do
				{
					String strRecordId = myCursor.getString(myCursor.getColumnIndexOrThrow("Reminder_Id"));
					String strDate = myCursor.getString(myCursor.getColumnIndexOrThrow("Reminder_Date"));
					String strTime = myCursor.getString(myCursor.getColumnIndexOrThrow("Reminder_Time"));
					if(strDate.equals("") == false)
					{
						if(strTime.equals(""))
							strTime = ReminderUtils.getStringPreference(context, 
									"pref_default_time", "09:00 AM");
						ReminderUtils.scheduleAlarm(context, strDate, strTime, strRecordId);
					}
				}
				while(myCursor.moveToNext());
			}
			myCursor.close();
		}
		mydbHelper.close();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		
		// MyWidgetProvider is a receiver, not a service, so its widgets are updated directly.
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		// If no widgets are placed, the id array is empty and onUpdate's loop does nothing.
		new MyWidgetProvider().onUpdate(context, widgetManager,
				widgetManager.getAppWidgetIds(new ComponentName(context, MyWidgetProvider.class)));
		ReminderUtils.restartTaskBarService(context, TaskBarService.class);
		if(intent.getAction() != null)
		{
			if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
			{
				rescheduleReminders(context);
			}
		}
		
	}

}
