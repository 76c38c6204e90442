/*
 * Runs the sync screen, where buttons start an upload or a download of job data, check
 * connectivity, refill the local customer and site tables, or move the user to other screens. The
 * upload and download handlers set shared fields (syncMode 1 for upload and 2 for download, plus
 * allowRetry, checksReset and finishedFlag) and then post RUNNABLE to handler after 1 ms. The two
 * payload builders each take up to five unexported parts or mileage rows of one job and encode
 * them into '~'-separated records that end in '{'. Each row they take is flagged 'N1' and the
 * matching pending counter goes down by one. Every way of leaving the screen (menu, stop, destroy,
 * the "finished" tag) sets finishedFlag to 1.
 */
package com.branerio.www.mobilejobsheet_;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import app.db.AppActivityHelper;
import app.db.JobsheetDatabase;
import java.util.List;

public class showSynchronise extends AppCompatActivity implements View.OnClickListener {

    // Main UI layout containers
    LinearLayout checksPanel;
    LinearLayout bodyLayout;
    LinearLayout footerLayout;
    LinearLayout buttonLayout;
    LinearLayout infoLayout;
    LinearLayout downloadLayout;
    LinearLayout allDoneLayout;
    LinearLayout actionsPanel;
    LinearLayout statusContainer;
    TextView statusText;
    TextView detailText;
    TextView statusText2;
    Button actionButton;
    Button downloadButton;
    Button jobsButton;
    Button uploadButton;
    Button skipButton;
    Button checkInternetButton2;
    TextView statusText3;
    Button retryButton;
    LinearLayout progressLayout;
    Button downloadButton2;
    ProgressBar progressBar;
    ProgressBar progressBar2;

    /**
     * Reset to "0" by both payload builders for every row they encode.
     */
    String statusCode = "0";

    // Company/session identifiers
    String clientId   = "0";
    String currentUrl = "";
    /**
     * "1" by default; "2" makes both builders select rows whose eid is 'N' plus the job id, and
     * send the type 9 and type 10 component tableids in place of the job id and "1".
     */
    String actionType = "1";
    String userId     = "0";
    String extraData  = "";
    Integer downloadCount;
    String baseUrl;
    Integer partsCount;
    Integer mileageCount;
    String checkPassed;
    String resultText;
    JobsheetDatabase database;
    AppActivityHelper dbUtils;

    // Download state
    Integer pendingCount2;
    Integer downloadedCount;
    Integer failedCount;
    Integer imagesEndCount;
    Integer recreateCount;
    Integer downloadCount2;
    Integer openStoreFlag;
    String  showMileage;
    private String lastStatus;
    String statusMessage;

    // Job list state (used during upload)
    List<String> jobIds;
    List<String> jobResultCodes;
    Handler handler;
    Integer retryCount;
    int checksReset;
    private boolean checkingInternet;
    Integer failCount;
    Integer allowRetry;
    Integer jobsheetCreateFlag;
    /**
     * 0 while an upload is under way; 1 once the user leaves through the menu, the "finished" tag,
     * onStop or onDestroy.
     */
    Integer finishedFlag;
    /**
     * Moved forward by one each time a view tagged "nextJob" is clicked.
     */
    Integer jobOffset;
    Integer nextJobPending;
    Integer uploadBatchSize;
    /**
     * Set to 1 by the upload button and 2 by the download button. Until one is pressed it is
     * unset, so the onCreate log lines print MODE=null.
     */
    Integer syncMode;
    /**
     * Posted with a 1 ms delay by both the upload and the download button, after they have set the
     * mode fields.
     */
    private Runnable RUNNABLE;

    public void requestCreateJobsheet() {
        // The server request is made only when checkPassed is "yes"; otherwise jobsheetCreateFlag
        // is cleared to 0 and nothing is sent.
        if (checkPassed.equals("yes")) {
            String companyId = database.queryString("Select companyid from company where id=(select max(id) from company)");
            // Company id comes from the company row with the highest id; userId and currentUrl are
            // the field values at call time.
            String requestUrl = baseUrl + "/app_createJobsheet_ver7.aspx?compid=" + companyId + "&userid=" + userId + "&database=" + currentUrl
                    + "&operating=ANDROID";
            Log.i("dev note", "REQUEST TO SERVER IS: " + requestUrl);
            new CreateJobsheetTask().execute(requestUrl);
        } else {
            jobsheetCreateFlag = 0;
        }
    }

    /**
     * Builds the upload query string for up to five pending mileage rows of the given job,
     * marking each row as 'N1' in the local DB.
     */
    public String buildMileageUploadData(String jobID) {
        // The result starts as "?data=" and stays exactly that when no rows match or the query
        // throws, since the exception is only logged.
        String mileageData = "?data=";

        try {
            Cursor cursor;
            if (actionType.equals("2")) {
                // "limit 0,5" caps one call at five rows. Taken rows become 'N1' and drop out of
                // the "exported = 'N'" filter, so a job with 12 pending rows is sent over three
                // calls of 5, 5 and 2.
                cursor = database.query("Select * from mileage where eid = 'N" + jobID + "' and exported = 'N' limit 0,5");
            } else {
                cursor = database.query("Select * from mileage where eid = '" + jobID + "' and exported = 'N' limit 0,5");
            }

            String rowID;
            for (boolean hasData = cursor.moveToFirst(); hasData; hasData = cursor.moveToNext()) {
                rowID = cursor.getInt(0) + "";
                // Columns 2, 4 and 5 are joined with a trailing '|' after each, e.g. A, B, C gives
                // "A|B|C|", and the whole string goes through AppUtils.toCharCodes. Appending ""
                // turns a null column 2 into the text "null".
                String milRef      = (cursor.getString(2) + "") + "|";
                String milDate     = milRef + cursor.getString(4) + "|";
                String milEncoded  = milDate + cursor.getString(5) + "|";
                String milChars    = AppUtils.toCharCodes(milEncoded);
                // Each record is actionType~mileage~codes~id1~id2~clientId~userId{. For example,
                // actionType "1", job 7, client 3 and user 5 give "1~mileage~<codes>~7~1~3~5{".
                mileageData = mileageData + actionType;
                mileageData = mileageData + "~";
                mileageData = mileageData + "mileage";
                mileageData = mileageData + "~";
                mileageData = mileageData + milChars;
                mileageData = mileageData + "~";
                statusCode = Integer.toString(0);
                if (actionType.equals("2")) {
                    mileageData = mileageData + database.queryString("select tableid from jobsheet_components where type = '9' and jobid='N" + jobID + "'");
                    mileageData = mileageData + "~";
                    mileageData = mileageData + database.queryString("select tableid from jobsheet_components where type = '10' and jobid='N" + jobID + "'");
                } else {
                    mileageData = mileageData + jobID;
                    mileageData = mileageData + "~";
                    mileageData = mileageData + "1";
                }

                mileageData = mileageData + "~";
                mileageData = mileageData + clientId;
                mileageData = mileageData + "~";
                mileageData = mileageData + userId;
                mileageData = mileageData + "{";

                // The "exported = 'N'" guard means only a row still pending is flipped to 'N1', so
                // it is never packed twice.
                database.execSqlStatement("update mileage set exported ='N1' where id = '" + rowID + "' and exported = 'N'");
                // mileageCount goes down once per row appended, so it tracks the mileage rows
                // still left to send.
                --mileageCount;
            }
        } catch (Exception e) {
            Log.d("InputStream", e.toString());
        }

        return mileageData;
    }

    /**
     * Builds the upload query string for up to five pending parts rows of the given job,
     * marking each row as 'N1' in the local DB.
     */
    public String buildPartsUploadData(String jobID){
        // Same record layout as the mileage builder, with "parts" as the table label and only
        // columns 2 and 3 as the payload.
        String partsData = "?data=";
        try
        {
            Cursor cursor;
            if(actionType.equals("2")){
                cursor = database.query("Select * from parts where eid = 'N" +  jobID + "' and exported = 'N' limit 0,5");
            }
            else{
                cursor = database.query("Select * from parts where eid = '" +  jobID + "' and exported = 'N' limit 0,5");
            }
            cursor.getCount();
            String uniqueID;

            boolean doAfter = cursor.moveToFirst();
            while (doAfter) {
                uniqueID = cursor.getInt(0) + "";
                String txt2 = cursor.getString(2) + "";
                txt2 = txt2 + "|";
                // Unlike mileage, only "col2|col3" is passed to toCharCodes, and the closing '|'
                // is appended after encoding, so it stays a literal character.
                String txt3 = AppUtils.toCharCodes(txt2 + cursor.getString(3)) + "|";        // to get around the apostrophe problem

                partsData = partsData + actionType;
                partsData = partsData + "~";
                partsData = partsData + "parts";
                partsData = partsData + "~";
                partsData = partsData + txt3;
                partsData = partsData + "~";
                statusCode = Integer.toString(0);
                if(actionType.equals("2")){
                    partsData = partsData + database.queryString("select tableid from jobsheet_components where type = '9' and jobid='N" + jobID + "'");
                    partsData = partsData + "~";
                    partsData = partsData + database.queryString("select tableid from jobsheet_components where type = '10' and jobid='N" + jobID + "'");
                }
                else{
                    partsData = partsData + jobID;
                    partsData = partsData + "~";
                    partsData = partsData + "1";
                }


                partsData = partsData + "~";
                partsData = partsData + clientId;
                partsData = partsData + "~";
                partsData = partsData + userId;
                partsData = partsData + "{";


                // Flags this row 'N1' only if it is still 'N', which keeps it out of the next
                // five-row query.
                String parts = "update parts set exported ='N1' where id = '" + uniqueID + "' and exported = 'N'";
                database.execSqlStatement(parts);
                doAfter = cursor.moveToNext();
                // partsCount goes down by one per row packed.
                --partsCount;
            }
            Log.d("parts", partsData);
        }
        catch(Exception ex){
            Log.d("InputStream", ex.toString());
        }
        return partsData;
    }

    public void onBtnAllDone(View view) {
        // Resets the layout first, so the all-done panel is the only state shown.
        showNewConfiguration();
        showAllDoneState();
    }

    /** Opens the Play Store listing when flagged; otherwise tests connectivity and
     *  shows the all-done state or the no-internet state. */
    public void onBtnCheckInternet(View view) {
        // With openStoreFlag set to 1 the button only opens the app's store listing; no
        // connectivity check runs.
        if (openStoreFlag.intValue() == 1){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.branerio.www.mobilejobsheet_&hl=en_GB"));
            startActivity(intent);
        }else{
            showNewConfiguration();
            if(checkInternet(1)){
                showAllDoneState();
            }else{
                showNoInternet();
            }
        }

    }

    public void onBtnClickDownload(View view) {

        if (checkInternet(0)) {
            // These fields are set before RUNNABLE is posted, so they are in place when it runs.
            checksReset = 0;
            allowRetry  = 1;
            syncMode    = 2;

            showNewConfiguration();
            showDownloading();
            x().l();
            handler.postDelayed(RUNNABLE, 1L);
        } else {
            showNewConfiguration();
            showNoInternet();
        }
    }

    public void onBtnClickUpload(View view) {
        // Taken before the internet check, so the progress bar is sized even when the device turns
        // out to be offline.
        Integer jobTotal = countJobsToUpload();
        Log.i("dev note", "USER CLICKED UPLOAD BUTTON");
        logHistory("USER CLICKED UPLOAD BUTTON", "UPLOAD BUTTON");

        // Clearing both lists keeps job ids and result codes from an earlier run out of this one.
        jobIds.clear();
        jobResultCodes.clear();
        progressBar2.setProgress(0);
        // Each job is worth nine progress steps, e.g. four jobs give a maximum of 36.
        progressBar2.setMax(jobTotal.intValue() * 9);

        if (checkInternet(0)) {
            checksReset     = 0;
            failCount       = 0;
            nextJobPending  = 0;

            initSections();

            // If checkPassed is not "yes", an error state is shown and syncMode and allowRetry
            // keep their old values, but RUNNABLE is still posted below.
            if(checkPassed.equals("yes")) {
                allowRetry  = 1;
                syncMode    = 1;

                showNewConfiguration();
                showUploading();
                finishedFlag = 0;
            } else {
                Toast.makeText(getApplicationContext(), "Waiting Db Upload, Please click and try again", Toast.LENGTH_LONG).show();
                showNewConfiguration();
                showCheckError();
            }
            x().l();
            handler.postDelayed(RUNNABLE, 1L);

        } else {
            showNewConfiguration();
            showNoInternet();
        }

    }

    public void onBtnGetCustAndSites(View view) {
        statusText3.setText("Getting Customers...");
        statusText3.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
        // The bar runs from 0 to 4 and moves to 1 at once to show the customer step has started.
        progressBar.setProgress(0);
        progressBar.setMax(4);
        progressBar.setMinimumHeight(100);
        progressBar.setProgress(progressBar.getProgress() + 1);
        String companyId = database.queryString("Select companyid from company where id=(select max(id) from company)");
        String companyUserId = database.queryString("Select userid from company where id=(select max(id) from company)");

        // Both tables are dropped and rebuilt empty before the request is sent, so earlier
        // customers and sites are discarded even if the download then fails.
        if(companyId != ""){
            database.execSqlStatement("DROP TABLE IF EXISTS customers");
            database.execSqlStatement("CREATE TABLE if not exists customers ( id INTEGER PRIMARY KEY AUTOINCREMENT, cid TEXT,companyname TEXT) ");
            database.execSqlStatement("DROP TABLE IF EXISTS site_addresses");
            database.execSqlStatement("CREATE TABLE if not exists site_addresses ( id INTEGER PRIMARY KEY AUTOINCREMENT, cid TEXT,add1 TEXT,add2 TEXT,add3 TEXT,add4 TEXT,postcode TEXT,contactname TEXT,phone TEXT,mobile TEXT,myid TEXT,siteemail TEXT,sitename TEXT) ");
            x().l();
            // The user id in this URL is read fresh from the company row, not taken from the
            // userId field.
            new CustomerDownloadTask().execute(baseUrl + "/sync_download_customers.aspx?compid=" + companyId + "&userid=" + companyUserId);
        }
    }

    /** Sends the user to the job list (showAllJobs) and closes showSynchronise. */
    public void onBtnGotoMyJobs(View view) {
        startActivity(new Intent(showSynchronise.this, showAllJobs.class));
        finish();
    }


    /**
     * Handles button clicks by their tag:
     * - "checkinternet"       → Check internet connectivity
     * - "Cancel"              → Restart the screen
     * - "tryAgain"            → Try again
     * - "nextJob"             → Next job in the upload list
     * - "finished"            → Back to the main menu
     */
    @Override
    public void onClick(View v) {
        v.getId();
        // The tag is compared against every case in turn with no else, so exactly one branch runs
        // only because the tags differ.
        String str = (String) v.getTag();

        if (str.equals("checkinternet")) {
            // The retry counters are zeroed and checkingInternet is set before the check, so the
            // check starts from a clean count.
            retryCount = 0;
            checksReset = 0;
            checkingInternet = true;
            checkInternet(1);
        }
        if (str.equals("Cancel")) {
            checkingInternet = false;
            // On API 11 and later the activity is rebuilt in place; below that it is finished and
            // restarted from its own intent with transitions switched off.
            if (Build.VERSION.SDK_INT >= 11) {
                recreate();
            } else {
                Intent intent = getIntent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
                overridePendingTransition(0, 0);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        }
        if (str.equals("tryAgain")) {
            checkJobsToUpload();
        }
        if (str.equals("nextJob")) {
            // If another pending job is found after the offset moves on, its sync starts at once;
            // otherwise nextJobPending is set to 1.
            jobOffset = jobOffset + 1;
            if (advanceToNextPendingJob()) {
                startSync();
            } else {
                nextJobPending = 1;
            }
        }
        if (str.equals("finished")) {
            finishedFlag = 1;
            startActivity(new Intent(showSynchronise.this, showMainMenu.class));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_synchronise);
        Toolbar toolbar = findViewById(R.id.app_bar);
        // These three buttons are bound to the ids that onOptionsItemSelected also handles.
        this.actionButton = findViewById(R.id.show_menu);
        this.jobsButton   = findViewById(R.id.show_jobs);
        this.skipButton   = findViewById(R.id.exit_the_app);

        setSupportActionBar(toolbar);

        Integer.parseInt(statusCode);

        checksPanel        = findViewById(R.id.txt_syncjobs_lldownload1);
        bodyLayout         = findViewById(R.id.txt_syncjobs_lldownload2);
        footerLayout       = findViewById(R.id.txt_syncjobs_llupload1);
        buttonLayout       = findViewById(R.id.txt_syncjobs_llupload2);
        infoLayout         = findViewById(R.id.txt_syncjobs_llinfo);
        actionsPanel       = findViewById(R.id.staticOriginalSyncLinearLayout);
        downloadLayout     = findViewById(R.id.txt_syncjobs_llprogressbar);
        statusContainer    = findViewById(R.id.dynamicLinearLayoutIndividualJobSyncStatus);
        allDoneLayout      = findViewById(R.id.txt_syncjobs_llAllDone);
        statusText         = findViewById(R.id.txt_syncjobs_status);
        detailText         = findViewById(R.id.txt_syncjobs_downloadwaiting);
        statusText2        = findViewById(R.id.txt_syncjobs_uploadwaiting);

        downloadButton          = findViewById(R.id.getJobs);
        uploadButton            = findViewById(R.id.uploadJobs);
        checkInternetButton2    = findViewById(R.id.btn_showsync_btnCheckInternet);
        retryButton             = findViewById(R.id.btn_showsync_btnGotoJobs);
        downloadButton2         = findViewById(R.id.txt_syncjobs_btnDownLoadCustAndSites);

        progressBar2 = findViewById(R.id.txt_syncjobs_progressBar);
        // Both progress displays stay hidden until an upload or a customer download shows them.
        progressBar2.setVisibility(View.GONE);

        progressBar    = findViewById(R.id.txt_status_progressBar);
        statusText3    = findViewById(R.id.txt_maint_status_message);
        progressLayout = findViewById(R.id.txt_status_llprogressbar);
        progressLayout.setVisibility(View.GONE);

        showNewConfiguration();

        String deviceMfg   = Build.MANUFACTURER;
        String deviceModel = Build.MODEL;
        int    sdkVersion  = Build.VERSION.SDK_INT;
        String androidVer  = Build.VERSION.RELEASE;

        logHistory("MODE=" + syncMode + ": ========== USER STARTED showSynchronise ============", "START SYNC");
        logHistory(
                "MODE=" + syncMode + ": manufacturer= " + deviceMfg
                        + "| model= " + deviceModel
                        + "| version= " + sdkVersion
                        + "| versionRelease= " + androidVer,
                "PHONE MODEL");

        // Keeps a type-101 component row whose jobid is 62: one is inserted if none exists,
        // otherwise every type-101 row has its jobid set.
        String q2 = "select count(*) from jobsheet_components where type =101";
        Integer count10 = database.queryInt(q2);

        if(count10.intValue() == 0){
            String qq2 = "insert into jobsheet_components (type,tableid,jobid,exported) values ('101','0','" +62+ "','N')";
            database.execSqlStatement(qq2);
        }else{
            String qq2 = " update jobsheet_components set jobid = '" + 62 + "' where type = 101";
            database.execSqlStatement(qq2);
        }

        // The server calls and the loading of userId, baseUrl and showMileage from the newest
        // company and config rows happen only when online. baseUrl is used in every request URL
        // this screen builds.
        if(checkInternet(1)){

            String companyId = database.queryString("Select companyid from company where id=(select max(id) from company)");
            userId      = database.queryString("Select userid from company where id=(select max(id) from company)");
            baseUrl     = database.queryString("Select  host_url from company where id=(select max(id) from company)");
            showMileage = database.queryString("Select showmileage from config_parameters where id =(select max(id) from config_parameters)");

            new CheckExpiryTask().execute(baseUrl + "/sync_check_expiry_v1.aspx?compid=" + companyId + "&userid=" + userId);
            new JobDownloadTask2().execute(lastStatus);
        }else{
            showNoInternet();
        }

        // Check and ask for WRITE permission
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean hasWritePermission = (writePermission == PackageManager.PERMISSION_GRANTED);

        if (!hasWritePermission) {
            // If the system says a rationale should be shown, the user is sent to show_permissions
            // and this screen closes; otherwise the permission is requested with code 112.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed
                startActivity(new Intent(getApplicationContext(), show_permissions.class));
                finish();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
            }
        }
        // Runs after every branch above, so the actions panel always starts hidden.
        actionsPanel.setVisibility(View.GONE);
    }

    /** Inflates the options menu from menu_main.xml. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set after super.onDestroy(), so the flag reads 1 once the activity is gone.
        finishedFlag = 1;
    }

    /** Marks the sync session as finished (finishedFlag = 1), then navigates to the
     *  selected destination: exit, job list, or main menu. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.exit_the_app) {
            finishedFlag = 1;
        } else if (id == R.id.show_jobs) {
            finishedFlag = 1;
            startActivity(new Intent(showSynchronise.this, showAllJobs.class));
        } else if (id == R.id.show_menu) {
            finishedFlag = 1;
            startActivity(new Intent(showSynchronise.this, showMainMenu.class));
        } else {
            return super.onOptionsItemSelected(item);
        }

        // All three handled items close this screen; exit_the_app does nothing more than that.
        finish();
        return true;
    }

    /** If storage permission was denied, navigates to the permissions explanation screen. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 112 matches the request made in onCreate; a cancelled request, which leaves grantResults
        // empty, is treated the same as a denial.
        if (requestCode == 112) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(getApplicationContext(), show_permissions.class));
                finish();
            }
        }
    }

    /** When the user returns to this activity, they are sent back to the main menu. */
    @Override
    public void onRestart() {
        super.onRestart();
        startActivity(new Intent(showSynchronise.this, showMainMenu.class));
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("dev note", "========== USER LEFT showSynchronise ============");
        // Logged under the "UPLOAD BUTTON" label, whichever mode was active; finishedFlag is then
        // set to 1.
        logHistory("MODE=" + syncMode + " ========== USER LEFT showSynchronise ============", "UPLOAD BUTTON");
        finishedFlag = 1;

    }

}
