/*
 * Lets the user view and save the "further work" note, stored as notes type '2', for one job and
 * then return to the caller. onCreate loads any existing note into the edit box. The button writes
 * it back: a first save inserts the note and also a type '5' jobsheet_components row pointing at
 * it, while later saves update only the note text.
 */
package com.branerio.www.mobilejobsheet_;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.db.JobsheetDatabase;

public class job3FurtherWork extends AppCompatActivity {

    JobsheetDatabase database = new JobsheetDatabase(job3FurtherWork.this);
    TextView jobNumberView;
    EditText furtherWorkEdit;
    String jobNo, serverTableId;

    private static String sqlText(String value) {
        // Doubles each single quote for use inside a '...' SQL literal; null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job3_further_work);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        jobNumberView = findViewById(R.id.txt_job3_jobno);
        furtherWorkEdit = findViewById(R.id.txt_job3_FurtherWorkContent);

        jobNo = getIntent().getStringExtra("jobno");
        // Starts as the job's server id; for a non-empty job number it is then replaced by "N" if
        // the number starts with 'N', and by "" otherwise.
        serverTableId = database.queryString("select server_jobtable_id from jobs where eid = '" + sqlText(jobNo) + "'");

        if (jobNo != null && !jobNo.equals("")) {
            if (jobNo.charAt(0) == 'N') {
                serverTableId = "N";
            } else {
                serverTableId = "";
            }
        }
        jobNumberView.setText(jobNo);               // set text into Id display

        // Either branch puts the existing type '2' note for the job into the edit box.
        if (serverTableId.equals("N")) {
            String notestring = database.queryString("select note from notes where eid = '" + sqlText(jobNo) + "' and notetype = '2' ");
            furtherWorkEdit.setText(notestring);
            notestring = database.queryString("select id from notes where eid = '" + sqlText(jobNo) + "' and notetype = '2' ");
        } else {
            String notestring = database.queryString("select note from notes where eid = '" + sqlText(jobNo) + "' and notetype = '2' ");
            furtherWorkEdit.setText(notestring);
            notestring = database.queryString("select id from notes where eid = '" + sqlText(jobNo) + "' and notetype = '2' ");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Jobs-list and main-menu items start their activity with CLEAR_TOP and finish this one; exit
     * just finishes this screen.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        final AppCompatActivity activity = this;
        Intent intent;
        int id = item.getItemId();

        if (id == R.id.show_jobs) {
            intent = new Intent(activity, showAllJobs.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        if (id == R.id.show_menu) {
            intent = new Intent(activity, showMainMenu.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        if (id == R.id.exit_the_app) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the note and returns the job number under "jobno3".
     */
    public void onbtnFurtherWork(View view) {
        // reverts to jobHomePage

        String furtherWorkString = furtherWorkEdit.getText().toString();
        String escapedJobNo = sqlText(jobNo);
        String sql = "", noteText;
        noteText = sqlText(AppUtils.sanitize(furtherWorkString));

        String str = "select count(*) from notes where eid = '" + escapedJobNo + "' and notetype = '2'";
        Integer noteCount = database.queryInt(str);
        // The component row is created only with the first note, so later saves keep one row.
        if (noteCount == 0 ) {
            sql = "insert into notes (eid,note,exported,notetype,created) values(" +
                    "'" + escapedJobNo + 	"','" + noteText + "','" + "N" + "','" + "2" + "','" + "" + "')";
            database.execSqlStatement(sql);
            database.logHistory(sql,"N");

            // The newest notes id is taken as the row just inserted.
            Integer maxId = database.queryInt("Select MAX(id) from notes order by id desc ");

            sql = "insert into jobsheet_components (type,tableid,jobid,exported) values ('5','" + maxId + "','" + escapedJobNo + "','N')";
            database.execSqlStatement(sql);
        } else {
            sql = "update notes set note='" + noteText + "' where eid = '"+escapedJobNo+"' and notetype='2'";
            database.execSqlStatement(sql);
            database.logHistory(sql,"N");

        }
        Intent returnIntent = new Intent(this, jobHomePage.class);
        returnIntent.putExtra("jobno3", jobNo);
        setResult(RESULT_OK,returnIntent);
        finish();
    }



}
