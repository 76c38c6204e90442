/*
 * Lets the user set a job's status and mark the job finished, with the finish gated on mandatory
 * answers. onCreate reads the job number from the "jobno" extra and loads the job's current status
 * into a spinner. It then checks jobsheet_components for a type 7 row, which is what marks a job
 * finished here. It compares the count of mandatory questions with the count answered and sets the
 * finish button's text to match. onbtnEmailAndFinish later reads that text to choose between
 * opening the work-completed screen and writing the status and the type 7 row, while the two
 * cancel handlers hand the job number back under "jobno9".
 */
package com.branerio.www.mobilejobsheet_;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.db.JobsheetDatabase;

import java.util.List;
import java.util.Objects;

public class job9SendAndFinish extends AppCompatActivity {

    // class level variables
    JobsheetDatabase database = new JobsheetDatabase(this);
    /**
     * Job number from the launching intent; every query in this class embeds it through
     * sqlLiteral.
     */
    String jobNo;
    Button topDoneButton;
    Button emailFinishButton;
    Button cancelButton;
    Spinner statusSpinner;
    TextView jobNoText;
    TextView mandatoryInfoText;
    /**
     * Status text read from jobs.mystatus in onCreate, used only to preselect the spinner entry.
     */
    String jobStatus;

    /**
     * Quotes a value as an SQL string literal, doubling any embedded single quotes; String.valueOf
     * turns a null job number into the text null instead of throwing.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Returns 1 when the job has at least as many answered mandatory group-type-0 questions as the
     * reference tables define, else 0. Example: 5 mandatory with 5 or 6 answered gives 1, while 5
     * mandatory with 3 answered gives 0.
     */
    private int checkMandatoryQuestions() {
        int ret;
        String checkAll;
        String checkAnswered;
        Integer checkResultAll;
        Integer checkResultAnswered;

        checkAll = "select count(*) as cnt from ref_field_names r, ref_groups g where r.onlinegroupid = g.onlinegroupid and mandatory = 'Y' and g.QuestionGroupType = 0";
        checkResultAll = database.queryInt(checkAll);

        checkAnswered = "select count(*) as cnt from ref_answers where description !='' AND description IS NOT NULL AND jobid = " + sqlLiteral(jobNo) + " and mandatory = 'Y'  and QuestionGroupType = 0";
        checkResultAnswered = database.queryInt(checkAnswered);

        // Objects.equals compares the boxed counts by value, because == on two Integer objects
        // compares references; the < test unboxes both counts.
        if (Objects.equals(checkResultAll, checkResultAnswered) || (checkResultAll < checkResultAnswered )) {
            ret = 1;
        } else {
            ret = 0;
        }
        return ret;
    }

    /**
     * Fills the spinner from the jobstatus table, then preselects the entry equal to the job's
     * current status.
     */
    private void populateStatusSpinner(String status) {
        String sQuery = "select id,description from jobstatus";
        List<String> list = database.queryList(sQuery, "no");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        statusSpinner.setAdapter(dataAdapter);
        statusSpinner.setSelection(findStatusPosition(statusSpinner, status));
    }

    /**
     * Returns the index of the last item equal to status, or 0 when nothing matches, so an unknown
     * status selects the first entry.
     */
    private int findStatusPosition(Spinner spinner, String status) {
        int pos = 0;
        Object sName;
        for (int i = 0; i < spinner.getCount(); i++) {
            sName = spinner.getItemAtPosition(i);
            if (sName.equals(status)) {
                pos = i;
            }
        }
        return pos;
    }

    /**
     * True only when the job has a type 7 row in jobsheet_components, the row that
     * onbtnEmailAndFinish inserts and onbtnCancelEmailAndFinish deletes.
     */
    private Boolean isJobFinished() { // Is the job already set to FINISHED
        Boolean bRet;

        // determine status
        String check = "select type from jobsheet_components where type = 7 AND jobid = " + sqlLiteral(jobNo);
        String statusResult = database.queryString(check);
        if (statusResult.equals("7")) bRet = true; else bRet = false;
        return bRet;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // variable declaration
        String checkResults;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job9_send_and_finish);
        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


// replace ActionBar with AppCompat Toolbar
        Toolbar t = findViewById(R.id.app_bar);
        setSupportActionBar(t);

        jobNoText = findViewById(R.id.txt_job9_jobno);
        mandatoryInfoText = findViewById(R.id.txt_job9_mandatoryquestioninfo);
        statusSpinner = findViewById(R.id.sp_job9_statusContent);
        topDoneButton = findViewById(R.id.btn_job9_topdone);
        cancelButton = findViewById(R.id.btnCancelEmailAndFinish);
        emailFinishButton = findViewById(R.id.btnEmailAndFinish);

        Intent iActivity = getIntent();
        jobNo = iActivity.getStringExtra("jobno");

        if (jobNo != null && !jobNo.equals("")) {
            char c = jobNo.charAt(0);
        }
        jobNoText.setText(jobNo);

        String statusQuery = "Select mystatus from jobs where eid = " + sqlLiteral(jobNo);
        // Must be read before populateStatusSpinner, which uses it to choose the selected entry.
        jobStatus = database.queryString(statusQuery);

        populateStatusSpinner(jobStatus);

        boolean alreadyFinished = false;
        // A finished job can only be reopened through the cancel button, and an unfinished one can
        // only be finished through the finish button.
        if (isJobFinished() == false) {
            cancelButton.setEnabled(false);
            emailFinishButton.setEnabled(true);
        } else {
            cancelButton.setEnabled(true);
            emailFinishButton.setEnabled(false);
            alreadyFinished = true;
        }

        // check Work Completed
        checkResults = "";
        // The button text set here is matched exactly in onbtnEmailAndFinish, so the strings in
        // both places must change together.
        if (checkMandatoryQuestions() == 1) {
            emailFinishButton.setText("READY TO UPLOAD");
            if (alreadyFinished) {
                checkResults = "The Job is already set to Finished";
            } else {
                checkResults = "Click the button to finish the Job so it can be uploaded:";
            }
        } else {
            emailFinishButton.setText("O/S MANDATORY QUESTIONS!");
            emailFinishButton.setBackgroundColor(ContextCompat.getColor(this, R.color.activeButton));
            emailFinishButton.setTextColor(ContextCompat.getColor(this, R.color.white));
            checkResults = "All Mandatory Questions are not completed. Click button to complete:";
        }
        mandatoryInfoText.setText(checkResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        Intent iActivity;

        //noinspection SimplifiableIfStatement
        if (id == R.id.exit_the_app) {
            finish();
            return true;
        } else if (id == R.id.show_jobs) {
            // Clear-top brings an existing instance of the target to the front and drops the
            // screens above it; this activity finishes in either case.
            iActivity = new Intent(this, showAllJobs.class);
            iActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(iActivity);
            finish();
            return true;
        } else if (id == R.id.show_menu) {
            iActivity = new Intent(this, showMainMenu.class);
            iActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(iActivity);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes the type 7 finish row so the job counts as unfinished again, then returns the job
     * number under jobno9, the extra name jobHomePage reads for request code 9.
     */
    public void onbtnCancelEmailAndFinish(View v) {
        String sQuery;

        //code to remove job finish entry
        sQuery = "delete from jobsheet_components where type ='7' AND jobid=" + sqlLiteral(jobNo);
        database.execSqlStatement(sQuery);
        Intent iActivity = new Intent(this, jobHomePage.class);
        iActivity.putExtra("jobno9", jobNo);
        setResult(RESULT_OK, iActivity);
        finish();
    }

    public void onbtnEmailAndFinish(View v) {
        String sCompleted = "";
        String sQuery;
        Intent iActivity;
        String sStatus = statusSpinner.getSelectedItem().toString();
        String buttonText = emailFinishButton.getText().toString();

        // This text is set in onCreate only while mandatory answers are outstanding; in that case
        // the job goes to the work-completed screen instead of being finished.
        if (buttonText.equals("O/S MANDATORY QUESTIONS!")) {
            iActivity = new Intent(this, job2WorkCompleted.class);
            iActivity.putExtra("jobno", jobNo);
            startActivityForResult(iActivity, 2);
        } else {

            // The status is saved and logged on every finish, even when the job already has its
            // type 7 row.
            sQuery = "update jobs set mystatus = " + sqlLiteral(sStatus) + " where eid = " + sqlLiteral(jobNo);
            database.execSqlStatement(sQuery);
            //make Log Entry
            database.logHistory(sQuery, "Status");
            // This check stops a second type 7 row from being inserted for a job that is already
            // finished.
            if (isJobFinished() == false) {
                // questions are all completed so update jobsheet_components table
                // The row starts with exported 'N' so that it can be picked up by the upload step.
                sQuery = "insert into jobsheet_components (type,tableid,jobid,exported) " +
                    "values ('7','0'," + sqlLiteral(jobNo) + ",'N')";
                database.execSqlStatement(sQuery);
                Toast.makeText(getBaseContext(), "Don't forget to Upload Finished Jobs", Toast.LENGTH_LONG).show();
            }

            // Opens a new jobHomePage with the job under jobno instead of returning a result.
            iActivity = new Intent(this, jobHomePage.class);
            iActivity.putExtra("jobno", jobNo);

            startActivity(iActivity);
        }
        // Runs in both branches, so this screen closes whichever screen was opened.
        finish();
    }

    /**
     * Saves the chosen status without touching the finish row, then returns the job number under
     * jobno9 as the other cancel handler does.
     */
    public void onbtnpage9_cancel(View v) {
        String sQuery = "";
        String sStatus = statusSpinner.getSelectedItem().toString();

        sQuery = "update jobs set mystatus = " + sqlLiteral(sStatus) + " where eid = " + sqlLiteral(jobNo);
        database.execSqlStatement(sQuery);
        //make Log Entry
        database.logHistory(sQuery, "Status");
        
        Intent iActivity = new Intent(this, jobHomePage.class);
        iActivity.putExtra("jobno9", jobNo);
        setResult(RESULT_OK, iActivity);
        finish();
    }
}
