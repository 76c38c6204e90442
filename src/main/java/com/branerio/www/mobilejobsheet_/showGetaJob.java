package com.branerio.www.mobilejobsheet_;

import android.content.Intent;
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
 * Shows the company site's job page: isSource "calendar" lists the user's jobs by appointment
 * date, "site" the jobs nobody has yet, which the user can take (they come down with the next
 * download).
 */
public class showGetaJob extends AppCompatActivity {
    JobsheetDatabase db = new JobsheetDatabase(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_geta_job);
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        String source = getIntent().getStringExtra("isSource");
        String compId = db.queryString("Select companyid from company where id=(select max(id) from company)");
        String userid = db.queryString("Select userid from company where id=(select max(id) from company)");
        String hostUrl = db.queryString("Select  host_url from company where id=(select max(id) from company)");
        WebView webView = findViewById(R.id.getajob_webview);
        // keep the page's links inside this screen
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(hostUrl + "/app_getajob.aspx?compid=" + Uri.encode(compId) + "&userid=" + Uri.encode(userid)
                + "&source=" + Uri.encode(source));
    }

    public void onbtnGetaJobClose(View view) {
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
