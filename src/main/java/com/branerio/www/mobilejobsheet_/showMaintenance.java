/*
 * Runs the maintenance screen for the local SQLite job-sheet database: it resets the database,
 * copies it to external storage and uploads that copy, restores it from a file, and refreshes the
 * reference data from the server. The refresh in onbtnUpdate starts a chain of eleven AsyncTasks,
 * and each one's onPostExecute starts the next from its finally block, so the steps always run one
 * after another in a fixed order. The click handlers must first set companyId, userId and hostUrl
 * from the newest company row, because every task and the upload read those fields. The submit
 * path passes backupFileName from submitDatabase to DatabaseUploadTask, which deletes the local
 * copy when it finishes.
 */
package com.branerio.www.mobilejobsheet_;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

import app.db.HttpFileUpload;
import app.db.JobsheetDatabase;

/**
 * Activity whose button handlers (onbtn...) are bound from the layout, with inner AsyncTasks that
 * fetch JSON on a worker thread and write it to the database on the UI thread.
 */
@SuppressWarnings("deprecation")
public class showMaintenance extends AppCompatActivity {
    /**
     * Set by ConfigCountTask from the first object of its response, and count is also overwritten
     * by SiteAddressDownloadTask with that response's sqlcount.
     */
    String type,count;
    /**
     * Set to this activity in onCreate and used as the owner of the reset confirmation dialog.
     */
    private Context context;
    TextView statusMessage;
    ProgressBar progressBar;
    LinearLayout progressLayout;
    /**
     * Filled from the company row with the highest id by onbtnUpdate or onbtnCopyDatabase, and
     * read later by the background tasks when they build request URLs and upload parameters.
     */
    String companyId,userId,hostUrl="";
    Button importButton;
    /**
     * Captured once when the activity is constructed, so every backup file name made during one
     * visit to this screen uses that same moment.
     */
    Calendar calendar = Calendar.getInstance();
    /**
     * Database helper created along with the activity; every task and handler in this class shares
     * it.
     */
    JobsheetDatabase db = new JobsheetDatabase(this);
    String dbPath;
    Integer dialogResult = 0;
    /**
     * Bare file name of the latest support copy; submitDatabase sets it before starting
     * DatabaseUploadTask, which rebuilds the full path from it.
     */
    String backupFileName;

    /**
     * Makes a default HTTP request and returns the whole body as one string; any failure, whether
     * network, HTTP status or I/O, is only logged and gives an empty string, so callers find out
     * about it only when parsing fails.
     */
    public static String fetchUrl(String urlString) {
        String content = "";
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            content = readStream(in);

        } catch(Exception e) {
            Log.d("InputStream", e.toString());
        }
        return content;
    }

    /**
     * Joins all lines with nothing between them, dropping the line breaks; for JSON input
     * "[{\n\"a\":1}]" becomes "[{\"a\":1}]", which still parses the same way.
     */
    private static String readStream(InputStream is) throws IOException {
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        String line;
        String content = "";
        while ((line = rd.readLine()) != null) {
            content += line;
        }
        is.close();
        return content;
    }

    /**
     * Turns a value into the body of a single-quoted SQL literal by doubling each quote, so O'Neil
     * becomes O''Neil, and null becomes an empty string.
     */
    private static String sqlText(String value) {
        return value == null ? "" : value.replace("'", "''");
    }


    /**
     * Deletes the app database, then leaves for MainActivity only once the database file is
     * confirmed gone; if the file is still there, nothing visible happens.
     */
    public void resetDatabase () {
        this.deleteDatabase("mobjobsheet_lite");

        // Builds the database file path under the app data directory; the doubled slashes are kept
        // as written and resolve to the same file.
        String iPath = this.getApplicationInfo().dataDir + "//databases//" + "mobjobsheet_lite";

        File iFile = new File(iPath);
        // Runs only after a successful delete, and finish() removes this screen so Back does not
        // return to it.
        if (iFile.exists() != true) {
            Toast.makeText(getApplicationContext(), "System has been Reset", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, MainActivity.class);
            this.startActivity(intent);

            finish();
        }
    }

    /**
     * Copies the live database file into a folder on external storage under a name that carries
     * the company id, a time stamp and the device user id, then starts DatabaseUploadTask to send
     * that copy. Expects companyId and hostUrl to be set already, as onbtnCopyDatabase does.
     */
    public void submitDatabase () {
        try {
            File sd = Environment.getExternalStorageDirectory();
            String targetPath = Environment.getExternalStorageDirectory() + "/BraneRio";
            File data = Environment.getDataDirectory();


            String iPath = this.getApplicationInfo().dataDir + "//databases//" + "mobjobsheet_lite";
            this.dbPath = iPath;

            File iFile = new File(iPath);
            // The toast is only a warning; execution goes on, and opening the missing file below
            // throws into the outer catch, which shows "Backup Failed!".
            if (iFile.exists() != true) {
                Toast.makeText(getApplicationContext(), "Database does not exists!", Toast.LENGTH_SHORT).show();
            }
            // Without write access to external storage nothing is copied or uploaded.
            if (sd.canWrite()) {

                File dirFile = new File (targetPath);
                // mkdir creates just one level, so the external storage root itself must already
                // exist.
                if ( !dirFile.exists() ) {
                    dirFile.mkdir();
                }

                // The result is not stored; only a failure has an effect, a toast, after which the
                // method continues.
                try {
                    db.queryInt("Select companyid from company " +
                            "where id=(select max(id) from company)");
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Failed to get companyID", Toast.LENGTH_SHORT).show();
                }

                // A companyId that was never set throws NullPointerException here, which the outer
                // catch reports as "Backup Failed!".
                String cid = companyId.toString();

                String deviceUserId = db.queryString("select userid from company " +
                        "where id=(select max(id) from company)");


                Calendar cal = calendar;
                // Joins the fields with underscores and no zero padding, and Calendar.MONTH counts
                // from 0, so month index 2 with minute 5 appear as "2" and "5" in the stamp.
                String strDay = String.valueOf(cal.get(Calendar.YEAR)) + "_" + String.valueOf(cal.get(Calendar.MONTH)) + "_" + String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + "_" + String.valueOf(cal.get(Calendar.HOUR_OF_DAY))
                        + "_" + String.valueOf(cal.get(Calendar.MINUTE)) + "_" + String.valueOf(cal.get(Calendar.SECOND));



                String currentDBPath = iPath;
                String backupDBPath = targetPath + "/cid" + cid + "_" + strDay +   "_mobjobsheet_lite.db";
                // For cid "7" and user id "3" the name looks like
                // cid7_<stamp>_SUPPORT_Userid_3_mobjobsheet_lite.db; only this support path is
                // written below.
                String supportDBPath = targetPath + "/cid" + cid + "_" + strDay +   "_SUPPORT_Userid_" + deviceUserId +  "_mobjobsheet_lite.db";
                // Must match the file name in supportDBPath, because the upload task reopens the
                // file by this name inside the same folder.
                backupFileName = "cid" + cid + "_" + strDay +   "_SUPPORT_Userid_" + deviceUserId +  "_mobjobsheet_lite.db";


                File currentDB = new File(currentDBPath);
                File backupDB = new File(supportDBPath);


                // Copies the whole file, from byte 0 for src.size() bytes, replacing any file that
                // already has that name.
                FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();

                // The arguments are unused; the task reads hostUrl, companyId and backupFileName
                // from the activity fields.
                new DatabaseUploadTask().execute("", "");

                // Shown as soon as the upload is queued; the task reports the result with a second
                // toast later.
                Toast.makeText(getApplicationContext(), "Submitting Database...", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "FAILED - Cannot Write to SD Card!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Backup Failed!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes one app_history row stamped with the current time; quotes in comments become spaces,
     * and quotes in type are doubled by sqlText.
     */
    public void logHistory (String comments,String type) {

        Calendar cal = Calendar.getInstance();

        Integer hours =0;
        Integer minutes =0;
        Integer day =0;
        Integer month =0;
        Integer year =0;
        Integer status =0;

        hours = cal.get(Calendar.HOUR_OF_DAY);
        minutes = cal.get(Calendar.MINUTE);
        day  = cal.get(Calendar.DAY_OF_MONTH);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);



        // The pattern gives day-month-year_hour-minute-second with zero padding and a 24-hour
        // clock.
        String dateTime = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss").format(cal.getTime());






        String sqlInsert ="insert into app_history (date,type,info) values ('"+dateTime+"','"+sqlText(type)+"','" + comments.replace("'", " ") + "')";

        try {
            db.execSqlStatement(sqlInsert);
        }
        catch (Exception e) {
            Log.d("InputStream", e.toString());
            db.execSqlStatement("insert into app_history (date,type,info) values ('"+dateTime+"','"  +"LOGGING ERROR"   +"','"+"ERROR LOGGING COMMENTS"+"')");
        }


    }
    /**
     * Overwrites the app's database file with mobjobsheet_lite.db from the folder on external
     * storage; the folder is created if it is missing, but the source file must already exist or
     * the copy fails into the catch.
     */
    public void restoreDatabase () {
        try {
            File sd = Environment.getExternalStorageDirectory();
            String targetPath = Environment.getExternalStorageDirectory() + "/BraneRio";
            File data = Environment.getDataDirectory();


            String iPath = this.getApplicationInfo().dataDir + "//databases//" + "mobjobsheet_lite";


            File iFile = new File(iPath);
            if (iFile.exists() != true) {
                Toast.makeText(getApplicationContext(), "Database does not exists!", Toast.LENGTH_SHORT).show();
            }
            if (sd.canWrite()) {

                File dirFile = new File (targetPath);
                if ( !dirFile.exists() ) {
                    dirFile.mkdir();
                }

                // The source name is fixed and has no company or time parts, unlike the names
                // submitDatabase writes.
                String currentDBPath = targetPath + "/mobjobsheet_lite.db";


                File currentDB = new File(currentDBPath);


                // Opening the FileOutputStream truncates the live database file before the copy,
                // and then the whole source file is written over it.
                FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = new FileOutputStream(iFile).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();

                Toast.makeText(getApplicationContext(), "Backup Successful!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "FAILED - Cannot Write to SD Card!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Backup Failed!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inflates the layout, installs the toolbar as the action bar and hides the progress views and
     * the import button until they are needed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_maintenance);
        Toolbar tb = findViewById(R.id.app_bar);
        setSupportActionBar(tb);
        context=this;

        progressBar = findViewById(R.id.txt_maint_progressBar);
        statusMessage = findViewById(R.id.txt_maint_status_message);
        progressLayout = findViewById(R.id.txt_maint_llprogressbar);
        // Kept hidden until onbtnUpdate starts a refresh, and hidden again by the last task in the
        // chain.
        progressLayout.setVisibility(View.GONE);
        statusMessage.setVisibility(View.GONE);

        importButton = findViewById(R.id.btnImportDatabase);
        importButton.setVisibility(View.GONE);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }

    /**
     * Each navigation item starts its target screen and finishes this one; ids not handled here go
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.exit_the_app) {
            finish();
            return true;
        }
        if (id == R.id.show_jobs) {
            Intent intent = new Intent(this, showAllJobs.class);
            this.startActivity(intent);
            finish();
            return true;
        }
        if (id == R.id.show_menu) {
            Intent intent = new Intent(this, showMainMenu.class);
            this.startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the company id and host URL from the newest company row and then submits a copy of the
     * database.
     */
    public void onbtnCopyDatabase(View view) {

        companyId = db.queryString("Select companyid from company " +
                "where id=(select max(id) from company)");
        // This result is not kept; submitDatabase runs its own userid query for the file name.
        db.queryString("Select userid from company " +
                "where id=(select max(id) from company)");
        hostUrl = db.queryString("Select  host_url from company " + "where id=(select max(id) from company)");
        submitDatabase();
    }


    /**
     * Asks for confirmation before resetDatabase; only the OK button runs the reset.
     */
    public void onbtnDeleteDatabase(View view) {



// Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Information");
        builder.setMessage("This will completely reset the installation and remove all your data. You will have to log back in to continue");
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                resetDatabase();
                dialogResult = 1;
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialogResult = 0;

            }
        });
        // show() returns at once without waiting, so the check after it reads dialogResult as it
        // was before the user answers, and the answer itself is handled in the button listeners.
        builder.show();

        if (dialogResult == 0) {

        } else {

        }

    }

    public void onbtnDeleteJob(View view) {

        Intent intent=new Intent(this, show_maint_delete_job.class);
        // Request code 1 identifies the result that the delete-job screen returns.
        startActivityForResult(intent, 1);
    }

    /**
     * Handler for the import button, which onCreate hides; it restores the database from the fixed
     * file on external storage.
     */
    public void onbtnImportDatabase(View view) {

        restoreDatabase();

    }

    /**
     * Starts the full reference-data refresh: loads ids and host URL from the newest company row,
     * shows the progress views, rebuilds two tables and launches the first task of the chain.
     */
    public void onbtnUpdate(View view) {
        companyId=db.queryString("Select companyid from company " +
                "where id=(select max(id) from company)");
        userId = db.queryString("Select userid from company " +
                "where id=(select max(id) from company)");
        hostUrl = db.queryString("Select  host_url from company " + "where id=(select max(id) from company)");

        statusMessage.setText("Downloading In Progress...");
        statusMessage.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);


        progressBar.setProgress(0);
        // Each task in the chain adds one step to this bar when it finishes, whether it succeeded
        // or failed.
        progressBar.setMax(10);
        progressBar.setMinimumHeight(100);

        // The action bar stays hidden until ConfigCountTask finishes, so the menu cannot open
        // another screen in the middle of the chain.
        getSupportActionBar().hide();

        // customers and site_addresses are dropped and created again with these columns before any
        // download, so later inserts always find these exact schemas.
        db.execSqlStatement("DROP TABLE IF EXISTS customers");
        db.execSqlStatement("CREATE TABLE if not exists customers ( id INTEGER PRIMARY KEY AUTOINCREMENT, cid TEXT,companyname TEXT) ");
        db.execSqlStatement("DROP TABLE IF EXISTS site_addresses");
        db.execSqlStatement("CREATE TABLE if not exists site_addresses ( id INTEGER PRIMARY KEY AUTOINCREMENT, cid TEXT,add1 TEXT,add2 TEXT,add3 TEXT,add4 TEXT,postcode TEXT,contactname TEXT,phone TEXT,mobile TEXT,myid TEXT,siteemail TEXT,sitename TEXT) ");
        // Only the first request is started here; every later request is started by the finally
        // block of the task before it.
        new RefTitleDownloadTask().execute(hostUrl + "/sync_getreference.aspx?compid="+companyId);
    }
    /**
     * Step 1: reads ref1 to ref8 from the first JSON object and replaces the single row of
     * reference_field_titles.
     */
    private class RefTitleDownloadTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute() {}
        @Override
        protected String doInBackground(String... urls) {
            // Runs on a worker thread; onPostExecute then runs on the UI thread, so the database
            // writes and progress updates happen there.
            return fetchUrl(urls[0]);
        }
        @Override
        protected void onPostExecute(String result) {

            String outcome = "";
            try {
                // An empty body from a failed fetch throws JSONException here, which marks this
                // step FAILED without touching the table.
                JSONArray titles = new JSONArray(result);


                String ref1 = titles.getJSONObject(0).getString("ref1");
                String ref2 = titles.getJSONObject(0).getString("ref2");
                String ref3 = titles.getJSONObject(0).getString("ref3");
                String ref4 = titles.getJSONObject(0).getString("ref4");
                String ref5 = titles.getJSONObject(0).getString("ref5");
                String ref6 = titles.getJSONObject(0).getString("ref6");
                String ref7 = titles.getJSONObject(0).getString("ref7");
                String ref8 = titles.getJSONObject(0).getString("ref8");





                // Every key is read before this delete, so a missing key leaves the old titles in
                // place.
                db.execSqlStatement("delete from reference_field_titles");
                String sqlinsert = "insert into reference_field_titles (ref1,ref2,ref3,ref4,ref5,ref6,ref7,ref8) values ('"+sqlText(ref1)+"','"+sqlText(ref2)+"','"+sqlText(ref3)+"','"+sqlText(ref4)+"','"+sqlText(ref5)+"','"+sqlText(ref6)+"','"+sqlText(ref7)+"','"+sqlText(ref8)+"')";
                db.execSqlStatement(sqlinsert);
                Log.d("insert field info",sqlinsert);

                outcome = "SUCCESS";



            } catch (JSONException e) {

                outcome ="FAILED";

                e.printStackTrace();
            } finally {
                {
                    // Runs on success and on JSON failure alike, so the chain goes on even when
                    // one step could not parse its data.
                    progressBar.setProgress(progressBar.getProgress() + 1);

                    Log.i("sam note", "DOWNLOADED ref_fieldTitles =" + outcome);
                    logHistory("DOWNLOADED  ref_fieldTitles ="+outcome,"MAINTENANCE1");
                    new TemplatesDownloadTask().execute(hostUrl + "/sync_downloadtemplates.aspx?compid="+companyId+"&userid="+userId);

                }
            }
        }
    }
    /**
     * Step 2: replaces jobsheet_templates with the template names in the response and writes a
     * history entry for each.
     */
    private class TemplatesDownloadTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute() {}
        @Override
        protected String doInBackground(String... urls) {
            return fetchUrl(urls[0]);
        }
        @Override
        protected void onPostExecute(String result) {

            String outcome = "";
            try {
                JSONArray templates = new JSONArray(result);

                // The table is cleared before the count is read, so a later JSON failure leaves it
                // empty or only partly filled.
                db.execSqlStatement("delete from jobsheet_templates ");
                // The value is discarded, but the read throws JSONException when the first object
                // has no data key, which fails the step.
                templates.getJSONObject(0).getString("data");
                // The loop runs sqlcount times, taken from the first object; if sqlcount is larger
                // than the array, the first missing index throws JSONException after the earlier
                // rows are inserted.
                Integer count = Integer.parseInt(templates.getJSONObject(0).getString("sqlcount"));

                for (int i=0; i < count; i++) {

                    String cid = templates.getJSONObject(i).getString("id");
                    String desc = templates.getJSONObject(i).getString("templatename");
                    db.execSqlStatement("insert into jobsheet_templates (templatename) values ('" + sqlText(desc) + "')");
                    String message = "Template Downloaded for cid = '" + cid +"'";
                    // Logs through the database helper's own logHistory, not this activity's
                    // method.
                    db.logHistory(message, "Download  Template");
                }

                outcome = "SUCCESS";

            } catch (JSONException e) {

                outcome ="FAILED";

                e.printStackTrace();
            } finally {
                {
                    progressBar.setProgress(progressBar.getProgress() + 1);

                    Log.i("sam note", "DOWNLOADED templates =" + outcome);
                    logHistory("DOWNLOADED  templates ="+outcome,"MAINTENANCE2");
                    new JobStatusDownloadTask().execute(hostUrl + "/jobstatus_ver1.aspx?compid="+companyId);

                }
            }
        }
    }
    /**
     * Step 3: replaces jobstatus with description, action, addmessage and shouldStayOnMobile for
     * each status.
     */
    private class JobStatusDownloadTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute() {}
        @Override
        protected String doInBackground(String... urls) {
            return fetchUrl(urls[0]);
        }
        @Override
        protected void onPostExecute(String result) {

            String outcome = "";
            try {
                JSONArray statuses = new JSONArray(result);


                // The first object's data field holds the row count; for example, data 4 reads
                // indexes 0 to 3.
                int count = statuses.getJSONObject(0).getInt("data");



                // Cleared only after the count parses, so a response with no usable count leaves
                // the old statuses in place.
                db.execSqlStatement("delete from jobstatus");
                for (int i=0; i < count; i++) {

                    String description = statuses.getJSONObject(i).getString("description");
                    String action = statuses.getJSONObject(i).getString("action");
                    String addmessage = statuses.getJSONObject(i).getString("addmessage");
                    String shouldStayOnMobile =  statuses.getJSONObject(i).getString("shouldStayOnMobile");


                    String sqlStatus = "insert into jobstatus (description,action,addmessage,shouldStayOnMobile) values ('"
                            + sqlText(description) + "','"
                            + sqlText(action) + "','"
                            + sqlText(addmessage) + "','"
                            + sqlText(shouldStayOnMobile) + "')";

                    db.execSqlStatement(sqlStatus);
                    Log.d("insert  jobstatus",sqlStatus);

                }

                outcome = "SUCCESS";

            } catch (JSONException e) {

                outcome = "FAILED";

                e.printStackTrace();
            } finally {
                {
                    progressBar.setProgress(progressBar.getProgress() + 1);

                    Log.i("sam note", "DOWNLOADED status =" + outcome);
                    logHistory("DOWNLOADED  status ="+outcome,"MAINTENANCE3");
                    new CustomerDownloadTask().execute(hostUrl + "/sync_download_customers.aspx?compid="+companyId+"&userid="+userId);

                }
            }
        }
    }

    /**
     * Step 4: fills customers with id and company name pairs; count stays 0 unless the array
     * parses, and it is written to the history entry.
     */
    private class CustomerDownloadTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute() {}
        @Override
        protected String doInBackground(String... urls) {
            return fetchUrl(urls[0]);
        }
        @Override
        protected void onPostExecute(String result) {

            String outcome = "";
            Integer count =0;
            try {
                // Cleared before parsing, so a failed fetch leaves the table empty.
                db.execSqlStatement("delete from customers ");
                JSONArray customers = new JSONArray(result);

                // Both values are discarded; they only make the step fail when the first object
                // lacks either key.
                customers.getJSONObject(0).getString("data");
                customers.getJSONObject(0).getString("sqlcount");
                // Unlike the other steps, this one inserts one row per array element, not a count
                // read from a field.
                count = customers.length();

                for (int i=0; i < count; i++) {

                    String cid = customers.getJSONObject(i).getString("id");
                    String companyName = customers.getJSONObject(i).getString("companyname");
                    // Quotes are removed from company names rather than escaped, so sqlText has
                    // none left to double.
                    companyName = companyName.replace("'", "");

                    db.execSqlStatement("insert into customers (cid,companyname) values ('" + sqlText(cid) + "','" + sqlText(companyName) + "')");

                }

                outcome = "SUCCESS";

            } catch (JSONException e) {

                outcome = "FAILED";

                e.printStackTrace();
            } finally {
                {
                    progressBar.setProgress(progressBar.getProgress() + 1);

                    Log.i("sam note", "DOWNLOADED customers =" + outcome);
                    // The history entry ends with the customer count, for example "=SUCCESS 250".
                    logHistory("DOWNLOADED  customers =" + outcome + " " + count ,"MAINTENANCE4");
                    new SiteAddressDownloadTask().execute(hostUrl + "/sync_download_sites_addresses.aspx?compid="+companyId+"&userid="+userId);

                }
            }
        }
    }

    /**
     * Step 5: fills the freshly created site_addresses table with one row per array element;
     * outcome carries the row count.
     */
    private class SiteAddressDownloadTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute() {}
        @Override
        protected String doInBackground(String... urls) {
            return fetchUrl(urls[0]);
        }
        @Override
        protected void onPostExecute(String result) {

            String outcome = "";
            try {
                JSONArray sites = new JSONArray(result);




                // Writes the activity's count field, which ConfigCountTask also overwrites later;
                // the loop bound here is the array length.
                count = sites.getJSONObject(0).getString("sqlcount");
                int intcount = sites.length();

                for (int i=0; i < intcount; i++) {

                    String cid = sites.getJSONObject(i).getString("cid");
                    String sitename = sites.getJSONObject(i).getString("sitename");
                    sitename=sitename.replace("'","");
                    String add1 = sites.getJSONObject(i).getString("add1");
                    String add2 = sites.getJSONObject(i).getString("add2");
                    String add3 = sites.getJSONObject(i).getString("add3");
                    String add4 = sites.getJSONObject(i).getString("add4");
                    String postcode = sites.getJSONObject(i).getString("postcode");
                    String contactname = sites.getJSONObject(i).getString("contactname");
                    contactname = contactname.replace("'","");
                    String phone = sites.getJSONObject(i).getString("phone");
                    String mobile = sites.getJSONObject(i).getString("mobile");
                    String id = sites.getJSONObject(i).getString("id");
                    String email = sites.getJSONObject(i).getString("email");

                    // A placeholder site name is replaced by add1, which is then blanked so the
                    // line is not shown twice, or, when add1 is empty, by the postcode, which is
                    // kept; for example "No Name" with add1 "Unit 4" gives sitename "Unit 4" and
                    // add1 "".
                    if (sitename.equals("No Name")) {
                        if (!add1.equals("")) {
                            sitename = add1;
                            add1 = "";
                        } else if (!postcode.equals("")) {
                            sitename = postcode;
                        }

                    }

                    db.execSqlStatement("insert into site_addresses (cid,add1,add2,add3,add4,postcode,contactname,phone,mobile,myid,siteemail,sitename) " +
                            "values ('" + sqlText(cid) + "','"
                            + sqlText(add1) + "','"
                            + sqlText(add2) + "','"
                            + sqlText(add3) + "','"
                            + sqlText(add4) + "','"
                            + sqlText(postcode) + "','"
                            + sqlText(contactname) + "','"
                            + sqlText(phone) + "','"
                            + sqlText(mobile) + "','"
                            + sqlText(id) + "','"
                            + sqlText(email) + "','"
                            + sqlText(sitename) + "')");

                }

                outcome = " Success " + intcount;

            } catch (JSONException e) {

                outcome = " FAILED ";

                e.printStackTrace();
            } finally {
                {
                    progressBar.setProgress(progressBar.getProgress() + 1);

                    Log.i("sam note", "DOWNLOADED SITE ADDRESSES =" + outcome);
                    logHistory("DOWNLOADED  SITE ADDRESSES =" + outcome,"MAINTENANCE5");
                    new UserDownloadTask().execute(hostUrl + "/users.aspx?compid="+companyId);

                }
            }
        }
    }

    /**
     * Step 6: replaces users with username, fullname and uid for the count of rows given by the
     * first object's data field.
     */
    private class UserDownloadTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute() {}
        @Override
        protected String doInBackground(String... urls) {
            return fetchUrl(urls[0]);
        }
        @Override
        protected void onPostExecute(String result) {

            String outcome = "";
            // Runs before the try, so the users table is emptied even when the response cannot be
            // parsed.
            db.execSqlStatement("delete from users");
            try {
                JSONArray users = new JSONArray(result);

                int intcount = users.getJSONObject(0).getInt("data");

                for (int i=0; i < intcount; i++) {

                    String username = users.getJSONObject(i).getString("username");
                    String fullname= users.getJSONObject(i).getString("fullname");



                    // The password column always gets "-", and the companyid column gets each
                    // row's uid value.
                    String sqlStatus = "insert into users (username,password,companyid,fullname) values ('"
                            + sqlText(username) + "','"
                            + "-"+ "','"
                            + sqlText(users.getJSONObject(i).getString("uid")) + "','"
                            + sqlText(fullname) + "')";

                    db.execSqlStatement(sqlStatus);
                    Log.d("insert  users",sqlStatus);
                }

                outcome = "SUCCESS";

            } catch (JSONException e) {

                outcome = "FAILED";

                e.printStackTrace();
            } finally {
                {
                    progressBar.setProgress(progressBar.getProgress() + 1);

                    Log.i("sam note", "DOWNLOADED user =" + outcome);
                    logHistory("DOWNLOADED  user ="+outcome,"MAINTENANCE6");
                    new WorkTypeDownloadTask().execute(hostUrl + "/worktypes.aspx?compid="+companyId);

                }
            }
        }
    }
    /**
     * Step 7: replaces work_types with the description of each row, for the count given by the
     * first object's data field.
     */
    private class WorkTypeDownloadTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute() {}
        @Override
        protected String doInBackground(String... urls) {
            return fetchUrl(urls[0]);
        }
        @Override
        protected void onPostExecute(String result) {

            String outcome = "";
            // Runs before parsing, so a failed fetch leaves work_types empty.
            db.execSqlStatement("delete from work_types");
            try {
                JSONArray workTypes = new JSONArray(result);

                int count = workTypes.getJSONObject(0).getInt("data");



                for (int i=0; i < count; i++) {

                    String description = workTypes.getJSONObject(i).getString("description");
                    String sqlStatus = "insert into work_types (description) values ('"
                            + sqlText(description) + "')";

                    db.execSqlStatement(sqlStatus);
                    Log.d("WORKTYPES",sqlStatus);
                }

                outcome = "SUCCESS";

            } catch (JSONException e) {

                outcome = "FAILED";

                e.printStackTrace();
            } finally {
                {
                    progressBar.setProgress(progressBar.getProgress() + 1);

                    Log.i("sam note", "DOWNLOADED worktypes =" + outcome);
                    logHistory("DOWNLOADED  worktypes ="+outcome,"MAINTENANCE7");
                    new RefGroupDownloadTask().execute(hostUrl + "/download_ref_groups_ver1.aspx?compid="+companyId);

                }
            }
        }
    }
    /**
     * Step 8: replaces ref_groups with the server group id, name and question group type.
     */
    private class RefGroupDownloadTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute() {}
        @Override
        protected String doInBackground(String... urls) {
            return fetchUrl(urls[0]);
        }
        @Override
        protected void onPostExecute(String result) {

            String outcome = "";
            try {
                JSONArray refs = new JSONArray(result);

                int count = refs.getJSONObject(0).getInt("data");
                // Cleared only after the count parses.
                db.execSqlStatement("delete from ref_groups");



                for (int i=0; i < count; i++) {

                    String servergroupid = refs.getJSONObject(i).getString("servergroupid");
                    String groupname = refs.getJSONObject(i).getString("groupname");
                    String questiongrouptype = refs.getJSONObject(i).getString("questiongrouptype");

                    // Both ids go into the SQL as bare numbers; a value that is not an integer
                    // throws NumberFormatException, which is not the JSONException this catch
                    // handles.
                    Integer iservergroupid = Integer.parseInt(servergroupid);
                    Integer iquestiongrouptype = Integer.parseInt(questiongrouptype);

                    String sqlStatus = "insert into ref_groups (onlineGroupid,groupname,questiongrouptype) values ("
                            + iservergroupid +","
                            + "'"+ sqlText(groupname) +"'"+","
                            + iquestiongrouptype + ")";

                    db.execSqlStatement(sqlStatus);
                    Log.d("ref_group",sqlStatus);
                }

                outcome = "SUCCESS";

            } catch (JSONException e) {

                outcome = "FAILED";

                e.printStackTrace();
            } finally {
                {
                    progressBar.setProgress(progressBar.getProgress() + 1);

                    Log.i("sam note", "DOWNLOADED refgroups =" + outcome);
                    logHistory("DOWNLOADED  refgroups ="+outcome,"MAINTENANCE8");
                    new RefFieldDownloadTask().execute(hostUrl + "/download_ref_fields.aspx?compid="+companyId);

                }
            }
        }
    }
    /**
     * Step 9: replaces ref_field_names with each field's server id, refid, group id, name and
     * mandatory and yes/no flags.
     */
    private class RefFieldDownloadTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute() {}
        @Override
        protected String doInBackground(String... urls) {
            return fetchUrl(urls[0]);
        }
        @Override
        protected void onPostExecute(String result) {

            String outcome = "";
            try {
                JSONArray ref_fields = new JSONArray(result);


                int count = ref_fields.getJSONObject(0).getInt("data");



                db.execSqlStatement("delete from ref_field_names ");
                for (int i=0; i < count; i++) {

                    String id = ref_fields.getJSONObject(i).getString("id");
                    String refid = ref_fields.getJSONObject(i).getString("refid");
                    String referencename = ref_fields.getJSONObject(i).getString("referencename");
                    String groupid = ref_fields.getJSONObject(i).getString("groupid");
                    String mandatory = ref_fields.getJSONObject(i).getString("mandatory");
                    String yesno = ref_fields.getJSONObject(i).getString("yesno");


                    // The three numeric ids are parsed so they can be inserted without quotes; the
                    // text fields are quoted through sqlText.
                    Integer iid = Integer.parseInt(id);
                    Integer irefid = Integer.parseInt(refid);
                    Integer igroupid = Integer.parseInt(groupid);


                    String sqlStatus = "insert into ref_field_names (onlineNameid,refid,onlineGroupid,referencename,mandatory,yesno) values ("
                            + iid + ","
                            + irefid + ","
                            + igroupid + ","
                            + "'"+ sqlText(referencename) +"'"+","
                            + "'"+ sqlText(mandatory) +"'"+","
                            + "'"+ sqlText(yesno) +"'"
                            +" )";
                    db.execSqlStatement(sqlStatus);
                    Log.d("ref_names",sqlStatus);
                }

                outcome = "SUCCESS";

            } catch (JSONException e) {

                outcome = "FAILED";

                e.printStackTrace();
            } finally {
                {
                    progressBar.setProgress(progressBar.getProgress() + 1);

                    Log.i("sam note", "DOWNLOADED refnames =" + outcome);
                    logHistory("DOWNLOADED  refnames ="+outcome,"MAINTENANCE9");
                    new ConfigDownloadTask().execute(hostUrl + "/sync_get_configparameters_ver1.aspx?compid="+companyId);

                }
            }
        }
    }
    /**
     * Step 10: replaces the one config_parameters row with the thirteen flags read from the first
     * JSON object.
     */
    private class ConfigDownloadTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute() {}
        @Override
        protected String doInBackground(String... urls) {
            return fetchUrl(urls[0]);
        }
        @Override
        protected void onPostExecute(String result) {

            String outcome = "";
            try {
                JSONArray parameters = new JSONArray(result);

                // Every key is read before the delete, so a missing key leaves the previous
                // configuration row untouched.
                String see_all_jobs = parameters.getJSONObject(0).getString("see_all_jobs");
                String email_cust = parameters.getJSONObject(0).getString("email_cust");
                String showadd = parameters.getJSONObject(0).getString("showadd");
                String showmileage = parameters.getJSONObject(0).getString("showmileage");
                String showcustomers = parameters.getJSONObject(0).getString("showcustomers");
                String autofill = parameters.getJSONObject(0).getString("autofill");
                String post_jobsheet_email_status = parameters.getJSONObject(0).getString("post_jobsheet_email_status");
                String show_appointment_mob = parameters.getJSONObject(0).getString("show_appointment_mob");
                String docson =parameters.getJSONObject(0).getString("docson");
                String parts_details =parameters.getJSONObject(0).getString("parts_details");
                String worktype_notes =parameters.getJSONObject(0).getString("worktype_notes");
                String allow_mob_new_jobs =parameters.getJSONObject(0).getString("allow_mob_new_jobs");
                String riskturnedon =parameters.getJSONObject(0).getString("riskturnedon");

                db.execSqlStatement("delete from config_parameters ");
                // Resets the AUTOINCREMENT counter so that the new row gets id 1 again.
                db.execSqlStatement("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME='config_parameters'");

                String sqlStatus = "insert into config_parameters (see_all_jobs,email_cust,showadd,showmileage,showcustomers,autofill,post_jobsheet_email_status,show_appointment_mob,docson,parts_details,worktype_notes,allow_mob_new_job,riskturnedon)" +
                        " values ('"
                        + sqlText(see_all_jobs) +"','"
                        + sqlText(email_cust) +"','"
                        + sqlText(showadd) +"','"
                        + sqlText(showmileage) +"','"
                        + sqlText(showcustomers)  + "','"
                        + sqlText(autofill)  + "','"
                        + sqlText(post_jobsheet_email_status) + "','"
                        + sqlText(show_appointment_mob) + "','"
                        + sqlText(docson) +"','"
                        + sqlText(parts_details)  +  "','"
                        + sqlText(worktype_notes)  +  "','"
                        + sqlText(allow_mob_new_jobs)  +  "','"
                        + sqlText(riskturnedon)  +
                        "')";


                db.execSqlStatement(sqlStatus);
                Log.d("insert config_para",sqlStatus);

                outcome = "SUCCESS";



            } catch (JSONException e) {

                outcome = "FAILED";

                e.printStackTrace();
            } finally {
                {
                    progressBar.setProgress(progressBar.getProgress() + 1);

                    Log.i("sam note", "DOWNLOADED config =" + outcome);
                    logHistory("DOWNLOADED  config ="+outcome,"MAINTENANCE10");
                    new ConfigCountTask().execute(hostUrl + "/sync_download_MiscCount.aspx?compid="+companyId+"&userid="+userId);

                }
            }
        }
    }
    /**
     * Step 11, the last: compares the server's customer and site counts with the local row counts,
     * stores both sides in default SharedPreferences and ends the refresh by restoring the UI.
     */
    private class ConfigCountTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute() {}
        @Override
        protected String doInBackground(String... urls) {
            return fetchUrl(urls[0]);
        }
        @Override
        protected void onPostExecute(String result) {

            String action = "";
            try {
                JSONArray counts = new JSONArray(result);

                // Sets the activity fields from the first object; the loop below declares locals
                // with the same names, so these fields keep only the first entry.
                type = counts.getJSONObject(0).getString("type");
                count = counts.getJSONObject(0).getString("count");

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = sharedPref.edit();


                int len = counts.length();
                for (int i=0; i < len; i++) {

                    String type = counts.getJSONObject(i).getString("type");
                    String count = counts.getJSONObject(i).getString("count");
                    // Server count "120" against 118 local rows gives up_customers "120",
                    // down_customers "118", diff_customers "2" and diff1_exists "yes"; diff 0
                    // gives "no".
                    if (type.equals("customers")) {
                        int qtyOnDevice = db.queryInt("Select count(*) from customers");

                        editor.putString("up_" + type , count);
                        editor.commit();
                        editor.putString("down_" + type , qtyOnDevice+"");
                        editor.commit();
                        Integer diff =  Integer.parseInt(count) - qtyOnDevice;
                        editor.putString("diff_" + type , diff+"");
                        editor.commit();


                        if (diff == 0)
                            editor.putString("diff1_exists","no");

                        else
                            editor.putString("diff1_exists","yes");
                        editor.commit();


                        action = "CHECKED QTY OF CUSTOMERS diff= " + diff ;
                        db.logHistory(action,"CHECK 5");
                    } else if (type.equals("sites")) {

                        // The same comparison as for customers, against site_addresses, stored
                        // under the sites keys and diff2_exists.
                        int qtyOnDevice = db.queryInt("Select count(*) from site_addresses");

                        editor.putString("up_" + type , count);
                        editor.commit();
                        editor.putString("down_" + type , qtyOnDevice+"");
                        editor.commit();
                        Integer diff =  Integer.parseInt(count) - qtyOnDevice;
                        editor.putString("diff_" + type , diff+"");
                        editor.commit();


                        if (diff == 0)
                            editor.putString("diff2_exists","no");

                        else
                            editor.putString("diff2_exists","yes");
                        editor.commit();


                        action = "CHECKED QTY OF SITES diff= " + diff ;
                        db.logHistory(action,"CHECK 5");

                    }
                    else if (type.equals("instructions")) {
                        // An instructions entry with count "T" sets showmileage to 'T' on the
                        // newest config row that step 10 just wrote.
                        if (count.equals("T")) {
                            db.execSqlStatement(" update config_parameters set showmileage = 'T' where id = (select max(id) from config_parameters)");
                        }
                    }

                    // Cleared after every entry, so the final action text describes only the
                    // overall result.
                    action = "";
                }

                action = " Success " + len;
            } catch (JSONException e) {
                action =" FAILED ";
                e.printStackTrace();
            } finally {
                {
                    progressBar.setProgress(progressBar.getProgress() + 1);

                    Log.i("sam note", "DOWNLOADED site addresses =" + action);
                    logHistory("DOWNLOADED  site addresses =" + action,"MAINTENANCE11");
                    // Ends the chain: hides the progress views, brings the action bar back and
                    // confirms the update, even when this step failed.
                    progressLayout.setVisibility(View.GONE);
                    statusMessage.setVisibility(View.GONE);
                    getSupportActionBar().show();
                    Toast.makeText(getApplicationContext(), "Configuration has been updated", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Uploads the support copy named by backupFileName and deletes the local file afterwards,
     * whether the upload works or not.
     */
    private class DatabaseUploadTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute() {}
        @Override
        protected String doInBackground(String... urls) {

            String filePath = "";
            try {
                filePath=Environment.getExternalStorageDirectory().toString();

                // Rebuilds the path from the external storage root and the folder name that
                // submitDatabase wrote to.
                FileInputStream fstrm = new FileInputStream(Environment.getExternalStorageDirectory().toString() + "/BraneRio/"+backupFileName );

                // The upload URL comes from hostUrl, and companyId and the file name go along with
                // the file.
                HttpFileUpload hfu = new HttpFileUpload( hostUrl + "/fileup.aspx", companyId,backupFileName);
                Log.d("database comp",companyId);
                Log.d("database database",backupFileName);
                hfu.uploadFile(fstrm);
                filePath=Environment.getExternalStorageDirectory().toString() + "/BraneRio/"+backupFileName ;
            } catch (Exception e) {

                e.toString();
                // On any failure the local copy is deleted, and null tells onPostExecute to report
                // the failure.
                new File(Environment.getExternalStorageDirectory().toString() + "/BraneRio/"+backupFileName ).delete();
                return null;
            }
            return filePath;

        }
        @Override
        protected void onPostExecute(String result) {

            // null means the worker caught an exception; any other value is the path of the
            // uploaded file.
            if (result == null) {
                Toast.makeText(getApplicationContext(), "Database Submission Failed!", Toast.LENGTH_SHORT).show();
                return;
            }
            File file = new File(result);
            // The copy has already been sent, so it is removed from external storage.
            file.delete();
            Toast.makeText(getApplicationContext(), "Database Successfully Submitted!", Toast.LENGTH_SHORT).show();

        }
    }
}
