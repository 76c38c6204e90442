/*
 * Records working times for the job named by the "jobno" extra. Spinners loaded from lookup tables
 * choose the operative, the from and to hour and minute, and the work type. Adding a time inserts
 * a timesheets row plus a type 2 jobsheet_components row keyed by the new id, then rebuilds the
 * table of the job's rows. Tapping a row loads its values into the spinners and sets selectedId.
 * That switches to a selected mode in which Delete is shown and Save, labelled "Clear", only calls
 * resetForm to return to add mode.
 */
package com.branerio.www.mobilejobsheet_;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.db.JobsheetDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Time sheet rows of a job: each row is a timesheets row plus a type 2 component with its id.
 */
public class job4EnterTimes extends AppCompatActivity {
    /**
     * This is set in onCreate. populateTable builds its views with it, so populateTable must not
     * run before then.
     */
    private Context context;
    Button deleteButton;
    Button saveButton;
    Spinner userSpinner;
    Spinner fromHourSpinner;
    Spinner fromMinSpinner;
    Spinner toHourSpinner;
    Spinner toMinSpinner;
    Spinner workTypeSpinner;
    TableLayout tableLayout;
    TextView jobNoView;
    String jobNo;
    /**
     * Zero means no row is selected. The save and delete handlers branch on this value.
     */
    Integer selectedId = 0;
    JobsheetDatabase dbHelper = new JobsheetDatabase(this);

    /**
     * Returns the position of the first item whose text equals name, ignoring case. It returns 0
     * when nothing matches, including when name is null. For example, with items "A" and "B", name
     * "b" gives 1 and name "C" gives 0, so a missing value silently selects the first item.
     */
    private int findSpinnerIndex(Spinner spinner, String name)
    {
        int index = 0;

        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(name)) {
                index = i;
                break;
            }
        }
        return index;
    }
    private Spinner loadSpinner(int viewId, String sql) {
        Spinner spinner = findViewById(viewId);
        // The items are whatever queryList returns for the SQL. The second argument is passed
        // through unchanged.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, dbHelper.queryList(sql, "no"));
        spinner.setAdapter(adapter);
        return spinner;
    }
    private String selectedText(Spinner spinner) {
        Object item = spinner.getSelectedItem();
        // An empty string stands for "nothing selected", for example when a lookup table is empty.
        // That is why callers test length rather than null.
        return item == null ? "" : item.toString();
    }
    private int minutesOf(Spinner hourSpinner, Spinner minSpinner) {
        // The result is hours times 60 plus minutes, so "08" and "30" give 510. Non-numeric or
        // empty text throws NumberFormatException.
        return Integer.parseInt(selectedText(hourSpinner)) * 60 + Integer.parseInt(selectedText(minSpinner));
    }
    /**
     * Returns the form to add mode.
     */
    private void resetForm() {
        saveButton.setText("Add");
        deleteButton.setVisibility(View.GONE);
        selectedId = 0;
    }
    private void addCell(TableRow row, String text, int colour) {
        TextView tv = new TextView(this);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(16);
        tv.setPadding(2, 25, 2, 25);
        tv.setText(text);
        tv.setBackgroundColor(colour);
        row.addView(tv);
    }

    public void populateTable() {
        // The table is rebuilt from scratch on each call, so repeated calls never duplicate rows.
        tableLayout.removeAllViews();
        TableRow header = new TableRow(context);
        for (String c : new String[]{"id", "Operative", "From", "To", "Hours", "Work Type"}) {
            addCell(header, c, Color.parseColor("#c0c0c0"));
        }
        tableLayout.addView(header);
        // Rows are ordered by id so that they appear in the order they were added.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "select id, operative, timefrom, timeto, duration, worktype from timesheets where eid = ? order by id",
                new String[]{jobNo});
        // This value flips between 0 and 1 to stripe alternate rows in two colours.
        int dropShade = 0;
        while (cursor.moveToNext()) {
            final TableRow dataRow = new TableRow(context);
            // The row's view id holds the timesheets id. The click listener reads it back, and
            // that is how a tap picks the record to delete.
            dataRow.setId(cursor.getInt(0));
            // The values are copied now, because the listener runs after the cursor has been
            // closed.
            final String[] colText = new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5)};
            int colour = ContextCompat.getColor(context, dropShade == 0 ? R.color.colorAccent : R.color.gridAltColour);
            for (String text : colText) {
                addCell(dataRow, text, colour);
            }
            dataRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedId = dataRow.getId();
                    userSpinner.setSelection(findSpinnerIndex(userSpinner, colText[1]));
                    // A time such as "09:30" splits into "09" and "30". A null column becomes the
                    // text "null", which splits into a single part, so the length check leaves the
                    // time spinners unchanged.
                    String[] from = String.valueOf(colText[2]).split(":");
                    String[] to = String.valueOf(colText[3]).split(":");
                    if (from.length == 2 && to.length == 2) {
                        fromHourSpinner.setSelection(findSpinnerIndex(fromHourSpinner, from[0]));
                        fromMinSpinner.setSelection(findSpinnerIndex(fromMinSpinner, from[1]));
                        toHourSpinner.setSelection(findSpinnerIndex(toHourSpinner, to[0]));
                        toMinSpinner.setSelection(findSpinnerIndex(toMinSpinner, to[1]));
                    }
                    workTypeSpinner.setSelection(findSpinnerIndex(workTypeSpinner, colText[5]));
                    deleteButton.setVisibility(View.VISIBLE);
                    // In selected mode the Save button only clears the selection, so it is
                    // relabelled to match.
                    saveButton.setText("Clear");
                    Toast.makeText(job4EnterTimes.this, "selected: " + selectedId, Toast.LENGTH_SHORT).show();
                }
            });
            dropShade = 1 - dropShade;
            tableLayout.addView(dataRow);
        }
        // The cursor is closed only after every row has been copied into views.
        cursor.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job4_enter_times);
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        context = this;
        jobNo = getIntent().getStringExtra("jobno");
        // A missing extra becomes an empty string, so later queries never bind a null argument.
        if (jobNo == null) {
            jobNo = "";
        }
        jobNoView = findViewById(R.id.txt_job4_jobno);
        jobNoView.setText(jobNo);
        deleteButton = findViewById(R.id.btnDeleteTimes);
        saveButton = findViewById(R.id.btnSaveTimes);
        tableLayout = findViewById(R.id.job4_tablelayout);
        userSpinner = loadSpinner(R.id.j4editOperative, "select id,fullname from users order by fullname");
        String lastMobileUser = dbHelper.queryString("select fullname from company where id=(select max(id) from company)");
        // Preselects the operative whose name is the fullname on the newest company row. If no
        // name matches, the first item is selected.
        userSpinner.setSelection(findSpinnerIndex(userSpinner, lastMobileUser));
        fromHourSpinner = loadSpinner(R.id.j4spinFromHour, "select id,description from time_hours order by id");
        fromMinSpinner = loadSpinner(R.id.j4spinFromMin, "select id,description from time_mins order by id");
        toHourSpinner = loadSpinner(R.id.j4spinToHour, "select id,description from time_hours order by id");
        toMinSpinner = loadSpinner(R.id.j4spinToMin, "select id,description from time_mins order by id");
        workTypeSpinner = loadSpinner(R.id.j4spinWorkType, "select id,description from work_types order by description");
        // start with the hour now to the next hour
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // At 14:00 the spinners show "14" to "15". The %02d format matches only zero-padded items.
        fromHourSpinner.setSelection(findSpinnerIndex(fromHourSpinner, String.format("%02d", hour)));
        // At 23:00 both hour spinners show "23". With equal minutes the span is 0, so Add is
        // refused until the user changes a time.
        toHourSpinner.setSelection(findSpinnerIndex(toHourSpinner, String.format("%02d", Math.min(hour + 1, 23))));
        // This runs after the buttons are found, because resetForm changes them. populateTable
        // runs last because it needs context and tableLayout.
        resetForm();
        populateTable();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent myIntent;

        int id = item.getItemId();

        if (id == R.id.exit_the_app) {
            finish();
            return true;
        } else if (id == R.id.show_jobs) {
            myIntent = new Intent(this, showAllJobs.class);
        } else if (id == R.id.show_menu) {
            myIntent = new Intent(this, showMainMenu.class);
        } else {
            return super.onOptionsItemSelected(item);
        }
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
        finish();
        return true;
    }

    public void onbtnPage4_DeleteTimes(View view) {
        if (selectedId == 0) {
            Toast.makeText(this, "Please select a row first", Toast.LENGTH_SHORT).show();
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Both the time row and its component are removed. The component is matched on job, type 2
        // and tableid, so components of other jobs and types are left alone.
        db.execSQL("delete from timesheets where id = ?", new Object[]{selectedId});
        db.execSQL("delete from jobsheet_components where jobid = ? and type = 2 and tableid = ?", new Object[]{jobNo, selectedId});
        resetForm();
        populateTable();
    }

    public void onbtnPage4_SaveTimes(View view) {
        // In selected mode the button reads "Clear", and pressing it only leaves the selection.
        if (selectedId > 0) {
            resetForm();
            return;
        }
        String operative = selectedText(userSpinner);
        if (operative.length() == 0) {
            Toast.makeText(this, "Please select the Operative", Toast.LENGTH_SHORT).show();
            return;
        }
        // From 09:15 to 10:45 gives 645 - 555 = 90 minutes. A To time that is equal or earlier is
        // refused, so a span cannot cross midnight.
        int minutes = minutesOf(toHourSpinner, toMinSpinner) - minutesOf(fromHourSpinner, fromMinSpinner);
        if (minutes <= 0) {
            Toast.makeText(this, "The To time must be after the From time", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Date now = new Date();
            ContentValues values = new ContentValues();
            values.put("operative", operative);
            values.put("timefrom", selectedText(fromHourSpinner) + ":" + selectedText(fromMinSpinner));
            values.put("timeto", selectedText(toHourSpinner) + ":" + selectedText(toMinSpinner));
            values.put("jobdate", new SimpleDateFormat("dd/MM/yyyy").format(now));
            values.put("eid", jobNo);
            values.put("exported", "N");
            // Duration is stored as decimal hours in text form: 90 minutes gives "1.5" and 20
            // minutes gives "0.3333333333333333".
            values.put("duration", String.valueOf(minutes / 60.0));
            values.put("worktype", selectedText(workTypeSpinner));
            values.put("i_timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // insertOrThrow throws SQLiteException instead of returning -1. The catch below then
            // skips the component insert and the history entry.
            long newId = db.insertOrThrow("timesheets", null, values);
            // tableid holds the new timesheets id, which is the same key the delete handler
            // matches on.
            db.execSQL("insert into jobsheet_components (type,tableid,jobid,exported) values (2,?,?,'N')", new Object[]{newId, jobNo});
            dbHelper.logHistory("TIMESHEET ADDED id=" + newId + " job=" + jobNo, "T");
            populateTable();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    public void onbtnPage4_ImDone(View view) {

        Intent returnIntent = new Intent(this, jobHomePage.class);

        returnIntent.putExtra("jobno4", jobNo);
        // setResult has to come before finish, or the caller never receives "jobno4".
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
