/*
 * Covers the widget appearance settings. customize opens Settings_Activity_Customize_Widget_Colors
 * either for one widget (with EXTRA_APPWIDGET_ID) or for the shared defaults (without it), sets
 * spinner positions, saves through the itemAddTask menu item, and requires RESULT_OK. The tests
 * then read each widget's background, title colour, rows and text sizes to check that a widget's
 * own settings override the shared ones and leave other widgets alone. They also check that the
 * category can only be chosen per widget, that the dark-theme switch in Settings applies, and that
 * applyAlpha maps percentages to alpha.
 */
package com.dev.reminder.widget;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.dev.reminder.R;
import com.dev.reminder.activities.Settings_Activity;
import com.dev.reminder.activities.Settings_Activity_Customize_Widget_Colors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.db.ReminderDatabase;
import app.db.ReminderUtils;

import static com.dev.reminder.widget.WidgetScreen.place;
import static com.dev.reminder.widget.WidgetScreen.rowTexts;
import static com.dev.reminder.widget.WidgetScreen.rows;
import static com.dev.reminder.widget.WidgetScreen.text;
import static com.dev.reminder.widget.WidgetScreen.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetColorsTest {

    private final Application context = RuntimeEnvironment.getApplication();

    // Opens the widget colours screen (for widgetId, or the shared defaults when null), picks the
    // given spinner positions and saves.
    private Activity customize(Integer widgetId, int[] spinnerIds, int[] positions) {
        Intent intent = new Intent(context, Settings_Activity_Customize_Widget_Colors.class);
        // With no widget id, the screen edits the shared defaults used by widgets that have no
        // settings of their own.
        if (widgetId != null) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity screen = Robolectric.buildActivity(Settings_Activity_Customize_Widget_Colors.class, intent).setup().get();
        // Positions are set in the order given. Spinner ids and positions must be the same length.
        for (int i = 0; i < spinnerIds.length; i++) ((Spinner) screen.findViewById(spinnerIds[i])).setSelection(positions[i]);
        shadowOf(screen).clickMenuItem(R.id.itemAddTask);
        // Saving must both finish the screen and report RESULT_OK.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return screen;
    }

    private int background(int widgetId) {
        return ((ColorDrawable) view(widgetId).findViewById(R.id.layWidgetMain).getBackground()).getColor();
    }

    private int titleColor(int widgetId) {
        return ((TextView) view(widgetId).findViewById(R.id.textViewTitleTag)).getCurrentTextColor();
    }

    @Test
    public void oneWidgetShowsItsChosenCategoryListAndLook() {
        ReminderDatabase database = new ReminderDatabase(context);
        int widgetId = place();
        int otherWidget = place();
        // "Work" becomes account 2. The tasks below use that id, except "Personal task" in account
        // 1, which this widget must hide.
        database.insertAccount("Work");
        database.insertReminder("Zeta", "2099-06-15", "", "0", "0", "2", "100", "0");
        database.insertReminder("alpha", "2099-06-16", "", "0", "0", "2", "101", "0");
        database.insertReminder("Old", "2099-06-14", "", "0", "1700000000000", "2", "102", "0");
        database.insertReminder("Personal task", "2099-06-14", "", "0", "0", "1", "103", "0");

        // Work, all tasks, by text, descending, black, 75%, huge
        customize(widgetId, new int[]{R.id.spinnerCategory, R.id.spinnerTodoType, R.id.spinnerSortBy, R.id.spinnerOrderBy,
                R.id.spinnerTheme, R.id.spinnerTransparency, R.id.spinnerTextSize}, new int[]{1, 1, 3, 0, 1, 5, 5});

        // Transparency position 5 gives 75% opacity, alpha round(75 * 255 / 100) = 191 = 0xBF,
        // over the black theme colour 0x17110E. Position 10 in the next test gives 50%, which is
        // 0x80.
        assertEquals("(Work)", text(view(widgetId), R.id.textViewCategoryTag));
        assertEquals(Color.WHITE, titleColor(widgetId));
        assertEquals(0xBF17110E, background(widgetId));
        // "Zeta" comes before "alpha" in descending text order only when case is ignored. In plain
        // character order, lower-case 'a' sorts above 'Z', which would reverse them.
        assertEquals(List.of("Zeta", "alpha", "[Completed] Old"), rowTexts(widgetId));
        View row = rows(widgetId).get(0);
        TextView textView = row.findViewById(R.id.textViewText);
        assertEquals(Color.WHITE, textView.getCurrentTextColor());
        // Text size position 5 is 18sp, so the expected size in pixels is scaled by scaledDensity.
        assertEquals(18 * context.getResources().getDisplayMetrics().scaledDensity, textView.getTextSize(), 0.01);
        View completed = rows(widgetId).get(2);
        // Completed rows are dimmed with white at alpha 0xBF for the day tag and 0x80 for the
        // text.
        assertEquals(0xBFFFFFFF, ((TextView) completed.findViewById(R.id.textViewDayTag)).getCurrentTextColor());
        assertEquals(0x80FFFFFF, ((TextView) completed.findViewById(R.id.textViewText)).getCurrentTextColor());

        // The second widget keeps the defaults, so one widget's settings do not leak to another.
        assertEquals("(Personal)", text(view(otherWidget), R.id.textViewCategoryTag));
        assertEquals(0xE6E8EEF1, background(otherWidget));
    }

    @Test
    public void sharedDefaultsApplyToWidgetsWithoutTheirOwn() {
        int widgetId = place();
        // black, 50%, small
        customize(null, new int[]{R.id.spinnerTheme, R.id.spinnerTransparency, R.id.spinnerTextSize}, new int[]{1, 10, 1});

        // The widget has no settings of its own, so the shared black theme at 50% applies. The
        // Settings screen reflects the shared text size as "Small".
        assertEquals(0x8017110E, background(widgetId));
        assertEquals(Color.WHITE, titleColor(widgetId));
        Settings_Activity settings = Robolectric.buildActivity(Settings_Activity.class).setup().get();
        assertEquals("Small", ((TextView) settings.findViewById(R.id.textViewWidgetTextSizeValue)).getText().toString());
    }

    @Test
    public void categoryIsEachWidgetsOwnAndNotOfferedFromSettings() {
        int widgetId = place();
        new ReminderDatabase(context).insertAccount("Work");
        // "Work" picked on the screen opened from Settings, where the category is hidden, is not kept
        Activity shared = customize(null, new int[]{R.id.spinnerCategory}, new int[]{1});
        assertEquals(View.GONE, shared.findViewById(R.id.spinnerCategory).getVisibility());

        Intent intent = new Intent(context, Settings_Activity_Customize_Widget_Colors.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity own = Robolectric.buildActivity(Settings_Activity_Customize_Widget_Colors.class, intent).setup().get();
        Spinner category = own.findViewById(R.id.spinnerCategory);
        assertEquals(View.VISIBLE, category.getVisibility());
        // The widget's own screen shows the spinner, still on Personal, and the widget tag is
        // unchanged.
        assertEquals("Personal", category.getSelectedItem());
        assertEquals("(Personal)", text(view(widgetId), R.id.textViewCategoryTag));
    }

    @Test
    public void settingsDarkThemeSwitchTurnsWidgetsBlack() {
        int widgetId = place();
        Settings_Activity settings = Robolectric.buildActivity(Settings_Activity.class).setup().get();
        settings.findViewById(R.id.LinearDarkThemeToWidget).performClick();

        // The switch changes only the colour. The background keeps alpha 0xE6 over black 0x17110E,
        // and the shared customize screen then shows "Black".
        assertEquals(0xE617110E, background(widgetId));
        assertEquals(Color.WHITE, titleColor(widgetId));
        Activity screen = Robolectric.buildActivity(Settings_Activity_Customize_Widget_Colors.class).setup().get();
        assertEquals("Black", ((Spinner) screen.findViewById(R.id.spinnerTheme)).getSelectedItem());
    }

    @Test
    public void everyOfferedTransparencyGivesItsShareOfOpacity() {
        // Checks every 5% step from 0 to 100 against round(percent * 255 / 100). For example, 75
        // gives 191.25, which rounds to 191. Only the alpha of the result is compared.
        for (int percent = 0; percent <= 100; percent += 5) {
            assertEquals("at " + percent + "%", Math.round(percent * 255 / 100f),
                    Color.alpha(ReminderUtils.applyAlpha(0xFF17110E, percent)));
        }
    }
}
