/*
 * Runs the main task screen: it settles which category (account) to show from widget extras,
 * intent extras or stored preferences, builds one tab per account, and fills a ListView through
 * TaskAdapter with that account's pending tasks, optionally followed by its completed ones, in the
 * stored sort field and order. Adding, editing, searching and settings happen in other activities
 * started for a result. Request code 110 re-reads the selection and rebuilds the tabs, and 111
 * reloads on RESULT_OK. A broadcast whose action is the package name, registered only between
 * onResume and onPause, also triggers reloadData. The drawer opens dialogs for adding a category,
 * picking one of 25 colour themes (applied by restarting the activity) and buying Pro through Play
 * Billing. A purchase or restore sets the "pref_pro_app_purchased" string preference, which every
 * banner and interstitial check reads.
 */
package com.dev.reminder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.dev.reminder.activities.Add_New_Task_Activity;
import com.dev.reminder.activities.AllTasksActivity;
import com.dev.reminder.activities.BackupAndRestoreActivity;
import com.dev.reminder.activities.Category_List_Activity;
import com.dev.reminder.activities.Edit_Task_Activity;
import com.dev.reminder.activities.Settings_Activity;
import com.dev.reminder.utils.CircularImageView;
import com.dev.reminder.utils.TaskBarService;
import com.dev.reminder.widget.ReminderListFactory;
import com.dev.reminder.widget.StartupReceiver;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.common.collect.ImmutableList;

import app.db.AppComponentMarker;
import app.db.ReminderDatabase;
import app.db.ReminderUtils;

import model.Account;
import model.Reminder2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Main screen of the app. Displays the tasks of one "account" (category).
 *
 * Each account is shown as a tab; switching tabs switches the task list.
 * Tasks can be sorted by due date, date created, date modified or text,
 * in ascending or descending order.
 *
 * Free users see banner and interstitial ads; the in-app purchase
 * "reminder_pro_upgrade" hides them.
 *
 * The navigation drawer contains:
 *   - Add category
 *   - Manage categories
 *   - Accent colour picker
 *   - Upgrade to Pro
 *   - Backup & Restore
 *   - Settings
 *   - Email us / Share / Rate / More apps
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, AppComponentMarker {

    // Database helper - handles all SQLite CRUD operations
    private ReminderDatabase reminderDb;
    // List of tasks for the currently selected account (shown in the ListView)
    private ArrayList<Reminder2> reminders = new ArrayList<>();
    /**
     * Kept per activity instance and never persisted, so maybeShowInterstitial advances the stored
     * ad counter at most once for each creation of this screen, however many tasks are added or
     * ticked during that visit.
     */
    private boolean adsChecked = false;         // Whether the interstitial ad check already ran in this session
    /**
     * Seeded in onCreate from pref_show_completed_tasks, or from a launching widget's own
     * Pending/All setting; loadTasks turns true into the "All" flag that makes loadReminders
     * append completed tasks.
     */
    private boolean showCompletedTasks = false; // Whether completed tasks are currently shown in the list

    // Broadcast receiver - reloads the task list when the app broadcasts an update
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        // Registered in onResume with an IntentFilter whose action is the package name, so a
        // broadcast with that action arriving while this screen is in front refreshes the widgets,
        // the drawer's account name and the list.
        @Override public void onReceive(Context context, Intent intent) { reloadData(); }
    };
    /**
     * Given to every BillingClient built in startBillingConnection; Play calls it with the outcome
     * of the purchase screen opened from onSkuDetailsResponse, and it forwards to
     * onPurchasesUpdated.
     */
    private final PurchasesUpdatedListener purchasesListener =
            (billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases); // Calls onPurchasesUpdated() when purchase status changes
    // SKU_REMOVE_ADS = "reminder_pro_upgrade" - The Product ID of the Pro upgrade
    private static final String SKU_REMOVE_ADS = "reminder_pro_upgrade";
    /**
     * Passed to acknowledgePurchase in handlePurchase; the callback it forwards to only writes a
     * log line.
     */
    AcknowledgePurchaseResponseListener acknowledgeListener = billingResult -> onAcknowledged(billingResult); // Called after purchase acknowledgement response
    // Accounts list - each account has an ID and a display name (shown as tab title)
    private ArrayList<Account> accounts = new ArrayList<>();
    /**
     * Starts true and is set true again at the top of loadAccountTabs, because removing and adding
     * tabs can fire selection events that must not overwrite selectedAccountId with whichever tab
     * happens to be selected first.
     */
    private boolean tabSetupInProgress = true;  // Guard flag - prevents tab change listener from firing during tab setup
    private TabLayout tabLayout;
    private TextView accountNameView; // TextView inside the nav drawer showing the current account name
    private Dialog themeDialog; // Stored reference so applyTheme() can dismiss it after saving
    private InterstitialAd interstitialAd; // Loaded interstitial ad
    /**
     * Filled by loadThemeColors when the theme dialog opens; index i holds the colour of theme
     * number i, the same number stored in pref_selected_app_number and matched by applyAppTheme.
     */
    private ArrayList<Integer> themeColors = new ArrayList<>(); // Resolved colour int values for each of the 25 themes
    /**
     * Read once in onCreate, so a newly chosen theme only takes effect through the restart that
     * applyTheme performs.
     */
    private int accentColor; // Current accent colour (used to tint icons, text, buttons)
    private TaskAdapter taskAdapter; // Adapter that feeds the ListView
    private ListView taskListView; // The main task list
    private EditText newTaskInput; // Quick-add text input
    private ImageView addTaskButton; // Button next to the text input (shown only when text is present)
    private AdView adView; // Banner ad view
    /**
     * Working value while the theme dialog is open: loaded from pref_selected_app_number when it
     * opens, changed by swatch taps, and written back only by applyTheme.
     */
    private int selectedThemeIndex; // Index of the user's selected theme colour (0-24)
    private TextView noTasksView; // "No tasks" placeholder text shown when list is empty
    private LinearLayout upgradeLayout; // The "Upgrade to Pro" row in the nav drawer (hidden for Pro users)
    private View upgradeDivider; // The divider of the Upgrade row in the nav drawer
    /**
     * Null until onCreateOptionsMenu has run; updateSortMenu and updateOrderMenu dereference
     * these, so they can only be called once the menu exists.
     */
    private MenuItem dueDateItem, dateCreatedItem, dateModifiedItem, reminderTextItem, ascendingItem, descendingItem; // Sort / order menu items
    private BillingClient billingClient; // Google Play Billing client
    /**
     * Settled in onCreate before any tab or list code runs; later changed by tab taps, by
     * saveAccount and by the request-code-110 branch of onActivityResult, and passed to every
     * query and insert.
     */
    private String selectedAccountId;   // The account currently shown in the task list (drives what data is loaded)
    // Sort and order settings - persisted in SharedPreferences via ReminderUtils
    private int sortBy; // 0 = due date, 1 = date created, 2 = date modified, 3 = text
    /**
     * Defaults to 1 when nothing is stored; loadReminders maps 0 to SQL "DESC" and any other value
     * to "ASC".
     */
    private int orderBy; // 0 = descending, 1 = ascending
    private NavigationView navView;
    /**
     * Read from the launching intent in onCreate and attached to the add-task intent, so
     * Add_New_Task_Activity receives the id of the category on screen.
     */
    private static final String KEY_ACCOUNT_ID = "ACCOUNT_ID"; // Intent extra key for account ID

    // Called when the user taps "Rate Now" in the rate dialog - marks rated, opens Play Store
    private void rateAppNow(Dialog ratedialog, View v) {
        SharedPreferences.Editor editor = getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE).edit(); // Open sharedpreferences for editing
        // Any value other than "LATER" makes maybeShowRateDialog stop showing the dialog for good.
        editor.putString("pref_rate_app", "RATED"); // Remember that the user has rated the app
        editor.apply(); // Save changes
        ratedialog.dismiss(); // Dismiss Dialog View
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()))); // Go to Google PlayStore and rate the app
        } catch (ActivityNotFoundException anfe) { // If Google PlayStore App is not installed, open it in browser
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    // Called when "Later" is tapped - resets the rate-app count so the dialog appears again later
    private void rateAppLater(Dialog ratedialog, View v) {
        SharedPreferences.Editor editor = getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE).edit(); // Open sharedpreferences for editing
        // maybeShowRateDialog raises the count by one per launch until it reaches 5; starting from
        // 0 it climbs to 5 over five launches and the sixth launch shows the dialog again.
        editor.putInt("pref_rate_app_count", 0); // Set rate app count 0
        editor.apply(); // Save changes
        ratedialog.dismiss(); // Dismiss Dialog View
    }

    // Called when "Never" is tapped - saves "NEVER" so the rate dialog is never shown again
    private void rateAppNever(Dialog ratedialog, View v) {
        SharedPreferences.Editor editor = getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE).edit(); // Open sharedpreferences for editing
        editor.putString("pref_rate_app", "NEVER"); // The user denied to rate the app, do not show the dialog anymore
        editor.apply(); // Save changes
        ratedialog.dismiss(); // Dismiss Dialog View
    }

    // Called when the user taps "Cancel" in the Add Account dialog - closes the dialog
    private void cancelAddAccount(Dialog addAccountDialog, View v) { // Cancel adding a new account
        addAccountDialog.dismiss(); // Dismiss Dialog View
        // showAddAccountDialog asks for a visible soft keyboard, so the keyboard is toggled away
        // when the dialog closes.
        hideKeyboard();
    }

    // Called when the user taps "Save" in the Add Account dialog
    // Validates the name (not blank, not a duplicate), inserts into DB, and selects the new account
    private void saveAccount(EditText editTextAccName, Dialog addAccountDialog, View v) { // Save new account
        // Left at 0 only on the success path, which returns before the toast; each failure branch
        // sets a real string id first.
        int toastMessageId = 0;
        // Only an exactly empty string is rejected here; a name made of spaces goes on to the
        // duplicate check.
        if (editTextAccName.getText().toString().equals("")) // If the account name field is empty
            toastMessageId = R.string.toast_acc_name; // Ask to type an account name
        else if (reminderDb.hasAccountWithName(editTextAccName.getText().toString())) { // If the database has an account with same name
            toastMessageId = R.string.toast_acc_exists; // Tell that the account already exists
        } else { // Neither of the conditions is true i.e. the account name is valid
            reminderDb.insertAccount(editTextAccName.getText().toString()); // Record the account to the database
            // The id is looked up by name right after the insert, which depends on the duplicate
            // check above having kept the name unique.
            selectedAccountId = reminderDb.findAccountIdByName(editTextAccName.getText().toString()); // Select the recently added account
            // Stored so later launches and the 110 result path reopen this category;
            // loadAccountTabs itself uses the field to pick the new tab.
            ReminderUtils.setStringPreference(this, "pref_selected_account_id", selectedAccountId);
            loadAccountTabs(); // Recreate the tabs
            hideKeyboard(); // Toggle the keyboard
            addAccountDialog.dismiss(); // Dismiss the dialog
            return; // The account is successfully added
        }
        Toast.makeText(MainActivity.this, getString(toastMessageId), Toast.LENGTH_LONG).show(); // Notify the user with a toast message
    }

    // Called when the user taps a theme colour swatch in the grid
    private void onThemeColorSelected(AdapterView parent, View view, int position, long id) { // When a color is selected
        // Only the in-memory choice changes; notifyDataSetChanged redraws the grid so the check
        // mark moves to the tapped swatch, and Cancel leaves the stored theme as it was.
        selectedThemeIndex = position;
        themeAdapter.notifyDataSetChanged();
    }

    // Called when the user taps "Apply" in the theme picker dialog
    // Persists the chosen theme index, then restarts MainActivity so the new theme is visible
    private void applyTheme(AppCompatCheckBox cbDarkActivities, View v) { // Apply the selected color to the app
        // Both preferences are written before the restart because applyAppTheme and
        // applyToolbarPopupTheme read them in the new instance's onCreate.
        ReminderUtils.setIntPreference(this, "pref_selected_app_number", selectedThemeIndex);
        ReminderUtils.setBooleanPreference(this, "pref_apply_this_theme_to_dark_mode", cbDarkActivities.isChecked());
        if (themeDialog.isShowing()) themeDialog.dismiss(); // Dismiss the dialog
        // setTheme only affects views inflated after it, so a fresh MainActivity is started and
        // finishAffinity closes this one together with the activities below it in the task,
        // rebuilding the UI under the new theme.
        Intent intent = new Intent(MainActivity.this, MainActivity.class); // Open the current activity again
        startActivity(intent); // Start the activity
        finishAffinity(); // Terminate the current activity
    }

    // Called when "Cancel" is tapped in the theme dialog - closes dialog without applying changes
    private void cancelThemeDialog(View v) { // Cancel setting accent color
        if (themeDialog.isShowing()) themeDialog.dismiss(); // Dismiss the dialog
    }

    // Called after Google Play returns product details for our IAP SKU - initiates the purchase flow
    private void onSkuDetailsResponse(BillingResult billingResult,
                                      List<ProductDetails> skuDetailsList) {
        // The result code is not read; only the entry whose id equals SKU_REMOVE_ADS opens the
        // purchase screen, so an empty list ends the upgrade attempt without any message.
        for (ProductDetails skuDetail : skuDetailsList) { // for each sku details
            // Ensure this is the one sku we are looking for
            if (skuDetail.getProductId().equals(SKU_REMOVE_ADS)) { // If the product is the Pro upgrade
                ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                        .setProductDetails(skuDetail)
                                        .build()
                        );
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
                // launchBillingFlow only reports whether the purchase screen could open. OK
                // reaches the default case of handleBillingResponse and shows nothing, and the
                // real outcome arrives later through purchasesListener.
                BillingResult billingResult_ = billingClient.launchBillingFlow(this, billingFlowParams);
                handleBillingResponse(billingResult_.getResponseCode());
            }
        }
    }

    /**
     * Receives the purchase-screen outcome. OK with a non-null list handles each purchase;
     * USER_CANCELED shows a cancellation dialog; ITEM_ALREADY_OWNED restores Pro through
     * handleBillingResponse; everything else, including OK with a null list, shows the generic
     * failure message.
     */
    private void onPurchasesUpdated(BillingResult billingResult,
                                    List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Each purchase is passed on separately; handlePurchase only unlocks Pro for those in
            // the PURCHASED state.
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle user cancellation
            ReminderUtils.showMessageDialog(this, getString(R.string.strPurchaseCancelled));
        } else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            handleBillingResponse(billingResult.getResponseCode());
        }else {
            // Handle any other error codes
            ReminderUtils.showMessageDialog(this, getString(R.string.strFailedToParsePurchaseData));
        }
    }

    /**
     * Static because it touches no instance state; it writes a debug log line and nothing else.
     */
    private static void onAcknowledged(BillingResult billingResult) {
        Log.d("IN_APP", "Purchase acknowledged!");
    }

    /**
     * Returning true consumes the Done action after adding the task; returning false lets TextView
     * apply its default handling for that key.
     */
    private boolean onNewTaskEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE && newTaskInput.getText().length() > 0) { // Like the hidden add button, Done adds nothing while the field is empty
            addTask();
            return true;
        }
        return false;
    }

    /**
     * Positive button of the exact-alarm dialog shown in onCreate on API 31 and above; it opens
     * the system screen where the user can allow exact alarm scheduling.
     */
    private void openExactAlarmSettings(DialogInterface dialog, int which) {
        Intent alarmPermissionIntent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        startActivity(alarmPermissionIntent);
    }

    /**
     * Negative button of the same dialog; the dialog dismisses itself and nothing else happens.
     */
    private static void ignoreDialogClick(DialogInterface dialog, int which) {

    }

    /**
     * Passing "1" selects this account's completed tasks, the same flag loadReminders uses for its
     * second query; each row is deleted by id and the list is reloaded once at the end.
     */
    private void deleteCompletedTasks(DialogInterface dialog, int which) {
        Cursor c = reminderDb.queryRemindersByAccountSortedByDateTime("1", selectedAccountId, "ASC");
        // A null cursor or one with no rows deletes nothing, but the list and widgets are still
        // reloaded.
        if (c != null && c.moveToFirst()) {
            do {
                String reminderId = c.getString(c.getColumnIndexOrThrow("Reminder_Id"));
                reminderDb.deleteReminder(reminderId);
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        reloadData();
    }

    /**
     * Its only caller checks getTabAt for null first; given an index with no tab, the call here
     * would throw.
     */
    private void selectTab(int index) {
        tabLayout.getTabAt(index).select();
    }

    private void upgradeClicked(Dialog upgradeDialog, View v) {
        // Billing is started only with a network connection; offline, the upgrade dialog stays
        // open so the user can try again.
        if (ReminderUtils.isNetworkConnected(this)) { // If there is internet connection
            startBillingConnection();
            upgradeDialog.dismiss();
        } else { // If there is no internet connection
            ReminderUtils.showMessageDialog(this, getString(R.string.strInternetConnectionOffline));
        }
    }

    /**
     * Full refresh used whenever something outside the list may have changed: home-screen widgets,
     * the drawer's account name and the task list. The broadcast receiver, onActivityResult and
     * the show-completed toggle all go through here rather than loadTasks.
     */
    private void reloadData() {
        ReminderUtils.updateWidgets(this);
        String accountName = reminderDb.getAccountNameById(selectedAccountId);
        accountNameView.setText(accountName);
        loadTasks();
    }

    /**
     * Asks Play for the single in-app product SKU_REMOVE_ADS; the answer continues in
     * onSkuDetailsResponse. It is called only after startConnection reports OK, since a query on
     * an unconnected client fails.
     */
    private void queryProductDetails() {
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(SKU_REMOVE_ADS)
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build()))
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (BillingResult billingResult,
                 List<ProductDetails> skuDetailsList) -> {
                    // Process the result.
                    onSkuDetailsResponse(billingResult, skuDetailsList);
                }
        );
    }

    /**
     * Strips the marker from all four sort items and paints them in the normal text colour, then
     * marks the chosen one; for example "Due date" becomes "Due date  ●" in the accent colour. The
     * order items are not touched.
     */
    private void updateSortMenu(MenuItem selectedItem) {
        setMenuItemColor(dueDateItem, ContextCompat.getColor(this, R.color.textColorDark));
        setMenuItemColor(dateCreatedItem, ContextCompat.getColor(this, R.color.textColorDark));
        setMenuItemColor(dateModifiedItem, ContextCompat.getColor(this, R.color.textColorDark));
        setMenuItemColor(reminderTextItem, ContextCompat.getColor(this, R.color.textColorDark));

        setMenuItemSelected(selectedItem, accentColor);
    }

    /**
     * Runs once per onCreate. The count defaults to 1: launches one to four raise it to 5, and the
     * fifth launch resets it to 1 and shows the dialog while pref_rate_app is still "LATER". After
     * Rate Now or Never the count stays at 5 and this method does nothing more.
     */
    private void maybeShowRateDialog() {
        String rateApp = ReminderUtils.getStringPreference(this, "pref_rate_app", "LATER");
        int countRateApp = ReminderUtils.getIntPreference(this, "pref_rate_app_count", 1);

        if (countRateApp < 5) {
            countRateApp += 1;
            ReminderUtils.setIntPreference(this, "pref_rate_app_count", countRateApp);
        } else if (rateApp.equals("LATER")) {
            ReminderUtils.setIntPreference(this, "pref_rate_app_count", 1);
            showRateDialog();
        }
    }

    /**
     * Removes the "  ●" selection marker and colours the whole title as a span; items whose title
     * is null are skipped.
     */
    private void setMenuItemColor(MenuItem menuItem, int color) {
        if (menuItem.getTitle() != null) {
            String display = menuItem.getTitle().toString().replace("  ●", "");
            SpannableString ss = new SpannableString(display);
            ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), 0);
            menuItem.setTitle(ss);
        }
    }

    /**
     * All three buttons dismiss the dialog; their handlers differ only in the preference they
     * store, which controls whether maybeShowRateDialog shows it again.
     */
    private void showRateDialog() { // Rate app dialog
        final Dialog ratedialog = new Dialog(this); // Get the context of current activity
        ratedialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // Dialog has no title
        ratedialog.setContentView(R.layout.dialog_rate_app); // Set the content of the dialog
        if (ratedialog.getWindow() != null) ratedialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT); // Set the width of the dialog similar to match_parent
        TextView buttonRateNow = ratedialog.findViewById(R.id.textViewRateNow); // Get Rate Now Button
        TextView buttonLater = ratedialog.findViewById(R.id.textViewLater); // Get Later Button
        TextView buttonNever = ratedialog.findViewById(R.id.textViewNever); // Get Never Button
        buttonRateNow.setTextColor(accentColor);
        buttonLater.setTextColor(accentColor);
        buttonNever.setTextColor(accentColor);
        buttonRateNow.setOnClickListener( // Rate Now Button Event Listener
                v -> rateAppNow(ratedialog, v) // Rate The App Now
        );
        buttonLater.setOnClickListener( // Later Button Event Listener
                v -> rateAppLater(ratedialog, v) // Rate The App Later
        );
        buttonNever.setOnClickListener( // Never Button Event Listener
                v -> rateAppNever(ratedialog, v) // Never Ask The User To Rate The App
        );
        ratedialog.show(); // Show dialog
    }

    /**
     * Any existing marker is stripped before one is appended, so choosing the same item twice
     * never shows two dots.
     */
    private void setMenuItemSelected(MenuItem menuItem, int color) {
        if (menuItem.getTitle() != null) {
            String display = menuItem.getTitle().toString().replace("  ●", "");
            display += "  ●";
            SpannableString ss = new SpannableString(display);
            ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), 0);
            menuItem.setTitle(ss);
        }
    }

    /**
     * Same approach as updateSortMenu, but limited to the two order items.
     */
    private void updateOrderMenu(MenuItem selectedItem) {
        setMenuItemColor(ascendingItem, ContextCompat.getColor(this, R.color.textColorDark));
        setMenuItemColor(descendingItem, ContextCompat.getColor(this, R.color.textColorDark));

        setMenuItemSelected(selectedItem, accentColor);
    }

    /**
     * Reads the activity's reminders field on every call, so loadReminders can replace the list
     * and just call notifyDataSetChanged. Each row stores its position as a view tag, which the
     * click handlers use to find the task.
     */
    public class TaskAdapter extends BaseAdapter implements AppComponentMarker {
        /**
         * Attached to the row view as its tag; getView fills every field again on each bind.
         */
        private class ViewHolder {
            LinearLayout layMain;
            TextView dateTagView;
            TextView textView;
            TextView dateTimeView;
            CheckBox checkBox;
            ImageView repeatIcon;
        }

        public Reminder2 getItem(int i) {
            return reminders.get(i);
        }

        public long getItemId(int i) {
            return 0;
        }

        public int getCount() {
            return reminders.size();
        }

        /**
         * Every visible property is set on each call, because a recycled convertView still carries
         * the text, colours, strike-through and visibility of the task it showed before.
         */
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.activity_main_content_main_list_items, viewGroup, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.layMain = convertView.findViewById(R.id.layMain);
            holder.layMain.setTag(position);
            holder.dateTagView = convertView.findViewById(R.id.textViewDateTag);
            holder.textView = convertView.findViewById(R.id.textViewText);
            holder.dateTimeView = convertView.findViewById(R.id.textViewDateTime);
            holder.repeatIcon = convertView.findViewById(R.id.imageViewRepeat);
            holder.checkBox = convertView.findViewById(R.id.checkBox1);
            // The position tags are read back by onCheckChanged and openEditTask; they point into
            // whatever list reminders holds when the tap happens.
            holder.checkBox.setTag(position);
            // Any completed flag other than "0" shows as checked.
            holder.checkBox.setChecked(!reminders.get(position).getCompletedFlag().equals("0"));
            holder.textView.setText(reminders.get(position).getText());
            holder.dateTimeView.setText(reminders.get(position).getDueText());
            holder.repeatIcon.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.textColorSemiDark));

            // Any repeat type other than "0" shows the repeat icon.
            if (!reminders.get(position).getRepeatType().equals("0"))
                holder.repeatIcon.setVisibility(View.VISIBLE);
            else holder.repeatIcon.setVisibility(View.GONE);

            holder.dateTagView.setText(reminders.get(position).getDateTag());
            // Headers start hidden and, under due-date sorting, only the first row of a run with
            // the same date tag shows one. With tags A, A, B, rows 0 and 2 get a header and row 1
            // does not.
            holder.dateTagView.setVisibility(View.GONE);
            if (sortBy == 0) { // Due Date
                if (position == 0 || !reminders.get(position).getDateTag().equals(reminders.get(position - 1).getDateTag())) {
                    holder.dateTagView.setVisibility(View.VISIBLE);
                }
            }
            // The Completed header is shown under any sort order, on the first row whose tag is
            // the completed label; loadReminders puts all completed rows after the pending ones,
            // so it appears once.
            if (reminders.get(position).getDateTag().equals(getString(R.string.strCompleted))) {
                if (position == 0 || !reminders.get(position).getDateTag().equals(reminders.get(position - 1).getDateTag())) {
                    holder.dateTagView.setVisibility(View.VISIBLE);
                    holder.dateTagView.setText(getString(R.string.strCompleted));
                }
            }

            // Overdue rows get the overdue colour on both tag and due text; undated rows keep an
            // accent tag with dark due text; all others use the accent colour for both.
            if (reminders.get(position).getDateTag().equals(getString(R.string.overdue))) {
                holder.dateTagView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.textColorOverDue));
                holder.dateTimeView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.textColorOverDue));
            } else if (reminders.get(position).getDateTag().equals(getString(R.string.no_due_date))) {
                holder.dateTagView.setTextColor(accentColor);
                holder.dateTimeView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.textColorDark));
            } else {
                holder.dateTagView.setTextColor(accentColor);
                holder.dateTimeView.setTextColor(accentColor);
            }

            if (reminders.get(position).getDueText().equals(""))
                holder.dateTimeView.setVisibility(View.GONE);
            else holder.dateTimeView.setVisibility(View.VISIBLE);

            // Runs after the colour choice above, so a completed row's semi-dark tag and grey text
            // override the overdue or accent colours.
            if (reminders.get(position).getCompletedFlag().equals("0")) {
                // Strike-through is cleared explicitly because a recycled row may last have shown
                // a completed task.
                holder.textView.setPaintFlags(holder.textView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                holder.dateTimeView.setPaintFlags(holder.dateTimeView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                holder.textView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.textColorDark));

            } else {
                holder.dateTagView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.textColorSemiDark));
                holder.textView.setPaintFlags(holder.textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.dateTimeView.setPaintFlags(holder.dateTimeView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.textView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.textColorGrey));
                holder.dateTimeView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.textColorGrey));

            }
            // Listeners are replaced on every bind so a recycled row acts on the task it now
            // shows.
            holder.checkBox.setOnClickListener(
                    v -> onCheckChanged(holder, v));
            holder.layMain.setOnClickListener(
                    this::openEditTask
            );
            return convertView;
        }

        /**
         * The checkbox state after the click becomes the new completed flag; every stored field of
         * the task, plus the visible account, goes to ReminderUtils.saveAndScheduleReminder.
         * loadTasks then rebuilds the list, moving the task into or out of the completed section.
         */
        private void onCheckChanged(ViewHolder holder, View v) {
            int position = (int) v.getTag();
            String text = reminders.get(position).getText();
            String date = reminders.get(position).getDate();
            String time = reminders.get(position).getTime();
            String reminderId = reminders.get(position).getId();
            String repeatType = reminders.get(position).getRepeatType();
            String createdAt = reminders.get(position).getCreatedTimestamp();
            boolean completedFlag = holder.checkBox.isChecked();
            ReminderUtils.saveAndScheduleReminder(MainActivity.this, text, date, time, reminderId, repeatType, selectedAccountId, completedFlag, createdAt);
            // RELOAD TASKS
            loadTasks();
            maybeShowInterstitial(); // If necessary, show an interstitial advertisement
        }

        /**
         * Request code 111 makes onActivityResult reload the list when the editor returns
         * RESULT_OK.
         */
        private void openEditTask(View v) {
            int position = (int) v.getTag();
            Intent intent = new Intent(MainActivity.this, Edit_Task_Activity.class);
            intent.putExtra("REMINDER_ID", reminders.get(position).getId());
            startActivityForResult(intent, 111);
        }
    }

    /**
     * While the migration preference is false the timestamp migration runs before loading;
     * migrateRemindersToTimestamps sets it to true at the end, so it runs only until it completes
     * once.
     */
    private void loadTasks() {
        if (!ReminderUtils.getBooleanPreference(this, "pref_first_app_launch_after_db_v2_upgrade", false))
            migrateRemindersToTimestamps();
        // Only the exact string "All" makes loadReminders add completed tasks; the empty string
        // leaves them out.
        String completedFlag = showCompletedTasks ? "All" : "";
        loadReminders(completedFlag);
    }

    /**
     * Builds a fresh list from two queries on the visible account: pending tasks ("0") in the
     * chosen sort, then, for "All", completed tasks ("1") in the same sort. The first cursor is
     * closed before the variable is reused for the second query.
     */
    private void loadReminders(String flag) {
        reminders = new ArrayList<>();
        ArrayList<Reminder2> remindersWithoutDate = new ArrayList<>();
        Cursor c = null;
        // For example orderBy 1 with sortBy 3 sorts pending tasks by text with "ASC".
        String orderSql = orderBy == 0 ? "DESC" : "ASC";
        if (sortBy == 0)
            c = reminderDb.queryRemindersByAccountSortedByDateTime("0", selectedAccountId, orderSql);
        else if (sortBy == 1)
            c = reminderDb.queryRemindersByAccountSortedByCreated("0", selectedAccountId, orderSql);
        else if (sortBy == 2)
            c = reminderDb.queryRemindersByAccountSortedByModified("0", selectedAccountId, orderSql);
        else if (sortBy == 3)
            c = reminderDb.queryRemindersByAccountSortedByText("0", selectedAccountId, orderSql);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    String reminderId = c.getString(c.getColumnIndexOrThrow("Reminder_Id"));
                    String reminderText = c.getString(c.getColumnIndexOrThrow("Reminder_Text"));
                    String date = c.getString(c.getColumnIndexOrThrow("Reminder_Date"));
                    String time = c.getString(c.getColumnIndexOrThrow("Reminder_Time"));
                    String repeatType = c.getString(c.getColumnIndexOrThrow("Reminder_Repeat_Type"));
                    String completedFlag = c.getString(c.getColumnIndexOrThrow("Reminder_Completed_Flag"));
                    String createdAt = c.getString(c.getColumnIndexOrThrow("Reminder_Created_Timestamp"));
                    String modifiedAt = c.getString(c.getColumnIndexOrThrow("Reminder_Modified_Timestamp"));
                    String dueDateMessage = ReminderUtils.getDueDateLabel(this, date, time);
                    String dueDateTimeMessage = ReminderListFactory.formatDueText(this, date, time);
                    // Under due-date sorting, undated tasks are held back and appended after all
                    // dated ones whatever the order; descending therefore gives latest due first,
                    // then the undated tasks. Other sorts keep undated tasks in query order.
                    if (!date.equals(""))
                        reminders.add(new Reminder2(reminderId, reminderText, date, time, repeatType, completedFlag, createdAt, modifiedAt, dueDateMessage, dueDateTimeMessage));
                    else if (sortBy == 0) // Tasks without a date go to the end when sorted by due date
                        remindersWithoutDate.add(new Reminder2(reminderId, reminderText, date, time, repeatType, completedFlag, createdAt, modifiedAt, dueDateMessage, dueDateTimeMessage));
                    else
                        reminders.add(new Reminder2(reminderId, reminderText, date, time, repeatType, completedFlag, createdAt, modifiedAt, dueDateMessage, dueDateTimeMessage));
                } while (c.moveToNext());
            }
            c.close();
        }
        // Appended before the completed rows, so undated pending tasks still come ahead of every
        // completed task.
        if (sortBy == 0) { // Date
            reminders.addAll(remindersWithoutDate);
        }

        // Completed rows are added last, so getView shows the Completed header once, below all
        // pending tasks.
        if (flag.equals("All")) {
            if (sortBy == 0)
                c = reminderDb.queryRemindersByAccountSortedByDateTime("1", selectedAccountId, orderSql);
            else if (sortBy == 1)
                c = reminderDb.queryRemindersByAccountSortedByCreated("1", selectedAccountId, orderSql);
            else if (sortBy == 2)
                c = reminderDb.queryRemindersByAccountSortedByModified("1", selectedAccountId, orderSql);
            else if (sortBy == 3)
                c = reminderDb.queryRemindersByAccountSortedByText("1", selectedAccountId, orderSql);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        String reminderId = c.getString(c.getColumnIndexOrThrow("Reminder_Id"));
                        String reminderText = c.getString(c.getColumnIndexOrThrow("Reminder_Text"));
                        String date = c.getString(c.getColumnIndexOrThrow("Reminder_Date"));
                        String time = c.getString(c.getColumnIndexOrThrow("Reminder_Time"));
                        String repeatType = c.getString(c.getColumnIndexOrThrow("Reminder_Repeat_Type"));
                        String completedFlag = c.getString(c.getColumnIndexOrThrow("Reminder_Completed_Flag"));
                        String createdAt = c.getString(c.getColumnIndexOrThrow("Reminder_Created_Timestamp"));
                        String modifiedAt = c.getString(c.getColumnIndexOrThrow("Reminder_Modified_Timestamp"));
                        // Completed rows carry the completed string where pending rows carry
                        // getDueDateLabel's result; getView compares against this string to place
                        // the Completed header.
                        String dueDateMessage = getString(R.string.strCompleted);
                        String dueDateTimeMessage = ReminderListFactory.formatDueText(this, date, time);
                        reminders.add(new Reminder2(reminderId, reminderText, date, time, repeatType, completedFlag, createdAt, modifiedAt, dueDateMessage, dueDateTimeMessage));
                    } while (c.moveToNext());
                }
                c.close();
            }
        }
        // The adapter is made once, on the first load; later loads only notify it, since it reads
        // the replaced reminders field directly.
        if (taskAdapter == null) {
            taskListView.setAdapter(null);
            taskAdapter = new TaskAdapter();
            taskListView.setAdapter(taskAdapter);
        } else taskAdapter.notifyDataSetChanged();
        // The placeholder text shows exactly when the rebuilt list has no rows.
        if (reminders.size() > 0) noTasksView.setVisibility(View.GONE);
        else noTasksView.setVisibility(View.VISIBLE);
    }

    /**
     * Called after a purchase or restore, and in onCreate for Pro users. The drawer listener
     * checks the Pro preference itself before showing the banner again.
     */
    private void hideAds() {
        upgradeLayout.setVisibility(View.GONE);
        upgradeDivider.setVisibility(View.GONE);
        if (adView != null) adView.setVisibility(View.GONE);
    }

    /**
     * Reached only with text present: the add button is visible only while the field has text, and
     * the Done action checks the length.
     */
    private void addTask()
    {
        String taskText = newTaskInput.getText().toString();
        // Inserted into the visible account, with the current epoch milliseconds among the stored
        // values.
        reminderDb.insertReminder(taskText, "", "", "0", "0", selectedAccountId, String.valueOf(System.currentTimeMillis()), "0");
        // The list is reloaded before the field is cleared so the new row is already there when
        // the input empties.
        loadTasks();
        // Clearing the field fires the TextWatcher, which hides the add button again.
        newTaskInput.setText("");
        ReminderUtils.updateWidgets(this);
        maybeShowInterstitial(); // If necessary, show an interstitial advertisement
        hideKeyboard();
    }

    /**
     * Must run before setContentView, because setTheme affects only views inflated afterwards.
     * When "apply in dark mode" is set, the chosen colour theme is always used. Otherwise dark
     * mode picks AppThemeDarkTheme, and light mode the chosen colour theme. A stored number
     * outside 0-24 calls no setTheme and keeps the manifest theme.
     */
    private void applyAppTheme()
    {
        if (ReminderUtils.getBooleanPreference(this, "pref_apply_this_theme_to_dark_mode", false))
        {
            // Numbers 0-24 match the swatch positions built by loadThemeColors.
            int pref_num = ReminderUtils.getIntPreference(this, "pref_selected_app_number", 0); // Get the selected app color number
            if (pref_num == 0) setTheme(R.style.AppTheme);
            if (pref_num == 1) setTheme(R.style.AppTheme1);
            if (pref_num == 2) setTheme(R.style.AppTheme2);
            if (pref_num == 3) setTheme(R.style.AppTheme3);
            if (pref_num == 4) setTheme(R.style.AppTheme4);
            if (pref_num == 5) setTheme(R.style.AppTheme5);
            if (pref_num == 6) setTheme(R.style.AppTheme6);
            if (pref_num == 7) setTheme(R.style.AppTheme7);
            if (pref_num == 8) setTheme(R.style.AppTheme8);
            if (pref_num == 9) setTheme(R.style.AppTheme9);
            if (pref_num == 10) setTheme(R.style.AppTheme10);
            if (pref_num == 11) setTheme(R.style.AppTheme11);
            if (pref_num == 12) setTheme(R.style.AppTheme12);
            if (pref_num == 13) setTheme(R.style.AppTheme13);
            if (pref_num == 14) setTheme(R.style.AppTheme14);
            if (pref_num == 15) setTheme(R.style.AppTheme15);
            if (pref_num == 16) setTheme(R.style.AppTheme16);
            if (pref_num == 17) setTheme(R.style.AppTheme17);
            if (pref_num == 18) setTheme(R.style.AppTheme18);
            if (pref_num == 19) setTheme(R.style.AppTheme19);
            if (pref_num == 20) setTheme(R.style.AppTheme20);
            if (pref_num == 21) setTheme(R.style.AppTheme21);
            if (pref_num == 22) setTheme(R.style.AppTheme22);
            if (pref_num == 23) setTheme(R.style.AppTheme23);
            if (pref_num == 24) setTheme(R.style.AppTheme24);
        }
        else if (ReminderUtils.isDarkMode(this)) { // If device is in dark mode
            setTheme(R.style.AppThemeDarkTheme);
        }
        else
        {
            int pref_num = ReminderUtils.getIntPreference(this, "pref_selected_app_number", 0); // Get the selected app color number
            if (pref_num == 0) setTheme(R.style.AppTheme);
            if (pref_num == 1) setTheme(R.style.AppTheme1);
            if (pref_num == 2) setTheme(R.style.AppTheme2);
            if (pref_num == 3) setTheme(R.style.AppTheme3);
            if (pref_num == 4) setTheme(R.style.AppTheme4);
            if (pref_num == 5) setTheme(R.style.AppTheme5);
            if (pref_num == 6) setTheme(R.style.AppTheme6);
            if (pref_num == 7) setTheme(R.style.AppTheme7);
            if (pref_num == 8) setTheme(R.style.AppTheme8);
            if (pref_num == 9) setTheme(R.style.AppTheme9);
            if (pref_num == 10) setTheme(R.style.AppTheme10);
            if (pref_num == 11) setTheme(R.style.AppTheme11);
            if (pref_num == 12) setTheme(R.style.AppTheme12);
            if (pref_num == 13) setTheme(R.style.AppTheme13);
            if (pref_num == 14) setTheme(R.style.AppTheme14);
            if (pref_num == 15) setTheme(R.style.AppTheme15);
            if (pref_num == 16) setTheme(R.style.AppTheme16);
            if (pref_num == 17) setTheme(R.style.AppTheme17);
            if (pref_num == 18) setTheme(R.style.AppTheme18);
            if (pref_num == 19) setTheme(R.style.AppTheme19);
            if (pref_num == 20) setTheme(R.style.AppTheme20);
            if (pref_num == 21) setTheme(R.style.AppTheme21);
            if (pref_num == 22) setTheme(R.style.AppTheme22);
            if (pref_num == 23) setTheme(R.style.AppTheme23);
            if (pref_num == 24) setTheme(R.style.AppTheme24);
        }
    }

    /**
     * Follows the same three-way choice as applyAppTheme for the toolbar's overflow popup; in dark
     * mode without the override, the base menu theme is used.
     */
    private void applyToolbarPopupTheme(Toolbar toolbar) {
        if (ReminderUtils.getBooleanPreference(this, "pref_apply_this_theme_to_dark_mode", false))
        {
            int pref_num = ReminderUtils.getIntPreference(this, "pref_selected_app_number", 0); // Get the selected app color number
            if (pref_num == 0) toolbar.setPopupTheme(R.style.mainActivityMenuTheme);
            if (pref_num == 1) toolbar.setPopupTheme(R.style.mainActivityMenuTheme1);
            if (pref_num == 2) toolbar.setPopupTheme(R.style.mainActivityMenuTheme2);
            if (pref_num == 3) toolbar.setPopupTheme(R.style.mainActivityMenuTheme3);
            if (pref_num == 4) toolbar.setPopupTheme(R.style.mainActivityMenuTheme4);
            if (pref_num == 5) toolbar.setPopupTheme(R.style.mainActivityMenuTheme5);
            if (pref_num == 6) toolbar.setPopupTheme(R.style.mainActivityMenuTheme6);
            if (pref_num == 7) toolbar.setPopupTheme(R.style.mainActivityMenuTheme7);
            if (pref_num == 8) toolbar.setPopupTheme(R.style.mainActivityMenuTheme8);
            if (pref_num == 9) toolbar.setPopupTheme(R.style.mainActivityMenuTheme9);
            if (pref_num == 10) toolbar.setPopupTheme(R.style.mainActivityMenuTheme10);
            if (pref_num == 11) toolbar.setPopupTheme(R.style.mainActivityMenuTheme11);
            if (pref_num == 12) toolbar.setPopupTheme(R.style.mainActivityMenuTheme12);
            if (pref_num == 13) toolbar.setPopupTheme(R.style.mainActivityMenuTheme13);
            if (pref_num == 14) toolbar.setPopupTheme(R.style.mainActivityMenuTheme14);
            if (pref_num == 15) toolbar.setPopupTheme(R.style.mainActivityMenuTheme15);
            if (pref_num == 16) toolbar.setPopupTheme(R.style.mainActivityMenuTheme16);
            if (pref_num == 17) toolbar.setPopupTheme(R.style.mainActivityMenuTheme17);
            if (pref_num == 18) toolbar.setPopupTheme(R.style.mainActivityMenuTheme18);
            if (pref_num == 19) toolbar.setPopupTheme(R.style.mainActivityMenuTheme19);
            if (pref_num == 20) toolbar.setPopupTheme(R.style.mainActivityMenuTheme20);
            if (pref_num == 21) toolbar.setPopupTheme(R.style.mainActivityMenuTheme21);
            if (pref_num == 22) toolbar.setPopupTheme(R.style.mainActivityMenuTheme22);
            if (pref_num == 23) toolbar.setPopupTheme(R.style.mainActivityMenuTheme23);
            if (pref_num == 24) toolbar.setPopupTheme(R.style.mainActivityMenuTheme24);

        }
        else if (ReminderUtils.isDarkMode(this)) { // If device is in dark mode
            toolbar.setPopupTheme(R.style.mainActivityMenuTheme);
        }
        else
        {
            int pref_num = ReminderUtils.getIntPreference(this, "pref_selected_app_number", 0); // Get the selected app color number
            if (pref_num == 0) toolbar.setPopupTheme(R.style.mainActivityMenuTheme);
            if (pref_num == 1) toolbar.setPopupTheme(R.style.mainActivityMenuTheme1);
            if (pref_num == 2) toolbar.setPopupTheme(R.style.mainActivityMenuTheme2);
            if (pref_num == 3) toolbar.setPopupTheme(R.style.mainActivityMenuTheme3);
            if (pref_num == 4) toolbar.setPopupTheme(R.style.mainActivityMenuTheme4);
            if (pref_num == 5) toolbar.setPopupTheme(R.style.mainActivityMenuTheme5);
            if (pref_num == 6) toolbar.setPopupTheme(R.style.mainActivityMenuTheme6);
            if (pref_num == 7) toolbar.setPopupTheme(R.style.mainActivityMenuTheme7);
            if (pref_num == 8) toolbar.setPopupTheme(R.style.mainActivityMenuTheme8);
            if (pref_num == 9) toolbar.setPopupTheme(R.style.mainActivityMenuTheme9);
            if (pref_num == 10) toolbar.setPopupTheme(R.style.mainActivityMenuTheme10);
            if (pref_num == 11) toolbar.setPopupTheme(R.style.mainActivityMenuTheme11);
            if (pref_num == 12) toolbar.setPopupTheme(R.style.mainActivityMenuTheme12);
            if (pref_num == 13) toolbar.setPopupTheme(R.style.mainActivityMenuTheme13);
            if (pref_num == 14) toolbar.setPopupTheme(R.style.mainActivityMenuTheme14);
            if (pref_num == 15) toolbar.setPopupTheme(R.style.mainActivityMenuTheme15);
            if (pref_num == 16) toolbar.setPopupTheme(R.style.mainActivityMenuTheme16);
            if (pref_num == 17) toolbar.setPopupTheme(R.style.mainActivityMenuTheme17);
            if (pref_num == 18) toolbar.setPopupTheme(R.style.mainActivityMenuTheme18);
            if (pref_num == 19) toolbar.setPopupTheme(R.style.mainActivityMenuTheme19);
            if (pref_num == 20) toolbar.setPopupTheme(R.style.mainActivityMenuTheme20);
            if (pref_num == 21) toolbar.setPopupTheme(R.style.mainActivityMenuTheme21);
            if (pref_num == 22) toolbar.setPopupTheme(R.style.mainActivityMenuTheme22);
            if (pref_num == 23) toolbar.setPopupTheme(R.style.mainActivityMenuTheme23);
            if (pref_num == 24) toolbar.setPopupTheme(R.style.mainActivityMenuTheme24);
        }
    }

    /** Reads all accounts from the database and creates a tab for each one. */
    private void loadAccountTabs() { // Load/recreate the account tabs
        // Stays 0 when selectedAccountId matches no account, so the first tab is chosen in that
        // case.
        int tab_pos = 0; // The default tab to be the 0th one
        tabSetupInProgress = true; // Disable the "onTabSelectedListener" trigger event
        // The accounts list and the tabs are rebuilt in the same loop, so accounts.get(i) always
        // belongs to tab i; onTabSelected depends on that pairing.
        accounts = new ArrayList<>(); // Initialize an array list
        tabLayout.removeAllTabs(); // Clear all of the tabs
        Cursor c = reminderDb.queryAccounts();
        if(c != null)
        {
            if(c.moveToFirst()) {
                do {
                    String id = c.getString(c.getColumnIndexOrThrow("Account_Id"));
                    String name = c.getString(c.getColumnIndexOrThrow("Account_Name"));
                    accounts.add(new Account(id, name));
                    tabLayout.addTab(tabLayout.newTab().setText(name));
                    // Needs a non-null selectedAccountId; onCreate settles it before the first
                    // call, and the other callers set it first.
                    if (selectedAccountId.equals(id))
                        tab_pos = accounts.size() - 1;
                }while(c.moveToNext());
            }
            c.close();
        }

        // A tap stores the tapped account as the selection, shows its name in the drawer and
        // reloads its tasks; while tabSetupInProgress is true the event is ignored.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Unused
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (!tabSetupInProgress) { // If the tabs are not being set up i.e. if a tab was clicked by the user
                    int clickedTab = tab.getPosition(); // get the position of the tab
                    // Indexes accounts by tab position, relying on the pairing built in the loop
                    // above.
                    selectedAccountId = accounts.get(clickedTab).getId();
                    ReminderUtils.setStringPreference(MainActivity.this, "pref_selected_account_id", selectedAccountId);
                    String accountName = reminderDb.getAccountNameById(selectedAccountId);
                    accountNameView.setText(accountName);
                    loadTasks(); // Reload data
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Unused
            }
        });

        final int tabToSelect = tab_pos; // Set final tab position
        if (tabLayout.getTabAt(tabToSelect) != null) {
            // Posted 10 ms later, so it runs after tabSetupInProgress is false again. If the
            // target tab is not already selected, onTabSelected treats it like a tap; if it
            // already is, TabLayout only calls onTabReselected.
            new Handler().postDelayed(() -> selectTab(tabToSelect), 10); // Select the tab
        }
        tabSetupInProgress = false; // Turn on the "onTabSelectedListener" trigger event
    }

    /**
     * Called only for free users with a network connection; the banner turns visible once an ad
     * has loaded, and the drawer listener hides it again whenever the drawer closes.
     */
    private void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build(); // Create an ad request
        adView = findViewById(R.id.adView); // Get the AdView
        adView.loadAd(adRequest); // Start loading the ad in the background.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * A loaded ad is shown at once, so each load is effectively a request to display; a failed
     * load only logs the message and clears the reference.
     */
    private void loadInterstitialAd() { // Load interstitial ad
        AdRequest adRequest = new AdRequest.Builder().build(); // Create an ad request
        InterstitialAd.load(this,getString(R.string.ads_interstitial_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.i("ADS_INTERSTITIAL", loadAdError.getMessage());
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                interstitialAd = ad;
                showInterstitialAd();
            }
        });
    }

    /**
     * Clearing interstitialAd on dismissal means a shown ad is never shown twice; the next one
     * needs a fresh load.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {}
                @Override
                public void onAdClicked() {}
                @Override
                public void onAdDismissedFullScreenContent() {
                    interstitialAd = null;
                }
            });
        }
    }

    /**
     * Runs once per activity instance, and only for free users with a network connection. The
     * counter starts at 0: the first qualifying visit stores 1, the second stores 2, the third
     * finds 2, stores 1 and loads an ad. From then on every second qualifying visit shows an ad.
     */
    private void maybeShowInterstitial() {
        if (!adsChecked) {
            adsChecked = true;
            if (ReminderUtils.isNetworkConnected(this) && ReminderUtils.getStringPreference(this, "pref_pro_app_purchased", "false").equals("false")) {
                int count_main_activity = ReminderUtils.getIntPreference(this, "pref_ads_main_activity", 0);
                if (count_main_activity >= 2) {
                    ReminderUtils.setIntPreference(this, "pref_ads_main_activity", 1);
                    loadInterstitialAd();
                }
                else ReminderUtils.setIntPreference(this, "pref_ads_main_activity", ReminderUtils.getIntPreference(this, "pref_ads_main_activity", 0) + 1);
            }
        }
    }

    /**
     * The ring, header image, label and button are tinted with the accent colour. Only the button
     * leads on, to upgradeClicked, and the dialog has no cancel button, so it closes by back press
     * or an outside tap.
     */
    private void showUpgradeDialog() {
        final Dialog upgradeDialog = new Dialog(this);
        upgradeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        upgradeDialog.setContentView(R.layout.dialog_upgrade_to_pro);
        if(upgradeDialog.getWindow() != null) upgradeDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        LinearLayout layRoundBorder = upgradeDialog.findViewById(R.id.layRoundBorder);

        TextView buttonUpgrade = upgradeDialog.findViewById(R.id.buttonUpgrade);
        ImageView imageViewHalfCircle = upgradeDialog.findViewById(R.id.imageViewHalfCircle);
        Drawable d = imageViewHalfCircle.getBackground();
        d.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        ImageView imageViewCrownBackground = upgradeDialog.findViewById(R.id.imageViewCrownBackground);
        imageViewCrownBackground.setColorFilter(ContextCompat.getColor(this, R.color.dialogBackgroundColor));
        TextView textViewUpgradeToProTag = upgradeDialog.findViewById(R.id.textViewUpgradeToProTag);
        textViewUpgradeToProTag.setTextColor(accentColor);
        layRoundBorder.getBackground().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        buttonUpgrade.getBackground().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        textViewUpgradeToProTag.setTextColor(accentColor);
        buttonUpgrade.setOnClickListener(
                v -> upgradeClicked(upgradeDialog, v)
        );
        upgradeDialog.show();
    }

    private void setupMenu() {

    }

    /**
     * Opens with the name field focused and the soft keyboard requested visible, so the user can
     * type straight away; Save goes to saveAccount, which keeps the dialog open on a validation
     * error.
     */
    private void showAddAccountDialog() {
        final Dialog addAccountDialog = new Dialog(this);
        addAccountDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addAccountDialog.setContentView(R.layout.dialog_add_acount);
        Window window = addAccountDialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        TextView textViewCancel = addAccountDialog.findViewById(R.id.textViewCancel); // Find cancel button
        TextView textViewSave = addAccountDialog.findViewById(R.id.textViewSave); // Find save button
        textViewSave.setTextColor(accentColor);
        final EditText editTextAccName = addAccountDialog.findViewById(R.id.editTextAccName); // Find the editText for the account name
        editTextAccName.requestFocus(); // Request focus on the account name entry box so that the user can just start typing
        textViewCancel.setOnClickListener(
                v -> cancelAddAccount(addAccountDialog, v)
        );
        textViewSave.setOnClickListener(
                v -> saveAccount(editTextAccName, addAccountDialog, v)
        );
        addAccountDialog.show();
    }

    /**
     * Backs the colour grid: each cell shows the colour at the same index in themeColors, with the
     * check mark on selectedThemeIndex. Clicks are handled by position in onThemeColorSelected.
     */
    private final BaseAdapter themeAdapter = new BaseAdapter() {

        public int getCount() {
            return themeColors.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Inflated with a null parent, so a new cell view is created for every position.
            convertView = inflater.inflate(R.layout.dialog_theme_color_list_items, null);

            CircularImageView colorView = convertView.findViewById(R.id.viewColor1);
            ImageView checkView = convertView.findViewById(R.id.ImageViewColor1);
            convertView.setTag(position);
            colorView.setImageDrawable(new ColorDrawable(themeColors.get(position)));
            checkView.setVisibility(selectedThemeIndex == position ? View.VISIBLE : View.GONE);
            return convertView;
        }
    };

    /**
     * The dialog is kept in themeDialog so applyTheme and cancelThemeDialog can dismiss it.
     */
    private void showThemeDialog() {
        themeDialog = new Dialog(this);
        themeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        themeDialog.setContentView(R.layout.dialog_theme_color);

        GridView themeGridView = themeDialog.findViewById(R.id.gridViewAppColor);
        // themeColors must be filled before setAdapter, because the adapter's getCount reads its
        // size.
        loadThemeColors();
        themeGridView.setAdapter(themeAdapter);
        AppCompatCheckBox cbDarkActivities = themeDialog.findViewById(R.id.cbApplyInDarkMode);
        cbDarkActivities.setChecked(ReminderUtils.getBooleanPreference(this, "pref_apply_this_theme_to_dark_mode", false));
        // Re-read each time the dialog opens, so taps from an earlier cancelled dialog are
        // discarded.
        selectedThemeIndex = ReminderUtils.getIntPreference(this, "pref_selected_app_number", 0); // Get the selected app color number
        themeGridView.setOnItemClickListener(
                this::onThemeColorSelected
        );
        TextView textViewApply = themeDialog.findViewById(R.id.textViewApply);
        textViewApply.setTextColor(accentColor);
        TextView textViewCancel = themeDialog.findViewById(R.id.textViewCancel);
        textViewApply.setOnClickListener(
                v -> applyTheme(cbDarkActivities, v)
        );
        textViewCancel.setOnClickListener(
                this::cancelThemeDialog
        );
        themeDialog.show();
    }

    /**
     * Rebuilds the list on each call, so opening the dialog repeatedly never appends duplicates;
     * the 25 entries take indexes 0-24.
     */
    private void loadThemeColors() {
        themeColors = new ArrayList<>();
        themeColors.add(ContextCompat.getColor(this, R.color.colorPrimary));
        themeColors.add(ContextCompat.getColor(this, R.color.colorPrimary1));
        themeColors.add(ContextCompat.getColor(this, R.color.colorPrimary2));
        themeColors.add(ContextCompat.getColor(this, R.color.colorPrimary3));
        themeColors.add(ContextCompat.getColor(this, R.color.colorPrimary4));
        themeColors.add(ContextCompat.getColor(this, R.color.colorPrimary5));
        themeColors.add(ContextCompat.getColor(this, R.color.colorPrimary6));
        themeColors.add(ContextCompat.getColor(this, R.color.colorPrimary7));
        themeColors.add(ContextCompat.getColor(this, R.color.colorPrimary8));
        themeColors.add(ContextCompat.getColor(this, R.color.colorPrimary9));
        themeColors.add(ContextCompat.getColor(this, R.color.colorPrimary10));
        themeColors.add(ContextCompat.getColor(this, R.color.colorPrimary11));
        themeColors.add(ContextCompat.getColor(this, R.color.colorPrimary12));
        themeColors.add(ContextCompat.getColor(this, R.color.colorPrimary13));
        themeColors.add(ContextCompat.getColor(this, R.color.colorPrimary14));
        themeColors.add(ContextCompat.getColor(this, R.color.colorPrimary15));
        themeColors.add(ContextCompat.getColor(this, R.color.colorPrimary16));
        themeColors.add(ContextCompat.getColor(this, R.color.colorPrimary17));
        themeColors.add(ContextCompat.getColor(this, R.color.colorPrimary18));
        themeColors.add(ContextCompat.getColor(this, R.color.colorPrimary19));
        themeColors.add(ContextCompat.getColor(this, R.color.colorPrimary20));
        themeColors.add(ContextCompat.getColor(this, R.color.colorPrimary21));
        themeColors.add(ContextCompat.getColor(this, R.color.colorPrimary22));
        themeColors.add(ContextCompat.getColor(this, R.color.colorPrimary23));
        themeColors.add(ContextCompat.getColor(this, R.color.colorPrimary24));
    }

    /**
     * Only the PURCHASED state unlocks Pro; a purchase in any other state is left as it is here.
     * The unlock is stored as the string "true", which every ad check compares against.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            ReminderUtils.setStringPreference(this, "pref_pro_app_purchased", "true");
            hideAds();
            ReminderUtils.showMessageDialog(this, getString(R.string.strPurchaseSuccessful));
            // Acknowledge the purchase
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
            }
        }
    }

    /** Toggles the soft-input keyboard. Called after saving a task or account and when cancelling the account dialog. */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * Used both for launchBillingFlow's immediate result and for ITEM_ALREADY_OWNED from the
     * purchase listener. The six error codes share one failure message, ITEM_ALREADY_OWNED
     * restores Pro locally, and OK, USER_CANCELED or any other code return without a dialog.
     */
    private void handleBillingResponse(int responseCode) {
        int snackbarMessageId;
        switch (responseCode) {
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                snackbarMessageId = R.string.strFailedToParsePurchaseData;
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                // Item already owned: restore the purchase
                ReminderUtils.setStringPreference(this, "pref_pro_app_purchased", "true");
                hideAds();
                snackbarMessageId = R.string.strPurchaseRestored;
                break;
            default:
                return;
        }
        ReminderUtils.showMessageDialog(this, getString(snackbarMessageId));
    }

    private void migrateRemindersToTimestamps() {
        // Walks every reminder in all accounts, not only the visible one.
        Cursor c = reminderDb.queryRemindersByDateTime("ASC");
        if (c != null && c.moveToFirst()) {
            do {
                String reminderId = c.getString(c.getColumnIndexOrThrow("Reminder_Id"));
                String date = c.getString(c.getColumnIndexOrThrow("Reminder_Date"));
                String time = c.getString(c.getColumnIndexOrThrow("Reminder_Time"));
                Date finalDate = new Date();
                if (!date.equals("")) { //If the date exists
                    // A date without a time is treated as the end of that day.
                    if (time.equals("")) time = "11:59 PM";
                    // Locale.ENGLISH makes the AM/PM marker parse the same on any device language.
                    // For example "2020-03-01" with no time becomes "2020-03-01 11:59 PM" and is
                    // stored as that instant in milliseconds.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.ENGLISH);
                    try {
                        finalDate = format.parse(date + " " + time);
                        // A due time in the future is replaced by now, so no task ends up with a
                        // creation time later than the migration.
                        if (finalDate != null && finalDate.getTime() > new Date().getTime())
                            finalDate = new Date();
                    } catch (ParseException e) {
                        // On a parse failure finalDate keeps its initial value, the current time.
                        e.printStackTrace();
                    }
                }
                if (finalDate == null) finalDate = new Date();
                // The same value is written as both created and modified timestamps, so both new
                // sort orders have data for old tasks.
                reminderDb.updateReminderTimestamps(reminderId, String.valueOf(finalDate.getTime()), String.valueOf(finalDate.getTime()));
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        // Setting the flag here, after the loop, is what stops loadTasks from running the
        // migration again.
        ReminderUtils.setBooleanPreference(this, "pref_first_app_launch_after_db_v2_upgrade", true);
    }

    /**
     * A new client is built on every upgrade tap; enablePendingPurchases has to be called before
     * build on this builder.
     */
    private void startBillingConnection() {
        billingClient = BillingClient.newBuilder(MainActivity.this)
                .setListener(purchasesListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only a successful connection continues to the product query; any other setup
                // result shows the generic failure message.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProductDetails();
                } else { // If the setup of the billing client did not finish successfully
                    ReminderUtils.showMessageDialog(MainActivity.this, getString(R.string.strFailedToParsePurchaseData));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection shows the same failure message; nothing reconnects
                // automatically here.
                ReminderUtils.showMessageDialog(MainActivity.this, getString(R.string.strFailedToParsePurchaseData));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 110 comes back from category management and backup/restore, where accounts may have
        // changed. The stored selection is re-read, falling back to the first account, and the
        // tabs are rebuilt before reloading.
        if(requestCode == 110)
        {
            selectedAccountId = ReminderUtils.getStringPreference(this, "pref_selected_account_id", reminderDb.getFirstAccountId());
            loadAccountTabs();
            reloadData();
        }
        else if(requestCode == 111 && resultCode == Activity.RESULT_OK)
        {
            reloadData(); // Reload data
        }
    }

    /**
     * Back first closes an open drawer; otherwise the default behaviour runs and finish() ends the
     * activity.
     */
    @Override public void onBackPressed()
    {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            super.onBackPressed();
            finish();
        }
    }

    @Override public void onClick(View v)
    {
        // Handles the add button, the floating button and every drawer row, since all of them
        // register this activity as their listener.
        int id = v.getId();
        if (id == R.id.imageView1) { // Save Button On Add Task Bar
            addTask();
        }
        else if (id == R.id.fabAddNewGoal) { // AddTasksActivity
            // The visible category travels as the KEY_ACCOUNT_ID extra; 111 reloads the list when
            // the new task is saved with RESULT_OK.
            Intent addGoalIntent = new Intent(MainActivity.this, Add_New_Task_Activity.class).putExtra(KEY_ACCOUNT_ID, selectedAccountId); // Start a new activity
            startActivityForResult(addGoalIntent, 111);
        }
        else if (id == R.id.layAddNewCategory) {
            // These rows sit in the open drawer, so onBackPressed only closes it here; called with
            // the drawer closed it would finish the activity.
            onBackPressed();
            showAddAccountDialog();
        }
        else if (id == R.id.layManageCategories) {
            onBackPressed();
            Intent categoryList = new Intent(this, Category_List_Activity.class); // Start a new activity
            // 110 rather than 111, because categories may be added, renamed or removed there and
            // the tabs must be rebuilt.
            startActivityForResult(categoryList, 110);
        }
        else if (id == R.id.layAccentColor) {
            onBackPressed();
            showThemeDialog();
        }
        else if (id == R.id.layUpgradeToPro) {
            onBackPressed();
            showUpgradeDialog();
        }
        else if (id == R.id.layBackupAndRestore) {
            onBackPressed();
            Intent backupIntent = new Intent(this, BackupAndRestoreActivity.class); // Start a new activity
            // Also uses 110, since a restore can replace the accounts as well as the tasks.
            startActivityForResult(backupIntent, 110);
        }
        else if (id == R.id.laySettings) {
            onBackPressed();
            Intent settingsIntent = new Intent(this, Settings_Activity.class); // Start a new activity
            startActivityForResult(settingsIntent, 111);
        }
        else if (id == R.id.layEmailUs) {
            onBackPressed();
            // ACTION_SENDTO with a bare "mailto:" URI limits the choice to email apps; the address
            // and subject travel as extras.
            Intent emailIn = new Intent(Intent.ACTION_SENDTO);
            emailIn.setData(Uri.parse("mailto:"));
            emailIn.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_email_id)});
            emailIn.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.strMailTo) + " " + getString(R.string.app_name) + " (" + getPackageName() + ")");
            emailIn.putExtra(Intent.EXTRA_TEXT, "");
            try {
                startActivity(emailIn);
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(this, getString(R.string.strNoEmailAppFound), Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.layShareApp) {
            onBackPressed();
            String shareText = getString(R.string.strShareAppText);
            shareText = shareText + " https://play.google.com/store/apps/details?id=" + getPackageName();
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            send.putExtra(Intent.EXTRA_TEXT, shareText);
            // The chooser lets the user pick any app that accepts plain text, with the store link
            // appended to the message.
            Intent shareAppIntent = Intent.createChooser(send, getString(R.string.strShareVia));
            startActivity(shareAppIntent);
        }
        else if (id == R.id.layRateApp) {
            onBackPressed();
            try {
                // Tries the Play Store app first and falls back to the web page when no app
                // handles market links.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }
        }
        else if (id == R.id.layMoreApps) {
            onBackPressed();
            try {
                // Same fallback pattern, using the publisher name from resources for both the
                // market search and the web page.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + getString(R.string.dev_pub_account))));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=" + getString(R.string.dev_pub_account))));
            }
        }
    }


    /**
     * Order matters: colours and theme are resolved before setContentView, the database exists
     * before anything queries it, and selectedAccountId is settled before loadAccountTabs and
     * reloadData use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Both colours are read before the theme is applied, from ReminderUtils rather than from
        // the inflated views.
        int tabBarColor = ReminderUtils.getThemeBarColor(this);
        accentColor = ReminderUtils.getThemeColor(this);
        applyAppTheme(); // Apply theme to the app
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        applyToolbarPopupTheme(toolbar); // Apply theme to the toolbar popup
        reminderDb = new ReminderDatabase(this);

        sortBy = ReminderUtils.getIntPreference(this, "pref_sort_by", 0);
        orderBy = ReminderUtils.getIntPreference(this, "pref_order_by", 1);
        ReminderUtils.initializeAccount(this);
        showCompletedTasks = ReminderUtils.getBooleanPreference(this, "pref_show_completed_tasks", false);
        // Get data from intent
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A widget launch supplies WIDGET_ID, which prefixes the per-widget preference keys;
            // that widget's category and its Pending/All filter replace the stored ones for this
            // visit, and the filter is not written back.
            String widgetId = extras.getString("WIDGET_ID");
            if (widgetId == null) widgetId = "";
            if (!(widgetId.equals(""))) {
                selectedAccountId = ReminderUtils.getStringPreference(this, widgetId + "pref_widget_account_id", reminderDb.getFirstAccountId());
                showCompletedTasks = ReminderUtils.getStringPreference(this, widgetId + "pref_widget_account_todo_type", "Pending").equals("All");
            }

            // Opening a task from a widget row hands off to the editor and finishes this instance
            // at once, so no result comes back here; the return skips the rest of setup.
            final String reminderId = extras.getString("REMINDER_ID");
            if(reminderId != null && !reminderId.equals(""))
            {
                Intent editIntent = new Intent(this, Edit_Task_Activity.class).putExtra("REMINDER_ID", reminderId);
                startActivityForResult(editIntent, 111);
                finish(); // Terminate this activity
                return;
            }

            // An explicit ACCOUNT_ID extra wins over the widget's category, because it is read
            // afterwards.
            if(extras.containsKey(KEY_ACCOUNT_ID))
            {
                selectedAccountId = extras.getString(KEY_ACCOUNT_ID);
            }
        }

        // Covers launches with no extras, and an ACCOUNT_ID extra whose value is null.
        if(selectedAccountId == null) selectedAccountId = ReminderUtils.getStringPreference(this, "pref_selected_account_id", reminderDb.getFirstAccountId());

        // An empty id, for example from an ACCOUNT_ID extra holding "", also falls back to the
        // stored selection.
        if(selectedAccountId.equals(""))
        {
            selectedAccountId = ReminderUtils.getStringPreference(this, "pref_selected_account_id", reminderDb.getFirstAccountId());
        }

        taskListView = findViewById(R.id.listViewCompleted);
        newTaskInput = findViewById(R.id.editText1);
        noTasksView = findViewById(R.id.textViewNoTasks);
        newTaskInput.setOnEditorActionListener(
                this::onNewTaskEditorAction
        );
        addTaskButton = findViewById(R.id.imageView1);
        addTaskButton.getBackground().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        addTaskButton.setOnClickListener(this);
        // Hidden at start and toggled by the TextWatcher below, so the add button appears only
        // while the field has text.
        addTaskButton.setVisibility(View.GONE);
        FloatingActionButton mFabAddNewGoal = findViewById(R.id.fabAddNewGoal);
        mFabAddNewGoal.setOnClickListener(this);
        newTaskInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }

            // Reads the field's full text rather than the change counts, so pasting or clearing
            // gives the same result as typing.
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                if (newTaskInput.getText().toString().length() > 0) {
                    addTaskButton.setVisibility(View.VISIBLE);
                }
                else {
                    addTaskButton.setVisibility(View.GONE);
                }
            }
        });
        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setBackgroundColor(tabBarColor);

        // Left Nav Drawer Setup
        DrawerLayout drawer_layout = findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar's navigation icon; syncState sets the icon to match the
        // drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer_layout.addDrawerListener(toggle);
        toggle.syncState();

        drawer_layout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {}

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // The banner is shown only while the drawer is open and only for free users;
                // onDrawerClosed hides it again.
                if(adView != null && ReminderUtils.getStringPreference(MainActivity.this, "pref_pro_app_purchased", "false").equals("false")) adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                if(adView != null) adView.setVisibility(View.GONE);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        navView = findViewById(R.id.nav_view);
        accountNameView = navView.findViewById(R.id.textView);
        // Must run before hideAds further down, which hides the upgradeLayout and upgradeDivider
        // found there.
        setupNavigationItems();
        RelativeLayout layNavDrawerTop = navView.findViewById(R.id.layNavDrawerTop);
        layNavDrawerTop.setBackgroundColor(accentColor);
        // Needs tabLayout, accountNameView and selectedAccountId, all set above.
        loadAccountTabs(); // Initialize account tabs
        // May open the system permission prompt; its answer arrives in onRequestPermissionsResult
        // under request code 1111.
        requestNotificationPermission();

        // Exact alarms need a permission on Android 12 (API 31) and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Without this permission the dialog offers the settings screen through
            // openExactAlarmSettings; declining changes nothing.
            if (!alarmManager.canScheduleExactAlarms()) {
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.strAllScheduleNotificationPermission))
                        .setPositiveButton(getString(R.string.strProceed),
                                this::openExactAlarmSettings)
                        .setNegativeButton(getString(R.string.strNotNow),
                                MainActivity::ignoreDialogClick)
                        .show();
            }
        }

        ComponentName componentName = new ComponentName(this, StartupReceiver.class);
        PackageManager packageManager = getPackageManager();
        // Turns the StartupReceiver component on, with DONT_KILL_APP so the app process is not
        // killed by the state change.
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        // Both conditions are needed: offline or Pro launches never request a banner, leaving
        // adView null, which the drawer listener and lifecycle methods check for.
        if (ReminderUtils.isNetworkConnected(this) && ReminderUtils.getStringPreference(this, "pref_pro_app_purchased", "false").equals("false")) {
            loadBannerAd(); // Load banner ads
        }
        // Pro users also lose the upgrade row and its divider in the drawer.
        if (ReminderUtils.getStringPreference(this, "pref_pro_app_purchased", "false").equals("true")) {
            hideAds(); // Hide ads if the user has purchased the pro version
        }
        maybeShowRateDialog(); // If necessary, show the rate dialog
        // Loads the list for the settled account; the delayed tab selection from loadAccountTabs
        // may trigger a second load shortly after.
        reloadData(); // Load tasks
        ReminderUtils.backupDatabaseIfNeeded(this);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The show-completed checkbox reflects the field, which onCreate may have taken from a
        // widget's filter.
        getMenuInflater().inflate(R.menu.menu_activity_main, menu);
        menu.findItem(R.id.actionShowCompletedTasks).setChecked(showCompletedTasks);
        // The sort and order items are kept in fields for updateSortMenu and updateOrderMenu.
        dueDateItem = menu.findItem(R.id.action_due_date);
        dateCreatedItem = menu.findItem(R.id.action_date_created);
        dateModifiedItem = menu.findItem(R.id.action_date_modified);
        reminderTextItem = menu.findItem(R.id.action_reminder_text);
        ascendingItem = menu.findItem(R.id.action_ascending);
        descendingItem = menu.findItem(R.id.action_descending);
        CheckBox checkBox = (CheckBox) menu.findItem(R.id.actionShowCompletedTasks).getActionView();
        setupMenu();
        // The stored sortBy and orderBy decide which items start with the accent colour and the "
        // ●" marker.
        if (sortBy == 0) {
            updateSortMenu(dueDateItem);
        } else if (sortBy == 1) {
            updateSortMenu(dateCreatedItem);
        } else if (sortBy == 2) {
            updateSortMenu(dateModifiedItem);
        } else if (sortBy == 3) {
            updateSortMenu(reminderTextItem);
        }
        if (orderBy == 0) { // If it is descending order
            updateOrderMenu(descendingItem);
        } else if (orderBy == 1) { // If it is ascending order
            updateOrderMenu(ascendingItem);
        }
        return true;
    }

    /**
     * Releases the banner's resources when this screen is destroyed, if one was created.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The drawer toggle's home button goes through onBackPressed, which closes an open drawer.
        if (id == android.R.id.home) { // If Back Arrow on Top
            onBackPressed();
            return true;
        }

        if(id == R.id.actionSearch) { // If Search Button on Top
            Intent searchIntent = new Intent(this, AllTasksActivity.class); // Start a new activity
            // 111 reloads the list if the search screen returns RESULT_OK.
            startActivityForResult(searchIntent, 111);
            return true;
        }
        if (id == R.id.actionShowCompletedTasks) {
            // The new state is the inverse of the item's current check mark; it is saved so the
            // next launch starts the same way.
            showCompletedTasks = !item.isChecked();
            item.setChecked(showCompletedTasks);
            ReminderUtils.setBooleanPreference(this, "pref_show_completed_tasks", showCompletedTasks);
            reloadData();
            return true;
        }
        if (id == R.id.actionDeleteCompletedTasks) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.strDeleteCompletedTasks))
                    .setMessage(getString(R.string.alertDeleteCompletedTasksAllFromThisCategory))
                    .setPositiveButton(android.R.string.yes,
                            this::deleteCompletedTasks)
                    .setNegativeButton(android.R.string.no, null)
                    .create()
                    .show();
            return true;
        }

        // When a Sort Option is selected
        if (item.getItemId() == R.id.action_due_date)
        {
            // Each sort choice is saved, the list reloaded in the new order, and the marker moved
            // to the chosen item.
            sortBy = 0;
            ReminderUtils.setIntPreference(this, "pref_sort_by", sortBy);
            loadTasks();
            updateSortMenu(item);
        }
        else if (item.getItemId() == R.id.action_date_created)
        {
            sortBy = 1;
            ReminderUtils.setIntPreference(this, "pref_sort_by", sortBy);
            loadTasks();
            updateSortMenu(item);
        }
        else if (item.getItemId() == R.id.action_date_modified)
        {
            sortBy = 2;
            ReminderUtils.setIntPreference(this, "pref_sort_by", sortBy);
            loadTasks();
            updateSortMenu(item);
        }
        else if (item.getItemId() == R.id.action_reminder_text)
        {
            sortBy = 3;
            ReminderUtils.setIntPreference(this, "pref_sort_by", sortBy);
            loadTasks();
            updateSortMenu(item);
        }
        // When an Order Option is selected
        if (item.getItemId() == R.id.action_descending)
        {
            // Order choices work the same way, independently of the sort field; a later sort
            // change keeps the saved order.
            orderBy = 0;
            ReminderUtils.setIntPreference(this, "pref_order_by", orderBy);
            loadTasks();
            updateOrderMenu(item);
        }
        else if (item.getItemId() == R.id.action_ascending)
        {
            orderBy = 1;
            ReminderUtils.setIntPreference(this, "pref_order_by", orderBy);
            loadTasks();
            updateOrderMenu(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Paired with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException, so the two must stay balanced.
        unregisterReceiver(refreshReceiver);
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1111 is the code used by requestNotificationPermission; only one permission is
        // requested, so only the first result is checked.
        if(requestCode == 1111)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The notification service is started only after the permission is granted; a
                // denial shows a short toast instead.
                ReminderUtils.ensureTaskBarService(this, TaskBarService.class);
            } else {
                // Permission denied, inform the user
                Toast.makeText(this, getString(R.string.strAppNeedsPostNotificationPermission), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Check for Android 13 and above
            // On API 33 and above the receiver is registered as not exported, so only broadcasts
            // from this app reach it.
            registerReceiver(refreshReceiver, new IntentFilter(getPackageName()), Context.RECEIVER_NOT_EXPORTED);
        }
        else registerReceiver(refreshReceiver, new IntentFilter(getPackageName()));
        // Resumes the banner if one was created, matching the pause in onPause.
        if (adView != null) adView.resume();
        super.onResume();
    }
    /**
     * SDK_INT above S_V2 means API 33 or later, where POST_NOTIFICATIONS is a runtime permission.
     * When it is granted, now or later in onRequestPermissionsResult, or not needed at all,
     * ensureTaskBarService runs; any exception is only printed.
     */
    public void requestNotificationPermission() {
        try {
            // Android 13 and above
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1111);
                } else {
                    // Permission has already been granted
                    ReminderUtils.ensureTaskBarService(this, TaskBarService.class);
                }
            } else {
                // No runtime permission needed
                ReminderUtils.ensureTaskBarService(this, TaskBarService.class);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Must run before hideAds, which hides the upgradeLayout and upgradeDivider looked up here.
     * Every row routes its clicks to onClick through this activity. The accent-colour icon takes
     * the current accent; the other icons and all row labels use fixed colours.
     */
    void setupNavigationItems() {
        LinearLayout layAddNewCategory = navView.findViewById(R.id.layAddNewCategory);
        LinearLayout layManageCategories = navView.findViewById(R.id.layManageCategories);
        LinearLayout layAccentColor = navView.findViewById(R.id.layAccentColor);
        LinearLayout layBackupAndRestore = navView.findViewById(R.id.layBackupAndRestore);
        LinearLayout laySettings = navView.findViewById(R.id.laySettings);
        upgradeLayout = navView.findViewById(R.id.layUpgradeToPro);
        LinearLayout layEmailUs = navView.findViewById(R.id.layEmailUs);
        LinearLayout layShareApp = navView.findViewById(R.id.layShareApp);
        LinearLayout layRateApp = navView.findViewById(R.id.layRateApp);
        LinearLayout layMoreApps = navView.findViewById(R.id.layMoreApps);
        upgradeDivider = navView.findViewById(R.id.viewUpgradeToPro);

        layAddNewCategory.setOnClickListener(this);
        layManageCategories.setOnClickListener(this);
        layAccentColor.setOnClickListener(this);
        upgradeLayout.setOnClickListener(this);
        layBackupAndRestore.setOnClickListener(this);
        laySettings.setOnClickListener(this);
        layEmailUs.setOnClickListener(this);
        layShareApp.setOnClickListener(this);
        layRateApp.setOnClickListener(this);
        layMoreApps.setOnClickListener(this);

        ImageView imageViewAddNewCategory = findViewById(R.id.imageViewAddNewCategory);
        ImageView imageViewManageCategories = findViewById(R.id.imageViewManageCategories);
        ImageView imageViewAccentColor = findViewById(R.id.imageViewAccentColor);
        ImageView imageViewBackupAndRestore = findViewById(R.id.imageViewBackupAndRestore);
        ImageView imageViewSettings = findViewById(R.id.imageViewSettings);
        ImageView imageViewUpgradeToPro = findViewById(R.id.imageViewUpgradeToPro);
        ImageView imageViewEmailUs = findViewById(R.id.imageViewEmailUs);
        ImageView imageViewShareApp = findViewById(R.id.imageViewShareApp);
        ImageView imageViewRateApp = findViewById(R.id.imageViewRateApp);
        imageViewAddNewCategory.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon0));
        imageViewManageCategories.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon1));
        imageViewAccentColor.setColorFilter(accentColor);
        imageViewBackupAndRestore.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon7));
        imageViewSettings.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon2));
        imageViewUpgradeToPro.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon3));
        imageViewEmailUs.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon4));
        imageViewShareApp.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon5));
        imageViewRateApp.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon6));

        TextView textViewAddNewCategory = findViewById(R.id.textViewAddNewCategory);
        TextView textViewManageCategories = findViewById(R.id.textViewManageCategories);
        TextView textViewAccentColor = findViewById(R.id.textViewAccentColor);
        TextView textViewBackupAndRestore = findViewById(R.id.textViewBackupAndRestore);
        TextView textViewSettings = findViewById(R.id.textViewSettings);
        TextView textViewUpgradeToPro = findViewById(R.id.textViewUpgradeToPro);
        TextView textViewEmailUs = findViewById(R.id.textViewEmailUs);
        TextView textViewShareApp = findViewById(R.id.textViewShareApp);
        TextView textViewRateApp = findViewById(R.id.textViewRateApp);
        TextView textViewMoreApps = findViewById(R.id.textViewMoreApps);
        int textColor = ContextCompat.getColor(this, R.color.textColorDark);
        textViewAddNewCategory.setTextColor(textColor);
        textViewManageCategories.setTextColor(textColor);
        textViewAccentColor.setTextColor(textColor);
        textViewBackupAndRestore.setTextColor(textColor);
        textViewSettings.setTextColor(textColor);
        textViewUpgradeToPro.setTextColor(textColor);
        textViewEmailUs.setTextColor(textColor);
        textViewShareApp.setTextColor(textColor);
        textViewRateApp.setTextColor(textColor);
        textViewMoreApps.setTextColor(textColor);
    }
}
