/*
 * Drives a reminder widget under Robolectric. place adds a widget through the application's shadow
 * AppWidgetManager, and view returns the views the provider pushed for that id. rows rebuilds the
 * list the launcher would show: it builds a ReminderListFactory for the id, binds it to the
 * widget's ListView through an adapter, and lays the list out so its row views exist. rowTexts
 * turns those rows into strings. All calls share the Robolectric application, so view and rows
 * only find a widget that place created in the same test.
 */
package com.dev.reminder.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.dev.reminder.R;
import com.dev.reminder.utils.ActionReceiver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

// The home screen's side of the widget: its views, and its list filled from ReminderListFactory as
// the launcher fills it, with row clicks sent through the list's template to ActionReceiver.
public final class WidgetScreen {

    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    public static int place() {
        return widgets().createWidget(MyWidgetProvider.class, R.layout.widget_layout_new);
    }

    public static View view(int widgetId) {
        return widgets().getViewFor(widgetId);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static List<View> rows(int widgetId) {
        Application context = RuntimeEnvironment.getApplication();
        // The extra carries the widget id, as the service intent would, so the factory serves this
        // widget's list.
        ReminderListFactory factory = new ReminderListFactory(context,
                new Intent(context, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // Called before getCount and getViewAt, following the RemoteViewsFactory lifecycle.
        factory.onCreate();
        // Stands in for the launcher's click handling: the list template's saved intent is filled
        // in with the clicked row's intent and handed straight to ActionReceiver, so a row click
        // runs its action at once, inside the test.
        RemoteViews.InteractionHandler handler = (view, template, response) -> {
            Intent sent = new Intent(shadowOf(template).getSavedIntent());
            sent.fillIn(response.getLaunchOptions(view).first, 0);
            new ActionReceiver().onReceive(context, sent);
            return true;
        };
        ListView list = view(widgetId).findViewById(R.id.listView1);
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return factory.getCount();
            }

            public Object getItem(int position) {
                return null;
            }

            public long getItemId(int position) {
                return factory.getItemId(position);
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return row.apply(context, parent, handler);
            }
        });
        // Only rows that fit in the 10000-pixel height get child views, so a longer list returns
        // just its first rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 10000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    // Each row's task text, with its day heading in brackets before it where one is shown.
    static List<String> rowTexts(int widgetId) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(widgetId)) {
            // For example, a visible day tag "Today" over the text "Buy milk" gives "[Today] Buy
            // milk".
            String heading = row.findViewById(R.id.layDayTag).getVisibility() == View.VISIBLE
                    ? "[" + text(row, R.id.textViewDayTag) + "] " : "";
            texts.add(heading + text(row, R.id.textViewText));
        }
        return texts;
    }

    private WidgetScreen() {
    }
}
