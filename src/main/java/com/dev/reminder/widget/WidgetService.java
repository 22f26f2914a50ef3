/*
 * Gives each bound intent a new ReminderListFactory built from the app context and that intent,
 * which carries the widget id that MyWidgetProvider set.
 */
package com.dev.reminder.widget;

import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {
	
	@Override
    public IBinder onBind(Intent intent) {
       return super.onBind(intent);
    }
	@Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new ReminderListFactory(this.getApplicationContext(), intent);
    }
}
