/*
 * Builds and handles the home-screen reminder widgets. onUpdate loops over the widget ids. For
 * each one it reads that widget's settings into the account, type, sort and order fields, falling
 * back to the shared widget-0 keys, and hasTasks then reads those fields to decide whether to show
 * the empty-list text. Each widget's clicks are broadcast back to this provider with the widget id
 * appended to the action name, and onReceive strips that prefix to open the matching activity. The
 * list rows come from WidgetService, and row clicks go to ActionReceiver through a pending intent
 * template.
 */
package com.dev.reminder.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.dev.reminder.MainActivity;
import com.dev.reminder.R;
import com.dev.reminder.activities.Add_New_Task_Activity;
import com.dev.reminder.activities.Settings_Activity_Customize_Widget_Colors;
import com.dev.reminder.utils.ActionReceiver;

import app.db.AppComponentMarker;
import app.db.ReminderDatabase;
import app.db.ReminderUtils;

public class MyWidgetProvider extends AppWidgetProvider implements AppComponentMarker {


	/**
	 * Overwritten for each widget in onUpdate's loop and read by hasTasks, so hasTasks must run
	 * after they are set for the same widget.
	 */
	private ReminderDatabase database;
	private String accountId = "";
	private String todoType = "";
	private String orderDirection = "DESC";
	private int sortBy = 0;
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		
	}
	/**
	 * The action string carries the widget id. PendingIntent matching compares actions but not
	 * extras, so each widget's button gets its own PendingIntent even though every request code is
	 * 0.
	 */
	protected PendingIntent createActionIntent(Context context, String strAction) {
		Intent intent = new Intent(context, getClass());
		intent.setAction(strAction);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		else
	        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
	private boolean hasTasks()
	{
		boolean bTasksFound = false;
		if(sortBy == 0)
		{
			if(todoType.equals("All"))
			{
				Cursor myCursor = database.queryAllRemindersByAccountSortedByDateTime(accountId, orderDirection);
				if(myCursor != null)
				{
					int iCount = myCursor.getCount();
					myCursor.close();
					bTasksFound = iCount > 0;
				}
			}
			else
			{
				Cursor myCursor = database.queryRemindersByAccountSortedByDateTime("0", accountId, orderDirection);
				if(myCursor != null)
				{
					int iCount = myCursor.getCount();
					myCursor.close();
					bTasksFound = iCount > 0;
				}
			}
		}
		else if(sortBy == 1)
		{
			if(todoType.equals("All"))
			{
				Cursor myCursor = database.queryAllRemindersByAccountSortedByCreated(accountId, orderDirection);
				if(myCursor != null)
				{
					int iCount = myCursor.getCount();
					myCursor.close();
					bTasksFound = iCount > 0;
				}
			}
			else
			{
				Cursor myCursor = database.queryRemindersByAccountSortedByCreated("0", accountId, orderDirection);
				if(myCursor != null)
				{
					int iCount = myCursor.getCount();
					myCursor.close();
					bTasksFound = iCount > 0;
				}
			}
		}
		else if(sortBy == 2)
		{
			if(todoType.equals("All"))
			{
				Cursor myCursor = database.queryAllRemindersByAccountSortedByModified(accountId, orderDirection);
				if(myCursor != null)
				{
					int iCount = myCursor.getCount();
					myCursor.close();
					bTasksFound = iCount > 0;
				}
			}
			else
			{
				Cursor myCursor = database.queryRemindersByAccountSortedByModified("0", accountId, orderDirection);
				if(myCursor != null)
				{
					int iCount = myCursor.getCount();
					myCursor.close();
					bTasksFound = iCount > 0;
				}
			}
		}
		else if(sortBy == 3)
		{
			if(todoType.equals("All"))
			{
				Cursor myCursor = database.queryAllRemindersByAccountSortedByText(accountId, orderDirection);
				if(myCursor != null)
				{
					int iCount = myCursor.getCount();
					myCursor.close();
					bTasksFound = iCount > 0;
				}
			}
			else
			{
				Cursor myCursor = database.queryRemindersByAccountSortedByText("0", accountId, orderDirection);
				if(myCursor != null)
				{
					int iCount = myCursor.getCount();
					myCursor.close();
					bTasksFound = iCount > 0;
				}
			}
		}
		return bTasksFound;
	}
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		
		for (int widgetId : appWidgetIds) 
		{
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_new);
			
			database = new ReminderDatabase(context);
			ReminderUtils.initializeAccount(context);
			// Per-widget settings fall back to the settings stored under widget id 0
			accountId = ReminderUtils.getStringPreference(context, widgetId + "pref_widget_account_id", database.getFirstAccountId());
			String strWidgetTodoTypeForAll = ReminderUtils.getStringPreference(context, 0 + "pref_widget_account_todo_type", "Pending");
			todoType = ReminderUtils.getStringPreference(context, widgetId + "pref_widget_account_todo_type", strWidgetTodoTypeForAll);
			int iSortBy = ReminderUtils.getIntPreference(context, 0 + "pref_widget_sort_by", 0);
			sortBy = ReminderUtils.getIntPreference(context, widgetId + "pref_widget_sort_by", iSortBy);
			int iOrderBy = ReminderUtils.getIntPreference(context, 0 + "pref_widget_order_by", 1);
			iOrderBy = ReminderUtils.getIntPreference(context, widgetId + "pref_widget_order_by", iOrderBy);
			// An order of 0 gives DESC and any other value gives ASC. The default of 1 therefore
			// sorts ascending.
			if(iOrderBy == 0)
				orderDirection = "DESC";
			else
				orderDirection = "ASC";
			
			String strWidgetSelectedAccountName = "(" + database.getAccountNameById(accountId) + ")";
			remoteViews.setTextViewText(R.id.textViewCategoryTag, strWidgetSelectedAccountName);

			// For widget 17 the action is "MAIN_ACTIVITY17", which onReceive matches by prefix.
			remoteViews.setOnClickPendingIntent(R.id.layWidgetMain, createActionIntent(context, "MAIN_ACTIVITY" + widgetId));
			
			remoteViews.setOnClickPendingIntent(R.id.imageViewAddTransaction, createActionIntent(context, "ADD_TRANSACTION_ACTIVITY" + widgetId));
			
			// The settings icon and the app icon both open the colour configuration.
			remoteViews.setOnClickPendingIntent(R.id.imageViewWidgetSettings, createActionIntent(context, "OPEN_WIDGET_CONFIGURATION" + widgetId));
			remoteViews.setOnClickPendingIntent(R.id.imageViewAppIcon, createActionIntent(context, "OPEN_WIDGET_CONFIGURATION" + widgetId));
			
			// Relies on the fields set just above for this widget.
			if(hasTasks())
				remoteViews.setViewVisibility(R.id.textViewNoTasksFound, View.GONE);
			else
				remoteViews.setViewVisibility(R.id.textViewNoTasksFound, View.VISIBLE);
			
			Intent intent = new Intent(context, WidgetService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			// Putting the intent's own URI in its data makes each widget's service intent
			// distinct. Extras alone are not compared, and without this all widgets could share
			// one list factory.
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
			remoteViews.setRemoteAdapter(R.id.listView1, intent);
			// Asks every id in appWidgetIds, not only widgetId, to reload its list data.
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listView1);
			Intent actionIntent = new Intent(context, ActionReceiver.class);
			// From API 31 the template must be mutable, because list rows fill it in with their
			// own fill-in intents; FLAG_MUTABLE then replaces FLAG_UPDATE_CURRENT.
			int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
				pendingIntentFlags = PendingIntent.FLAG_MUTABLE;
			PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, actionIntent, pendingIntentFlags);
			remoteViews.setPendingIntentTemplate(R.id.listView1, actionPendingIntent);
			
			String strDarkTheme = ReminderUtils.getStringPreference(context, "pref_dark_theme_widget", "");
			// A one-time conversion. A non-empty dark-theme flag writes the black colours under
			// the shared widget-0 keys and then clears the flag, so this block runs only once.
			if(strDarkTheme.equals("") == false)
			{
				ReminderUtils.setStringPreference(context, 0 + "pref_widget_back_color", "17110E");
				ReminderUtils.setStringPreference(context, 0 + "pref_widget_back_color_1", "FFFFFF");
				ReminderUtils.setStringPreference(context, 0 + "pref_widget_selected_theme", context.getString(R.string.black));
				ReminderUtils.setStringPreference(context, "pref_dark_theme_widget", "");
			}
			// Colours are stored as hex without '#', so "E8EEF1" becomes "#E8EEF1" for
			// Color.parseColor. The lookup tries the per-widget key, then the widget-0 key, then
			// the built-in default.
			String strBackColor = ReminderUtils.getStringPreference(context, widgetId + "pref_widget_back_color", 
					ReminderUtils.getStringPreference(context, 0 + "pref_widget_back_color", "E8EEF1"));
			String strTextColor = ReminderUtils.getStringPreference(context, widgetId + "pref_widget_back_color_1", 
					ReminderUtils.getStringPreference(context, 0 + "pref_widget_back_color_1", "212121"));
			remoteViews.setTextColor(R.id.textViewTitleTag, Color.parseColor("#" + strTextColor));
			remoteViews.setTextColor(R.id.textViewCategoryTag, Color.parseColor("#" + strTextColor));
			remoteViews.setTextColor(R.id.textViewNoTasksFound, Color.parseColor("#" + strTextColor));
			remoteViews.setInt(R.id.imageViewAddTransaction, "setColorFilter", Color.parseColor("#" + strTextColor));
			remoteViews.setInt(R.id.imageViewWidgetSettings, "setColorFilter", Color.parseColor("#" + strTextColor));
			// The default of 90 applies when neither the per-widget nor the widget-0 transparency
			// is stored; the value is passed to applyAlpha with the background colour.
			int iTransparency = ReminderUtils.getIntPreference(context, widgetId + "pref_widget_transparency", 
					ReminderUtils.getIntPreference(context, 0 + "pref_widget_transparency", 90));
			remoteViews.setInt(R.id.layWidgetMain, "setBackgroundColor", 
					ReminderUtils.applyAlpha(Color.parseColor("#" + strBackColor), iTransparency));
			// The black border is the default. The second setInt overrides it with white when the
			// background is dark, so the order of these calls matters.
			remoteViews.setInt(R.id.imageViewWidgetBottom, "setBackgroundResource", R.drawable.widget_layout_borders_bottom_black);
			if(ReminderUtils.isDarkColor(Color.parseColor("#" + strBackColor)))
			{
				remoteViews.setInt(R.id.imageViewWidgetBottom, "setBackgroundResource", R.drawable.widget_layout_borders_bottom_white);
			}
			// A transparency of 0 hides the bottom border.
			if(iTransparency == 0)
			{
				remoteViews.setViewVisibility(R.id.imageViewWidgetBottom, View.INVISIBLE);
			}
			else
			{
				remoteViews.setViewVisibility(R.id.imageViewWidgetBottom, View.VISIBLE);
			}
			
			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
        super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Removing the prefix gives the widget id: "OPEN_WIDGET_CONFIGURATION17" becomes "17".
		// That id is parsed to an int for EXTRA_APPWIDGET_ID, while the other two actions pass it
		// as the string extra "WIDGET_ID".
		if (intent.getAction() != null)
		{
			if (intent.getAction().startsWith("MAIN_ACTIVITY"))
			{
				String strWidgetId = intent.getAction().replace("MAIN_ACTIVITY", "");
				Intent openActivity = new Intent(context, MainActivity.class);
				openActivity.putExtra("WIDGET_ID", strWidgetId);
				// An activity started from a receiver's context needs FLAG_ACTIVITY_NEW_TASK.
				openActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(openActivity);
			}
			else if (intent.getAction().startsWith("ADD_TRANSACTION_ACTIVITY"))
			{
				String strWidgetId = intent.getAction().replace("ADD_TRANSACTION_ACTIVITY", "");
				Intent openActivity = new Intent(context, Add_New_Task_Activity.class);
				openActivity.putExtra("WIDGET_ID", strWidgetId);
				openActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(openActivity);
			}
			else if (intent.getAction().startsWith("OPEN_WIDGET_CONFIGURATION"))
			{
				String strWidgetId = intent.getAction().replace("OPEN_WIDGET_CONFIGURATION", "");
				Intent openActivity = new Intent(context, Settings_Activity_Customize_Widget_Colors.class);
				openActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, Integer.parseInt(strWidgetId));
				openActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(openActivity);
			}
		}
		// The base class handles the standard widget broadcasts, such as update, which reach
		// onUpdate through it; the custom actions above get no further handling there.
		super.onReceive(context, intent);
	}
}
