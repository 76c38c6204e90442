/*
 * Adds and removes parts (description and quantity) for one job, listing the parts rows whose eid
 * equals the "jobno" intent extra. Picking a row loads it into the form and stores its id in
 * selectedId, which switches the save button to "Clear" and shows delete. Saving with no row
 * selected checks the fields and inserts the part plus a jobsheet_components link with type '1',
 * then redraws the table. Quantity comes from a two-wheel dialog as whole plus tenths, and returns
 * to "1.0" after each reset.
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
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.db.JobsheetDatabase;

public class job6EnterParts extends AppCompatActivity {
    private Context context;
    Button deleteButton;
    Button saveButton;
    EditText descriptionField;
    /**
     * Shared helper for inserts and deletes; populateTable opens and closes its own local one.
     */
    JobsheetDatabase dbHelper = new JobsheetDatabase(this);
    /**
     * "1.0" is the same text the quantity dialog produces for its default wheels of 1 and 0.
     * Zeroing selectedId makes the next save insert.
     */
    private void resetForm() {
        saveButton.setText("Add");
        descriptionField.setText("");
        quantityView.setText("1.0");
        deleteButton.setVisibility(View.GONE);
        selectedId=0;
    }
    TableLayout tableLayout;
    /**
     * "n" until onCreate's first populateTable call. After that, "y" makes populateTable clear the
     * old rows before redrawing.
     */
    String tableLoaded = "n";
    /**
     * Id of the picked row, with 0 meaning no selection; delete and save branch on it.
     */
    Integer selectedId = 0;
    String selectedQuantity;

    /**
     * Rebuilds the grid: a three-column header, then one row per parts record for jobNo, shaded
     * alternately. A SQLiteException is printed and leaves the rows added so far.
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

        String[] colHeader = new String[]{"id", "Description", "Qty"};
        int cols = 3;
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
            // Each column gets a third of the screen width, so 1080 gives 360; data cells wrap
            // their content and follow these widths.
            tv.setWidth((AppUtils.getScreenWidth() / cols));
            headerRow.addView(tv);
        }
        tableLayout.addView(headerRow);
        try {
            final JobsheetDatabase dbHelper = new JobsheetDatabase(this);
            final Cursor cursor = dbHelper.query("Select * from parts where eid='" + jobNo + "'");
            if (cursor.getCount() > 0) { //if the query result is more than zero (some data found)
                // Flipped after each record, so rows alternate between colorAccent and
                // gridAltColour.
                Integer dropShade = 0;
                while (cursor.moveToNext()) { //while another row exists within the data set
                    // Read columns data
                    int id = (cursor.getInt(cursor.getColumnIndex("id")));
                    String desc = (cursor.getString(cursor.getColumnIndex("description")));
                    String quantity = (cursor.getString(cursor.getColumnIndex("quantity")));
                    // data Rows
                    final TableRow dataRow = new TableRow(context);
                    // The record id becomes the row's view id, shown in the selection toast; cell
                    // 0 holds the same id as text for the click handler.
                    dataRow.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    dataRow.setLayoutParams(new TableLayout.LayoutParams(
                            TableLayout.LayoutParams.FILL_PARENT,
                            TableLayout.LayoutParams.WRAP_CONTENT));

                    String[] colText = new String[]{""+id, desc, quantity};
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
                        // Reassigned for every cell; the listener set after the third cell is the
                        // one that remains.
                        dataRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast toast;
                                final Integer rowid = dataRow.getId();
                                TextView idCell = (TextView) dataRow.getChildAt(0);
                                TextView descriptionCell = (TextView) dataRow.getChildAt(1);
                                TextView quantityCell = (TextView) dataRow.getChildAt(2);
                                String selId = idCell.getText().toString();
                                String selDesc = descriptionCell.getText().toString();
                                String selQuantity = quantityCell.getText().toString();
                                try {
                                    // A non-numeric id leaves selectedId at 0, so delete refuses
                                    // and save inserts.
                                    selectedId=Integer.parseInt(selId);
                                } catch (NumberFormatException e) {
                                    selectedId=0;
                                }
                                descriptionField.setText(selDesc);
                                quantityView.setText(selQuantity);
                                deleteButton.setVisibility(View.VISIBLE);
                                // The label reads Clear because save only resets the form while
                                // selectedId is above 0.
                                saveButton.setText("Clear");
                                toast=Toast.makeText(job6EnterParts.this,"selected: "+rowid,Toast.LENGTH_SHORT);
                                toast.show();


                                Intent myIntent = new Intent(context, jobHomePage.class);

                            }
                        });
                    }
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
    TextView quantityView;
    TextView jobNoView;
    String jobNo;
    /**
     * Binds the fields, attaches the quantity dialog and builds the table once context is set. The
     * table is looked up under the id job5_tablelayout in this screen's layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job6_enter_parts);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        jobNoView = (TextView) findViewById(R.id.txt_job6_jobno);
        quantityView = (TextView) findViewById(R.id.txt_job6_partQuantityContent);
        descriptionField = (EditText) findViewById(R.id.txt_job6_partDescriptionContent);
        deleteButton=(Button)findViewById(R.id.btnDeleteParts);
        deleteButton.setVisibility(View.GONE);
        saveButton=(Button)findViewById(R.id.btnSaveParts);
        jobNo = getIntent().getStringExtra("jobno");
        if ((jobNo != null) && (!jobNo.equals(""))) {
            jobNo.charAt(0);
        }
        jobNoView.setText(jobNo);
        quantityView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Create custom dialog object
                final Dialog dialog = new Dialog(job6EnterParts.this);
                dialog.setContentView(R.layout.number_layout);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                // Set dialog title
                dialog.setTitle("Select Quantity");

                // Whole part runs 0 to 1000 from a start of 1 without wrapping; tenths run 0 to 9
                // and wrap.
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
                        // Wheels 2 and 5 give 2.0 + 5.0/10 = 2.5, shown as "2.5". Unlike the
                        // mileage screen, no validation runs after choosing.
                        Double np1val = np1.getValue()+0.00;
                        Double np2val = np2.getValue()+0.00;
                        Double selval = np1val + (np2val/10);
                        selectedQuantity=selval.toString();
                        quantityView.setText(selectedQuantity);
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
        // Set before populateTable, which needs it to create rows and resolve colours.
        context = this;
        // Find Table Layout in the layout
        tableLayout = (TableLayout) findViewById(R.id.job5_tablelayout);
        populateTable();
        // Later populateTable calls now clear the existing rows before redrawing.
        tableLoaded = "y";

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Exit only finishes this screen. The jobs and menu items open their screens with CLEAR_TOP
     * and then finish this one; anything else goes to the superclass.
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
     * Returns jobNo under "jobno6" with RESULT_OK and closes the screen without writing to the
     * database.
     */
    public void onbtnEnterParts(View view) {

        Intent returnIntent = new Intent(this, jobHomePage.class);

        returnIntent.putExtra("jobno6",jobNo);
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    /**
     * Removes the selected part and its jobsheet_components link, matched on jobid, type '1' and
     * tableid, then redraws the table. With nothing selected it only warns. The form is reset
     * either way.
     */
    public void onbtnPage6_deletePart(View view) {
        Toast toast;
        if (selectedId == 0) {
            toast = Toast.makeText(this, "Please select a row first", Toast.LENGTH_SHORT);
            toast.show();
        } else {
            String mselquery = "delete from parts where id =" + selectedId;
            dbHelper.execSqlStatement(mselquery);
            String mselectquery = "delete from jobsheet_components where jobid='" + jobNo + "' and type = '1' and tableid= '" +selectedId+ "'";
            dbHelper.execSqlStatement(mselectquery);
            populateTable();
            selectedId = 0;
        }
        resetForm();
    }

    /**
     * With a row selected this resets the form and redraws. Otherwise the description is checked
     * first, and quantity only when a description exists, so at most one toast appears. A valid
     * entry is inserted with exported 'N' and linked with type '1'.
     */
    public void onbtnPage6_savePart(View view) {
        try {
            if (selectedId>0) {
                resetForm();
                populateTable();
            }else{
                Integer invalidInput = 0;
                Toast toast;
                String description = descriptionField.getText().toString();
                String quantity = quantityView.getText().toString();
                // The text returned by AppUtils.sanitize is the text checked for emptiness and
                // stored.
                description = AppUtils.sanitize(description);
                if (description.length() == 0) {
                    invalidInput = 1;
                    toast = Toast.makeText(this, "Please enter a description", Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    if (quantity.length() == 0) {
                        invalidInput = 1;
                        toast = Toast.makeText(this, "Please please enter a quantity", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
                if (invalidInput == 0) {

                    String pquery = "insert into parts (eid,description,quantity,exported) values('" + jobNo + "','" + description + "','" + quantity + "','N')";
                    dbHelper.execSqlStatement(pquery);
                    dbHelper.logHistory(pquery,"P");
                    // The link's tableid is the highest parts id, read straight after the insert.
                    Integer pselectid = dbHelper.queryInt("Select MAX(id) from parts order by id desc ");
                    String pselectquery = "insert into jobsheet_components (type,tableid,jobid,exported) values ('1','" + pselectid + "','" + jobNo + "','N')";
                    dbHelper.execSqlStatement(pselectquery);
                    resetForm();
                    populateTable();
                }
            }
            // Runs after either branch, but is skipped when a SQLiteException jumps to the catch.
            descriptionField.onEditorAction(EditorInfo.IME_ACTION_DONE);

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }
}
