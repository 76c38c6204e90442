/*
 * Lists every job on the device. A single query reads each job's display fields, with nulls read
 * as empty text, plus a count of the job's type 7 components. Each job becomes a four-line string.
 * jobNos is filled in step with the rows, so a tapped position maps back to its eid. onResume
 * rebuilds the list each time the screen comes to the front. onCreate sends the device to the
 * splash screen when the newest company row's expiry is "0".
 */
package com.branerio.www.mobilejobsheet_;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.db.JobsheetDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The job list: every job on the device. A job with a type 7 component (finished, waiting for
 * upload) is marked FINISHED. A tap opens the job's home page.
 */
public class showAllJobs extends AppCompatActivity {
    JobsheetDatabase db = new JobsheetDatabase(this);
    ListView jobsList;
    /**
     * Index i here is the eid of row i on screen. populateList clears it and refills it together
     * with the rows so the two stay aligned.
     */
    List<String> jobNos = new ArrayList<String>();

    public void populateList() {
        List<String> rows = new ArrayList<String>();
        jobNos.clear();
        // ifnull keeps a missing field blank; without it, the text concatenation would print
        // "null". The correlated subquery counts the type 7 components for each job separately.
        Cursor cursor = db.query("select eid, ifnull(companyname,''), ifnull(sitename,''), ifnull(postcode,''),"
                + " ifnull(appointmentdate,''), ifnull(mystatus,''),"
                + " (select count(*) from jobsheet_components c where c.type = 7 and c.jobid = jobs.eid)"
                + " from jobs order by id");
        while (cursor.moveToNext()) {
            // Line one holds the job number and appointment date, line two the company, line three
            // the site and postcode, and line four the status.
            String row = "Job " + cursor.getString(0) + "     " + cursor.getString(4)
                    + "\n" + cursor.getString(1)
                    + "\n" + cursor.getString(2) + "  " + cursor.getString(3)
                    + "\n" + cursor.getString(5);
            // Any count above zero adds a single FINISHED marker, so a count of 2 marks the row
            // just once.
            if (cursor.getInt(6) > 0) {
                row += "     FINISHED";
            }
            jobNos.add(cursor.getString(0));
            rows.add(row);
        }
        cursor.close();
        // A new adapter is built on each call, with the rows built above.
        jobsList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_all_jobs);
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        jobsList = findViewById(R.id.alljobs_list);
        // The empty view is shown while the list has no rows.
        jobsList.setEmptyView(findViewById(R.id.alljobs_empty));
        jobsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(showAllJobs.this, jobHomePage.class);
                // The position indexes jobNos, which was filled in the same order as the rows.
                intent.putExtra("jobno", jobNos.get(position));
                startActivity(intent);
            }
        });
        String expiry = db.queryString("select expiry from company where id=(select max(id) from company)");
        // Calling finish inside onCreate makes the system skip onResume, so the list is never
        // built for an expired device.
        if ("0".equals(expiry)) { // expired, so go back to the splash screen
            startActivity(new Intent(this, showSplash.class));
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // re-read on return, so a job finished on its own pages shows as finished
        populateList();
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
            // Choosing the job list from this screen starts a fresh copy and finishes this one.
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
}
