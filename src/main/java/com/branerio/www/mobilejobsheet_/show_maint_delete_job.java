/*
 * Lets the user pick a stored job from a spinner and, after OK in a confirmation dialog, deletes
 * that job's rows from the jobs table and eight related tables. It then checks the jobs table and
 * reports success or failure with a toast. The spinner is filled from the jobs table in onCreate
 * and refilled after every confirmed delete, so a removed job drops out of the list. The options
 * menu switches to the main menu or the all-jobs screen, finishing this screen each time.
 */
package com.branerio.www.mobilejobsheet_;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.db.JobsheetDatabase;

import java.util.Calendar;
import java.util.List;

public class show_maint_delete_job extends AppCompatActivity
{
    /**
     * One database helper is shared by the spinner loader, the delete routine and the post-delete
     * count check.
     */
    JobsheetDatabase database = new JobsheetDatabase(this);
    //service vars
    String companyId;
    String hostUrl;

    //UI
    Spinner jobSpinner;

    public show_maint_delete_job() {
        Calendar.getInstance();
    }

    //populate job spinner
    private void populateJobSpinner() {
        //get array list of all job id's
        List jobIds = database.queryList("select id,eid from jobs", "no");
        //fill spinner
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, jobIds);
        jobSpinner.setAdapter(adapter);
    }

    //delete selected job and its data
    public void deleteJobData(String jobId){
        //escape quotes before the id goes into the statements
        String safeId = jobId.replace("'", "''");
        // The job row goes first, then its child rows; jobsheet_components and ref_answers match
        // on a jobid column while the other tables match on eid.
        String sql = "delete from jobs where eid = '"+safeId+"'";
        database.execSqlStatement(sql);
        sql = "delete from jobsheet_components where jobid = '"+safeId+"'";
        database.execSqlStatement(sql);
        sql = "delete from mileage where eid = '"+safeId+"'";
        database.execSqlStatement(sql);
        sql = "delete from notes where eid = '"+safeId+"'";
        database.execSqlStatement(sql);
        sql = "delete from parts where eid = '"+safeId+"'";
        database.execSqlStatement(sql);
        sql = "delete from timesheets where eid = '"+safeId+"'";
        database.execSqlStatement(sql);
        sql = "delete from job_images where eid = '"+safeId+"'";
        database.execSqlStatement(sql);
        sql = "delete from risk_signatures where eid = '"+safeId+"'";
        database.execSqlStatement(sql);
        sql = "delete from ref_answers where jobid = '"+safeId+"'";
        database.execSqlStatement(sql);

        // One history entry is written after all nine deletes have been issued.
        database.logHistory("Jobs "+jobId+"and its components have been deleted", "Deletion");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_maint_delete_job);
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        //UI
        jobSpinner = findViewById(R.id.delJob_spinner);
        populateJobSpinner();

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Each navigation case finishes this screen after starting the next one, so Back does
            // not return here.
            case R.id.show_menu:
                Intent intent = new Intent(this,showMainMenu.class);
                startActivity(intent);
                finish();
                return true;
            case R.id.show_jobs:
                intent = new Intent(this,showAllJobs.class);
                startActivity(intent);
                finish();
                return true;
            case R.id.exit_the_app:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Click handler for the delete button: it asks for confirmation before anything is removed,
     * and only shows a toast when the spinner is missing or has no selection, as with an empty
     * jobs table.
     */
    public void onbtnupdate(View view)
    {
        if(jobSpinner != null && jobSpinner.getSelectedItem() != null) {
            // Declared final so the anonymous OK listener can read it when the dialog is
            // confirmed.
            final String selectedJob = jobSpinner.getSelectedItem().toString();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Information");
            builder.setMessage("Are you sure? Completely remove all job " + selectedJob + "'s data.");
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //get servce details from local database
                    companyId = database.queryString("Select companyid from company where id=(select max(id) from company)");
                    database.queryString("Select userid from company where id=(select max(id) from company)");
                    hostUrl = database.queryString("Select  host_url from company where id=(select max(id) from company)");
                    deleteJobData(selectedJob);
                    // Success is judged only by whether a jobs row with that eid remains; the
                    // child tables are not rechecked. The id is quote-escaped the same way as in
                    // deleteJobData.
                    Integer counts = Integer.valueOf(database.queryInt("select count(*) from jobs where eid = '" + selectedJob.replace("'", "''") + "'"));
                    if(counts == 0){
                        Toast.makeText(getApplicationContext(), "That job has been deleted!", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), "There was a problem deleting that job, please try again.", Toast.LENGTH_SHORT).show();
                    }
                    // Reloads the spinner so the deleted job no longer appears.
                    populateJobSpinner();//requery
                }
            });
            // CANCEL just closes the dialog and leaves all data untouched.
            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }
        else
        {
            Toast.makeText(getApplicationContext(), "Can't delete, nothing selected", Toast.LENGTH_SHORT).show();
        }
    }
}
