package com.dev.reminder.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dev.reminder.R;
import com.dev.reminder.widget.ReminderListFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.db.ReminderDatabase;

/**
 * Searches the tasks of every category. An empty search shows them all; a tap opens the task for
 * editing, and an edit that was saved reloads the list and is reported to the caller.
 */
public class AllTasksActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private ReminderDatabase reminderDatabase;
    private EditText searchText;
    private TextView noTasksView;
    private ListView taskList;
    private final List<Map<String, String>> tasks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_tasks);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.search_tasks));

        reminderDatabase = new ReminderDatabase(this);
        noTasksView = findViewById(R.id.textViewNoTasks);
        taskList = findViewById(R.id.listViewTasks);
        taskList.setOnItemClickListener(this);
        searchText = findViewById(R.id.editTextSearch);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                loadTasks();
            }
        });
        loadTasks();
    }

    /** Lists every task whose text contains the search text, ignoring case. */
    private void loadTasks() {
        String query = searchText.getText().toString().trim().toLowerCase(Locale.ROOT);
        tasks.clear();
        Cursor cursor = reminderDatabase.queryRemindersByDateTime("ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String text = cursor.getString(cursor.getColumnIndexOrThrow("Reminder_Text"));
                if (text.toLowerCase(Locale.ROOT).contains(query)) {
                    Map<String, String> task = new HashMap<>();
                    task.put("id", cursor.getString(cursor.getColumnIndexOrThrow("Reminder_Id")));
                    task.put("text", text);
                    task.put("due", ReminderListFactory.formatDueText(this,
                            cursor.getString(cursor.getColumnIndexOrThrow("Reminder_Date")),
                            cursor.getString(cursor.getColumnIndexOrThrow("Reminder_Time"))));
                    tasks.add(task);
                }
            }
            cursor.close();
        }
        taskList.setAdapter(new SimpleAdapter(this, tasks, android.R.layout.simple_list_item_2,
                new String[]{"text", "due"}, new int[]{android.R.id.text1, android.R.id.text2}));
        noTasksView.setVisibility(tasks.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, Edit_Task_Activity.class);
        intent.putExtra("REMINDER_ID", tasks.get(position).get("id"));
        startActivityForResult(intent, 111);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 111 && resultCode == RESULT_OK) {
            loadTasks();
            setResult(RESULT_OK);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
