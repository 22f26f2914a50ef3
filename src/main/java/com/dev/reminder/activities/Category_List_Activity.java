/*
 * Lists reminder categories (stored as accounts in ReminderDatabase), each with its total reminder
 * count, and lets the user add one with the floating button or rename one by tapping its row. Both
 * paths open the same dialog: an empty id means create and any other id means rename, and a
 * successful save reloads the list. loadAccounts rebuilds the shared accounts list on every
 * onResume, and tapped positions are resolved against that list. onCreate applies the theme from
 * preferences before inflating the layout and may load a banner ad, which is then paused, resumed
 * and destroyed along with the activity.
 */
package com.dev.reminder.activities;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dev.reminder.R;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;

import ui.account.AccountAdapter;
import model.AccountItem;

import app.db.AppComponentMarker;
import app.db.ReminderDatabase;
import app.db.ReminderUtils;

public class Category_List_Activity extends AppCompatActivity implements AppComponentMarker, View.OnClickListener {

    /**
     * Stays null unless initAds ran, which happens only when pref_pro_app_purchased holds the
     * string "false" (its default), so every lifecycle method checks it first.
     */
    private AdView adView;
    /**
     * Theme color read in onCreate; it is only used to tint the dialog's Save label.
     */
    private int accentColor;
    private ReminderDatabase database;
    private ListView categoryListView;
    /**
     * Replaced, not cleared, by each loadAccounts call; the list view's adapter is built on this
     * same list, so a tapped position indexes straight into it.
     */
    private ArrayList<AccountItem> accounts = new ArrayList<>();

    /**
     * A method used to show create or edit category dialog.
     */
    private void showAccountDialog(String id) {
        // Initialize dialog, set content view, get window object and set layout.
        Dialog createAccDialog = new Dialog(this);

        // The title feature must be requested before setContentView, or the dialog window rejects
        // it.
        createAccDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        createAccDialog.setContentView(R.layout.dialog_add_acount);

        Window window = createAccDialog.getWindow();

        if (window != null) {
            // Full width and content height; the keyboard is asked to show so that, with the focus
            // request below, the name can be typed at once.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // Initialize and define UI components.
        TextView textViewCancel = createAccDialog.findViewById(R.id.textViewCancel);
        TextView textViewSave = createAccDialog.findViewById(R.id.textViewSave);

        textViewSave.setTextColor(accentColor);

        final EditText editTextAccName = createAccDialog.findViewById(R.id.editTextAccName);

        // The field starts empty in both modes; on save, id decides whether a new category is
        // inserted (empty id) or the existing one is renamed.
        editTextAccName.requestFocus();

        // Set click listener to item.
        textViewCancel.setOnClickListener(view -> dismissDialog(createAccDialog, view));

        // Set click listener to item.
        textViewSave.setOnClickListener(view -> saveAccount(editTextAccName, id, createAccDialog, view));

        createAccDialog.show();
    }

    /**
     * A method used to dismiss create or edit category dialog.
     */
    private static void dismissDialog(Dialog dialog, View v) {
        // Dismiss dialog.
        dialog.dismiss();
    }

    /**
     * A method used to save created or edited category.
     */
    private void saveAccount(EditText editTextAccName, String id, Dialog dialog, View v) {
        // An empty name keeps the dialog open with a toast. Only the exact empty string is
        // rejected, so a name made of spaces passes this check.
        if (editTextAccName.getText().toString().equals("")) {
            Toast.makeText(this, getString(R.string.toast_acc_name), Toast.LENGTH_LONG).show();
        } else if (database.hasAccountWithName(editTextAccName.getText().toString())) {
            // The duplicate-name check runs in both create and rename mode, and on a match the
            // dialog stays open.
            Toast.makeText(this, getString(R.string.toast_acc_exists), Toast.LENGTH_LONG).show();
        } else {
            // The empty id comes from the add button; a tapped row passes its Account_Id.
            if (id.equals("")) {
                database.insertAccount(editTextAccName.getText().toString());
            } else {
                database.updateAccountName(id, editTextAccName.getText().toString());
            }
            // The list is reloaded before the dialog is dismissed, so it already shows the new
            // name and count.
            loadAccounts();
            dialog.dismiss();
        }
    }

    /**
     * A method used to show edit category dialog.
     */
    private void onAccountItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes accounts, which holds rows in cursor order and is the same list the
        // adapter was built from.
        showAccountDialog(accounts.get(position).getId());
    }

    /**
     * A method used to load categories.
     */
    private void loadAccounts() {
        // A new list, so the adapter set at the end gets fresh data rather than rows appended to
        // the old ones.
        accounts = new ArrayList<>();

        // Get all accounts.
        Cursor cursor = database.queryAccounts();

        // A null cursor leaves accounts empty, and the list view then gets an empty adapter.
        if (cursor != null) {

            // moveToFirst is false when there are zero rows, which skips the loop.
            if (cursor.moveToFirst()) {
                do {
                    // Get sub cursor to each account item of cursor.
                    String accountId = cursor.getString(cursor.getColumnIndexOrThrow("Account_Id"));
                    String accountName = cursor.getString(cursor.getColumnIndexOrThrow("Account_Name"));

                    // The shown count is open (flag "0") plus completed (flag "1") reminders. For
                    // example, 3 open and 2 completed go from "0" to "3" to "5". Because the count
                    // is kept as a String, it is parsed back to an int before adding.
                    String count = "0";

                    // Each per-account cursor is closed as soon as its row count has been read.
                    Cursor openCursor = database.queryRemindersByAccountSortedByDateTime("0", accountId, "ASC");

                    if (openCursor != null) {
                        count = String.valueOf(openCursor.getCount());
                        openCursor.close();
                    }

                    Cursor completedCursor = database.queryRemindersByAccountSortedByDateTime("1", accountId, "ASC");

                    if (completedCursor != null) {
                        count = String.valueOf(Integer.parseInt(count) + completedCursor.getCount());
                        completedCursor.close();
                    }

                    // Create new instance of AccountItem class and store category data to it.
                    accounts.add(new AccountItem(accountId, accountName, "1", count));
                } while (cursor.moveToNext());
            }

            // Closed after the loop; the nested cursors are already closed by then.
            cursor.close();
        }

        // Create a new instance of AccountAdapter class.
        AccountAdapter adapter = new AccountAdapter(this, accounts);

        // Set adapter to accounts list view.
        categoryListView.setAdapter(adapter);
    }

    /**
     * Applying selected application theme from preference.
     */

    private void applyTheme() {
        // With this preference off, dark mode overrides the chosen color theme; with it on, the
        // chosen theme is used even in dark mode.
        if(!ReminderUtils.getBooleanPreference(this, "pref_apply_this_theme_to_dark_mode", false)) {
            if (ReminderUtils.isDarkMode(this)) {
                setTheme(R.style.AppThemeForAllDarkTheme);
            }else {
                // Indexes 0 to 24 each select a style, and a missing preference reads as 0. Any
                // other value sets no style, leaving the activity's declared theme.
                int themeIndex = ReminderUtils.getIntPreference(this, "pref_selected_app_number", 0);
                if (themeIndex == 0) {
                    setTheme(R.style.AppThemeForAll);
                }
                if (themeIndex == 1) {
                    setTheme(R.style.AppThemeForAll1);
                }
                if (themeIndex == 2) {
                    setTheme(R.style.AppThemeForAll2);
                }
                if (themeIndex == 3) {
                    setTheme(R.style.AppThemeForAll3);
                }
                if (themeIndex == 4) {
                    setTheme(R.style.AppThemeForAll4);
                }
                if (themeIndex == 5) {
                    setTheme(R.style.AppThemeForAll5);
                }
                if (themeIndex == 6) {
                    setTheme(R.style.AppThemeForAll6);
                }
                if (themeIndex == 7) {
                    setTheme(R.style.AppThemeForAll7);
                }
                if (themeIndex == 8) {
                    setTheme(R.style.AppThemeForAll8);
                }
                if (themeIndex == 9) {
                    setTheme(R.style.AppThemeForAll9);
                }
                if (themeIndex == 10) {
                    setTheme(R.style.AppThemeForAll10);
                }
                if (themeIndex == 11) {
                    setTheme(R.style.AppThemeForAll11);
                }
                if (themeIndex == 12) {
                    setTheme(R.style.AppThemeForAll12);
                }
                if (themeIndex == 13) {
                    setTheme(R.style.AppThemeForAll13);
                }
                if (themeIndex == 14) {
                    setTheme(R.style.AppThemeForAll14);
                }
                if (themeIndex == 15) {
                    setTheme(R.style.AppThemeForAll15);
                }
                if (themeIndex == 16) {
                    setTheme(R.style.AppThemeForAll16);
                }
                if (themeIndex == 17) {
                    setTheme(R.style.AppThemeForAll17);
                }
                if (themeIndex == 18) {
                    setTheme(R.style.AppThemeForAll18);
                }
                if (themeIndex == 19) {
                    setTheme(R.style.AppThemeForAll19);
                }
                if (themeIndex == 20) {
                    setTheme(R.style.AppThemeForAll20);
                }
                if (themeIndex == 21) {
                    setTheme(R.style.AppThemeForAll21);
                }
                if (themeIndex == 22) {
                    setTheme(R.style.AppThemeForAll22);
                }
                if (themeIndex == 23) {
                    setTheme(R.style.AppThemeForAll23);
                }
                if (themeIndex == 24) {
                    setTheme(R.style.AppThemeForAll24);
                }

            }
        }else {
            // Same index-to-style mapping as above, applied whether or not dark mode is on.
            int themeIndex = ReminderUtils.getIntPreference(this, "pref_selected_app_number", 0);
            if (themeIndex == 0) {
                setTheme(R.style.AppThemeForAll);
            }
            if (themeIndex == 1) {
                setTheme(R.style.AppThemeForAll1);
            }
            if (themeIndex == 2) {
                setTheme(R.style.AppThemeForAll2);
            }
            if (themeIndex == 3) {
                setTheme(R.style.AppThemeForAll3);
            }
            if (themeIndex == 4) {
                setTheme(R.style.AppThemeForAll4);
            }
            if (themeIndex == 5) {
                setTheme(R.style.AppThemeForAll5);
            }
            if (themeIndex == 6) {
                setTheme(R.style.AppThemeForAll6);
            }
            if (themeIndex == 7) {
                setTheme(R.style.AppThemeForAll7);
            }
            if (themeIndex == 8) {
                setTheme(R.style.AppThemeForAll8);
            }
            if (themeIndex == 9) {
                setTheme(R.style.AppThemeForAll9);
            }
            if (themeIndex == 10) {
                setTheme(R.style.AppThemeForAll10);
            }
            if (themeIndex == 11) {
                setTheme(R.style.AppThemeForAll11);
            }
            if (themeIndex == 12) {
                setTheme(R.style.AppThemeForAll12);
            }
            if (themeIndex == 13) {
                setTheme(R.style.AppThemeForAll13);
            }
            if (themeIndex == 14) {
                setTheme(R.style.AppThemeForAll14);
            }
            if (themeIndex == 15) {
                setTheme(R.style.AppThemeForAll15);
            }
            if (themeIndex == 16) {
                setTheme(R.style.AppThemeForAll16);
            }
            if (themeIndex == 17) {
                setTheme(R.style.AppThemeForAll17);
            }
            if (themeIndex == 18) {
                setTheme(R.style.AppThemeForAll18);
            }
            if (themeIndex == 19) {
                setTheme(R.style.AppThemeForAll19);
            }
            if (themeIndex == 20) {
                setTheme(R.style.AppThemeForAll20);
            }
            if (themeIndex == 21) {
                setTheme(R.style.AppThemeForAll21);
            }
            if (themeIndex == 22) {
                setTheme(R.style.AppThemeForAll22);
            }
            if (themeIndex == 23) {
                setTheme(R.style.AppThemeForAll23);
            }
            if (themeIndex == 24) {
                setTheme(R.style.AppThemeForAll24);
            }
        }
    }

    /**
     * Initialize AdMob.
     */
    private void initAds() {
        // Build ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Initialize ad view.
        adView = findViewById(R.id.adView);

        // Load add using ad request.
        adView.loadAd(adRequest);
        // The ad view is made visible only once an ad has actually loaded.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only the floating add button is registered with this listener; the empty id opens the
        // dialog in create mode.
        if (view.getId() == R.id.fabAddNew) {
            showAccountDialog("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get theme color.
        accentColor = ReminderUtils.getThemeColor(this);

        // setTheme has to run before setContentView inflates the views, or the layout keeps the
        // previous theme.
        applyTheme();

        setContentView(R.layout.activity_category_list);

        // Initialize and set up toolbar.
        if (getSupportActionBar() != null) {
            // Enables the up arrow, which onOptionsItemSelected handles as android.R.id.home.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getString(R.string.steCategories));

        // Initialize database.
        database = new ReminderDatabase(this);

        // Initialize and set up list view.
        categoryListView = findViewById(R.id.listViewCategory);

        // Initialize and set up action button.
        FloatingActionButton fabAddNew = findViewById(R.id.fabAddNew);

        // Set click listener.
        fabAddNew.setOnClickListener(this);

        // Set item click listener to list view.
        categoryListView.setOnItemClickListener((adapterView, view, position, id) -> onAccountItemClick(adapterView, view, position, id));

        // Initialize AdMob if no pro.
        if (ReminderUtils.getStringPreference(this, "pref_pro_app_purchased", "false").equals("false")) initAds();
    }

    @Override
    public void onDestroy() {
        // The ad view is torn down before the superclass destroys the activity.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            case android.R.id.home:
                // The up arrow just finishes this activity, returning to whichever screen started
                // it.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // The ad is paused before super.onPause, mirroring onResume, where it is resumed after
        // super.onResume.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Counts are recomputed on every resume, so changes made in other screens show on return.
        // This is also the first load, since onCreate never calls loadAccounts.
        super.onResume();

        // Resume AdMob.
        if (adView != null) adView.resume();
        // Loads categories.
        loadAccounts();
    }
}
