/*
 * Backs a list of accounts in which each row shows the account name, an active marker, a checkbox
 * and a switch, plus edit, delete and add-task buttons. The selected account id is loaded from a
 * preference at construction and kept in a field. Each selection handler writes both the
 * preference and the field, then calls notifyDataSetChanged so getView redraws every row against
 * it. Renames and deletions go through dialogs to the ReminderDatabase and are then applied to the
 * in-memory list. Deletion also moves home-screen widgets off the removed account and refreshes
 * them. Every row control carries its position as a tag, which the handlers read back to find
 * their account.
 */
package ui.account;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.dev.reminder.R;
import com.dev.reminder.activities.Add_New_Task_Activity;
import com.dev.reminder.widget.MyWidgetProvider;

import java.util.ArrayList;

import app.db.AppComponentMarker;
import app.db.ReminderDatabase;
import app.db.ReminderUtils;
import model.AccountItem;

public class AccountAdapter extends BaseAdapter implements AppComponentMarker   {

    private final Context context;
    /**
     * Holds the caller's list itself rather than a copy, so the removals and replacements made
     * here are also seen by the caller.
     */
    private final ArrayList<AccountItem> accounts;
    private final ReminderDatabase accountStore;
    private final LayoutInflater inflater;

    /**
     * Id of the active account. It matches the "pref_selected_account_id" preference because every
     * path that changes it also writes that preference. getView compares each row's id against it
     * with equals.
     */
    private String selectedAccountId;

    public AccountAdapter(Context context, ArrayList<AccountItem> accounts) {
        this.accounts = accounts;
        this.accountStore = new ReminderDatabase(context);
        this.context = context;
        // Falls back to the store's first account id when no selection has been saved yet.
        this.selectedAccountId = ReminderUtils.getStringPreference(
                context,
                "pref_selected_account_id",
                accountStore.getFirstAccountId()
        );
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public AccountItem getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows are told apart only by position, through the tags set in
        // getView.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Inflates only when there is no recycled view, and stores the holder as the view's tag so
        // a reused row can fetch it.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_category_list_items, parent, false);
            viewHolder = new ViewHolder();
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Views are looked up on every bind, recycled rows included, so the holder fields always
        // point into this convertView.
        viewHolder.selectedImage = convertView.findViewById(R.id.imageViewSelected);
        viewHolder.nameText = convertView.findViewById(R.id.textViewName);
        viewHolder.taskCountText = convertView.findViewById(R.id.textViewAmount);
        viewHolder.activeFlagText = convertView.findViewById(R.id.textViewActiveFlag);
        viewHolder.menuButton = convertView.findViewById(R.id.imageViewMenu);
        viewHolder.checkBox = convertView.findViewById(R.id.checkBox1);
        viewHolder.editImage = convertView.findViewById(R.id.imageViewEdit);
        viewHolder.deleteImage = convertView.findViewById(R.id.imageViewDelete);
        viewHolder.addTaskImage = convertView.findViewById(R.id.imageViewAddTransaction);
        viewHolder.switchOnOff = convertView.findViewById(R.id.switchOnOff);

        // Tags are reset on every bind, so a recycled row's tags follow its new position and not
        // the one it was first built for.
        viewHolder.menuButton.setTag(position);

        // A recycled row still carries the listeners of its previous position
        viewHolder.checkBox.setOnCheckedChangeListener(null);
        viewHolder.switchOnOff.setOnCheckedChangeListener(null);

        // Only the selected row is marked, checked and switched on. Selecting another row redraws
        // the list, so exactly one row shows as active.
        if (accounts.get(position).getId().equals(selectedAccountId)) {
            viewHolder.selectedImage.setVisibility(View.VISIBLE);
            viewHolder.checkBox.setChecked(true);
            viewHolder.switchOnOff.setChecked(true);
            viewHolder.activeFlagText.setText(context.getString(R.string.active));
        } else {
            viewHolder.selectedImage.setVisibility(View.GONE);
            viewHolder.checkBox.setChecked(false);
            viewHolder.switchOnOff.setChecked(false);
            viewHolder.activeFlagText.setText(context.getString(R.string.inactive));
        }

        viewHolder.nameText.setText(accounts.get(position).getName());
        viewHolder.nameText.setTag(position);
        // The handlers are method references on this adapter. Each one reads the position back
        // from the clicked view's tag.
        viewHolder.nameText.setOnClickListener(this::onNameClick);

        viewHolder.checkBox.setTag(position);
        // The listeners are attached only after setChecked above, so restoring the checked state
        // for this row does not fire onSelectedChanged or onSwitchChanged.
        viewHolder.checkBox.setOnCheckedChangeListener(this::onSelectedChanged);

        viewHolder.switchOnOff.setTag(position);
        viewHolder.switchOnOff.setOnCheckedChangeListener(this::onSwitchChanged);

        viewHolder.editImage.setColorFilter(ContextCompat.getColor(context, R.color.textColorDark));
        viewHolder.editImage.setTag(position);
        viewHolder.editImage.setOnClickListener(this::onEditClick);

        viewHolder.deleteImage.setColorFilter(ContextCompat.getColor(context, R.color.textColorDark));
        viewHolder.deleteImage.setTag(position);
        viewHolder.deleteImage.setOnClickListener(this::onDeleteClick);

        viewHolder.addTaskImage.setColorFilter(ContextCompat.getColor(context, R.color.textColorDark));
        viewHolder.addTaskImage.setTag(position);
        viewHolder.addTaskImage.setOnClickListener(this::onAddTaskClick);

        return convertView;
    }

    /**
     * With a single account left, this shows a notice and returns, so this path never empties the
     * list. removeAccount relies on that when it reads accounts.get(0). Otherwise it asks for
     * confirmation, with the position captured when the dialog is built.
     */
    private void confirmDelete(int position) {
        if (accounts.size() == 1) {
            ReminderUtils.showNoticeDialog(context, context.getString(R.string.strYouCanNotDeleteThisCategory));
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getString(R.string.strDeleteCategory))
                .setMessage(context.getString(R.string.strAreYouSureYouWantToDeleteThisCategory))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> removeAccount(position, dialog, which))
                .setNegativeButton(android.R.string.no, (dialog, which) -> ignoreDialog(dialog, which))
                .show();
    }

    /**
     * The task count and active flag are not edited here. They are passed through so saveAccount
     * can rebuild the AccountItem without reading it back from the store.
     */
    private void showEditDialog(
            final int position,
            final String accountId,
            String name,
            final String taskCount,
            final String activeFlag
    ) {
        Dialog accountDialog = new Dialog(context);
        accountDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        accountDialog.setContentView(R.layout.dialog_add_acount);
        Window accountWindow = accountDialog.getWindow();
        // getWindow can return null, so the full-width layout and the always-visible keyboard are
        // applied only when a window exists.
        if (accountWindow != null) {
            accountWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            accountWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        TextView titleText = accountDialog.findViewById(R.id.textViewTitle);
        titleText.setText(context.getString(R.string.label_dialog_title_category_edit));

        TextView cancelText = accountDialog.findViewById(R.id.textViewCancel);
        TextView saveText = accountDialog.findViewById(R.id.textViewSave);
        saveText.setTextColor(ReminderUtils.getThemeColor(context));

        final EditText nameInput = accountDialog.findViewById(R.id.editTextAccName);
        nameInput.setText(name);
        // Puts the cursor after the existing text: for the name "Work", the selection is set to
        // index 4.
        nameInput.setSelection(name.length());
        nameInput.requestFocus();

        cancelText.setOnClickListener(view -> dismissDialog(accountDialog, view));
        saveText.setOnClickListener(view -> saveAccount(
                nameInput,
                accountId,
                accountDialog,
                position,
                activeFlag,
                taskCount,
                view
        ));

        accountDialog.show();
    }

    /**
     * Deletes the account's reminders before the account row itself. The id is read into
     * deletedAccountId before accounts.remove, because the list entry is gone after that call.
     */
    private void removeAccount(int position, DialogInterface dialogInterface, int which) {
        accountStore.deleteRemindersByAccount(accounts.get(position).getId());
        accountStore.deleteAccount(accounts.get(position).getId());
        String deletedAccountId = accounts.get(position).getId();
        accounts.remove(position);

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIds = widgetManager.getAppWidgetIds(
                new ComponentName(context, MyWidgetProvider.class)
        );

        // Widgets showing the deleted account fall back to the first remaining one
        for (int widgetId : widgetIds) {
            // Each widget keeps its own preference, keyed by its id in front of a fixed suffix:
            // widget 17 uses "17pref_widget_account_id".
            String key = widgetId + "pref_widget_account_id";
            // The default comes from the store after the deletion. A widget with no saved value
            // therefore does not equal the deleted id and is left unchanged.
            String savedAccountId = ReminderUtils.getStringPreference(
                    context,
                    key,
                    accountStore.getFirstAccountId()
            );

            if (savedAccountId.equals(deletedAccountId)) {
                // accounts.get(0) exists because confirmDelete refuses to delete the last
                // remaining account.
                ReminderUtils.setStringPreference(context, key, accounts.get(0).getId());
            } else {
                Log.d("ACCOUNT ID", savedAccountId);
            }
        }

        // When the active account was deleted, the selection moves to the first remaining account
        // in both the preference and the field.
        if (selectedAccountId.equals(deletedAccountId)) {
            ReminderUtils.setStringPreference(
                    context,
                    "pref_selected_account_id",
                    accounts.get(0).getId()
            );
            selectedAccountId = accounts.get(0).getId();
        }

        // The list is redrawn first, then the widgets are refreshed from the updated store.
        notifyDataSetChanged();
        updateWidgets();
    }

    private static void ignoreDialog(DialogInterface dialogInterface, int which) {
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private void saveAccount(
            EditText nameInput,
            String accountId,
            Dialog dialog,
            int position,
            String activeFlag,
            String taskCount,
            View view
    ) {
        // Empty names and names that another account already has are rejected with a toast, and
        // the dialog stays open.
        if (nameInput.getText().toString().equals("")) {
            Toast.makeText(
                    context,
                    context.getString(R.string.toast_acc_name),
                    Toast.LENGTH_LONG
            ).show();
        } else if (accountStore.hasAccountWithName(nameInput.getText().toString())
                && !accountStore.findAccountIdByName(nameInput.getText().toString()).equals(accountId)) {
            Toast.makeText(
                    context,
                    context.getString(R.string.toast_acc_exists),
                    Toast.LENGTH_LONG
            ).show();
        } else {
            // An empty accountId stands for a new account. It is inserted into the store, but no
            // item is added to accounts here and no redraw is requested.
            if (accountId.equals("")) {
                accountStore.insertAccount(nameInput.getText().toString());
            } else {
                accountStore.updateAccountName(accountId, nameInput.getText().toString());
                // Replaces the row with the new name, keeping its id, active flag and task count.
                accounts.set(position, new AccountItem(
                        accountId,
                        nameInput.getText().toString(),
                        activeFlag,
                        taskCount
                ));
                notifyDataSetChanged();
            }
            dialog.dismiss();
        }
    }

    /**
     * Tapping the name selects the account the same way the checkbox and switch do, without going
     * through their checked state.
     */
    private void onNameClick(View view) {
        int position = (Integer) view.getTag();
        ReminderUtils.setStringPreference(
                context,
                "pref_selected_account_id",
                accounts.get(position).getId()
        );
        selectedAccountId = accounts.get(position).getId();
        notifyDataSetChanged();
    }

    /**
     * Unchecking only triggers a redraw. The row's id still equals selectedAccountId, so getView
     * checks the box again, and the selection changes only by checking another row. Failures from
     * the tag cast or the list lookup are printed and ignored, and the redraw still happens.
     */
    private void onSelectedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            try {
                int position = (Integer) buttonView.getTag();
                ReminderUtils.setStringPreference(
                        context,
                        "pref_selected_account_id",
                        accounts.get(position).getId()
                );
                selectedAccountId = accounts.get(position).getId();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Works like onSelectedChanged: switching a row on selects it, and switching it off is undone
     * by the redraw. This handler has no try block.
     */
    private void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            int position = (Integer) buttonView.getTag();
            ReminderUtils.setStringPreference(
                    context,
                    "pref_selected_account_id",
                    accounts.get(position).getId()
            );
            selectedAccountId = accounts.get(position).getId();
        }

        notifyDataSetChanged();
    }

    private void onEditClick(View view) {
        int position = (Integer) view.getTag();
        showEditDialog(
                position,
                accounts.get(position).getId(),
                accounts.get(position).getName(),
                accounts.get(position).getTaskCount(),
                accounts.get(position).getActiveFlag()
        );
    }

    private void onDeleteClick(View view) {
        int position = (Integer) view.getTag();
        confirmDelete(position);
    }

    /**
     * Opens the task screen for this row's account, passing the account id as the "ACCOUNT_ID"
     * extra.
     */
    private void onAddTaskClick(View view) {
        int position = (Integer) view.getTag();
        String accountId = accounts.get(position).getId();

        context.startActivity(
                new Intent(context, Add_New_Task_Activity.class)
                        .putExtra("ACCOUNT_ID", accountId)
        );
    }

    /**
     * Calls onUpdate directly on a fresh MyWidgetProvider instance with every widget id of that
     * provider. Nothing is called when no widget is placed.
     */
    private void updateWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, MyWidgetProvider.class)
        );

        if (ids.length > 0) {
            new MyWidgetProvider().onUpdate(context, appWidgetManager, ids);
        }
    }

    /**
     * One instance is created per inflated row and stored as its tag. getView refills its fields
     * on every bind.
     */
    private static class ViewHolder {
        ImageView selectedImage;
        TextView nameText;
        TextView taskCountText;
        TextView activeFlagText;
        ImageButton menuButton;
        CheckBox checkBox;
        ImageView editImage;
        ImageView deleteImage;
        ImageView addTaskImage;
        SwitchCompat switchOnOff;
    }
}
