/*
 * A single Robolectric test checks that launching MainActivity on an empty database stores exactly
 * one category, Personal, and shows it as the only tab.
 */
package com.dev.reminder;

import android.database.Cursor;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db.ReminderDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartCreatesPersonalCategoryAndShowsItsTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A separate ReminderDatabase on the same application reads back what the activity stored.
        Cursor accounts = new ReminderDatabase(RuntimeEnvironment.getApplication()).queryAccounts();
        assertEquals(1, accounts.getCount());
        assertTrue(accounts.moveToFirst());
        assertEquals("Personal", accounts.getString(accounts.getColumnIndexOrThrow("Account_Name")));
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(1, tabs.getTabCount());
        assertEquals("Personal", tabs.getTabAt(0).getText().toString());
    }
}
