/*
 * Records mileage and travel-time entries for one job and lists that job's existing entries in a
 * table read from the mileage table. The job number comes from the "jobno" intent extra. It
 * filters the table and is stored as eid on each insert. Tapping a row loads it into the form and
 * stores its id in selectedId, which decides whether the save button clears the form or inserts.
 * Each insert or delete also adds or removes a jobsheet_components row with type '3', and the
 * table is rebuilt afterwards. Finishing returns the job number as "jobno5" with RESULT_OK.
 */
package com.branerio.www.mobilejobsheet_;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.db.JobsheetDatabase;

import java.util.List;

public class job5EnterMileage extends AppCompatActivity {
    /**
     * Assigned only near the end of onCreate, just before the first populateTable call.
     * populateTable and validateInputs use it to create rows and resolve colours, so neither may
     * run before that assignment.
     */
    private Context context;
    Button deleteButton;
    Button saveButton;
    TextView mileageView;
    /**
     * Shared helper for the spinner queries, inserts and deletes; populateTable opens and closes
     * its own local helper instead.
     */
    JobsheetDatabase dbHelper = new JobsheetDatabase(this);
    /**
     * Scans the spinner items in order and returns the first index whose text matches name
     * ignoring case. When nothing matches it returns 0, so the first entry is chosen; for example,
     * items [Ann, Bob] give 1 for "bob" and 0 for "Cy".
     */
    private int findSpinnerPosition(Spinner spinner, String name)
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
    /**
     * Uses the same case-insensitive first-match search, also returning 0 when no item matches;
     * onCreate uses it to preselect the last mobile user.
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
    /**
     * Checks user, mileage and travel time in that order, and each failing check overwrites error.
     * The result is therefore the code of the last empty field (1 user, 2 mileage, 3 travel time),
     * or 0 when all are filled; with the user set and both numbers empty it returns 3. Toasts and
     * highlights for the two number fields appear only when validate is 0 or 1, while the user
     * toast shows for any code.
     */
    private Integer validateInputs(Integer validate)
    {
        Integer error=0;
        String muser = userSpinner.getSelectedItem().toString();
        String mileage = mileageView.getText().toString();
        String travelTime = travelTimeView.getText().toString();
        // Both fields are reset to normal colours first, so a field filled since the last check
        // loses its error look.
        mileageView.setBackgroundResource(R.color.colorAccent);
        mileageView.setTextColor(ContextCompat.getColor(context, R.color.black));
        travelTimeView.setBackgroundResource(R.color.colorAccent);
        travelTimeView.setTextColor(ContextCompat.getColor(context, R.color.black));
        if (muser.length() == 0) {
            error=1;
            Toast toast = Toast.makeText(this, "Please select Mobile User", Toast.LENGTH_SHORT);
            toast.show();
        }
        if (mileage.length() == 0) {
            error=2;
            if (validate == 0 || validate == 1) {
                Toast toast = Toast.makeText(this, "Please select Mileage", Toast.LENGTH_SHORT);
                toast.show();
                mileageView.setBackgroundResource(R.color.errorBackgroundColour);
                mileageView.setTextColor(ContextCompat.getColor(context, R.color.white));
            }
        }
        if (travelTime.length() == 0) {
            error=3;
            if (validate == 0 || validate == 1) {
                Toast toast = Toast.makeText(this, "Please select Travel Time", Toast.LENGTH_SHORT);
                toast.show();
                travelTimeView.setBackgroundResource(R.color.errorBackgroundColour);
                travelTimeView.setTextColor(ContextCompat.getColor(context, R.color.white));
            }
        }
        return error;
    }
    /**
     * Returns the form to add mode by zeroing selectedId, so the next save inserts. The user
     * spinner keeps its current selection.
     */
    private void resetForm() {
        saveButton.setText("Add");
        travelTimeView.setText("");
        mileageView.setText("");
        deleteButton.setVisibility(View.GONE);
        selectedId=0;
    }
    TableLayout tableLayout;
    /**
     * Stays "n" until onCreate finishes its first populateTable call. After that, "y" makes
     * populateTable remove the old rows before redrawing.
     */
    String tableLoaded = "n";
    Spinner userSpinner;
    /**
     * Id of the row picked from the table, with 0 meaning no selection; the delete and save
     * handlers branch on it.
     */
    Integer selectedId = 0;
    /**
     * Text of the last value chosen in either number dialog, in Double.toString form such as
     * "12.5".
     */
    String selectedValue;
    /**
     * Rebuilds the grid from scratch: a header row of four columns, then one row per mileage
     * record for jobNo, shaded alternately. A SQLiteException is printed and leaves whatever rows
     * were already added.
     */
    public void populateTable() {
        // Table Layout
        if (tableLoaded == "y") {
            tableLayout.removeAllViews();
        }
        // Table Row
        final TableRow headerRow = new TableRow(context);
        headerRow.setBackgroundColor(Color.parseColor("#c0c0c0"));
        headerRow.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.FILL_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT));

        String[] colHeader = new String[]{"id", "Name", "Travel Time", "Mileage"};
        int cols = 4;
        // Column header row
        for (String c : colHeader) {
            TextView tv = new TextView(this);
            tv.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT));
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(16);
            tv.setPadding(5, 5, 5, 5);
            tv.setText(c);
            // Each header cell gets an equal share of the screen width, and the data cells wrap
            // their content, so the headers set the column widths; a width of 1080 gives 270 per
            // column.
            tv.setWidth((AppUtils.getScreenWidth() / cols));
            headerRow.addView(tv);
        }
        tableLayout.addView(headerRow);
        try {
            final JobsheetDatabase dbHelper = new JobsheetDatabase(this);
            final Cursor cursor = dbHelper.query("Select * from mileage where eid='" + jobNo + "'");
            if (cursor.getCount() > 0) { //if the query result is more than zero (some data found)
                // Toggled after each record, so the first row uses colorAccent, the second
                // gridAltColour, and so on.
                Integer dropShade = 0;
                while (cursor.moveToNext()) { //while another row exists within the data set
                    // Read columns data
                    int id = (cursor.getInt(cursor.getColumnIndex("id")));
                    String name = (cursor.getString(cursor.getColumnIndex("name")));
                    String traveltime = (cursor.getString(cursor.getColumnIndex("traveltime")));
                    String mileage = (cursor.getString(cursor.getColumnIndex("mileage")));
                    // data Rows
                    final TableRow dataRow = new TableRow(context);
                    // The record id becomes the row's view id, which the click toast reports.
                    dataRow.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    dataRow.setLayoutParams(new TableLayout.LayoutParams(
                            TableLayout.LayoutParams.FILL_PARENT,
                            TableLayout.LayoutParams.WRAP_CONTENT));

                    // The id goes into cell 0 as text because the click handler reads it back from
                    // that cell.
                    String[] colText = new String[]{""+id, name, traveltime, mileage};
                    for (String text : colText) {
                        TextView tv = new TextView(this);
                        tv.setLayoutParams(new TableRow.LayoutParams(
                                TableRow.LayoutParams.WRAP_CONTENT,
                                TableRow.LayoutParams.WRAP_CONTENT));
                        tv.setGravity(Gravity.CENTER);
                        tv.setTextSize(16);
                        tv.setPadding(2, 25, 2, 25);
                        tv.setText(text);
                        if (dropShade == 0) {
                            tv.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));
                        } else {
                            tv.setBackgroundColor(ContextCompat.getColor(context, R.color.gridAltColour));
                        }
                        dataRow.addView(tv);
                        // Set once per cell, so each call replaces the previous listener; the one
                        // set after the fourth cell is the one that stays.
                        dataRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast toast;
                                final Integer rowid = dataRow.getId();
                                TextView idCell = (TextView) dataRow.getChildAt(0);
                                TextView userCell = (TextView) dataRow.getChildAt(1);
                                TextView timeCell = (TextView) dataRow.getChildAt(2);
                                TextView milesCell = (TextView) dataRow.getChildAt(3);
                                String selId = idCell.getText().toString();
                                String selUser = userCell.getText().toString();
                                String selTime = timeCell.getText().toString();
                                String selMiles = milesCell.getText().toString();
                                try {
                                    // Non-numeric id text leaves selectedId at 0. Delete then
                                    // refuses to run, and save inserts instead of clearing.
                                    selectedId=Integer.parseInt(selId);
                                } catch (NumberFormatException e) {
                                    selectedId=0;
                                }
                                // Selects the spinner entry whose name matches the row's name, or
                                // the first entry if none does.
                                userSpinner.setSelection(findSpinnerPosition(userSpinner,selUser));
                                travelTimeView.setText(selTime);
                                mileageView.setText(selMiles);
                                deleteButton.setVisibility(View.VISIBLE);
                                // The label reads Clear because the save handler only resets the
                                // form while selectedId is above 0.
                                saveButton.setText("Clear");
                                toast=Toast.makeText(job5EnterMileage.this,"selected: "+rowid,Toast.LENGTH_SHORT);
                                toast.show();

                                Intent myIntent = new Intent(context, jobHomePage.class);

                            }
                        });
                    }
                    // The shade flips after the whole row, so all four cells of a record share one
                    // colour.
                    if (dropShade == 0) {
                        dropShade = 1;
                    } else {
                        dropShade = 0;
                    }

                    tableLayout.addView(dataRow);
                }

            }
            cursor.close();
            dbHelper.close();

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }
    TextView travelTimeView;
    TextView jobNoView;
    String jobNo;
    /**
     * Binds the views and fills the user spinner from users ordered by fullname. It attaches
     * number dialogs to the two value fields and builds the table last, once context is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job5_enter_mileage);
        // Keeps the soft keyboard hidden on entry, because the value fields are filled from
        // dialogs rather than typed.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        jobNoView = (TextView) findViewById(R.id.txt_job5_jobno);
        travelTimeView = (TextView) findViewById(R.id.txt_job5_traveltimeContent);
        mileageView = (TextView) findViewById(R.id.txt_job5_mileageContent);
        deleteButton=(Button)findViewById(R.id.btnDeleteMileage);
        deleteButton.setVisibility(View.GONE);
        saveButton=(Button)findViewById(R.id.btnSaveMileage);
        userSpinner = (Spinner) findViewById(R.id.j5editMobileUser);
        List<String> list = dbHelper.queryList("select id,fullname from users order by fullname","no");
        ArrayAdapter<String> userAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        userSpinner.setAdapter(userAdapter);
        // The name comes from the company row with the highest id; if it matches no spinner item,
        // index 0 is selected.
        String lastMobileUser = dbHelper.queryString("select fullname from company where id=(select max(id) from company)");
        userSpinner.setSelection(findSpinnerIndex(userSpinner,lastMobileUser));
        jobNo = getIntent().getStringExtra("jobno");
        if ((jobNo != null) && (!jobNo.equals(""))) {
            jobNo.charAt(0);
        }
        jobNoView.setText(jobNo);
        mileageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Create custom dialog object
                final Dialog dialog = new Dialog(job5EnterMileage.this);
                dialog.setContentView(R.layout.number_layout);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                // Set dialog title
                dialog.setTitle("Select Number of Miles");

                // The whole-number wheel runs 0 to 1000, starts at 1 and does not wrap. The tenths
                // wheel runs 0 to 9 and wraps.
                final NumberPicker np1=(NumberPicker) dialog.findViewById(R.id.numberPicker1);
                np1.setMaxValue(1000);
                np1.setMinValue(0);
                np1.setValue(1);
                np1.setWrapSelectorWheel(false);
                final NumberPicker np2=(NumberPicker) dialog.findViewById(R.id.numberPicker2);
                np2.setMaxValue(9);
                np2.setMinValue(0);
                np2.setValue(0);
                np2.setWrapSelectorWheel(true);

                Button btnOk = (Button) dialog.findViewById(R.id.btnNumberSelect);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Whole part plus tenths divided by 10, so wheels 12 and 5 give 12.0 + 0.5
                        // = 12.5 and show "12.5", while 3 and 0 show "3.0". Adding 0.00 turns each
                        // int into a Double.
                        Double np1val = np1.getValue()+0.00;
                        Double np2val = np2.getValue()+0.00;
                        Double selval = np1val + (np2val/10);
                        selectedValue=selval.toString();
                        mileageView.setText(selectedValue);
                        // Code 1 flags an empty travel-time field as soon as the mileage is
                        // chosen.
                        validateInputs(1);
                        dialog.dismiss();
                    }
                });
                Button btnCan = (Button) dialog.findViewById(R.id.btnNumberCancel);
                btnCan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        travelTimeView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Create custom dialog object
                final Dialog dialog = new Dialog(job5EnterMileage.this);
                dialog.setContentView(R.layout.number_layout);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                // Set dialog title
                dialog.setTitle("Select Time Travelling (Hrs)");

                final NumberPicker np1=(NumberPicker) dialog.findViewById(R.id.numberPicker1);
                np1.setMaxValue(1000);
                np1.setMinValue(0);
                np1.setValue(1);
                np1.setWrapSelectorWheel(false);
                final NumberPicker np2=(NumberPicker) dialog.findViewById(R.id.numberPicker2);
                np2.setMaxValue(9);
                np2.setMinValue(0);
                np2.setValue(0);
                np2.setWrapSelectorWheel(true);

                Button btnOk = (Button) dialog.findViewById(R.id.btnNumberSelect);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Double np1val = np1.getValue()+0.00;
                        Double np2val = np2.getValue()+0.00;
                        Double selval = np1val + (np2val/10);
                        selectedValue=selval.toString();
                        travelTimeView.setText(selectedValue);
                        // Code 2 suppresses the mileage and travel-time toasts and highlights, so
                        // this mainly resets both fields' colours; the user toast still shows if
                        // no user name is selected.
                        validateInputs(2);
                        dialog.dismiss();
                    }
                });
                Button btnCan = (Button) dialog.findViewById(R.id.btnNumberCancel);
                btnCan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        // Set here, before populateTable, which builds rows with it.
        context = this;
        // Find Table Layout in the layout
        tableLayout = (TableLayout) findViewById(R.id.job5_tablelayout);
        populateTable();
        // From now on, populateTable clears the existing rows before redrawing.
        tableLoaded = "y";

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Exit only finishes this screen. The jobs and menu items start their screens with CLEAR_TOP
     * and then finish this one, and any other item goes to the superclass.
     */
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
    /**
     * Deletes the selected mileage record and its jobsheet_components link, matched on jobid, type
     * '3' and tableid, then redraws the table. With nothing selected it only shows a warning.
     * resetForm runs in both cases.
     */
    public void onbtnPage5_DeleteMileage(View view) {
        Toast toast;
        if (selectedId == 0) {
            toast = Toast.makeText(this, "Please select a row first", Toast.LENGTH_SHORT);
            toast.show();
        } else {
            String mselquery = "delete from mileage where id =" + selectedId;
            dbHelper.execSqlStatement(mselquery);
            String mselectquery = "delete from jobsheet_components where jobid='" + jobNo + "' and type = '3' and tableid= '" +selectedId+ "'";
            dbHelper.execSqlStatement(mselectquery);
            populateTable();
            selectedId = 0;
        }
        resetForm();
    }

    /**
     * With a row selected this acts as Clear. Otherwise it validates with code 0 so every empty
     * field is reported, and stops on any error. It then inserts the record with exported 'N' and
     * links it in jobsheet_components with type '3'. The table is redrawn in both branches.
     */
    public void onbtnPage5_EnterMileage(View view) {
        try {
            if (selectedId>0) {
                resetForm();
            } else {
                String muser = userSpinner.getSelectedItem().toString();
                String mileage = mileageView.getText().toString();
                String travelTime = travelTimeView.getText().toString();
                Integer error = validateInputs(0);
                if (error != 0) {
                    return;
                }
                String mquery = "insert into mileage (eid,mileage,exported,traveltime,name) values('" + jobNo + "','" + mileage + "','N','" + travelTime + "','" + muser + "')";
                dbHelper.execSqlStatement(mquery);
                dbHelper.logHistory(mquery,"M");
                // The link's tableid is the highest mileage id, read straight after the insert.
                Integer mselectid = dbHelper.queryInt("Select MAX(id) from mileage order by id desc ");
                String mselectquery = "insert into jobsheet_components (type,tableid,jobid,exported) values ('3','" + mselectid + "','" + jobNo + "','N')";
                dbHelper.execSqlStatement(mselectquery);
                resetForm();
            }
            populateTable();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands jobNo back under "jobno5" with RESULT_OK and closes the screen; nothing is written to
     * the database here.
     */
    public void onbtnPage5_ImDone(View view) {

        Intent returnIntent = new Intent(this, jobHomePage.class);

        returnIntent.putExtra("jobno5",jobNo);
        setResult(RESULT_OK,returnIntent);
        finish();

    }
}
