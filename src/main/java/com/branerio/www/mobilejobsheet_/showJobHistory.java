package com.branerio.www.mobilejobsheet_;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.db.JobsheetDatabase;

/**
 * Shows the company site's history page for a job: isSource "site" lists the earlier jobs at the
 * job's site (sent too, for a job made on the device), "images" the photos uploaded for the job.
 * Hands the job number back as "jobno11".
 */
public class showJobHistory extends AppCompatActivity {
    JobsheetDatabase db = new JobsheetDatabase(this);
    String jobNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_job_history);
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        jobNo = getIntent().getStringExtra("jobno");
        String source = getIntent().getStringExtra("isSource");
        // set now, so the job number goes back however this screen is closed
        Intent returnIntent = new Intent(this, jobHomePage.class);
        returnIntent.putExtra("jobno11", jobNo);
        setResult(RESULT_OK, returnIntent);
        String compId = db.queryString("Select companyid from company where id=(select max(id) from company)");
        String userid = db.queryString("Select userid from company where id=(select max(id) from company)");
        String hostUrl = db.queryString("Select  host_url from company where id=(select max(id) from company)");
        // the company's site that a job made on the device was started at; the server knows no such job
        String siteId = DatabaseUtils.stringForQuery(db.getReadableDatabase(),
                "select ifnull(max(appSelectedSiteID), '') from jobs where eid = ?", new String[]{jobNo});
        WebView webView = findViewById(R.id.jobhistory_webview);
        // keep the page's links inside this screen
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(hostUrl + "/app_jobhistory.aspx?compid=" + Uri.encode(compId) + "&userid=" + Uri.encode(userid)
                + "&jobno=" + Uri.encode(jobNo) + "&siteid=" + Uri.encode(siteId) + "&source=" + Uri.encode(source));
    }

    public void onbtnHistoryClose(View view) {
        finish();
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
}
