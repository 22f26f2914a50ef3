package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database, the single file "reminder.sqlite" with an accounts table and a reminders
 * table. Every value is stored and returned as a non-null String, ids included, and lookups
 * return "" when nothing is found. Query methods return the Cursor open for the caller to read.
 */
public class ReminderDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "reminder.sqlite";
    // Version 2 added the created and modified timestamps.
    private static final int DATABASE_VERSION = 2;

    private static final String ACCOUNTS = "accounts";
    private static final String REMINDERS = "reminders";

    // Minutes since midnight of a stored "hh:mm a" time. An empty time counts as 23:59, the end
    // of the day, like getDueDateLabel does.
    private static final String TIME_OF_DAY = "CASE WHEN Reminder_Time = '' THEN 1439"
            + " ELSE (CAST(substr(Reminder_Time, 1, 2) AS INTEGER) % 12"
            + " + CASE substr(Reminder_Time, 7, 2) WHEN 'PM' THEN 12 ELSE 0 END) * 60"
            + " + CAST(substr(Reminder_Time, 4, 2) AS INTEGER) END";

    // Sort keys; each gets the requested direction, and Reminder_Id breaks ties.
    private static final String[] BY_DATE_TIME = {"Reminder_Date", TIME_OF_DAY};
    private static final String[] BY_CREATED = {"CAST(Reminder_Created_Timestamp AS INTEGER)"};
    private static final String[] BY_MODIFIED = {"CAST(Reminder_Modified_Timestamp AS INTEGER)"};
    private static final String[] BY_TEXT = {"Reminder_Text COLLATE NOCASE"};

    public ReminderDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Backup and restore copy the database file alone, so it must not use a -wal file.
        db.disableWriteAheadLogging();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + ACCOUNTS + " ("
                + "Account_Id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "Account_Name TEXT NOT NULL DEFAULT '')");
        // AUTOINCREMENT keeps deleted ids from being reused: an id is also an alarm and
        // notification id, and deleting rows does not cancel those.
        db.execSQL("CREATE TABLE " + REMINDERS + " ("
                + "Reminder_Id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "Reminder_Text TEXT NOT NULL DEFAULT '', "
                + "Reminder_Date TEXT NOT NULL DEFAULT '', "
                + "Reminder_Time TEXT NOT NULL DEFAULT '', "
                + "Reminder_Repeat_Type TEXT NOT NULL DEFAULT '0', "
                + "Reminder_Completed_Flag TEXT NOT NULL DEFAULT '0', "
                + "Reminder_Account_Id TEXT NOT NULL DEFAULT '', "
                + "Reminder_Created_Timestamp TEXT NOT NULL DEFAULT '0', "
                + "Reminder_Modified_Timestamp TEXT NOT NULL DEFAULT '0')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE " + REMINDERS
                    + " ADD COLUMN Reminder_Created_Timestamp TEXT NOT NULL DEFAULT '0'");
            db.execSQL("ALTER TABLE " + REMINDERS
                    + " ADD COLUMN Reminder_Modified_Timestamp TEXT NOT NULL DEFAULT '0'");
        }
    }

    // Accounts

    public void insertAccount(String name) {
        ContentValues values = new ContentValues();
        values.put("Account_Name", name);
        getWritableDatabase().insert(ACCOUNTS, null, values);
    }

    public String findAccountIdByName(String name) {
        return firstValue("SELECT Account_Id FROM " + ACCOUNTS
                + " WHERE Account_Name = ? ORDER BY Account_Id LIMIT 1", name);
    }

    // The first account in queryAccounts order.
    public String getFirstAccountId() {
        return firstValue("SELECT Account_Id FROM " + ACCOUNTS + " ORDER BY Account_Id LIMIT 1");
    }

    public boolean hasAccountWithName(String name) {
        return !findAccountIdByName(name).equals("");
    }

    // Looks the account up by id, not by name.
    public boolean accountExists(String accountId) {
        return !firstValue("SELECT Account_Id FROM " + ACCOUNTS + " WHERE Account_Id = ?",
                accountId).equals("");
    }

    public Cursor queryAccounts() {
        return getReadableDatabase().query(ACCOUNTS, null, null, null, null, null,
                "Account_Id ASC");
    }

    public String getAccountNameById(String accountId) {
        return firstValue("SELECT Account_Name FROM " + ACCOUNTS + " WHERE Account_Id = ?",
                accountId);
    }

    public void updateAccountName(String accountId, String name) {
        ContentValues values = new ContentValues();
        values.put("Account_Name", name);
        getWritableDatabase().update(ACCOUNTS, values, "Account_Id = ?", args(accountId));
    }

    public void deleteAccount(String accountId) {
        getWritableDatabase().delete(ACCOUNTS, "Account_Id = ?", args(accountId));
    }

    // Deletes the account's reminders, open and completed.
    public void deleteRemindersByAccount(String accountId) {
        getWritableDatabase().delete(REMINDERS, "Reminder_Account_Id = ?", args(accountId));
    }

    // Reminder writes

    /**
     * The completed flag is "0" for an open reminder, otherwise the completion time in millis.
     * The modified timestamp starts equal to the created one. The last argument is not stored.
     */
    public void insertReminder(String text, String date, String time, String repeatType,
                               String completedFlag, String accountId, String createdTimestamp,
                               String unused) {
        ContentValues values = reminderValues(text, date, time, repeatType, completedFlag, accountId);
        values.put("Reminder_Created_Timestamp", createdTimestamp);
        values.put("Reminder_Modified_Timestamp", createdTimestamp);
        getWritableDatabase().insert(REMINDERS, null, values);
    }

    // Saves an edit and sets the modified timestamp to now.
    public void updateReminder(String id, String text, String date, String time,
                               String repeatType, String completedFlag, String accountId) {
        ContentValues values = reminderValues(text, date, time, repeatType, completedFlag, accountId);
        values.put("Reminder_Modified_Timestamp", String.valueOf(System.currentTimeMillis()));
        updateReminderRow(id, values);
    }

    public void updateReminderCompleted(String id, String completedFlag) {
        ContentValues values = new ContentValues();
        values.put("Reminder_Completed_Flag", completedFlag);
        updateReminderRow(id, values);
    }

    public void updateReminderDate(String id, String date, String time) {
        ContentValues values = new ContentValues();
        values.put("Reminder_Date", date);
        values.put("Reminder_Time", time);
        updateReminderRow(id, values);
    }

    public void updateReminderAccount(String id, String accountId) {
        ContentValues values = new ContentValues();
        values.put("Reminder_Account_Id", accountId);
        updateReminderRow(id, values);
    }

    public void updateReminderTimestamps(String id, String createdTimestamp,
                                         String modifiedTimestamp) {
        ContentValues values = new ContentValues();
        values.put("Reminder_Created_Timestamp", createdTimestamp);
        values.put("Reminder_Modified_Timestamp", modifiedTimestamp);
        updateReminderRow(id, values);
    }

    public void deleteReminder(String id) {
        getWritableDatabase().delete(REMINDERS, "Reminder_Id = ?", args(id));
    }

    // With AUTOINCREMENT the highest id is the one inserted last.
    public String getLastReminderId() {
        return firstValue("SELECT MAX(Reminder_Id) FROM " + REMINDERS);
    }

    // Reminder reads. A completed flag of "0" selects open reminders, any other value completed
    // ones. The order is "ASC" or "DESC".

    public Cursor queryReminderById(String id) {
        return getReadableDatabase().query(REMINDERS, null, "Reminder_Id = ?", args(id),
                null, null, null);
    }

    public Cursor queryRemindersByAccountSortedByDateTime(String completedFlag, String accountId,
                                                          String order) {
        return queryByAccount(completedFlag, accountId, BY_DATE_TIME, order);
    }

    public Cursor queryRemindersByAccountSortedByCreated(String completedFlag, String accountId,
                                                         String order) {
        return queryByAccount(completedFlag, accountId, BY_CREATED, order);
    }

    public Cursor queryRemindersByAccountSortedByModified(String completedFlag, String accountId,
                                                          String order) {
        return queryByAccount(completedFlag, accountId, BY_MODIFIED, order);
    }

    public Cursor queryRemindersByAccountSortedByText(String completedFlag, String accountId,
                                                      String order) {
        return queryByAccount(completedFlag, accountId, BY_TEXT, order);
    }

    // The queryAll... methods return the account's reminders, open and completed.

    public Cursor queryAllRemindersByAccountSortedByDateTime(String accountId, String order) {
        return queryByAccount(null, accountId, BY_DATE_TIME, order);
    }

    public Cursor queryAllRemindersByAccountSortedByCreated(String accountId, String order) {
        return queryByAccount(null, accountId, BY_CREATED, order);
    }

    public Cursor queryAllRemindersByAccountSortedByModified(String accountId, String order) {
        return queryByAccount(null, accountId, BY_MODIFIED, order);
    }

    public Cursor queryAllRemindersByAccountSortedByText(String accountId, String order) {
        return queryByAccount(null, accountId, BY_TEXT, order);
    }

    // Reminders of every account with the given completed flag, by date and time.
    public Cursor queryRemindersByCompleted(String completedFlag, String order) {
        return getReadableDatabase().query(REMINDERS, null, completedSelection(completedFlag),
                args("0"), null, null, orderBy(BY_DATE_TIME, order));
    }

    // Every reminder of every account, open and completed, by date and time.
    public Cursor queryRemindersByDateTime(String order) {
        return getReadableDatabase().query(REMINDERS, null, null, null, null, null,
                orderBy(BY_DATE_TIME, order));
    }

    // Reminders with the given completed flag that have a date but no time.
    public Cursor queryRemindersUntimed(String completedFlag) {
        return getReadableDatabase().query(REMINDERS, null,
                completedSelection(completedFlag) + " AND Reminder_Time = ? AND Reminder_Date <> ?",
                args("0", "", ""), null, null, null);
    }

    // Helpers

    // One account's reminders; a null completed flag means open and completed alike.
    private Cursor queryByAccount(String completedFlag, String accountId, String[] sortKeys,
                                  String order) {
        String selection = "Reminder_Account_Id = ?";
        String[] selectionArgs = args(accountId);
        if (completedFlag != null) {
            selection += " AND " + completedSelection(completedFlag);
            selectionArgs = args(accountId, "0");
        }
        return getReadableDatabase().query(REMINDERS, null, selection, selectionArgs,
                null, null, orderBy(sortKeys, order));
    }

    // Compares the completed flag with a bound "0".
    private static String completedSelection(String completedFlag) {
        return "0".equals(completedFlag)
                ? "Reminder_Completed_Flag = ?"
                : "Reminder_Completed_Flag <> ?";
    }

    // Applies the direction to every key and adds Reminder_Id as the tie-break. Only "ASC" or
    // "DESC" ever reaches the SQL; anything else sorts ascending.
    private static String orderBy(String[] sortKeys, String order) {
        String direction = "DESC".equalsIgnoreCase(order) ? " DESC" : " ASC";
        StringBuilder sql = new StringBuilder();
        for (String key : sortKeys) {
            sql.append(key).append(direction).append(", ");
        }
        return sql.append("Reminder_Id").append(direction).toString();
    }

    // The columns that an insert and a full update both write.
    private static ContentValues reminderValues(String text, String date, String time, String repeatType,
                                                String completedFlag, String accountId) {
        ContentValues values = new ContentValues();
        values.put("Reminder_Text", text);
        values.put("Reminder_Date", date);
        values.put("Reminder_Time", time);
        values.put("Reminder_Repeat_Type", repeatType);
        values.put("Reminder_Completed_Flag", completedFlag);
        values.put("Reminder_Account_Id", accountId);
        return values;
    }

    private void updateReminderRow(String id, ContentValues values) {
        getWritableDatabase().update(REMINDERS, values, "Reminder_Id = ?", args(id));
    }

    // Binding null throws, and some callers pass a null id: it becomes "", which matches no row.
    private static String[] args(String... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i] == null ? "" : values[i];
        }
        return result;
    }

    // The first column of the first row as a String, or "" when there is none.
    private String firstValue(String sql, String... selectionArgs) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, args(selectionArgs));
        try {
            String value = cursor.moveToFirst() ? cursor.getString(0) : null;
            return value == null ? "" : value;
        } finally {
            cursor.close();
        }
    }
}
