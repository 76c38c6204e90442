/*
 * Drives a synchronise screen that redraws its status once a second and starts a job download once
 * the connection is judged usable. updateConnectionStatus rebuilds statusContainer from
 * connectionResult and connectionState on every tick. It reads and updates the shared counters
 * (retryCount, elapsedSeconds, allowRetry, syncStep, finishedFlag) and re-posts pollRunnable
 * through handler until finishedFlag becomes 1, when the counters are reset.
 * markRecordsNotExported sets exported = 'N' on one job's component, mileage, parts, notes, answer
 * and timesheet rows through the database helper.
 */
package com.branerio.www.mobilejobsheet_;
import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import app.db.AppActivityHelper;
import app.db.HttpFileUpload;
import app.db.JobRecord;
import app.db.JobsheetDatabase;
import app.db.NetworkUtils;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns the polling state below and acts as the click listener for every button it
 * creates; each button's tag tells the clicks apart.
 */
/**
 * The activity is its own click listener, so button clicks are handled on this class.
 */
/**
 * Activity that is also its own click listener; its fields keep their values between calls to
 * uploadJobs, so identifiers from one upload stay in place until the next cursor row overwrites
 * them.
 */
public class showSynchronise extends AppCompatActivity implements View.OnClickListener {
    /**
     * Parent of every view this page builds; it is emptied at the start of each pass, so nothing
     * added here survives to the next tick.
     */
    /* LinearLayout Declarations */
    LinearLayout      statusContainer;
    /* Button Attributes */
    Button            menuButton;
    ProgressBar       progressBar;
    /* Jobsheet database */
    //database
	/**
	 * Every task's onPostExecute reads and writes through this on the UI thread, so it must be set
	 * before any task is started.
	 */
    JobsheetDatabase  database;
    String            repairCategory;
    /**
     * connectionState ends up as "OK", "SL" or "VS" from the speed test's elapsed time; jobEid is
     * the key RiskSignatureUploadTask uses to look up a job.
     */
    String            connectionState;
    /**
     * pollRunnable is posted on this handler at the end of each pass that leaves finishedFlag at
     * 0.
     */
    /**
     * Posts pollRunnable; the speed-test task schedules it with a 1 ms delay once it finishes,
     * whether or not the test succeeded.
     */
    Handler           handler;
    /**
     * Written only by checkInternet, and only inside its non-empty-description branch; otherwise
     * it keeps its earlier value.
     */
    String            connectionResult;
    /**
     * Counts passes spent in the "VS" or "CH" state; reaching 10 forces the slow-connection
     * outcome and stops polling.
     */
    /**
     * Counts ticks spent in state "VS" or "CH"; at 10 the state is forced to "VS" and polling
     * stops.
     */
    Integer           retryCount;
    /**
     * Incremented once per pass, which is about once per second given the 1000 ms repost, so it
     * serves as the timeout clock for the 10/20/40/60 thresholds.
     */
    /**
     * Counts poll ticks, roughly one per second given the 1000 ms re-post; above 60 the screen
     * stops polling.
     */
    int               elapsedSeconds;
    /**
     * Cleared on every path that sets finishedFlag to 1.
     */
    /**
     * While true, SpeedTestTask keeps retrying its request; when false at the start, the task
     * makes no request at all and reports failure.
     */
    private boolean   checkingInternet;
    /**
     * Gates the download so a single JobDownloadTask is launched per attempt; it is cleared to 0
     * right after launching.
     */
    Integer           allowRetry;
    String            currentEid;
    /**
     * Posted with a 1 ms delay by both the upload and the download button, after they have set the
     * mode fields.
     */
    private Runnable  pollRunnable;

    /**
     * Per-pass counters rebuilt from stepStatus in the checklist loop; together they decide
     * whether all ten steps are done and whether any failed.
     */
    Integer itemsFailed;
    Integer itemsInProgress;
    Integer itemsSynced;
    // Download state
    Integer jobUploadReplies;
    String expiry;
    AppActivityHelper dbUtils;
    // Job list state (used during upload)
    /**
     * Parallel to jobResultCodes: entry j of each describes the same job row in mileage mode "T".
     */
    List<String> jobIds;
    List<String> jobResultCodes;
    private String speedTestUrl;
    String speedTestResult;
    LinearLayout downloadLayout;
    /**
     * Parallel lists read at indexes 0 to 9 in the checklist, so both must hold at least ten
     * entries; stepStatus values "L", "S" and "F" pick the colour, the suffix and the icon.
     */
    List<String> itemLabels;
    String currentUrl = "";
    LinearLayout allDoneLayout;
    /**
     * connectionSpeed holds the measured kb/sec rounded to two decimals; serverVersion is compared
     * with the app's own version in showReadyState and must be non-null there.
     */
    Double connectionSpeed;
    Button checkInternetButton;

    /** TextView Declarations */
	TextView uploadStatusText;
	ProgressBar uploadProgressBar;
    /**
     * Recomputed on every tick: 0 means post another tick, 1 means stop and reset the counters.
     */
    /**
     * At 0 the status button is shown in a panel with a spinner; at 1, in state "OK" or "SL", a
     * "finished" button is added.
     */
    /**
     * Chooses the page: 2 and 3–6 hand off to other builders, and every other value is handled in
     * this method.
     */
    /**
     * 0 keeps the one-second repost going; 1 ends it and resets elapsedSeconds and retryCount.
     */
    /**
     * 1 means no further job is queued, so finished messages and "CLICK TO CONTINUE" buttons
     * replace the progress controls.
     */
    /**
     * Only read here, as the MODE= prefix of log lines.
     */
    /**
     * 0 while an upload is under way; 1 once the user leaves through the menu, the "finished" tag,
     * onStop or onDestroy.
     */
    /**
     * Set to 1 by the upload button and 2 by the download button. Until one is pressed it is
     * 0, so the onCreate log lines print MODE=0.
     */
    /**
     * Boxed counters shared between the tasks and the show* methods; a comparison such as
     * downloadCount > 0 unboxes them, so each must be assigned before it is read or a
     * NullPointerException is thrown.
     */
    /**
     * CountCheckTask's completion always sets finishedFlag to 1 and allowRetry to 0.
     */
	/**
	 * syncStep becomes 1 only after a job download parses without a JSONException. syncMode is set
	 * to 4 when a version check starts.
	 */
	/**
	 * Boxed counters and flags shared between the sync methods and the upload tasks; a boxed field
	 * that is never assigned would throw on unboxing.
	 */
	Integer syncStep, finishedFlag, syncMode, failCount,
			riskSigFileCount, checksReset, checksumCount, nextJobPending, imagesToValidate,
			errorCount, emailedCount, riskSigsOk;
	AppActivityHelper activityHelper;
    /**
     * Starts as "0" and is replaced by the company row's userid when a download is started.
     */
    /**
     * "T" selects the per-job list and the requestCreateJobsheet upload; any other value
     * selects the ten-step checklist and the job-by-job upload.
     */
    /* Declare Stand Alone \ Internet Variables */
    /**
     * Stays empty until backupDatabase builds the name; that method's log line then reads it back.
     */
    /**
     * Full path of the latest copy: the BraneRio folder plus backupFileName.
     */
    /**
     * "N" for a row whose column 30 is "N", otherwise "O"; it later selects the jobType sent to
     * the jobsheet-creation request.
     */
    /**
     * Reset to "0" by both payload builders for every row they encode.
     */
    /**
     * Prefix for the risk-signature upload endpoint built in RiskSignatureUploadTask.
     */
	/**
	 * The upload tasks read jobEid when their response arrives, so log lines name whatever value
	 * it holds at that moment.
	 */
	/**
	 * statusCode starts at "0" and is used as the jobid when syncRiskSignatures looks up its
	 * checksum table id.
	 */
	String backupFileName = "",
			backupPath, statusCode = "0", lastError2 = "",
			baseUrl,
			currentJobNo, jobEid = "", syncEid = "", userId = "0", showMileage,
			checkPassed, isNewJob, companyId;
	/**
	 * Keeps its last value (0.0 at the start) if the version reply fails to parse, and the log
	 * line in CurrentVersionTask prints that value.
	 */
	Double serverVersion;
	private ProgressDialog progressDialog;

    /* Creates today's calendar */
    Calendar calendar = Calendar.getInstance();
    LinearLayout buttonLayout;
    LinearLayout footerLayout;

    LinearLayout mainLayout;
    TextView titleText;
    TextView logText;
    Button syncButton;
    TextView statusText;
    Button backButton;
    Button gotoJobsButton;
    /**
     * Start at "0" or "" and are overwritten from the job row; uploadJobs never resets them, so
     * after an earlier call they hold that job's values.
     */
    String jobNumber = "0";
    String jobCompanyId = "0";
    String sqlFunction = "";
    /**
     * "1" by default; "2" makes both builders select rows whose eid is 'N' plus the job id, and
     * send the type 9 and type 10 component tableids in place of the job id and "1".
     */
    /**
     * "0" when jobExists rejects the job number, "1" when it accepts it, and "2" for a row flagged
     * as new; the value picks the parameter layout and whether queries use the 'N'-prefixed eid.
     */
    String actionType = "1";
    String partsParams = "";
    String mileageParams = "";
    String sigId = "";
    String newJobFlag = "";
    Integer jobNumberValue;
    Integer partsCount;
    Integer mileageCount;
    /**
     * Compared with "yes" straight after the risk checksum is started; it starts as "yes" and
     * nothing writes it.
     */
    String riskCheckResult;
    String partsResult;
    String mileageResult;
    String imagesResult;
    String signaturesResult;
    String jobsheetResult;
    Integer uploadedCount;
    Integer jobsToUpload;
    Integer imagesStartCount;
    Integer totalSteps;
    Integer currentStep;
    String lastResponse;
    List<String> stepNames;
    List<String> stepMessages;
    Integer riskSigsSent;

    // Main UI layout containers
    LinearLayout checksPanel;
    LinearLayout bodyLayout;
    LinearLayout infoLayout;
    TextView detailText;
    Button downloadButton;
    Button jobsButton;
    Button uploadButton;
    Button exitButton;
    TextView custSitesText;
    LinearLayout progressLayout;
    Button custSitesButton;
    // Company/session identifiers
    String clientId   = "0";
    String extraData  = "";
    String resultText;
    Integer imagesEndCount;
    Integer riskStartCount;
    Integer riskEndCount;
    Integer openStoreFlag;
    Integer jobsheetCreateFlag;
    /**
     * Moved forward by one each time a view tagged "nextJob" is clicked.
     */
    Integer jobOffset;
    Integer uploadBatchSize;

    Integer resultCode;

    String lastJobId;
    Integer checkCount;
    int imageCounter;

    LinearLayout actionLayout,actionsPanel;
    Integer syncCounter;

	String lastResult;

	/**
	 * The upload tasks count partsPages and mileagePages down, one per matching response, so the
	 * pages and expected totals must be set before those tasks start; a null Integer would throw
	 * when unboxed.
	 */
	Integer downloadCount, jobCount, componentCount, testCount, pendingCount, partsPages, partsExpected, mileagePages,
	mileageExpected;
    /**
     * data and count are overwritten by each task with values from the first element of the
     * server's array.
     */
	/**
	 * data and count hold fields of the first element of whichever reply was parsed last. A later
	 * task overwrites them, so they are not tied to one download.
	 */
	String data, count, statusMessage;
	/**
	 * stepStatus is indexed 0 to 9 and every report method writes all ten slots, so it must hold
	 * at least ten entries. jobIds and jobResultCodes are always appended in pairs, so the same
	 * index in both gives a message and its code.
	 */
    /** Variables for the sync process */
    /**
     * Holds "S" or "F" codes at fixed positions: uploadJobs writes indices 0, 1, 2, 3, 4, 5, 6, 8
     * and 9, so the list must already have at least ten entries or set throws.
     */
    /**
     * Indexed 0 to 9, one slot per sync check, each holding "S" or "F".
     */
	/**
	 * The parts upload writes its result into stepStatus index 3, as "S" or "F", so the list must
	 * already hold at least four entries.
	 */
	List<String> stepStatus, stepDetails;

    String lastRecord;
    String lastError;
    String notesResult;
    String companyCode;
    String lastSignature;
    Integer jobsToUploadTotal, completedCount;

    /**
     * When useCurrentEid is "N", the key is prefixed with "N" before matching, so eid "123"
     * targets rows keyed "N123"; any other value matches eid unchanged. Both branches run the same
     * six updates, and components of type 8 are left as they are.
     */
    private void markRecordsNotExported(String useCurrentEid, String eid) {

        String sql;
        String quotedEid;
        if (useCurrentEid.equals("N")) {

            // sqlEscapeString wraps the value in single quotes and doubles any quotes inside it,
            // so it is concatenated as a SQL string literal.
            quotedEid = DatabaseUtils.sqlEscapeString("N" + eid);
            sql = "update jobsheet_components set exported = 'N' where jobid = " + quotedEid + " and type != 8";
            database.execSqlStatement(sql);
            sql = "update mileage set exported = 'N' where eid = " + quotedEid;
            database.execSqlStatement(sql);
            sql = "update parts set exported = 'N' where eid = " + quotedEid;
            database.execSqlStatement(sql);
            sql = "update notes set exported = 'N' where eid = " + quotedEid;
            database.execSqlStatement(sql);
            sql = "update ref_answers set exported = 'N' where jobid = " + quotedEid;
            database.execSqlStatement(sql);
            sql = "update timesheets set exported = 'N' where eid = " + quotedEid;
            database.execSqlStatement(sql);

        } else {

            quotedEid = DatabaseUtils.sqlEscapeString(eid);
            sql = "update jobsheet_components set exported = 'N' where jobid = " + quotedEid + " and type != 8";
            database.execSqlStatement(sql);
            sql = "update mileage set exported = 'N' where eid = " + quotedEid;
            database.execSqlStatement(sql);
            sql = "update parts set exported = 'N' where eid = " + quotedEid;
            database.execSqlStatement(sql);
            sql = "update notes set exported = 'N' where eid = " + quotedEid;
            database.execSqlStatement(sql);
            sql = "update ref_answers set exported = 'N' where jobid = " + quotedEid;
            database.execSqlStatement(sql);
            sql = "update timesheets set exported = 'N' where eid = " + quotedEid;
            database.execSqlStatement(sql);

        }
    }


    /**
     * Called once per tick; it clears and rebuilds the whole status view, so nothing added on a
     * previous tick survives into the next one.
     */
    private void updateConnectionStatus() {

        int width  = 0;
        int height = 0;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        // getRealSize includes system decoration areas; the NoSuchMethodError fallback uses
        // getSize where getRealSize is unavailable.
        try {
            display.getRealSize(size); // or getSize(size)
        }
        catch (NoSuchMethodError err) {
            display.getSize(size);
        }
        width  = size.x;
        height = size.y;

        LinearLayout.LayoutParams buttonPanelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        buttonPanelParams.setMargins(5, 0, 5, 20);

        statusContainer.removeAllViews();
        statusContainer.invalidate();
        // Reset on every tick so that only this tick's conditions decide whether polling
        // continues.
        finishedFlag    = 0;
        String message  = "";

        // Checked before the button is built, so the tenth retry shows the enabled "too slow"
        // button instead of another countdown.
        if (retryCount >= 10) {
            connectionState = "VS";
            checkingInternet = false;
            finishedFlag = 1;
        }

        Button b = new Button(this);

        if (connectionResult.equals("OK")) {

            // Show Checking Message for a Few Seconds
            if (connectionState.equals("CH")) {
                b.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
                b.setTextColor(Color.parseColor("#000000"));
                b.setEnabled(false);
                // Countdown example: retryCount 3 displays "(7)".
                message = "Please wait: you have an internet connection, but we are checking the speed (" + (10 - retryCount) + ")";
            }

            if (connectionState.equals("VS")) {
                b.setBackgroundColor(ContextCompat.getColor(this, R.color.errorBackgroundColour));
                b.setTextColor(Color.parseColor("#FFFFFF"));
                b.setEnabled(true);
                message = "Your connection speed is too slow to synchronise - click to test again";
            }

            if (connectionState.equals("SL")) {
                b.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                b.setTextColor(Color.parseColor("#000000"));
                b.setEnabled(false);
                message = "[Slow!] Synchronising '" + currentEid + "' (Duration = " + elapsedSeconds + ")";
            }

            if (connectionState.equals("OK")) {
                b.setBackgroundColor(ContextCompat.getColor(this, R.color.gridAltColour));
                b.setTextColor(Color.parseColor("#000000"));
                b.setEnabled(false);
                message = "[OK} DOWNLOADING JOBS (Duration = " + elapsedSeconds + ")";
            }

        } else {

            // Show No Internet message here!
            connectionState = "VS";
            // Any connectionResult other than "OK" forces "VS" and ends polling on this tick.
            b.setBackgroundColor(ContextCompat.getColor(this, R.color.errorBackgroundColour));
            b.setTextColor(Color.parseColor("#FFFFFF"));
            finishedFlag = 1;
            message = "NO INTERNET CONNECTION";

        }

        b.setText(message);
        b.setLayoutParams(buttonPanelParams);
        b.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        // The tag lets the shared onClick tell this button apart from the "finished" button.
        b.setTag("checkinternet");
        b.setOnClickListener(this);

        if (connectionState.equals("CH") || syncStep == 0) {

            LinearLayout imagePanel = new LinearLayout(this);
            LinearLayout.LayoutParams imagePanelParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // Rounds the width down to a multiple of 3; for example 1081 gives 1080, and the
            // spinner below gets a third of the width, 360.
            imagePanelParams.width = (width / 3) * 3;
            imagePanel.setLayoutParams(imagePanelParams);
            imagePanel.setOrientation(LinearLayout.VERTICAL);
            imagePanel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            imagePanel.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            imagePanel.setPadding(0, 0, 0, 5);
            statusContainer.addView(imagePanel);

            imagePanel.addView(b);

            ProgressBar mSpinner = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
            mSpinner.setIndeterminate(true);
            mSpinner.setVisibility(ProgressBar.VISIBLE);
            int spinnerWidth = (width / 3) * 1;
            RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(spinnerWidth, spinnerWidth);

            spinnerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            imagePanel.addView(mSpinner, spinnerParams);

        } else {
            statusContainer.addView(b);
        }

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(ContextCompat.getColor(this, R.color.darkLightGrey));
        gd.setCornerRadius(20);
        gd.setStroke(2,Color.BLACK);

        if (connectionState.equals("OK") || connectionState.equals("SL")) {

            // The download starts only once elapsedSeconds exceeds 1 (checked before this tick's
            // increment) and only while allowRetry is still 1.
            if (elapsedSeconds > 1 && allowRetry == 1) {

                // Start job download

                String compid = database.queryString("Select companyid from company where id=(select max(id) from company)");
                // All three company values come from the row with the highest id.
                String user = database.queryString("Select userid from company where id=(select max(id) from company)");
                baseUrl = database.queryString("Select  host_url from company where id=(select max(id) from company)");
                userId = user;
                String webPage;

                // Example: compid "5" and user "7" give baseUrl +
                // "/sync_download_ver1.aspx?compid=5&userid=7".
                webPage = baseUrl + "/sync_download_ver1.aspx?compid=" + compid + "&userid=" + user;
                new JobDownloadTask().execute(webPage);

                // Cleared so that later ticks in state "OK" or "SL" do not launch a second
                // download.
                allowRetry = 0;

            }

            if (syncStep == 1){
                Button finished = new Button(this);
                finished.setText("JOBS DOWNLOADED - Click to Continue");
                finished.setTag("finished");
                // Sized to the screen: 50 px narrower than the width and a bit over a twentieth of
                // the height (height / 18).
                RelativeLayout.LayoutParams fp = new RelativeLayout.LayoutParams(width - 50, height / 18);
                fp.setMargins(5, 50, 0, 5);
                fp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                finished.setOnClickListener(this);
                finished.setTextColor(Color.WHITE);
                finished.setBackground(gd);
                statusContainer.addView(finished, fp);
                // Stops polling once the finished button is shown.
                finishedFlag = 1;

            }

        }

        // Only the checking and too-slow states use up retries, so an ongoing "OK" or "SL" sync
        // never hits the 10-retry limit.
        if (connectionState.equals("VS") || connectionState.equals("CH")) {
            retryCount++;
        }

        elapsedSeconds++;

        // A hard cap of 60 ticks ends polling whatever the state.
        if (elapsedSeconds > 60) {
            checkingInternet = false;
            showNewConfiguration();
            showReadyState();
            finishedFlag = 1;
        }

        // Posting pollRunnable again drives the next call. Otherwise the counters are zeroed so
        // that a later check, for example after a click, starts from scratch.
        if (finishedFlag == 0) {
            handler.postDelayed(pollRunnable, 1000);
        } else {
            elapsedSeconds = 0;
            retryCount = 0;
        }

    }


/*
 * Builds the synchronise status page by clearing a shared container and filling it with new views
 * each time it runs, then reposting itself through a Handler every second until a finish flag is
 * set. The connection and speed state picks the top status button. Mileage mode "T" then shows one
 * row per fetched job id with a tick or a cross and a timeout message while no ids have arrived.
 * Any other mode shows a fixed ten-step checklist whose counts decide whether to offer Try Again /
 * Next Job, advance to the next job or finish. The upload itself is started once, on the first
 * pass where allowRetry is 1.
 */

    /**
     * Redraws the whole status page for the current state, reads and updates the shared counters,
     * and decides whether to schedule another pass.
     */
    protected void updateStatusPage() {
    
        // An expiry of "0" sends the user to the showSplash activity and finishes this one.
        if (expiry.equals("0")) {
            Intent showGateway = new Intent(this, com.branerio.www.mobilejobsheet_.showSplash.class);
            startActivity(showGateway);
            finish();
        }

        // Modes 2 and 3–6 are drawn by other methods. In those branches this method schedules
        // nothing, so any polling there is left to those methods.
        if (syncMode == 2) {
            updateConnectionStatus();
        }
        else if (syncMode == 3 || syncMode == 4 || syncMode == 5 || syncMode == 6) {
            updateCheckStatusPage();
        }
        else {

            // getRealSize includes system bars. On platforms without that method the
            // NoSuchMethodError falls back to getSize, so width and height are always filled
            // before the layout maths below.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            try {
                display.getRealSize(size);
            } catch (NoSuchMethodError err) {
                display.getSize(size);
            }
            int width = size.x;
            int height = size.y;
            //clear away frame
            statusContainer.removeAllViews();
            statusContainer.invalidate();

            // Zeroed so the checklist loop counts only this pass's statuses; stale totals would
            // wrongly trigger the ten-of-ten checks further down.
            itemsSynced = 0;
            itemsFailed = 0;
            itemsInProgress = 0;

            LinearLayout.LayoutParams layoutRowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            // Same params object is reused for the status button and, in the failure case, for the
            // explanatory text bar.
            layoutRowParams.setMargins(0, 5, 0, 5);

            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            buttonParams.setMargins(5, 0, 5, 20);

            Button button;
            button = new Button(this);

            String comment = "";
            //pretend the connection is slow if the polling has gone on for long enough
            if(retryCount >= 10) {
                connectionState = "VS";
                checkingInternet = false;
                finishedFlag = 1;
            }

            // Any connectionResult other than "OK" goes to the no-internet branch, whatever
            // connectionState holds.
            if (connectionResult.equals("OK")) {
                // Once nextJobPending is 1 the finished text wins over every speed state.
                if (nextJobPending == 1) {
                    button.setBackgroundColor(ContextCompat.getColor(this, R.color.gridAltColour));
                    button.setTextColor(Color.parseColor("#000000"));
                    button.setEnabled(false);//stop button being changed
                    comment = "UPLOADING HAS FINISHED";
                } else {
                    // These are separate ifs, not else-if. If connectionState matches none of
                    // "CH", "VS", "SL" or "OK", comment stays empty and the button keeps its
                    // default look.
                    if (connectionState.equals("CH")) { //still checking the speed
                        button.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
                        button.setTextColor(Color.parseColor("#000000"));
                        button.setEnabled(false);//stop button being changed
                        // Countdown shows the passes left before the forced "VS" at retryCount 10,
                        // e.g. retryCount 3 displays "(7)".
                        comment = "Please wait: you have an internet connection, but we are checking the speed (" + (10 - retryCount) + ")";
                    }
                    if (connectionState.equals("VS")) { //slow connection
                        button.setBackgroundColor(ContextCompat.getColor(this, R.color.errorBackgroundColour));
                        button.setTextColor(Color.parseColor("#FFFFFF"));
                        // The only state that turns the button on explicitly; clicking it reaches
                        // onClick with the "checkinternet" tag.
                        button.setEnabled(true);
                        comment = "Your connection speed is too slow to synchronise - click to test again";
                    }
                    if (connectionState.equals("SL")) { //ok to upload
                        button.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                        button.setTextColor(Color.parseColor("#000000"));
                        button.setEnabled(false);// prevent it being used again
                        comment = "UPLOADING DATA";
                    }
                    if (connectionState.equals("OK")) {
                        button.setBackgroundColor(ContextCompat.getColor(this, R.color.gridAltColour));
                        button.setTextColor(Color.parseColor("#000000"));
                        button.setEnabled(false);//stop button being changed
                        comment = "UPLOADING DATA";
                    }
                }
            } else { //no-internet
                // Setting "VS" here also means this pass increments retryCount, but finishedFlag 1
                // then resets it to 0 at the end.
                connectionState = "VS";
                button.setBackgroundColor(ContextCompat.getColor(this, R.color.errorBackgroundColour));
                button.setTextColor(Color.parseColor("#FFFFFF"));
                finishedFlag = 1;
                comment = "NO INTERNET CONNECTION";
            }

            button.setText(comment);
            button.setLayoutParams(buttonParams);
            button.setGravity(Gravity.CENTER);
            // Every state shares this tag, so the listener tells the states apart only by
            // connectionState and the enabled flag.
            button.setTag("checkinternet");
            button.setOnClickListener(this);

            // CHECK BOX LAYOUT
            if (connectionState.equals("CH")) {
                //create template for job line
                LinearLayout rowLayout = new LinearLayout(this);
                // width / 3 * 3 uses integer division, so the row width is rounded down to a
                // multiple of 3, e.g. 1081 becomes 360 * 3 = 1080.
                LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(
                        width / 3 * 3,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );
                rowLayout.setLayoutParams(rowLayoutParams);
                rowLayout.setOrientation(LinearLayout.VERTICAL);
                rowLayout.setGravity(Gravity.CENTER);
                rowLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                rowLayout.setPadding(0, 0, 0, 5);

                statusContainer.addView(rowLayout);

                //add the comment to the sub-layout
                rowLayout.addView(button);
                // depending on what's needed for the status of the row, add some graphics

                ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
                pb.setIndeterminate(true);
                pb.setVisibility(View.VISIBLE);
                // Spinner is a square one third of the screen width, e.g. 360 by 360 on a
                // 1080-wide display.
                RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams((width / 3) * 1, (width / 3) * 1);
                progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                progressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                rowLayout.addView(pb, progressParams);

            } else {
                statusContainer.addView(button);
            }

            // Mileage mode "T" shows the job ids returned so far. An empty list means they have
            // not arrived yet, and the timeout messages are shown instead.
            if (showMileage.equals("T")) { //create multiple lines
                //display all job ids fetched
                int pendingCount = jobIds.size();
                if (pendingCount > 0) {
                    // Reassigned for each failing job with a known code, so only the last F4–F7
                    // job's message is shown. Other failure codes leave it unchanged.
                    String failureMessage = "";
                    for (int j = 0; j < pendingCount; j++) {
                        //create new row layout programatically
                        //create template for job line
                        LinearLayout rowLayout = new LinearLayout(this);
                        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(
                                width / 3 * 3,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        rowLayout.setLayoutParams(rowLayoutParams);
                        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                        rowLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                        rowLayout.setPadding(0, 0, 0, 5);

                        statusContainer.addView(rowLayout);

                        //create new Text View for job number
                        TextView tv = new TextView(this);
                        tv.setText(jobIds.get(j));
                        tv.setSingleLine(false);
                        tv.setMaxLines(2);
                        tv.setTextColor(Color.BLACK);
                        tv.setGravity(Gravity.CENTER);

                        GradientDrawable shape = new GradientDrawable();
                        shape.setCornerRadius(20);
                        shape.setStroke(2, Color.BLACK);

                        // Job id box is two thirds of the width and one eighteenth of the height,
                        // e.g. 720 by 106 on a 1080x1920 screen.
                        RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams((width / 3) * 2, (height / 18));
                        tv.setBackground(shape);
                        tv.setGravity(Gravity.CENTER);

                        rowLayout.addView(tv, tvParams);

                        //add a status graphic
                        if (jobResultCodes.get(j).equals("S1") || jobResultCodes.get(j).equals("S2") || jobResultCodes.get(j).equals("S3")) {
                            //add a tick
                            ImageView tick = new ImageView(this);
                            tick.setImageResource(R.mipmap.img_yestick);
                            // Ids reuse the row index j, so they are unique only within this list,
                            // not across the page.
                            tick.setId(j);
                            RelativeLayout.LayoutParams tickParams = new RelativeLayout.LayoutParams(100, 100);
                            // Left margin is one third of the width minus 150, e.g. 360 - 150 =
                            // 210 on a 1080-wide screen, which pushes the 100 px icon right of the
                            // id box.
                            tickParams.setMargins((width / 3) * 1 - 150, 5, 0, 5);
                            tickParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            rowLayout.addView(tick, tickParams);
                        } else {
                            //add a cross
                            ImageView cross = new ImageView(this);
                            cross.setImageResource(R.mipmap.img_errorcross);
                            cross.setId(j);
                            RelativeLayout.LayoutParams crossParams = new RelativeLayout.LayoutParams(100, 100);
                            crossParams.setMargins((width / 3) * 1 - 150, 5, 0, 5);
                            crossParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            rowLayout.addView(cross, crossParams);

                            // F6/F7 mean the data arrived but needs follow-up, while F4/F5 mean it
                            // must be sent again.
                            if (jobResultCodes.get(j).equals("F6") || jobResultCodes.get(j).equals("F7")) {
                                failureMessage = jobIds.get(j) + "\nData is uploaded, but please notify the office";
                            } else if (jobResultCodes.get(j).equals("F4") || jobResultCodes.get(j).equals("F5")) {
                                failureMessage = jobIds.get(j) + "\nData was not received - please try again";
                            }
                        }
                    }
                    //add a text view of reasons for any rejection at the end
                    TextView resultsText = new TextView(this);
                    LinearLayout.LayoutParams descrRowLayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    resultsText.setLayoutParams(descrRowLayoutParams);
                    resultsText.setGravity(Gravity.CENTER);
                    resultsText.setText(failureMessage);
                    //add it to another row
                    LinearLayout rowLayout2 = new LinearLayout(this);
                    LinearLayout.LayoutParams rowLayoutParams2 = new LinearLayout.LayoutParams(
                            width / 3 * 3,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    rowLayout2.setLayoutParams(rowLayoutParams2);
                    rowLayout2.setOrientation(LinearLayout.VERTICAL);
                    rowLayout2.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                    rowLayout2.setPadding(0, 0, 0, 5);

                    statusContainer.addView(rowLayout2);
                    rowLayout2.addView(resultsText);

                    //add button to continue
                    GradientDrawable shape3 = new GradientDrawable();
                    shape3.setColor(ContextCompat.getColor(this, R.color.darkLightGrey));
                    shape3.setCornerRadius(20);
                    shape3.setStroke(2, Color.BLACK);

                    // When no further job is pending, a continue button tagged "finished" is added
                    // and polling stops, leaving the list on screen.
                    if (nextJobPending == 1) {
                        final Button button4 = new Button(this);
                        button4.setText("CLICK TO CONTINUE");
                        button4.setTag("finished");
                        RelativeLayout.LayoutParams buttonLayoutParams4 = new RelativeLayout.LayoutParams(width - 50, (height / 18));
                        buttonLayoutParams4.setMargins(5, 50, 0, 5);
                        buttonLayoutParams4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        button4.setOnClickListener(this);
                        button4.setTextColor(Color.WHITE);
                        button4.setBackground(shape3);
                        rowLayout2.addView(button4, buttonLayoutParams4);
                        checkingInternet = false;
                        finishedFlag = 1;
                    }
                } else {
                    //else no jobs are fetched - look for timeout
                    String waitMessage = "";
                    // Thresholds are checked from largest down, so the first match wins. For
                    // example, elapsedSeconds 25 shows "still trying for another 35secs", 45 shows
                    // "final attempt for 15secs", and anything over 60 shows the give-up text.
                    if (elapsedSeconds > 60) {
                        waitMessage = "Sorry, there seems to be a problem \n please try again and if the problem continues, please contact your office";
                    }
                    else if (elapsedSeconds > 40) {
                        waitMessage = "Sorry about this, final attempt for  " + (60-elapsedSeconds) + "secs";
                    }
                    else if (elapsedSeconds > 20) {
                        waitMessage = "Apologies, we're still trying for another " + (60-elapsedSeconds) + "secs";
                    }
                    else if (elapsedSeconds > 10) {
                        waitMessage = "It's taking longer than usual\nPlease be patient";
                    }
                    else {
                        waitMessage = "Please wait while your job sheets are created";
                    }

                    // give the user the chance to give up waiting
                    TextView infoforUser = new TextView(this);
                    LinearLayout.LayoutParams infoforUserLayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    infoforUser.setLayoutParams(infoforUserLayoutParams);
                    infoforUser.setGravity(Gravity.CENTER);
                    infoforUser.setText(waitMessage);
                    infoforUser.setTextSize(15f);
                    //add it to another row
                    LinearLayout rowLayout2 = new LinearLayout(this);
                    LinearLayout.LayoutParams rowLayoutParams2 = new LinearLayout.LayoutParams(
                            width / 3 * 3,
                            LinearLayout.LayoutParams.MATCH_PARENT
                    );
                    rowLayout2.setLayoutParams(rowLayoutParams2);
                    rowLayout2.setOrientation(LinearLayout.VERTICAL);
                    rowLayout2.setGravity(Gravity.CENTER);
                    rowLayout2.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                    rowLayout2.setPadding(0, 0, 0, 5);
                    statusContainer.addView(rowLayout2);
                    //add text
                    rowLayout2.addView(infoforUser);
                    // Up to 60 passes the spinner keeps running. After that it is replaced by a
                    // cross, a continue button, and the end of polling.
                    if (elapsedSeconds <= 60) {
                        ProgressBar pb2 = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
                    pb2.setIndeterminate(true);
                    pb2.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams progressParams2 = new RelativeLayout.LayoutParams((width / 3) * 1, (width / 3) * 1);
                    progressParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
                    progressParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    rowLayout2.addView(pb2, progressParams2);
                    }
                    else {
                        GradientDrawable shape3 = new GradientDrawable();
                        shape3.setColor(ContextCompat.getColor(this, R.color.darkLightGrey));
                        shape3.setCornerRadius(20);
                        shape3.setStroke(2, Color.BLACK);
                        final Button button4 = new Button(this);
                        button4.setText("CLICK TO CONTINUE");
                        // Tagged "finished" like the other continue buttons, so onClick treats a
                        // timeout the same as a normal completion.
                        button4.setTag("finished");
                        RelativeLayout.LayoutParams buttonLayoutParams4 = new RelativeLayout.LayoutParams(width - 50, (height / 18));
                        buttonLayoutParams4.setMargins(5, 50, 0, 5);
                        buttonLayoutParams4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        button4.setOnClickListener(this);
                        button4.setTextColor(Color.WHITE);
                        button4.setBackground(shape3);
                        //cross
                        ImageView cross = new ImageView(this);
                        cross.setImageResource(R.mipmap.img_errorcross);
                            RelativeLayout.LayoutParams crossParams = new RelativeLayout.LayoutParams(200, 200);
                            crossParams.addRule(RelativeLayout.CENTER_VERTICAL);
                            rowLayout2.addView(cross, crossParams);
                        rowLayout2.addView(button4);
                        checkingInternet = false;
                        finishedFlag = 1;
                    }
                }

            } else if (connectionState.equals("OK") || connectionState.equals("SL")) { //if upload mode is Y/N then use row layout
                // Loop bound is a hard-coded 10, matching the "/ 10" display and the ten-of-ten
                // checks below.
                for (int i = 0; i < 10; i++) {
                    //do grid - create new row layout
                    //create template for job line
                    LinearLayout rowLayout = new LinearLayout(this);
                    LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(
                            width / 3 * 3,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    rowLayout.setLayoutParams(rowLayoutParams);
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    rowLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                    rowLayout.setPadding(0, 0, 0, 5);

                    statusContainer.addView(rowLayout);
                    //do action to create checklist item (and row)
                    final Button stepButton = new Button(this);
                    GradientDrawable stepShape = new GradientDrawable();
                    stepShape.setCornerRadius(20);
                    stepShape.setStroke(2, Color.BLACK);
                    // Each status both styles the button and bumps its counter. A status other
                    // than "L", "S" or "F" leaves the row plain and uncounted.
                    if (stepStatus.get(i).equals("L")) { //it's in-progress
                        stepShape.setColor(ContextCompat.getColor(this, R.color.colorLightGrey));
                        stepButton.setTextColor(Color.parseColor("#000000"));
                        stepButton.setText(itemLabels.get(i));
                        itemsInProgress++;
                        Log.i("phil note", "MODE=" + syncMode + "|SUBR=setUpStatusPageView|MSSG= counting items L_INPROG numberOfItemsInProgressSyncd=" + itemsInProgress + "|numberOfItemsBeenSyncd= " + itemsSynced);
                    }
                    if (stepStatus.get(i).equals("S")) { //it's succeeded
                        stepShape.setColor(ContextCompat.getColor(this, R.color.colorInstruction));
                        stepButton.setTextColor(Color.parseColor("#000000"));
                        stepButton.setText(itemLabels.get(i) + "..." + "DONE");
                        itemsSynced++;
                        Log.i("phil note", "MODE=" + syncMode + "|SUBR=setUpStatusPageView|MSSG= counting items S_SUCCESS numberOfItemsInProgressSyncd=" + itemsInProgress + "|numberOfItemsBeenSyncd= " + itemsSynced);
                    }
                    if (stepStatus.get(i).equals("F")) { //it's failed
                        stepShape.setColor(ContextCompat.getColor(this, R.color.errorBackgroundColour));
                        stepButton.setTextColor(Color.parseColor("#FFFFFF"));
                        stepButton.setText(itemLabels.get(i) + "..." + "FAIL!");
                        itemsFailed++;
                        Log.i("phil note", "MODE=" + syncMode + "|SUBR=setUpStatusPageView|MSSG= counting items F_FAIL numberOfItemsInProgressSyncd=" + itemsInProgress + "|numberOfItemsBeenSyncd= " + itemsSynced);
                    }
                    // Tag is the step's label and id is its row index, so a click on a step
                    // reaches onClick carrying both.
                    stepButton.setTag(itemLabels.get(i));
                    stepButton.setId(i);
                    stepButton.setOnClickListener(this);
                    stepButton.setSingleLine(false);
                    stepButton.setMaxLines(2);
                    RelativeLayout.LayoutParams stepButtonParams = new RelativeLayout.LayoutParams((width / 3) * 2, (height / 18));
                    stepButton.setBackground(stepShape);
                    rowLayout.addView(stepButton, stepButtonParams);

                    // depending on what's needed for the status of the row, add some graphics
                    if (stepStatus.get(i).equals("L")) { //it's in progress
                        ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
                        pb.setIndeterminate(true);
                        pb.setVisibility(View.VISIBLE);
                        pb.setId(i);
                        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(100, 100);
                        progressParams.setMargins((width / 3) * 1 - 150, 5, 0, 5);
                        progressParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        rowLayout.addView(pb, progressParams);
                    }
                    if (stepStatus.get(i).equals("S")) { //succeeded - display a tick
                        ImageView tick = new ImageView(this);
                        tick.setImageResource(R.mipmap.img_yestick);
                        tick.setId(i);
                        RelativeLayout.LayoutParams tickParams = new RelativeLayout.LayoutParams(100, 100);
                        tickParams.setMargins((width / 3) * 1 - 150, 5, 0, 5);
                        tickParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        rowLayout.addView(tick, tickParams);
                    }
                    if (stepStatus.get(i).equals("F")) { //failed - display a cross
                        ImageView cross = new ImageView(this);
                        cross.setImageResource(R.mipmap.img_errorcross);
                        cross.setId(i);
                        RelativeLayout.LayoutParams crossParams = new RelativeLayout.LayoutParams(100, 100);
                        crossParams.setMargins((width / 3) * 1 - 150, 5, 0, 5);
                        crossParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        rowLayout.addView(cross, crossParams);

                    }
                }

                //create template for job line
                LinearLayout rowLayout = new LinearLayout(this);
                LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(
                        width / 3 * 3,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                rowLayout.setLayoutParams(rowLayoutParams);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                rowLayout.setPadding(0, 0, 0, 5);

                statusContainer.addView(rowLayout);
                // Shared background for the Try Again, Next Job, Cancel and finished buttons in
                // this footer row.
                GradientDrawable shape3 = new GradientDrawable();
                shape3.setColor(ContextCompat.getColor(this, R.color.darkLightGrey));
                shape3.setCornerRadius(20);
                shape3.setStroke(2, Color.BLACK);

                // Footer controls apply only while more jobs remain; on the last job a single
                // finished button replaces them.
                if (nextJobPending != 1) { //only process this if you are not on the last job
                    //do some text at end of grid
                    final Button tryAgainButton;
                    TextView tv3;
                    RelativeLayout.LayoutParams tvLayoutParams3;
                    // Counts every step that has ended either way. For example, 8 "S" and 2 "F"
                    // give 10 with failures, which shows Try Again / Next Job; 7 "S" and 3 "L"
                    // give "UPLOADED...7 / 10".
                    int totalItemsCompletedOK = itemsSynced + itemsFailed;
                    if ((itemsFailed > 0) && (totalItemsCompletedOK == 10)) { //it came to an end, but items failed to upload
                        //do some choices
                        tryAgainButton = new Button(this);
                        tryAgainButton.setText("Try Again");
                        tryAgainButton.setTag("tryAgain");
                        RelativeLayout.LayoutParams tryAgainParams = new RelativeLayout.LayoutParams((width / 3) * 1, (height / 18));
                        tryAgainParams.setMargins(5, 0, 0, 5);
                        tryAgainParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        tryAgainButton.setOnClickListener(this);
                        tryAgainButton.setTextColor(Color.WHITE);
                        tryAgainButton.setBackground(shape3);
                        rowLayout.addView(tryAgainButton, tryAgainParams);
                        //do some choices
                        final Button nextJobButton = new Button(this);
                        nextJobButton.setText("Next Job");
                        nextJobButton.setTag("nextJob");
                        RelativeLayout.LayoutParams nextJobParams = new RelativeLayout.LayoutParams((width / 3) * 1, (height / 18));
                        nextJobParams.setMargins(5, 0, 0, 5);
                        nextJobParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        nextJobButton.setOnClickListener(this);
                        nextJobButton.setTextColor(Color.WHITE);
                        nextJobButton.setBackground(shape3);
                        rowLayout.addView(nextJobButton, nextJobParams);
                    } else { //next job will auto-start
                        //add do a text to say what is happening
                        tv3 = new TextView(this);
                        tv3.setTextColor(Color.parseColor("#000000"));
                        tv3.setText("UPLOADED..." + itemsSynced + " / 10");
                        tv3.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                        tvLayoutParams3 = new RelativeLayout.LayoutParams(
                                (width / 3) * 2,
                                (height / 18)
                        );
                        tvLayoutParams3.setMargins(5, 0, 5, 5);
                        tvLayoutParams3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        rowLayout.addView(tv3, tvLayoutParams3);
                    }
                    //do some options
                    //cancel button
                    final Button cancelButton = new Button(this);
                    cancelButton.setText("Cancel");
                    cancelButton.setTag("Cancel");
                    RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams((width / 3) * 1 - 50, (height / 18));
                    cancelParams.setMargins(5, 0, 0, 5);
                    cancelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    cancelButton.setOnClickListener(this);
                    cancelButton.setTextColor(Color.WHITE);
                    cancelButton.setBackground(shape3);
                    rowLayout.addView(cancelButton, cancelParams);
                    //do a comment to explain in full
                    if ((itemsFailed > 0) && (totalItemsCompletedOK == 10)) { //it came to an end, but items failed to upload
                        tv3 = new TextView(this);
                        tv3.setTextColor(Color.parseColor("#000000"));
                        tv3.setText("Some items have failed - Select option to continue");
                        tv3.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                        tv3.setTypeface(null, Typeface.BOLD);
                        tv3.setLayoutParams(buttonParams);
                        tv3.setGravity(Gravity.CENTER);
                        statusContainer.addView(tv3);
                    }
                } else { //display 'finished message'
                    final Button button4 = new Button(this);
                    button4.setText("UPLOADING FINISHED - Click to Continue");
                    button4.setTag("finished");
                    RelativeLayout.LayoutParams buttonLayoutParams4 = new RelativeLayout.LayoutParams(width - 50, (height / 18));
                    buttonLayoutParams4.setMargins(5, 50, 0, 5);
                    buttonLayoutParams4.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    button4.setOnClickListener(this);
                    button4.setTextColor(Color.WHITE);
                    button4.setBackground(shape3);
                    button4.setSingleLine(false);
                    button4.setMaxLines(2);
                    rowLayout.addView(button4, buttonLayoutParams4);
                    checkingInternet = false;
                    finishedFlag = 1;
                }
            }
            // The upload is started only on the first pass where allowRetry is 1, and clearing it
            // afterwards stops every later repaint from starting it again. The check looks at
            // allowRetry and showMileage only, not at connectionState.
            if (allowRetry == 1) { //only run this once - and only first time through
                if(showMileage.equals("T")) {
                    //Run the sync by taking all the jobs
                    Log.i("phil note", "USING MILEAGE='T' METHOD");
                    logHistory("USING MILEAGE='T' METHOD", "UPLOAD BUTTON");
                    requestCreateJobsheet();
                }
                else {
                    //Run the sync but handle it one-by-one
                    //first get the id of the first one
                    currentEid  = getJobIdAtOffset(0);
                    String  response = "MODE=" + syncMode + " USING MILEAGE='Y/N' METHOD & FIRST JOB =" + currentEid;
                    Log.i("phil note", response);
                    logHistory(response, "UPLOAD BUTTON");
                    getServerIDsForThisJobOnly(currentEid);
                }
                allowRetry = 0;
            }
            Log.i("phil note", "MODE=" + syncMode + "|" + "SUBR=setUpStatusPageView|MSSG=" + "101 sync: display numberOfItemsBeenSyncd = " + itemsSynced);
            //only update if it has succeeded
            if ((!showMileage.equals("T")) && (itemsSynced == 10)) { // jobsheet upload has succeeded so update all things for exported = 'Y' in database
                // Doubling single quotes lets the id sit inside the quoted SQL literals below.
                // String.valueOf turns a null id into the text "null".
                String escapedEid = String.valueOf(currentEid).replace("'", "''");
                // Both the job's components and the job row itself are flagged, keyed on the same
                // id.
                database.execSqlStatement("update jobsheet_components set exported = 'Y' where jobid = '" + escapedEid + "'");
                database.execSqlStatement("update jobs set exported_job = 'Y' where eid = '"+escapedEid+"'");
                //now get the next eid in a chain - we know the next jobID so we can start to upload it
                Log.i("phil note", "100 sync: display NEXT JOB myCurrentEidBeingSyncd = " + currentEid);
                // True starts the next job's upload straight away. False sets nextJobPending so
                // the next pass draws the finished button.
                boolean result = advanceToNextPendingJob();
                if (result) { //if this is last job then this will be false
                    Log.i("phil note", "MODE=" + syncMode + "|" + "| SUBR=setUpStatusPageView|MSSG=" + "101 sync: START UPLOAD PROCESS | numberOfItemsBeenSyncd = " + itemsSynced);
                    startSync();
                } else{ //finished uploading all jobs
                    nextJobPending = 1;
                }
            }
            // Steps still at "L" after 60 passes end the attempt: the page switches to its ready
            // state and polling stops.
            if ((itemsInProgress > 0) && (elapsedSeconds > 60)) { //if it's been a long time, then force an end it all
                checkingInternet = false;
                showNewConfiguration();
                showReadyState();
                finishedFlag = 1;
                Log.i("phil note", "MODE=" + syncMode + "|" + "SUBR=setUpStatusPageView|MSSG=" + "101 sync: PROCESS ABORTED TOO LONG numberOfItemsBeenSyncd = " + itemsSynced);
            }

            // Only the waiting states count toward the ten-pass limit checked at the top.
            if ((connectionState.equals("VS")) || (connectionState.equals("CH"))) {
                retryCount++;
            }

            int totalItemsCompletedOK = itemsSynced + itemsFailed;
            // The clock freezes once all ten steps have ended with at least one failure, so the
            // timeout messages and the 60-pass abort cannot fire while the user picks an option.
            if (!((itemsFailed > 0) && (totalItemsCompletedOK == 10))) { //stop the clock once all items are done and some have failed
                elapsedSeconds++;
            }
            // A 0 flag schedules pollRunnable again after 1000 ms. A 1 flag ends the cycle and
            // zeroes both counters so the next check starts fresh.
            if (finishedFlag == 0) {
                handler.postDelayed(pollRunnable, 1000);
            } //then keep looking
            else {
                elapsedSeconds = 0;
                retryCount = 0;
            }
        }
    }

/*
 * Uploads a device's locally stored jobsheet data to a server and records what happened to each
 * job. Settings such as host URL, user id and company id are read from the company row with the
 * highest id. That URL is used to start a ChecksumTask, and then one ImageUploadTask or
 * RiskSignatureUploadTask is started for each file found on disk. The shared lists stepStatus,
 * jobIds and jobResultCodes collect progress flags and one message and code for each job outcome.
 * startSync resets the counters and then branches on showMileage.
 */

	/**
	 * isNewJob must be non-null. For a new job ("N") the local folder and component rows use "N" +
	 * jobEid, and the id sent to the server is the tableid of the type 9 component. Otherwise
	 * jobEid is used for both. For example, jobEid "123" with isNewJob "N" uses folder
	 * BraneRio/N123.
	 */
	public void syncJobImages() {		//CHECK FOR IMAGES TO UPLOAD FOR A SPECIFIC JOB NUMBER

		String jobtableid_to_send, jobtableid_to_check, isNew = "";

		if (isNewJob.equals("N")) {
			jobtableid_to_check = "N" + jobEid;
			isNew = "N";
		} else {
			jobtableid_to_check = jobEid;
		}

		// Makes sure both the base folder and the job's folder exist before the folder is listed
		// and image files are looked up in it.
		String localDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/BraneRio",
				localDirJobFiles = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/BraneRio/"
						+ jobtableid_to_check;
		File f = new File(localDir);
		File f1;
		if (f.exists() == false) {
			f.mkdirs();
			f1 = new File(localDirJobFiles);
			f1.mkdirs();

		} else {
			f1 = new File(localDirJobFiles);
			if (f1.exists() == false) {
				f1.mkdirs();
			}
		}
		File lscaps = new File(localDirJobFiles);
		listFilePaths(lscaps).trim();

		Environment.getExternalStorageDirectory().toString();
		// All three settings come from the newest company row, so they stay consistent with each
		// other.
		String companyid = database
				.queryString("Select companyid from company where id=(select max(id) from company)");
		String userid = database
				.queryString("Select userid from company where id=(select max(id) from company)");
		String hosturl = database
				.queryString("Select  host_url from company where id=(select max(id) from company)");
		String tableid;

		if (isNew.equals("N")) {
			database
					.queryString("Select  companyname from jobs where eid  = " + DatabaseUtils.sqlEscapeString("N" + jobEid));
			jobtableid_to_send = database
					.queryString("select tableid from jobsheet_components where type = '9' and jobid="
							+ DatabaseUtils.sqlEscapeString("N" + jobEid));
			// The type 10 component's tableid is the job number sent in the checksum request.
			tableid = database
					.queryString("select tableid from jobsheet_components where type = '10' and jobid="
							+ DatabaseUtils.sqlEscapeString("N" + jobEid));
		} else {
			database
					.queryString("Select  companyname from jobs where eid  = " + DatabaseUtils.sqlEscapeString(jobEid));
			jobtableid_to_send = jobEid;
			tableid = database
					.queryString("select tableid from jobsheet_components where type = '10' and jobid="
							+ DatabaseUtils.sqlEscapeString(jobtableid_to_send));
		}

		// Counts type 8 components not yet marked exported, which are the pending images. The
		// count seeds both checksumCount and imagesToValidate.
		int total_images = database
				.queryInt("select count(id) from jobsheet_components where type = 8 and jobid="
						+ DatabaseUtils.sqlEscapeString(jobtableid_to_check) + " AND exported != 'Y'");

		checksumCount = total_images;
		imagesToValidate = total_images;

		//DO CHECKSUM TO GET CURRENT IMAGE COUNT FROM SERVER
		new ChecksumTask()
				.execute(hosturl
						+ "/sync_checksum.aspx?userid=" + userid
						+ "&compid=" + companyid
						+ "&page=images_start" + "&jobno=" + tableid
						+ "&eid="+ jobtableid_to_send);

		// Same filter as the count above, so the rows walked here match the number stored in
		// checksumCount.
		Cursor jobImages = database
				.query("Select * from jobsheet_components where type=8 and jobid ="
						+ DatabaseUtils.sqlEscapeString(jobtableid_to_check) + " AND exported != 'Y'");

		if (jobImages.moveToFirst()) {
			do {

				// Column 4 of a jobsheet_components row holds the image file name inside the job
				// folder.
				String imageName = jobImages.getString(4);

				String filelocation = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/BraneRio/"
						+ jobtableid_to_check + "/" + imageName;

				// Every row is queued, one upload task per row, so the count above reaches 0 and
				// the images_end checksum finds a file that is missing and was not sent.
				new ImageUploadTask().execute(filelocation);
			} while (jobImages.moveToNext());
		} else {

			// With no pending images the step finishes at once: the progress bar moves one notch,
			// a dot is added to the status text and step 5 is marked "S".
			uploadProgressBar.setProgress(uploadProgressBar.getProgress() + 1);
			uploadStatusText.setText(uploadStatusText.getText() + ".");
			stepStatus.set(5, "S");
		}

	}

	/**
	 * riskSigFilesName names the job folder, and signatures are read from its risksig subfolder.
	 * When mode is "2" the server job number is looked up with eid "N" + jobEid; any other mode
	 * uses jobEid.
	 */
	public void syncRiskSignatures(String riskSigFilesName, String mode) {		//CHECK FOR RISK SIGNATURES TO UPLOAD FROM A JOB FOLDER

		String jobtableid_to_check;

		jobtableid_to_check = riskSigFilesName;

		// All three folder levels are created as needed, so the risksig folder exists before it is
		// listed.
		String localDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/BraneRio",
				localDirJobFiles = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/BraneRio/"
						+ jobtableid_to_check,
				localDirRiskSigFiles = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/BraneRio/"
						+ jobtableid_to_check + "/risksig";
		File f = new File(localDir);
		File f1;
		if (f.exists() == false) {
			f.mkdirs();
			f1 = new File(localDirJobFiles);
			f1.mkdirs();
			f1 = new File(localDirRiskSigFiles);
			f1.mkdirs();
		} else {
			f1 = new File(localDirJobFiles);
			if (f1.exists() == false) {
				f1.mkdirs();
				if (new File(localDirRiskSigFiles).exists() == false) {
					f1 = new File(localDirRiskSigFiles);
					f1.mkdirs();
				}
			} else {
				if (new File(localDirRiskSigFiles).exists() == false) {
					f1 = new File(localDirRiskSigFiles);
					f1.mkdirs();
				}
			}
		}
		File lscaps = new File(localDirRiskSigFiles);
		String url = listFilePaths(lscaps).trim();

		Environment.getExternalStorageDirectory().toString();
		companyId = database
				.queryString("Select companyid from company where id=(select max(id) from company)");
		String userid = database
				.queryString("Select userid from company where id=(select max(id) from company)");
		// Stores companyId, baseUrl and userId in fields, so later requests, including the
		// checksum URL below, use these values.
		baseUrl = database
				.queryString("Select  host_url from company where id=(select max(id) from company)");

		database
				.queryString("Select  companyname from jobs where eid  = "
						+ DatabaseUtils.sqlEscapeString(jobEid));

		userId = userid;

		String jobdata_server_jobno = "";
		if (mode.equals("2")) {
			jobdata_server_jobno = database
					.queryString("select server_jobtable_id from jobs where eid = "
							+ DatabaseUtils.sqlEscapeString("N" + jobEid));
		} else {
			jobdata_server_jobno = database
					.queryString("select server_jobtable_id from jobs where eid = "
							+ DatabaseUtils.sqlEscapeString(jobEid));
		}

		if (jobdata_server_jobno.equals("N")) {
			jobEid.substring(1);
		}

		if (url != "") {
			// The listing is split on commas, and each piece is treated as a full file path.
			String arr[] = url.split(",");

			int length = arr.length;


			String checksumtableid;
			// Looks up the type 10 component whose jobid equals the statusCode field.
			checksumtableid = database
					.queryString("select tableid from jobsheet_components where type = '10' and jobid="
							+ DatabaseUtils.sqlEscapeString(statusCode));

			//DO CHECKSUM TO GET CURRENT IMAGE COUNT FROM SERVER
			new ChecksumTask()
					.execute(baseUrl
							+ "/sync_checksum.aspx?userid=" + userId
							+ "&compid=" + companyId
							+ "&page=risk_start" + "&jobno=" + checksumtableid
							+ "&eid=" + syncEid);

			Log.d("cheksum link", baseUrl
					+ "/sync_checksum.aspx?userid=" + userId
					+ "&compid=" + companyId
					+ "&page=risk_start" + "&jobno=" + checksumtableid
					+ "&eid=" + syncEid);
			// riskSigFileCount counts every listed path, including paths whose file no longer exists
			// and so get no upload task.
			riskSigFileCount = arr.length;
			Log.d("cheksum arr length", riskSigFileCount.toString());

			for (int i = 0; i < arr.length; i++) {

				File zi = new File(arr[i]);
				String filePath = arr[i];

				if (zi.exists() == true) {

					// Each upload gets the file path, jobEid and the server job number found
					// above.
					new RiskSignatureUploadTask().execute(filePath, jobEid, jobdata_server_jobno);

				}

			}
		} else {
			// An empty listing sets riskSigsOk to 1 instead of starting any upload.
			riskSigsOk = 1;

		}
	}

	/**
	 * Marks the job exported, adds the type 16 link row and resets check statuses, then appends
	 * one "S1" entry. Worked example: exportResult "Y", no "45", exported_no "NO" gives "Job 45
	 * UPLOADED OK". With exported_no "12" it gives "Job 12 UPLOADED OK" plus "Updated to 45". With
	 * exportResult other than "Y" and exported_no "12", it gives "Job 45 UPLOADED OK".
	 */
	public String uploadJobPath1(String no, String exported_no, String exported_eid, String jobtableid) {

		String exportResult = "";
		try {
			exportResult = markExported(no, exported_no);
			insertJobsheetRecord(no, exported_no, exported_eid, jobtableid);
			resetCheckStatuses();


			if (exportResult.equals("Y")) {
				if (exported_no.equals("NO")) {
					jobIds.add("Job " + no + " UPLOADED OK");
					jobResultCodes.add("S1");
				} else {
					jobIds.add("Job " + exported_no + " UPLOADED OK \n(** NB: Updated to " + no + "**)");
					jobResultCodes.add("S1");
				}
			} else {

				if (!exported_no.equals("NO")) {
					jobIds.add("Job " + no + " UPLOADED OK");
					jobResultCodes.add("S1");
				} else {
					jobIds.add("Job " + exported_no + " UPLOADED OK \n(** NB: Updated to " + no + "**)");
					jobResultCodes.add("S1");
				}
			}
			return "PATH 1 SUCCESS JOB " + no + " / " +exported_no;
		} catch (Exception l) {
			String errorString;
			errorString = "MODE=" + syncMode + " JOB " + no + " P1_mileageT_result_OKfin" + " 1FAIL ERRORED. MESSGE =" + l.toString();
			Log.i("dev note", errorString);
			logHistory(errorString, "UPLOAD BUTTON");
			jobIds.add("Job " + no + " UPLOADED OK");
			jobResultCodes.add("S1");
			return "PATH 1 FAIL JOB " + no +" / "+exported_no;
		}
	}

	/**
	 * Same sequence and messages as uploadJobPath1, except updateJobSignature runs before the type
	 * 16 row is inserted and entries are coded "S2".
	 */
	public String uploadJobPath2(String no, String exported_no, String exported_eid, String jobtableid) {

		String errorString, exportResult = "";
		try {
			exportResult = markExported(no, exported_no);

			updateJobSignature(no, exported_no, exported_eid, jobtableid);
			insertJobsheetRecord(no, exported_no, exported_eid, jobtableid);
			resetCheckStatuses();

			if (exportResult.equals("Y")) {
				if (exported_no.equals("NO")) {
					jobIds.add("Job " + no + " UPLOADED OK");
					jobResultCodes.add("S2");
				} else {
					jobIds.add("Job " + exported_no + " UPLOADED OK \n(** NB: Updated to " + no + "**)");
					jobResultCodes.add("S2");
				}
			} else {

				if (!exported_no.equals("NO")) {
					jobIds.add("Job " + no + " UPLOADED OK");
					jobResultCodes.add("S2");
				} else {
					jobIds.add("Job " + exported_no + " UPLOADED OK \n(** NB: Updated to " + no + "**)");
					jobResultCodes.add("S2");
				}
			}
			return "PATH 2 SUCCESS JOB " + no + " / " +exported_no;
		} catch (Exception l) {
			errorString = "MODE=" + syncMode + " JOB " + no + " P2_mileageT_result_OKstay" + " 2FAIL ERRORED. MESSGE =" + l.toString();
			Log.i("dev note", errorString);
			logHistory(errorString, "UPLOAD BUTTON");
			jobIds.add("Job " + no + " UPLOADED OK");
			jobResultCodes.add("S2");
			return "PATH 2 FAIL JOB " + no +" / "+exported_no;
		}
	}

	/**
	 * Marks all ten steps done, sets checksReset and records a single "S3" entry. If stepStatus is
	 * shorter than ten, the catch still appends the same pair.
	 */
	public String reportNoJobs(String no) {
		String errorString;
		try {
			stepStatus.set(0, "S");
			stepStatus.set(1, "S");
			stepStatus.set(2, "S");
			stepStatus.set(3, "S");
			stepStatus.set(4, "S");
			stepStatus.set(5, "S");
			stepStatus.set(6, "S");
			stepStatus.set(7, "S");
			stepStatus.set(8, "S");
			stepStatus.set(9, "S");
			checksReset = 1;
			jobIds.add("NO JOBS WERE PROCESSED");
			jobResultCodes.add("S3");
			return "PATH 3 SUCCESS JOB " + no+ " NO JOB(S) WERE PROCESSED";
		} catch (Exception l) {
			errorString = "MODE=" + syncMode + " JOB " + no + " P3_mileageT_result_NOJOBS" + " 3FAIL ERRORED. MESSGE =" + l.toString();
			Log.i("dev note", errorString);
			logHistory(errorString, "UPLOAD BUTTON");
			jobIds.add("NO JOB(S) WERE PROCESSED");
			jobResultCodes.add("S3");
			return "PATH 3 FAIL JOB " + no;
		}
	}

	/**
	 * Same shape as reportNoJobs but records "PROBLEM - TRY AGAIN" with code "F4".
	 */
	public String reportNoDatabase(String no) {
		String errorString;
		try {
			stepStatus.set(0, "S");
			stepStatus.set(1, "S");
			stepStatus.set(2, "S");
			stepStatus.set(3, "S");
			stepStatus.set(4, "S");
			stepStatus.set(5, "S");
			stepStatus.set(6, "S");
			stepStatus.set(7, "S");
			stepStatus.set(8, "S");
			stepStatus.set(9, "S");
			checksReset = 1;
			jobIds.add("PROBLEM - TRY AGAIN");
			jobResultCodes.add("F4");
			return "PATH 4 SUCCESS JOB " + no;
		} catch (Exception l) {
			errorString = "MODE=" + syncMode + " JOB " + no + " P4_mileageT_result_NODATABASE" + " 4FAIL ERRORED. MESSGE =" + l.toString();
			Log.i("dev note", errorString);
			logHistory(errorString, "UPLOAD BUTTON");
			jobIds.add("PROBLEM - TRY AGAIN");
			jobResultCodes.add("F4");
			return "PATH 4 FAIL JOB " + no;
		}
	}

	/**
	 * Identical to reportNoDatabase except for the code "F5" and the log tag.
	 */
	public String reportCannotOpenDatabase(String no) {
		String errorString;
		try {
			stepStatus.set(0, "S");
			stepStatus.set(1, "S");
			stepStatus.set(2, "S");
			stepStatus.set(3, "S");
			stepStatus.set(4, "S");
			stepStatus.set(5, "S");
			stepStatus.set(6, "S");
			stepStatus.set(7, "S");
			stepStatus.set(8, "S");
			stepStatus.set(9, "S");
			checksReset = 1;
			jobIds.add("PROBLEM - TRY AGAIN");
			jobResultCodes.add("F5");
			return "PATH 5 SUCCESS JOB " + no;
		} catch (Exception l) {
			errorString = "MODE=" + syncMode + " JOB " + no + " P5_mileageT_result_CANNOTOPENDB" + " 5FAIL ERRORED. MESSGE =" + l.toString();
			Log.i("dev note", errorString);
			logHistory(errorString, "UPLOAD BUTTON");
			jobIds.add("PROBLEM - TRY AGAIN");
			jobResultCodes.add("F5");
			return "PATH 5 FAIL JOB " + no;
		}
	}

	/**
	 * Runs the same database steps as uploadJobPath1 but always reports "HAD A PROBLEM" with code
	 * "F6", whatever markExported returns.
	 */
	public String uploadJobPath6(String no, String exported_no, String exported_eid, String jobtableid) {

		String errorString, exportResult = "";
		try {
			exportResult = markExported(no, exported_no);

			insertJobsheetRecord(no, exported_no, exported_eid, jobtableid);
			resetCheckStatuses();

			if (exportResult.equals("Y")) {
				jobIds.add("Job " + no + " HAD A PROBLEM");
				jobResultCodes.add("F6");
			} else {
				jobIds.add("Job " + no + " HAD A PROBLEM");
				jobResultCodes.add("F6");
			}
			return "PATH 6 SUCCESS JOB " + no;
		} catch (Exception l) {
			errorString = "MODE=" + syncMode + " JOB " + no + " P6_mileageT_result_ERRORFIN" + " 6FAIL ERRORED. MESSGE =" + l.toString();
			Log.i("dev note", errorString);
			logHistory(errorString, "UPLOAD BUTTON");
			jobIds.add("Job " + no + " HAD A PROBLEM");
			jobResultCodes.add("F6");
			return "PATH 6 FAIL JOB " + no;
		}
	}

	/**
	 * Like uploadJobPath6 but also calls updateJobSignature first, and uses code "F7".
	 */
	public String uploadJobPath7(String no, String exported_no, String exported_eid, String jobtableid) {

		String errorString, exportResult = "";
		try {
			exportResult = markExported(no, exported_no);

			updateJobSignature(no, exported_no, exported_eid, jobtableid);
			insertJobsheetRecord(no, exported_no, exported_eid, jobtableid);
			resetCheckStatuses();

			if (exportResult.equals("Y")) {
				jobIds.add("Job " + no + " HAD A PROBLEM");
				jobResultCodes.add("F7");
			} else {
				jobIds.add("Job " + no + " HAD A PROBLEM");
				jobResultCodes.add("F7");
			}
			return "PATH 7 SUCCESS JOB " + no;
		} catch (Exception l) {
			errorString = "MODE=" + syncMode + " JOB " + no + " P7_mileageT_result_ERRORSTAY" + " 6FAIL ERRORED. MESSGE =" + l.toString();
			Log.i("dev note", errorString);
			logHistory(errorString, "UPLOAD BUTTON");
			jobIds.add("Job " + no + " HAD A PROBLEM");
			jobResultCodes.add("F7");
			return "PATH 7 FAIL JOB " + no;
		}
	}

	/**
	 * Marks all steps done and records the job as undefined with code "F8".
	 */
	public String reportUndefinedJob(String no) {
		String errorString;
		try {
			stepStatus.set(0, "S");
			stepStatus.set(1, "S");
			stepStatus.set(2, "S");
			stepStatus.set(3, "S");
			stepStatus.set(4, "S");
			stepStatus.set(5, "S");
			stepStatus.set(6, "S");
			stepStatus.set(7, "S");
			stepStatus.set(8, "S");
			stepStatus.set(9, "S");
			checksReset = 1;
			jobIds.add("Job " + no + " UNDEFINED");
			jobResultCodes.add("F8");
			return "PATH 8 SUCCESS JOB " + no;
		} catch (Exception l) {
			errorString = "MODE=" + syncMode + " JOB " + no + " P8_mileageT_result_ELSE" + " 7FAIL ERRORED. MESSGE =" + l.toString();
			Log.i("dev note", errorString);
			logHistory(errorString, "UPLOAD BUTTON");
			jobIds.add("Job " + no + " UNDEFINED");
			jobResultCodes.add("F8");
			return "PATH 8 FAIL JOB " + no;
		}
	}

	/**
	 * Adds a type 16 component linking jobtableid to job number no, storing exported_no in the
	 * exported column. Nothing is inserted when exported_no is "NO". Values are quoted with
	 * sqlEscapeString. An Exception gives "N", and the callers here ignore the result.
	 */
	public String insertJobsheetRecord(String no, String exported_no, String exported_eid, String jobtableid) {
		try {
			if (!exported_no.equals("NO")) {
				database
						.execSqlStatement("insert into jobsheet_components "
								+ "(type,tableid,jobid,exported) values "
								+ "('16'," + DatabaseUtils.sqlEscapeString(jobtableid) + ","
								+ DatabaseUtils.sqlEscapeString(no) + ","
								+ DatabaseUtils.sqlEscapeString(exported_no) + ")");
			}
			return "Y";
		} catch (Exception e) {
			return "N";
		} catch (Throwable e) {
			return "Y";
		}
	}


	/**
	 * elapsedSeconds, failCount and nextJobPending are cleared before initSections runs, and
	 * finishedFlag after it. showMileage must be non-null: "T" starts with the jobsheet creation
	 * request, and any other value uploads the job at currentEid (getServerIDsForThisJobOnly).
	 */
	public void startSync() {
		elapsedSeconds = 0;
		failCount = 0;
		nextJobPending = 0;

		initSections();

		finishedFlag = 0;

		if (showMileage.equals("T")) {     //SHOW MILEAGE
			requestCreateJobsheet();
		} else {     //SKIP
			getServerIDsForThisJobOnly(currentEid);
		}
	}

	/**
	 * Reads the app database path under dataDir/databases. A missing database file shows a toast
	 * but does not stop the method.
	 */
	public void backupDatabase() {
		try {

			File sd = Environment.getExternalStorageDirectory();
			String baseDir = Environment.getExternalStorageDirectory()
					+ "/BraneRio";

			Environment.getDataDirectory();

			String currentDBPath = this.getApplicationInfo().dataDir
					+"//databases//mobjobsheet_lite";

			File dbPathExists = new File(currentDBPath);
			if(!dbPathExists.exists()){
				Toast.makeText(getApplicationContext(), "Database does not exists!", Toast.LENGTH_SHORT).show();
			}

			// Only when external storage is writable does it create the BraneRio folder (a
			// single mkdir), set backupPath and delete any existing file at that path. Any
			// exception shows "Backup Failed!".
			if (sd.canWrite()) {

				File folderPath = new File(baseDir);
				if (!folderPath.exists()) {
					folderPath.mkdir();
				}
				backupPath =baseDir + "/" + backupFileName;
				File backupDB = new File(backupPath);                        //TARGET

				if (backupDB.exists()) {
					backupDB.delete();
				}
			} else {
				Toast.makeText(getApplicationContext(),
						"FAILED - Cannot Write to SD Card!",
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Backup Failed!",
					Toast.LENGTH_SHORT).show();
		}
	}


/*
 * Backs up the app's SQLite database to external storage and records sync events as rows in the
 * app_history table. backupDatabase reads the latest company row to build a file name, copies the
 * database file through file channels, then calls logHistory. checkInternet parses the connection
 * description from NetworkUtils, logs the outcome through logHistory and stores OK or NC in
 * connectionResult. initSections fills two parallel lists of section labels and statuses. The
 * methods share the database helper, the syncMode used in log text and the fields they write for
 * later reads.
 */

    /* Methods */

    /** This method backups up the SQLITE database to the correct Company number */
    public void backupDatabase(String fileTag) {
        try {
            Log.i("dev note", "OPEN SHOW SYNC 20 - ENTERING 'exportDB("+fileTag+"') FROM getting sigids MAIN"+this.backupFileName);
            /** Below get SD full path */
            File sd = Environment.getExternalStorageDirectory(); /** sd stands for SD Card :) */
            // Backup folder under the external storage root; it is created below if absent.
            String sdcardPath = Environment.getExternalStorageDirectory() + "/BraneRio"; /** sdcardPath is the folder for the copied SQLite file */
            /** End of getting SD full path */

            /** Below is the location of the SQLite file and the file name */
            Environment.getDataDirectory();
            String pathToDB = this.getApplicationInfo().dataDir + "//databases//mobjobsheet_lite";
            File currentDB = new File(pathToDB);

            // Only a toast is shown; execution goes on, and an absent file makes the
            // FileInputStream below throw, so the outer catch reports Backup Failed.
            if (!currentDB.exists()) { //if database does not exist
                Toast.makeText(getApplicationContext(), "Database does not exists!", Toast.LENGTH_SHORT).show();
            }

            // The copy happens only when the storage root is writable; otherwise no file name is
            // built and nothing is logged.
            if (sd.canWrite()) {

                File newDirSD = new File(sdcardPath); //creates the backup folder on the SD card
                if(!newDirSD.exists()) {
                    newDirSD.mkdir();
                }

                // A failed company id query is swallowed, so companyId keeps its previous value
                // (null the first time, which concatenates as the text null).
                try {
                    companyId = database.queryString("Select companyid from company where id=(select max(id) from company)");
                } catch (Exception ex) {}

                // Unlike the company id, a failure here is not caught locally and aborts the
                // backup through the outer catch.
                String userId = database.queryString("select userid from company where id=(select max(id) from company)");

                /** Below will calculate the Year, month, day, hours, minutes and seconds.  These are concatenated to */
                /** make up the 'timeStamp' */

                String timeStamp = calendar.get(Calendar.YEAR) + "_" + calendar.get(Calendar.MONTH) + "_" + calendar.get(Calendar.DAY_OF_MONTH) + "_" + calendar.get(Calendar.HOUR_OF_DAY) + "_" + calendar.get(Calendar.MINUTE) + "_" + calendar.get(Calendar.SECOND);

                /** Here is creates the name the SQLIte backup File */
                backupFileName = "cid" + companyId + "_" + timeStamp + "_" + fileTag + "_Userid_" + userId + "_mobjobsheet_lite.db";
                /** backupPath is full Path to SQLITE backup file */
                backupPath = sdcardPath+"/"+backupFileName;

                // The timestamp comes from the calendar field, captured when the activity object
                // was created, not at call time. Calendar.MONTH is zero-based and no part is
                // zero-padded, so 9:05:03 in January ends in _0_<day>_9_5_3. With companyId 12,
                // fileTag PRE and userId 7 the name is
                // cid12_<timestamp>_PRE_Userid_7_mobjobsheet_lite.db.
                File backupDB = new File(backupPath);

                /** Copy the SQLite File above (currentdb) to the newly created backupDB file */
                FileChannel cpy_db_src = new FileInputStream(currentDB).getChannel();
                // Opening the output stream creates or truncates the file; because the timestamp
                // is fixed, repeat calls with the same fileTag and ids reuse one name and
                // overwrite the earlier copy.
                FileChannel cpy_db_dst = new FileOutputStream(backupDB).getChannel();
                // Copies the source from position 0 for its current size into the destination
                // channel.
                cpy_db_dst.transferFrom(cpy_db_src, 0, cpy_db_src.size());
                /** close the file channels, which means that they are no longer connected to the file !!!!!! */
                cpy_db_src.close();
                cpy_db_dst.close();

                /** ADDING COMMENTS TO APP HISTORY */

                String logInfo = "MODE="+syncMode+": SQLITE FILE SAVED: database ="+this.backupFileName;
                // logHistory runs only after the copy, so an UPLOAD DB SAVED entry marks a
                // completed backup.
                Log.i("dev note", logInfo);
                /** LOGGING */
                logHistory(logInfo,"UPLOAD DB SAVED");

            } else {
                Toast.makeText(getApplicationContext(), "FAILED - Cannot Write to SD Card!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            // Any exception above, including a missing database file or a failing user id query,
            // ends here with only a toast and no history entry.
            Toast.makeText(getApplicationContext(), "Backup Failed!", Toast.LENGTH_SHORT).show();
        }

    } /** End of method backupDatabase*/

    /** Lists the paths of the files (not subdirectories) in a directory, comma separated.*/
    public String listFilePaths(File currentDir ){
        File[] files;
        String filePaths="";
        // A missing directory yields the empty string, the same result as a directory with no
        // files.
        if (!currentDir.exists()){ /** Just in case the directory does not exist.*/
            return filePaths;
        }else{
            // Entry order follows listFiles, which guarantees no particular ordering.
            files = currentDir.listFiles();
            for (int i = 0; i < files.length; i++){
                File file = files[i];
                if (file.isDirectory()) {
                    continue;
                }
                Log.d("file",file.toString());
                // The first path is stored bare and later ones are prefixed with a comma, so files
                // a and b give a,b with no trailing separator.
                if (filePaths!="")
                    filePaths=filePaths+","+file.getPath();
                else
                    filePaths=file.getPath();
            }
        }
        return filePaths;
    }

    /** Method to log important messages to the database - logging messages as strings to 'app_history' table */
    public void logHistory(String comments, String activity){

        Calendar calendar = Calendar.getInstance();
        Integer HOUR_OF_DAY = calendar.get(Calendar.HOUR_OF_DAY);
        Integer MINUTE = calendar.get(Calendar.MINUTE);
        Integer DATE = calendar.get(Calendar.DATE);
        Integer MONTH = calendar.get(Calendar.MONTH);
        Integer SECOND = 0; SECOND.intValue();
        Integer YEAR = calendar.get(Calendar.YEAR);

        String currDate = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss").format(calendar.getTime());

        // Single quotes become spaces because the text is spliced between quotes in the SQL
        // literal.
        comments = comments.replace("'"," ");

        // Each call inserts one row; identical messages are not merged and give identical rows.
        String query = "insert into app_history (date,type,info) values ('"+currDate+"','"+activity+"','"+comments+"')";
        try {
            database.execSqlStatement(query);
        } catch (Exception ex) {
            Log.d("InputStream", ex.toString());
            // The fallback row reuses the same date; this second call sits outside any try, so its
            // failure propagates to the caller.
            database.execSqlStatement("insert into app_history (date,type,info) values ('"+currDate+"','LOGGING ERROR','ERROR LOGGING COMMENTS')");
        }
    }

    /** Returns true if there is a connection to the Internet */
    public boolean checkInternet(Integer sync_interrupt_flag) {
        Calendar calendar = Calendar.getInstance();
        Integer HOUR_OF_DAY = calendar.get(Calendar.HOUR_OF_DAY);
        Integer MINUTE = calendar.get(Calendar.MINUTE);
        Integer DATE = calendar.get(Calendar.DATE);
        Integer MONTH = calendar.get(Calendar.MONTH);
        Integer SEC = 0;SEC.intValue();
        Integer YEAR = calendar.get(Calendar.YEAR);
        String currDate = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss").format(calendar.getTime());
        Integer InternetConnected = 0;

        // The expected form is a flag and a detail joined by one underscore: y_WIFI splits into y
        // and WIFI, while a detail holding another underscore gives more than two parts and counts
        // as no connection.
        String Nettypes_string = NetworkUtils.getConnectionDescription(this);
        String Nettypes_array[];
        String connectionInfo = "";
        String Log_Reason="NO CONNECTION";

        if(Nettypes_string!="") {
            Nettypes_array = Nettypes_string.split("_");
            /** checks if there is a connection - 'y_' + 'connectionInfo'*/
            if(Nettypes_array.length==2) {
                if(Nettypes_array[0].equals("y")) { /** checks to see if there is a connection */
                    InternetConnected = 1;           /** InternetConnected is set to TRUE */
                    connectionInfo = Nettypes_array[1];
                    /* LOGGING */
                    if (sync_interrupt_flag == 1) {
                        // Connected results are logged only when sync_interrupt_flag is 1; the
                        // failure branches below always log.
                        String logInfo = "MODE=" + syncMode + ":  " + connectionInfo;
                        logHistory(currDate + logInfo, "CHKING INTERNET 1");
                    }
                } else {

                    // Any first part other than y counts as not connected.
                    String logInfo = "MODE="+syncMode+" "+currDate+" "+Log_Reason;

                    logHistory(logInfo,"CHKING INTERNET 2");
                }
            }
            else {
                // Reached when the split does not give exactly two parts.
                String logInfo = "MODE="+syncMode+" "+currDate+" "+Log_Reason;
                logHistory(logInfo,"CHKING INTERNET 3");
            }

            // connectionResult is set only in this branch, so a call that skips it leaves the
            // earlier value in place.
            if(InternetConnected==1) { /** OK means that there is a connection to the Internet */
                connectionResult = "OK";
                return true;
            }
            /** NC means that there is NO connection to the Internet */
            connectionResult = "NC";
        } /* end of nettypes_string!=""*/
        // False covers both an unconnected description and a skipped branch above.
        return false;
    } /** End of checkInternet method */

    /** This initializes the list that holds the section data */
    public void initSections() {
        /* Init the label list and Status list*/
        itemLabels.clear();
        // Clearing first means repeated calls always leave exactly ten entries; both lists must
        // already exist or this throws.
        stepStatus.clear();
        /** All status items start as "L" */
        itemLabels.add("Job Data");	stepStatus.add("L");
        // Labels and statuses are added in pairs, so index i of itemLabels matches index i of
        // stepStatus; adding or reordering a section must change both lists together.
        itemLabels.add("NOTES");	stepStatus.add("L");
        itemLabels.add("FUTHER NOTES");	stepStatus.add("L");
        itemLabels.add("PARTS");	stepStatus.add("L");
        itemLabels.add("TIMES");	stepStatus.add("L");
        itemLabels.add("IMAGES");	stepStatus.add("L");
        itemLabels.add("QUESTIONS");	stepStatus.add("L");
        itemLabels.add("FUTURE USE");	stepStatus.add("L");
        itemLabels.add("SIGNATURE");	stepStatus.add("L");
        // PDF is the last section, at index 9.
        itemLabels.add("PDF");	stepStatus.add("L");

    } /** End of initSections */


/*
 * Uploads locally stored job records to a remote server, one pending job per call. uploadJobs
 * picks a job row that has an unexported type 7 component and packs its columns into a
 * pipe-delimited string. It encodes that string with DataEncoder and starts, in a fixed order, the
 * job request, image and risk-signature sync, batched parts and mileage uploads, a risk checksum,
 * the jobsheet-creation request and a final checksum. Connectivity is checked between stages, and
 * each outcome is recorded in stepStatus and uploadProgressBar. The class fields are the shared state
 * that carries identifiers and results from one stage to the next.
 */

    // uploads every job that still has unexported components; returns "?data=" when done,
    // "" when the connection was lost and the last value read when an error occurred
    public String uploadJobs(String request) {
        // Used only as the initial detail of the trace started at step 10.
        String versionText = "Android App version is: " + "6.09";
        String lastValue = "";
        // Each addTrace call receives the previous trace and its result replaces it; the trace is
        // written to history when a jobsheet is created and when an exception is caught.
        String trace = addTrace(10, "", versionText);
        // Takes the user id from the company row with the highest id; it is sent with every job,
        // jobsheet and checksum request.
        userId = database.queryString("Select userid from company where id=(select max(id) from company)");
        try {
            trace = addTrace(20, trace, "");
            jobsToUpload = 0;
            imagesStartCount = 0;
            partsResult = "";
            mileageResult = "";
            imagesResult = "";
            signaturesResult = "";
            imagesResult = "";
            jobsheetResult = "";
            uploadedCount = 0;
            Log.i("alex note", "0 start");
            // The limit of jobOffset,1 returns at most one row, the job "Next Job" moved on to, so
            // the do-while below runs at most once per call.
            Cursor cursor = database.query("Select j.* from jobs j, jobsheet_components js where js.type=7 and js.jobid  = j.eid AND js.exported != 'Y'  limit " + jobOffset + ",1");
            // Always 0 or 1 because of the row limit.
            jobsToUpload = cursor.getCount();
            uploadStatusText.setText(uploadStatusText.getText() + "\n Upload Started ");
            // With no pending job the loop is skipped, but the export updates after it still run
            // before "?data=" is returned.
            if (!cursor.moveToFirst()) {
                refreshProgress();
                showNoJobsToUpload();
            } else {
                refreshProgress();
                showUploadStarted();
                trace = addTrace(30, trace, "");
                do {
                    String jobData;
                    // The assignment inside the condition also stores column 30 in newJobFlag,
                    // which later forces actionType to "2" for these rows.
                    if ((newJobFlag = cursor.getString(30)).equals("N")) {
                        Log.i("alex note", "1 sync: start NEW JOB= " + jobNumber);
                        isNewJob = "N";
                        trace = addTrace(40, trace, "");
                        cursor.getInt(0);
                        jobNumber = cursor.getString(2);
                        Log.i("alex note", "2 sync: NEW JOB= " + jobNumber);
                        // Drops the first character of the job number, so a value such as "N123"
                        // gives 123 and jobEid "123"; later queries for new jobs put the 'N' back
                        // in front of jobEid.
                        jobNumberValue = Integer.parseInt(jobNumber.substring(1));
                        jobEid = jobNumberValue.toString();
                        // Called as soon as the eid is known, with the same arguments that every
                        // connection-lost exit repeats.
                        markRecordsNotExported(isNewJob, jobEid);
                        jobCompanyId = cursor.getString(3);
                        lastValue = cursor.getString(0);

                        // new jobs send columns 0 to 19 followed by the extra fields
                        jobData = "" + lastValue;
                        for (int column = 1; column <= 19; column++) {
                            lastValue = cursor.getString(column);
                            jobData = jobData + "|" + lastValue;
                        }
                        jobData = jobData + "|";
                        jobData = jobData + "|";
                        lastValue = cursor.getString(23);
                        jobData = jobData + lastValue + "|";
                        lastValue = cursor.getString(24);
                        jobData = jobData + lastValue + "|";
                        lastValue = cursor.getString(24);
                        jobData = jobData + lastValue + "|";
                        lastValue = "Sig";
                        jobData = jobData + lastValue + "|";
                        lastValue = cursor.getString(26);
                        jobData = jobData + lastValue + "|";
                        lastValue = cursor.getString(27);
                        jobData = jobData + lastValue + "|";
                        lastValue = cursor.getString(29);
                        jobData = jobData + lastValue + "|";
                        newJobFlag = cursor.getString(30);
                        jobData = jobData + lastValue + "|";
                        lastValue = cursor.getString(31);
                        jobData = jobData + lastValue + "|";
                        // Html.fromHtml turns the stored HTML in columns 21 and 22 into plain text
                        // before it is added, so markup and entities are not sent.
                        lastValue = Html.fromHtml(cursor.getString(21)).toString();
                        jobData = jobData + lastValue + "|";
                        lastValue = Html.fromHtml(cursor.getString(22)).toString();
                        jobData = jobData + lastValue + "|";
                        cursor.getString(28);
                        cursor.getString(31);
                        sigId = cursor.getString(31);
                        // Replaces every space with an underscore across the whole string, for
                        // example "Main St" becomes "Main_St"; the pipe separators are unaffected.
                        jobData = jobData.replace(' ', '_');
                    } else {
                        Log.i("alex note", "1 sync: start EXISTING JOB= " + jobNumber);
                        trace = addTrace(50, trace, "");
                        isNewJob = "O";
                        cursor.getInt(0);
                        jobNumber = cursor.getString(2);
                        // Existing jobs read column 2 as an integer directly instead of stripping
                        // a prefix, and jobEid is the same column as text.
                        jobNumberValue = cursor.getInt(2);
                        jobEid = cursor.getString(2);
                        markRecordsNotExported(isNewJob, jobEid);
                        jobCompanyId = cursor.getString(3);
                        lastValue = cursor.getString(1);

                        // existing jobs send column 1 and columns 4 to 19 followed by the extra fields
                        jobData = "" + lastValue;
                        for (int column = 4; column <= 19; column++) {
                            lastValue = cursor.getString(column);
                            jobData = jobData + "|" + lastValue;
                        }
                        jobData = jobData + "|";
                        jobData = jobData + "|";
                        lastValue = cursor.getString(23);
                        jobData = jobData + lastValue + "|";
                        lastValue = cursor.getString(27);
                        jobData = jobData + lastValue + "|";
                        lastValue = cursor.getString(29);
                        jobData = jobData + lastValue + "|";
                        newJobFlag = cursor.getString(30);
                        jobData = jobData + lastValue + "|";
                        cursor.getString(31);
                        lastValue = cursor.getString(31);
                        jobData = jobData + lastValue + "|";
                        jobData = jobData + "|";
                        jobData = jobData + "|";
                        cursor.getString(28);
                        cursor.getString(31);
                        sigId = cursor.getString(31);
                        // After spaces become underscores, any remaining whitespace such as tabs
                        // or newlines is removed, so "a b\tc" becomes "a_bc".
                        jobData = jobData.replace(' ', '_').replaceAll("\\s+", "");
                        lastValue = "";
                    }

                    // jobExists decides between "0" and "1"; the check on newJobFlag below then
                    // overrides either with "2".
                    if (!jobExists(jobNumberValue)) {
                        actionType = "0";
                    } else {
                        actionType = "1";
                    }
                    if (newJobFlag.equals("N")) {
                        actionType = "2";
                    }
                    trace = addTrace(55, trace, "action=" + actionType);
                    Log.d("before", jobData);
                    // The pipe-delimited data is encoded before it goes into the URL; the
                    // tilde-separated parameters around it are not encoded.
                    String encodedData = DataEncoder.encode(jobData);
                    Log.d("after", encodedData);
                    // Example: action "1", eid "456", company "7" and user "3" give
                    // "?data=1~Jobs~<encoded>~456~1~7~3".
                    String jobParams = "?data=" + actionType + "~" + "Jobs" + "~" + encodedData + "~";
                    if (!actionType.equals("2")) {
                        jobParams = jobParams + jobEid + "~" + "1";
                    } else {
                        // New jobs send the table ids of their type 9 and type 10 components in
                        // place of "eid~1"; the component rows are looked up by the full job
                        // number.
                        jobParams = jobParams
                                + database.queryString("select tableid from jobsheet_components where type = '9' and jobid='"
                                + jobNumber + "'")
                                + "~"
                                + database.queryString("select tableid from jobsheet_components where type = '10' and jobid='"
                                + jobNumber + "'");
                    }
                    jobParams = jobParams + "~" + jobCompanyId + "~" + userId;
                    Log.i("alex note", "2 sync: Final string= " + jobParams);
                    Log.d("complete", jobParams);
                    cursor.getString(27);
                    // Marks the job row 'N1' before any network call and writes the same SQL text
                    // to history.
                    if (!actionType.equals("2")) {
                        database.execSqlStatement("update jobs set exported_job ='N1' where eid = '" + jobEid + "'");
                        String exportedSql = "update jobs set exported_job ='N1' where eid = '" + jobEid + "'";
                        database.logHistory(exportedSql, "Upload Job");
                    } else {
                        // For new jobs only a row whose exported_job is still null is marked, so a
                        // row that already has a value keeps it.
                        database.execSqlStatement("update jobs set exported_job ='N1' where eid = 'N" + jobEid
                                + "' and exported_job is null");
                        String exportedSql = "update jobs set exported_job ='N1' where eid = 'N" + jobEid
                                + "' and exported_job is null";
                        database.logHistory(exportedSql, "Upload Job");
                    }

                    trace = addTrace(60, trace, "");
                    // Each connectivity check repeats the markRecordsNotExported call, logs "lost
                    // internet connection" and returns "", which callers read as a lost
                    // connection; this check records the failure at index 5.
                    if (!checkInternet(0)) {
                        markRecordsNotExported(isNewJob, jobEid);
                        trace = addTrace(9000, trace, "");
                        appendLog(jobEid, "I", "lost internet connection");
                        refreshProgress();
                        showUploadFailed();
                        stepStatus.set(5, "F");
                        return "";
                    }
                    Log.i("alex note", "4 (b-5) sync: img main start");
                    // Images and risk signatures are sent before the main job request that
                    // follows.
                    syncJobImages();
                    syncRiskSignatures(jobNumber, actionType);
                    Log.i("alex note", "4 (b-5) sync: img main end");
                    trace = addTrace(110, trace, "job=" + jobParams);

                    if (!checkInternet(0)) {
                        markRecordsNotExported(isNewJob, jobEid);
                        trace = addTrace(9000, trace, "");
                        appendLog(jobEid, "I", "lost internet connection");
                        stepStatus.set(0, "F");
                        return "";
                    }
                    Log.i("alex note", "5 (b-0) sync: job1 main start");
                    // The sqlfn parameter carries sqlFunction, which this method never assigns.
                    new JobUploadTask().execute(baseUrl + "/sync_uploadload_ver1.aspx" + jobParams + "&sqlfn="
                            + sqlFunction);
                    Log.i("alex note", jobParams);
                    Log.i("sam note", baseUrl + "/sync_uploadload_ver1.aspx" + jobParams + "&sqlfn=" + sqlFunction);
                    trace = addTrace(120, trace, "");

                    // parts are sent in batches of five
                    partsCount = actionType.equals("2")
                            ? database.queryInt("select count(*) from parts where eid = 'N" + jobEid
                            + "' and exported != 'Y'")
                            : database.queryInt("select count(*) from parts where eid = '" + jobEid
                            + "' and exported != 'Y'");
                    // Rounds up to whole batches of five: 12 parts give 12 % 5 = 2, so 12 / 5 + 1
                    // = 3 batches, while 10 parts give exactly 2.
                    partsPages = partsCount % 5 == 0 ? partsCount / 5
                            : partsCount / 5 + 1;
                    partsExpected = partsCount;
                    trace = addTrace(130, trace, "parts=" + partsCount);
                    if (partsCount > 0) {
                        do {
                            // The upload branch never changes partsCount in this method, so the
                            // loop ends only through the else branch, which sets partsCount to 0.
                            if ((partsParams = buildPartsUploadData(jobEid)) != "?data=") {
                                trace = addTrace(140, trace, "parts param=" + partsParams);
                                if (!checkInternet(0)) {
                                    markRecordsNotExported(isNewJob, jobEid);
                                    trace = addTrace(9001, trace, "");
                                    appendLog(jobEid, "I", "lost internet connection");
                                    refreshProgress();
                                    showUploadFailed();
                                    stepStatus.set(3, "F");
                                    return "";
                                }
                                Log.i("alex note", "9 sync: parts main start");
                                new PartsUploadTask().execute(baseUrl
                                        + "/sync_uploaded_mulipleresults_ver1.aspx" + partsParams);
                                Log.i("alex note", "9 sync: parts main end");
                                trace = addTrace(150, trace, "parts param=" + partsParams);
                            } else {
                                trace = addTrace(160, trace, "");
                                appendLog(jobEid, "p", "no parts");
                                partsCount = 0;
                                trace = addTrace(170, trace, "");
                            }
                        } while (partsCount > 0);
                    } else {
                        trace = addTrace(180, trace, "");
                        appendLog(jobEid, "p", "no parts");
                        // With no parts, the progress bar still advances one step and the parts
                        // step (index 3) counts as a success.
                        uploadProgressBar.setProgress(uploadProgressBar.getProgress() + 1);
                        stepStatus.set(3, "S");
                    }

                    // New jobs count mileage under the 'N'-prefixed eid; for existing jobs the
                    // progress bar also advances one step here.
                    if (actionType.equals("2")) {
                        mileageCount = database.queryInt("select count(*) from mileage where eid = 'N" + jobEid
                                + "' and exported != 'Y'");
                    } else {
                        mileageCount = database.queryInt("select count(*) from mileage where eid = '" + jobEid
                                + "' and exported != 'Y'");
                        uploadProgressBar.setProgress(uploadProgressBar.getProgress() + 1);
                    }
                    // Always adds one batch: 7 mileage rows give 7 / 5 + 1 = 2.
                    mileagePages = mileageCount / 5 + 1;
                    mileageExpected = mileageCount;
                    trace = addTrace(190, trace, "mileage=" + mileageCount);
                    if (mileageCount > 0) {
                        do {
                            // Same loop exit as for parts: only the else branch sets mileageCount
                            // to 0, and a lost connection here records no step result.
                            if ((mileageParams = buildMileageUploadData(jobEid)) != "?data=") {
                                trace = addTrace(200, trace, "miles param=" + mileageParams);
                                if (!checkInternet(0)) {
                                    markRecordsNotExported(isNewJob, jobEid);
                                    trace = addTrace(9000, trace, "");
                                    appendLog(jobEid, "I", "lost internet connection");
                                    refreshProgress();
                                    showUploadFailed();
                                    return "";
                                }
                                new MilesUploadTask().execute(baseUrl
                                        + "/sync_uploaded_mulipleresults_ver1.aspx" + mileageParams);
                                trace = addTrace(210, trace, "miles param=" + mileageParams);
                            } else {
                                trace = addTrace(220, trace, "");
                                appendLog(jobEid, "m", "no mileage");
                                mileageCount = 0;
                            }
                        } while (mileageCount > 0);
                    } else {
                        trace = addTrace(230, trace, "");
                        appendLog(jobEid, "m", "no mileage");
                        uploadProgressBar.setProgress(uploadProgressBar.getProgress() + 1);
                    }

                    Log.i("alex note", "16 sync: checkrisksigs main start");
                    // Company id comes from the company row with the highest id and is used only
                    // in the checksum URLs; the job requests use jobCompanyId from column 3 of the
                    // job row.
                    companyId = database.queryString("Select companyid from company where id=(select max(id) from company)");
                    String riskJobQuery;
                    if (actionType.equals("2")) {
                        // Signature id is read again from the jobs table, replacing the column 31
                        // value taken from the cursor.
                        sigId = database.queryString("Select  sigid from jobs where eid  = 'N" + jobEid + "'");
                        riskJobQuery = "select tableid from jobsheet_components where type = '10' and jobid='N"
                                + jobEid + "'";
                    } else {
                        sigId = database.queryString("Select  sigid from jobs where eid  = '" + jobEid + "'");
                        riskJobQuery = "select tableid from jobsheet_components where type = '10' and jobid='"
                                + jobEid + "'";
                    }
                    // Table id of the type 10 component; it is the jobno of both checksum
                    // requests.
                    String riskJobNumber = database.queryString(riskJobQuery);
                    new ChecksumTask().execute(baseUrl + "/sync_checksum.aspx?userid=" + userId + "&compid="
                            + companyId + "&page=risk_end&jobno=" + riskJobNumber + "&eid=" + sigId);
                    Log.i("alex note", "16 sync: checkrisksigs main end");
                    // One outcome sets steps 1, 2, 4, 6 and 8 together, and riskSigsSent records
                    // it as 1 or 0.
                    if (riskCheckResult.equals("yes")) {
                        stepStatus.set(8, "S");
                        stepStatus.set(1, "S");
                        stepStatus.set(2, "S");
                        stepStatus.set(6, "S");
                        stepStatus.set(4, "S");
                        riskSigsSent = 1;
                    } else {
                        stepStatus.set(8, "F");
                        stepStatus.set(1, "F");
                        stepStatus.set(2, "F");
                        stepStatus.set(6, "F");
                        stepStatus.set(4, "F");
                        riskSigsSent = 0;
                    }

                    String finalJobId;
                    // New jobs are identified by the server table id of their type 9 component,
                    // existing jobs by their own eid.
                    if (actionType.equals("2")) {
                        finalJobId = database.queryString("select tableid from jobsheet_components where type = '9' and jobid ='N"
                                + jobEid + "'");
                    } else {
                        finalJobId = jobEid;
                    }
                    trace = addTrace(370, trace, "final jobid=" + finalJobId);
                    if (!checkInternet(0)) {
                        markRecordsNotExported(isNewJob, jobEid);
                        trace = addTrace(9005, trace, "");
                        appendLog(jobEid, "I", "lost internet connection");
                        refreshProgress();
                        showUploadFailed();
                        stepStatus.set(9, "F");
                        return "";
                    }

                    // this call creates the jobsheet on the server
                    Log.i("alex note", "18 sync: job2 main start");
                    String jobType;
                    // Maps isNewJob "N" to "N" and every other value to "NN" for the mytype
                    // parameter.
                    if (isNewJob.equals("N")) {
                        jobType = "N";
                    } else {
                        jobType = "NN";
                    }
                    new JobUploadTask().execute(baseUrl
                            + "/app_upload_createjobsheets_ver4.aspx?jobno=" + finalJobId + "&userid="
                            + userId + "&compid=" + jobCompanyId + "&mytype=" + jobType + "&mysource=AN&sigid=" + sigId);
                    Log.i("alex note",
                            "/app_upload_createjobsheets_ver4.aspx?jobno=" + finalJobId + "&userid="
                            + userId + "&compid=" + jobCompanyId + "&mytype=" + jobType + "&mysource=AN");
                    Log.i("alex note", "18 sync: job2 main end");
                    Log.d("sig", "1");
                    Log.d("Job finished Created", jobEid);
                    trace = addTrace(380, trace, "");
                    // The history message carries the whole trace collected so far for this job.
                    String createdMessage = "Jobsheet Created for eid = '" + jobEid + "'" + trace;
                    database.logHistory(createdMessage, "Created Jobsheet");
                    trace = addTrace(390, trace, "");
                    String checksumEid;
                    // Repeats the same lookup as finalJobId to get the eid for the final checksum.
                    if (actionType.equals("2")) {
                        checksumEid = database.queryString("select tableid from jobsheet_components where type = '9' and jobid ='N"
                                + jobEid + "'");
                    } else {
                        checksumEid = jobEid;
                    }
                    // The job_endF checksum reuses riskJobNumber as jobno and sends the job or
                    // component id as eid.
                    new ChecksumTask().execute(baseUrl + "/sync_checksum.aspx?userid=" + userId
                            + "&compid=" + companyId + "&page=job_endF&jobno=" + riskJobNumber + "&eid=" + checksumEid);
                    Log.d("cheksum job",
                            baseUrl + "/sync_checksum.aspx?userid=" + userId + "&compid=" + companyId
                            + "&page=job_endF&jobno=" + riskJobNumber + "&eid=" + checksumEid);
                } while (cursor.moveToNext());
            }

            // These updates run after the loop, and also when no row was found, using the jobEid
            // and actionType last held in the fields.
            if (actionType.equals("2")) {
                database.execSqlStatement("update notes set exported = 'Y' where eid = 'N" + jobEid + "'");
                database.execSqlStatement("update timesheets set exported = 'Y' where eid = 'N" + jobEid + "'");
                // Only answers in question groups 0 and 1 are marked exported.
                database.execSqlStatement("update ref_answers set exported = 'Y' where jobid = 'N" + jobEid
                        + "' and (QuestionGroupType = 0 OR QuestionGroupType = 1)");
            } else {
                database.execSqlStatement("update notes set exported = 'Y' where  eid = '" + jobEid + "'");
                database.execSqlStatement("update timesheets set exported = 'Y' where  eid = '" + jobEid + "'");
                database.execSqlStatement("update ref_answers set exported = 'Y' where jobid = '" + jobEid
                        + "' and (QuestionGroupType = 0 OR QuestionGroupType = 1)");
            }
            // "?data=" signals that the upload finished without a lost connection or an exception.
            return "?data=";
        } catch (Exception e) {
            Log.d("InputStream", e.toString());
            // The trace shows the last step number reached before the failure.
            database.logHistory(trace, jobEid + " ERRORED DURING Created Jobsheet");
            // Returns the last value read from the cursor or set while building the data, which
            // can identify the field being processed when the failure occurred.
            return lastValue;
        }
    }

/*
 * Runs the sync screen, where buttons start an upload or a download of job data, check
 * connectivity, refill the local customer and site tables, or move the user to other screens. The
 * upload and download handlers set shared fields (syncMode 1 for upload and 2 for download, plus
 * allowRetry, checksReset and finishedFlag) and then post pollRunnable to handler after 1 ms. The two
 * payload builders each take up to five unexported parts or mileage rows of one job and encode
 * them into '~'-separated records that end in '{'. Each row they take is flagged 'N1' and the
 * matching pending counter goes down by one. Every way of leaving the screen (menu, stop, destroy,
 * the "finished" tag) sets finishedFlag to 1.
 */

    public void requestCreateJobsheet() {
        // The server request is made only when checkPassed is "yes"; otherwise jobsheetCreateFlag
        // is cleared to 0 and nothing is sent.
        if (checkPassed.equals("yes")) {
            String companyId = database.queryString("Select companyid from company where id=(select max(id) from company)");
            // Company id comes from the company row with the highest id; userId and backupFileName
            // (the database uploaded by the checks) are the field values at call time.
            String requestUrl = baseUrl + "/app_createJobsheet_ver7.aspx?compid=" + companyId + "&userid=" + userId + "&database=" + backupFileName
                    + "&operating=ANDROID";
            Log.i("dev note", "REQUEST TO SERVER IS: " + requestUrl);
            new JobsMileageTask().execute(requestUrl);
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
        if (openStoreFlag == 1){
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
            // These fields are set before pollRunnable is posted, so they are in place when it runs.
            checksReset = 0;
            allowRetry  = 1;
            syncMode    = 2;

            showNewConfiguration();
            showDownloading();
            getSupportActionBar().hide();
            handler.postDelayed(pollRunnable, 1L);
        } else {
            showNewConfiguration();
            showNoInternet();
        }
    }

    public void onBtnClickUpload(View view) {
        // Taken before the internet check, so the progress bar is sized even when the device turns
        // out to be offline.
        Integer jobTotal = countJobsToUpload();
        jobsToUploadTotal = jobTotal;
        Log.i("dev note", "USER CLICKED UPLOAD BUTTON");
        logHistory("USER CLICKED UPLOAD BUTTON", "UPLOAD BUTTON");

        // Clearing both lists keeps job ids and result codes from an earlier run out of this one.
        jobIds.clear();
        jobResultCodes.clear();
        uploadProgressBar.setProgress(0);
        // Each job is worth nine progress steps, e.g. four jobs give a maximum of 36.
        uploadProgressBar.setMax(jobTotal * 9);

        if (checkInternet(0)) {
            checksReset     = 1;
            jobOffset       = 0;
            failCount       = 0;
            nextJobPending  = 0;

            initSections();

            // If checkPassed is not "yes", an error state is shown and syncMode and allowRetry
            // keep their old values, but pollRunnable is still posted below.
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
            getSupportActionBar().hide();
            handler.postDelayed(pollRunnable, 1L);

        } else {
            showNewConfiguration();
            showNoInternet();
        }

    }

    public void onBtnGetCustAndSites(View view) {
        custSitesText.setText("Getting Customers...");
        custSitesText.setVisibility(View.VISIBLE);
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
            getSupportActionBar().hide();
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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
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
        database = new JobsheetDatabase(this);
        dbUtils = new AppActivityHelper(this);
        handler = new Handler();
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                updateStatusPage();
            }
        };
        stepStatus = new ArrayList<>();
        itemLabels = new ArrayList<>();
        jobIds = new ArrayList<>();
        jobResultCodes = new ArrayList<>();
        // counters and states read before anything writes them
        syncMode = 0;
        syncStep = 0;
        finishedFlag = 0;
        allowRetry = 0;
        retryCount = 0;
        checksReset = 0;
        jobOffset = 0;
        openStoreFlag = 0;
        downloadCount = 0;
        jobUploadReplies = 0;
        completedCount = 0;
        emailedCount = 0;
        riskSigFileCount = 0;
        serverVersion = 0.0;
        checkingInternet = true;
        connectionResult = "NC";
        connectionState = "CH";
        checkPassed = "no";
        riskCheckResult = "yes";
        showMileage = "N";
        speedTestUrl = "http://www.files.example/speedtest2.jpg";
        expiry = database.queryString("select expiry from company where id=(select max(id) from company)");
        setContentView(R.layout.activity_show_synchronise);
        Toolbar toolbar = findViewById(R.id.app_bar);
        // These three buttons are bound to the ids that onOptionsItemSelected also handles.
        this.menuButton   = findViewById(R.id.show_menu);
        this.jobsButton   = findViewById(R.id.show_jobs);
        this.exitButton   = findViewById(R.id.exit_the_app);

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
        uploadStatusText   = findViewById(R.id.txt_syncjobs_uploadwaiting);

        downloadButton          = findViewById(R.id.getJobs);
        uploadButton            = findViewById(R.id.uploadJobs);
        checkInternetButton     = findViewById(R.id.btn_showsync_btnCheckInternet);
        gotoJobsButton          = findViewById(R.id.btn_showsync_btnGotoJobs);
        custSitesButton         = findViewById(R.id.txt_syncjobs_btnDownLoadCustAndSites);

        uploadProgressBar = findViewById(R.id.txt_syncjobs_progressBar);
        // Both progress displays stay hidden until an upload or a customer download shows them.
        uploadProgressBar.setVisibility(View.GONE);

        progressBar    = findViewById(R.id.txt_status_progressBar);
        custSitesText  = findViewById(R.id.txt_maint_status_message);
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
            new SpeedTestTask().execute(speedTestUrl);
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


/*
 * Runs a job-sync screen: the show* methods switch panel visibility and status text for each
 * phase, and two helpers update the local JobsheetDatabase once the server accepts a job. Three
 * AsyncTask classes do network work off the UI thread and report back on it. One is a speed test
 * that ends by setting syncMode to 4, posting pollRunnable and calling checkJobsToUpload. One is a
 * checksum reader that marks entries of stepStatus "S" or "F", and one is a risk-signature
 * uploader. All of them share state through the activity's fields, so stepStatus must hold at
 * least ten entries before any of them write to it.
 */

    /**
     * Makes every panel visible and sets both buttons from the current counts. For example, 3
     * finished jobs gives an enabled green "3 FINISHED JOBS TO UPLOAD" button, while 0 gives a
     * disabled orange one. The download button reads the downloadCount field, which must already
     * be set.
     */
    public void showReadyState() {
        // Restore layouts that might have been hidden
        statusText.setText("Ready...");
        infoLayout.setVisibility(View.VISIBLE);
        checksPanel.setVisibility(View.VISIBLE);
        bodyLayout.setVisibility(View.VISIBLE);
        footerLayout.setVisibility(View.VISIBLE);
        buttonLayout.setVisibility(View.VISIBLE);
        gotoJobsButton.setVisibility(View.VISIBLE);
        actionsPanel.setVisibility(View.VISIBLE);
        allDoneLayout.setVisibility(View.VISIBLE);
        // This local shadows the field of the same name, so the field keeps its old value.
        Integer completedCount = countJobsToUpload();
        // Show upload status
        if (completedCount > 0) {
            uploadButton.setText(completedCount + " FINISHED JOBS TO UPLOAD");
            uploadButton.setBackgroundResource(R.drawable.rounded_button_lgreen);
            uploadButton.setTextColor(ContextCompat.getColor(this, R.color.black));
            uploadButton.setEnabled(true);
        } else {
            uploadButton.setText("NO JOBS TO UPLOAD");
            uploadButton.setBackgroundResource(R.drawable.rounded_button_orange);
            uploadButton.setTextColor(ContextCompat.getColor(this, R.color.black));
            uploadButton.setEnabled(false);
        }
        // Show download status
        if (downloadCount > 0) {
            downloadButton.setText(downloadCount + " JOBS TO DOWNLOAD");
            downloadButton.setBackgroundResource(R.drawable.rounded_button_lgreen);
            downloadButton.setTextColor(ContextCompat.getColor(this, R.color.black));
            downloadButton.setEnabled(true);
        } else {
            downloadButton.setText("NO JOBS TO DOWNLOAD");
            downloadButton.setBackgroundResource(R.drawable.rounded_button_orange);
            downloadButton.setTextColor(ContextCompat.getColor(this, R.color.black));
            downloadButton.setEnabled(false);
        }

        // Version check - see if there is an update
        if (serverVersion > 0) {
            String formatted = serverVersion.toString();
            String thisVersion = "6.09";
            Double appVersion = Double.parseDouble(thisVersion);
            if (appVersion < serverVersion) {
                checkInternetButton.setVisibility(View.VISIBLE);
                checkInternetButton.setText("V" + formatted + " UPDATE AVAILABLE");
                checkInternetButton.setBackgroundColor(ContextCompat.getColor(this, R.color.gridAltColour));
                SharedPreferences.Editor editor = getSharedPreferences("mypref", MODE_PRIVATE).edit();
                editor.putString("serverversion", formatted);
                editor.commit();
                openStoreFlag = 1;
                Toast.makeText(getBaseContext(), "New App Version is Available, Click Update", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Hides every panel and both action buttons so that only statusText remains, and resets the
     * two labels to their default upload/download wording.
     */
    public void showNewConfiguration() {
        statusText.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        statusText.setTextColor(ContextCompat.getColor(this, R.color.white));
        statusText.setText("NEW CONFIGURATION");
        checksPanel.setVisibility(View.GONE);
        bodyLayout.setVisibility(View.GONE);
        footerLayout.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.GONE);
        infoLayout.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.GONE);
        actionsPanel.setVisibility(View.GONE);
        allDoneLayout.setVisibility(View.GONE);
        statusContainer.setVisibility(View.GONE);
        checkInternetButton.setVisibility(View.GONE);
        gotoJobsButton.setVisibility(View.GONE);
        detailText.setText("Download Jobs from Manager");
        uploadStatusText.setText("Upload Jobs to Manager");
    }

    /**
     * actionsPanel is hidden while the checks run so that the buttons cannot be pressed mid-sync;
     * showCheckError and showNoInternet bring it back.
     */
    public void showChecking() {
        statusText.setText("Checking...");
        infoLayout.setVisibility(View.VISIBLE);
        actionsPanel.setVisibility(View.GONE);
        statusContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The error screen restores actionsPanel, the internet-check button and retry so the user can
     * start again.
     */
    public void showCheckError() {
        actionsPanel.setVisibility(View.VISIBLE);
        statusText.setBackgroundColor(ContextCompat.getColor(this, R.color.activeButton));
        statusText.setTextColor(ContextCompat.getColor(this, R.color.white));
        statusText.setText("Checks Experienced a Problem...");
        infoLayout.setVisibility(View.VISIBLE);
        checksPanel.setVisibility(View.VISIBLE);
        detailText.setText("Please Re-try...");
        checkInternetButton.setVisibility(View.VISIBLE);
        gotoJobsButton.setVisibility(View.VISIBLE);
        getSupportActionBar().show();
        Toast.makeText(getBaseContext(), "Server Checks Experiencd a problem", Toast.LENGTH_LONG).show();
    }

    public void showDownloading() {
        statusText.setText("Downloading...");
        infoLayout.setVisibility(View.VISIBLE);
        actionsPanel.setVisibility(View.GONE);
        statusContainer.setVisibility(View.VISIBLE);
    }

    public void showNoInternet() {
        actionsPanel.setVisibility(View.VISIBLE);
        statusText.setBackgroundColor(ContextCompat.getColor(this, R.color.activeButton));
        statusText.setTextColor(ContextCompat.getColor(this, R.color.white));
        statusText.setText("NEED INTERNET TO CONTINUE !");
        infoLayout.setVisibility(View.VISIBLE);
        checksPanel.setVisibility(View.VISIBLE);
        detailText.setText("Once connected, please try again");
        checkInternetButton.setVisibility(View.VISIBLE);
        gotoJobsButton.setVisibility(View.VISIBLE);
        getSupportActionBar().show();
        Toast.makeText(getBaseContext(), "No Internet Connection Detected", Toast.LENGTH_LONG).show();
    }

    /**
     * Unlike the checking and downloading screens, this one also shows downloadLayout and
     * footerLayout, which carry the per-job upload status.
     */
    public void showUploading() {
        statusText.setText("Uploading...");
        infoLayout.setVisibility(View.VISIBLE);
        downloadLayout.setVisibility(View.VISIBLE);
        uploadStatusText.setText("Job Upload Status");
        footerLayout.setVisibility(View.VISIBLE);
        actionsPanel.setVisibility(View.GONE);
        statusContainer.setVisibility(View.VISIBLE);

    }

    /**
     * Wraps the value in single quotes and doubles any embedded quote, so O'Neil becomes
     * 'O''Neil'. String.valueOf turns null into the text null, so a null id is compared against
     * the word null rather than throwing.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Flags one job and its child rows as exported. When localEid is the literal "NO", serverEid
     * is the key; otherwise the local key is used. Returns "Y" after all seven updates run and "N"
     * if any of them throws an Exception. A null localEid throws inside the try and also yields
     * "N".
     */
    public String markExported(String serverEid, String localEid) {
        try {
            if (!localEid.equals("NO")) {
                database.execSqlStatement("update notes set exported = 'Y' where eid = " + sqlLiteral(localEid));
                database.execSqlStatement("update timesheets set exported = 'Y' where eid = " + sqlLiteral(localEid));
                // Only answers in question groups 0 and 1 are flagged; answers in other groups
                // stay unexported.
                database.execSqlStatement("update ref_answers set exported = 'Y' where jobid = " + sqlLiteral(localEid) + " and (QuestionGroupType = 0 OR QuestionGroupType = 1)");
                database.execSqlStatement("update jobsheet_components set exported = 'Y' where jobid = " + sqlLiteral(localEid));
                database.execSqlStatement("update parts set exported = 'Y' where  eid = " + sqlLiteral(localEid));
                // The jobs table uses the column exported_job, unlike the child tables, which use
                // exported.
                database.execSqlStatement("update jobs set exported_job = 'Y' where eid = " + sqlLiteral(localEid));
                database.execSqlStatement("update risk_signatures set exported = 'Y' where eid = " + sqlLiteral(localEid));

            } else {
                database.execSqlStatement("update notes set exported = 'Y' where  eid = " + sqlLiteral(serverEid));
                database.execSqlStatement("update timesheets set exported = 'Y' where  eid = " + sqlLiteral(serverEid));
                database.execSqlStatement("update ref_answers set exported = 'Y' where jobid = " + sqlLiteral(serverEid) + " and (QuestionGroupType = 0 OR QuestionGroupType = 1)");
                database.execSqlStatement("update jobsheet_components set exported = 'Y' where jobid = " + sqlLiteral(serverEid));
                database.execSqlStatement("update parts set exported = 'Y' where eid = " + sqlLiteral(serverEid));
                database.execSqlStatement("update jobs set exported_job = 'Y' where eid = " + sqlLiteral(serverEid));
                database.execSqlStatement("update risk_signatures set exported = 'Y' where eid = " + sqlLiteral(serverEid));
            }
            return "Y";
        } catch (Exception e) {
            return "N";
        } catch (Throwable e) {
            return "Y";
        }

    }

    /**
     * For a job created on the device (localEid not "NO"), this re-keys the jobs row to serverEid
     * and stores sigId and serverJobTableId on it. It then adds two component rows of type 9 and
     * 10, keyed by the old local eid, and moves the job's folder. RiskSignatureUploadTask later
     * reads the type-10 tableid and jobs.sigid back to build its upload URL. For a job that came
     * from the server, only sigid is updated.
     */
    public String updateJobSignature(String serverEid, String localEid, String sigId, String serverJobTableId) {

        try {
            if (!localEid.equals("NO")) {
                File filedir17;

                database.execSqlStatement("update jobs set sigid = " + sqlLiteral(sigId) + ",  eid = " + sqlLiteral(serverEid) + ", server_jobtable_id = " + sqlLiteral(serverJobTableId) + " where eid = " + sqlLiteral(localEid));
                // These rows keep the local eid as jobid even though the jobs row now carries
                // serverEid, so lookups of type 9 or 10 must use the local key.
                database.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('9'," + sqlLiteral(serverEid) + "," + sqlLiteral(localEid) + ",'N')");
                database.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('10'," + sqlLiteral(serverJobTableId) + "," + sqlLiteral(localEid) + ",'N')");
                // Move the job's local folder to its new server id
                filedir17 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ("/BraneRio/" + localEid));
                // renameTo reports failure only through its boolean result, which is not read
                // here, so a missing folder still returns "Y".
                filedir17.renameTo(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ("/BraneRio/" + serverEid)));


            } else {
                database.execSqlStatement("update jobs set sigid = " + sqlLiteral(sigId) + " where eid = " + sqlLiteral(serverEid));
            }
            return "Y";
        } catch (Exception e) {
            return "N";
        } catch (Throwable e) {
            return "Y";
        }

    }

    /**
     * Sets all ten check slots to "S" and checksReset to 1. Step 7 is only marked "S" by the
     * checksum and risk-signature tasks while checksReset is 1. A stepStatus with fewer than ten
     * entries throws IndexOutOfBoundsException here.
     */
    public void resetCheckStatuses() {
        stepStatus.set(0, "S");
        stepStatus.set(1, "S");
        stepStatus.set(2, "S");
        stepStatus.set(3, "S");
        stepStatus.set(4, "S");
        stepStatus.set(5, "S");
        stepStatus.set(6, "S");
        stepStatus.set(7, "S");
        stepStatus.set(8, "S");
        stepStatus.set(9, "S");
        checksReset = 1;

    }

    /**
     * Speed test: times one image download from the given URL and grades the connection from the
     * elapsed time.
     */
    private class SpeedTestTask extends AsyncTask<String, Void, String> {
        long startTime;
        long endTime = 0;

        @Override
        protected String doInBackground(String... arg0) {
            startTime = System.currentTimeMillis();
            Log.d("error1", "doInBackground: " + "StartTime" + startTime);
            try {
                // The loop returns on the first successful decode; an exception ends it and leads
                // to the null result.
                while (checkingInternet) {
                    URL url = new URL(arg0[0]);
                    HttpURLConnection urlConnection = (HttpURLConnection) url
                            .openConnection();

                    try {
                        InputStream in = urlConnection.getInputStream();
                        Bitmap btp = BitmapFactory
                                .decodeStream(in);
                        ByteArrayOutputStream bao = new ByteArrayOutputStream();
                        // The size measured is the length of the image re-encoded as JPEG at
                        // quality 99, not the number of bytes that came over the network.
                        btp.compress(Bitmap.CompressFormat.JPEG, 99, bao);
                        byte[] ba = bao.toByteArray();
                        int size = (ba.length);
                        if (btp != null) {
                                endTime = System.currentTimeMillis();
                                Log.d("error2", "doInBackground: " + "EndTIme" + endTime);
                                return size + "";
                        }
                    } finally {
                        // Runs before the return value is handed back, so the connection is closed
                        // on success and on failure alike.
                        urlConnection.disconnect();
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                String ProgressMessage = "MODE=" + syncMode + " Downloading speed file failed....";
                logHistory(ProgressMessage, "CHKING INTERNET 4");
            }

            return null;
        }


        @Override
        protected void onPostExecute(String imageSize) {
            long elapsedMillis ;
            String ProgressMessage ="MODE="+ syncMode + ": Downloading speed file postexecute....";
            logHistory(ProgressMessage, "CHKING INTERNET 5");
            if (imageSize != null) {
                elapsedMillis = (endTime - startTime);
                // Integer division truncates to whole KB. For example, 204800 bytes gives 200 KB;
                // over 800 ms that is 200 / 0.8 = 250 kb/sec, and state "OK". A time of 1500 ms
                // gives "SL", and 2500 ms gives "VS".
                double dataSize = Integer.parseInt(imageSize) / 1024;
                double bps = (dataSize / (elapsedMillis / 1000.D));

                Log.d("error3", "onPostExecute: " + new DecimalFormat("##.##").format(bps) + "kb/second");
                // The value is parsed back from text formatted with a dot whatever the locale, so it
                // keeps at most two decimals.
                connectionSpeed = Double.valueOf(new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(bps));
                speedTestResult = new DecimalFormat("##.##").format(bps) + "kb/sec, time (" + elapsedMillis + ")";
                if (elapsedMillis <= 1000) {
                    connectionState = "OK";
                }
                if (elapsedMillis > 1000 && elapsedMillis <= 2000) {
                    connectionState = "SL";
                }
                if (elapsedMillis > 2000) {
                    connectionState = "VS";
                }
                Calendar c = Calendar.getInstance();
                int HOUR12 = c.get(Calendar.HOUR_OF_DAY);
                int MINUTE = c.get(Calendar.MINUTE);
                int DATE = c.get(Calendar.DAY_OF_MONTH);
                int MONTH = c.get(Calendar.MONTH);
                int MILLI = 0;
                int YEAR = c.get(Calendar.YEAR);

                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
                String strDt = formatter.format(c.getTime());

                ProgressMessage = "MODE=" + syncMode + ": " + "MODE=" + syncMode + ": " + "D/L SPEED TEST =" + speedTestResult + " QUALITY = " + connectionState;
            } else {
                ProgressMessage = "MODE=" + syncMode + ": Downloading speed file postexecute....Failed";
            }
            logHistory(ProgressMessage, "CHKING INTERNET 6");
            // The sync moves on to mode 4 and the upload check even when the speed test failed;
            // only the logged message differs.
            syncMode=4;
            handler.postDelayed(pollRunnable, 1);
            checkJobsToUpload();
        }
    }

    /**
     * Fetches a server checksum reply on a background thread, then grades one check in stepStatus
     * according to the reply's returnitem.
     */
    private class ChecksumTask extends AsyncTask<String, Void, String> {
        // the request sent; its page names the step that a reply it cannot read fails
        private String request;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            request = params[0];
            return downloadText(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            try {

                // Only the first object of the array is read, and it must contain a "jobno" key;
                // otherwise a JSONException is thrown and the step that the request's page checks
                // is marked "F".
                JSONArray reply = null;
                try {
                    reply = new JSONArray(result);
                    String resultReturnItem,resultReturnValue;
                    reply.getJSONObject(0).getString("jobno");
                    resultReturnItem = reply.getJSONObject(0).getString("returnitem");
                    resultReturnValue = reply.getJSONObject(0).getString("returnvalue");
                    int imagesEnd=0, imagesStart = 0, riskEnd=0,riskStart=0,jobEnd=0;
                    // images_end is compared against the baseline stored by an earlier
                    // images_start reply. For example, start 10 and end 15 give 15 - 10 = 5, which
                    // marks step 5 "S" only if checksumCount is 5. If no images_start reply came
                    // first, imagesStartCount is null and step 5 is marked "F".
                    if (resultReturnItem.equals("images_end")) {
                        imagesEnd = Integer.parseInt(resultReturnValue);
                        imagesEndCount=imagesEnd;
                        if (imagesStartCount != null) {
                            imagesEnd = imagesEnd - imagesStartCount;
                        }
                        if (imagesStartCount != null && checksumCount != null && checksumCount == imagesEnd) {
                            stepStatus.set(5, "S");
                            Log.d("cheksum images after", imagesEndCount.toString());
                            Log.i("sam note","xx sync: check images1 async end... qtyToValidateImages51 = " + imagesToValidate);
                        } else {
                            stepStatus.set(5, "F");
                        }
                        Log.d("cheksum img TheResultE", imagesEnd + "");
                        Log.d("cheksum img 5", checksumCount.toString());
                        Log.i("sam note", "xx sync: check images2 async end... qtyToValidateImages51 = " + imagesToValidate);
                    }
                    if (resultReturnItem.equals("images_start")) {
                        imagesStart = Integer.parseInt(resultReturnValue);
                        imagesStartCount=imagesStart;
                        Log.d("cheksum images before", imagesStartCount.toString());
                        Log.i("sam note","xx sync: check images3 async end... qtyToValidateImages51 = " + imagesToValidate);
                    }
                    // The value is compared with riskSigFileCount by Integer.equals, that is by
                    // value. Step 7 needs both a match and checksReset equal to 1.
                    if (resultReturnItem.equals("risk_end")) {
                        riskEnd = Integer.parseInt(resultReturnValue);
                        riskEndCount=riskEnd;
                        if (riskEndCount.equals(riskSigFileCount)) {
                            riskSigsOk = 1;
                            Log.d("cheksum Risk after", riskEndCount.toString());
                            Log.i("sam note","xx sync: check riskimages async end");
                        } else {
                            riskSigsOk = 0;
                        }
                        Log.d("cheksum img TheResultR", riskEndCount.toString());
                        Log.d("cheksum sig7a", riskSigFileCount.toString());
                        Log.i("sam note","xx sync: check riskQs async end");
                        if (checksReset==1 && riskSigsOk==1) {
                            stepStatus.set(7, "S");
                        } else {
                            stepStatus.set(7, "F");
                        }
                    }
                    // The risk_start value is stored in riskStartCount and logged but is not used
                    // to grade any step.
                    if (resultReturnItem.equals("risk_start")) {
                        riskStart = Integer.parseInt(resultReturnValue);
                        riskStartCount=riskStart;
                        Log.d("cheksum Risk before", riskStartCount.toString());
                    }
                    // The server reports the job check as a number; only 1 marks step 9 "S".
                    if (resultReturnItem.equals("job_end")) {
                        jobEnd = Integer.parseInt(resultReturnValue);
                        if (jobEnd==1) {
                            stepStatus.set(9, "S");
                        } else {
                            stepStatus.set(9, "F");
                        }
                        Log.d("cheksum job ", resultReturnValue);
                        Log.i("sam note","xx sync: check jobEnd async end");
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    if (request.contains("&page=images_end")) {
                        stepStatus.set(5, "F");
                    }
                    if (request.contains("&page=risk_end")) {
                        stepStatus.set(7, "F");
                    }
                    if (request.contains("&page=job_endF")) {
                        stepStatus.set(9, "F");
                    }
                }
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    /**
     * Uploads one risk-signature file. procFiles[0] is the file path, and procFiles[2] equal to
     * "N" means the job's key is "N" plus jobEid.
     */
    private class RiskSignatureUploadTask extends AsyncTask<String, String, String> {


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... procFiles) {
            String row = procFiles[0];
            String iseid = procFiles[2];
            String fullPath;
            try {
                String realpath = Environment.getExternalStorageDirectory().toString();
                String eid = "";
                if (iseid.equals("N")) {
                    String nojob = jobEid.substring(1);
                    eid = "N";
                } else {
                    eid = "";
                }
                String riskSynctype = "";
                String riskSynctableid = "";
                if (eid.equals("N")) {
                    // riskSynctype is the type-10 component tableid written by updateJobSignature
                    // and is sent as Title; riskSynctableid is the job's sigid.
                    riskSynctype = database.queryString("select tableid from jobsheet_components where type = '10' and jobid=" + sqlLiteral("N" + jobEid));
                    riskSynctableid = database.queryString("Select  sigid from jobs where eid  = " + sqlLiteral("N" + jobEid));
                } else {
                    riskSynctype = database.queryString("select tableid from jobsheet_components where type = '10' and jobid=" + sqlLiteral(jobEid));
                    riskSynctableid = database.queryString("Select  sigid from jobs where eid  = " + sqlLiteral(jobEid));
                }

                String fileName = "".replace(" ", "_");
                FileInputStream fstreamTwo = new FileInputStream(row);
                // The file name is taken from the eighth '/'-separated segment of the path; a
                // shorter path throws, which is caught, and the task returns null.
                String getfileName = row.split("/")[7];
                SignatureUploader uploader = null;
                if (iseid.equals("N")) {
                    // Description joins sigid and file name with '*', so sigid 42 and sig1.png
                    // give 42*sig1.png. Both branches build the same uploader.
                    fullPath = riskSynctableid + '*' + getfileName;
                    uploader = new SignatureUploader(baseUrl + "/sync_risk_sig_android.aspx?Title=" + riskSynctype + "&Description=" + fullPath, riskSynctype, fullPath, getfileName);

                } else {
                    fullPath = riskSynctableid + '*' + getfileName;
                    uploader = new SignatureUploader(baseUrl + "/sync_risk_sig_android.aspx?Title=" + riskSynctype + "&Description=" + fullPath, riskSynctype, fullPath, getfileName);

                }

                uploader.upload(fstreamTwo);
                Log.d("database comp", row);
                Log.d("database database", fullPath);

                return "0";
            } catch (Exception e) {
                String wow = e.toString();
            }
            return null;

        }

        @Override
        protected void onPostExecute(String result) {
            // A null result is a failed upload and marks step 7 "F"; after a sent file step 7 is
            // marked "S" whenever checksReset is 1.
            riskSigsOk = 1;
            if (result == null) {
                stepStatus.set(7, "F");
            } else if (checksReset == 1 && riskSigsOk == 1) {
                stepStatus.set(7, "S");
                Log.i("sam note", "7 sync: Nrisksig async end");
            }


        }


    }

    // handles the server's feedback for every uploaded job
    private class JobsMileageTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return showSynchronise.downloadText(params[0]);
        }

        @Override
        protected void onPostExecute(String myJson) {
            Calendar today = Calendar.getInstance();
            new SimpleDateFormat("dd-MM-yyyy").format(today.getTime());
            try {
                new JSONArray(myJson);
                JSONArray jobs = new JSONArray(myJson);
                Integer jobsFound = jobs.length();
                String foundNote = "MODE=" + syncMode + " FEEDBACK FROM SERVER: FOUND " + jobsFound
                        + " JOBS TO PROCESS";
                Log.i("alex note", foundNote);
                logHistory(foundNote, "UPLOAD BUTTON");
                for (int i = 0; i < jobsFound; i++) {
                    String type = jobs.getJSONObject(i).getString("type");
                    String smallEid = jobs.getJSONObject(i).getString("smalleid");
                    String largeEid = jobs.getJSONObject(i).getString("largeeid");
                    String currentSigId = jobs.getJSONObject(i).getString("currentsigid");
                    String newSigId = jobs.getJSONObject(i).getString("newsigid");
                    String stay = jobs.getJSONObject(i).getString("stay");
                    String error = jobs.getJSONObject(i).getString("error");
                    String feedbackNote = "FEEDBACK FROM SERVER: type =" + type + " smalleid =" + smallEid + " largeeid ="
                            + largeEid + " currentsigid =" + currentSigId + " newsigid =" + newSigId + " stay =" + stay
                            + " error =" + error;
                    Log.i("alex note", feedbackNote);
                    logHistory(feedbackNote, "UPLOAD BUTTON");
                    String result;
                    if (error.equals("OK") && stay.equals("NO")) {
                        result = uploadJobPath1(smallEid, type, newSigId, largeEid);
                    } else if (error.equals("OK") && stay.equals("YES")) {
                        result = uploadJobPath2(smallEid, type, newSigId, largeEid);
                    } else if (error.equals("NO JOBS")) {
                        result = reportNoJobs(smallEid);
                    } else if (error.equals("NO DATABASE")) {
                        result = reportNoDatabase(smallEid);
                    } else if (error.equals("CANNOT OPEN DB")) {
                        result = reportCannotOpenDatabase(smallEid);
                    } else if (error.equals("ERROR") && stay.equals("NO")) {
                        result = uploadJobPath6(smallEid, type, newSigId, largeEid);
                    } else if (error.equals("ERROR") && stay.equals("YES")) {
                        result = uploadJobPath7(smallEid, type, newSigId, largeEid);
                    } else {
                        result = reportUndefinedJob(smallEid);
                    }
                    Log.i("alex note", result);
                    logHistory(result, "UPLOAD RESULT");
                    nextJobPending = 1;
                    handler.postDelayed(pollRunnable, 1L);
                }
            } catch (JSONException e) {
                elapsedSeconds = 60;
                String errorNote = "MODE=" + syncMode + " HttpAsyncTask_jobs_TMileage ERRORED. MESSAGE ="
                        + e.toString();
                Log.i("alex note", errorNote);
                logHistory(errorNote, "UPLOAD ERROR");
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

    private class CheckExpiryTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return showSynchronise.downloadText(params[0]);
        }

        @Override
        protected void onPostExecute(String myJson) {
            try {
                JSONArray mymilages = new JSONArray(myJson);

                if (mymilages.getJSONObject(0).getString("response").equals("FAIL")) {
                    database.execSqlStatement("update company set expiry = '0' where id=(select max(id) from company)");
                } else {
                    database.execSqlStatement("update company set expiry = '1' where id=(select max(id) from company)");
                }

                expiry = database.queryString("select expiry from company where id=(select max(id) from company)");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

    // stores the server ids of a signature, then uploads the jobs table
    private class SignatureJobsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return showSynchronise.downloadText(params[0]);
        }

        @Override
        protected void onPostExecute(String myJson) {
            try {
                JSONArray ids = new JSONArray(myJson);
                String sigId = ids.getJSONObject(0).getString("sigid");
                String jobNo = ids.getJSONObject(0).getString("jobno");
                String newEid = ids.getJSONObject(0).getString("neweid");
                String serverTableId = ids.getJSONObject(0).getString("servertableid");
                Log.d("sigid", serverTableId);
                database.execSqlStatement("update jobs set sigid = " + DatabaseUtils.sqlEscapeString(sigId)
                        + " where eid = " + DatabaseUtils.sqlEscapeString(jobNo));
                database.execSqlStatement("update jobsheet_components set tableid = " + DatabaseUtils.sqlEscapeString(newEid)
                        + " where jobid = " + DatabaseUtils.sqlEscapeString(jobNo));
                database.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('9',"
                        + DatabaseUtils.sqlEscapeString(newEid) + "," + DatabaseUtils.sqlEscapeString(jobNo) + ",'N')");
                database.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('10',"
                        + DatabaseUtils.sqlEscapeString(serverTableId) + "," + DatabaseUtils.sqlEscapeString(jobNo) + ",'N')");
                Log.i("alex note",
                        "10 sync: START UPLOAD MOTHER FROM HttpAsyncTask_sig ASYNC NB: got serverid's.... myjobid="
                        + jobNo + " actualeid=" + newEid + " servertableid" + serverTableId);
                uploadJobs("jobs");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

    private class RecreateSigIdTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            Log.i("alex note", "10 sync: HttpAsyncTask_sig ASYNC doInBackground DOING NOW");
            return showSynchronise.downloadText(params[0]);
        }

        @Override
        protected void onPostExecute(String myJson) {
            Log.i("alex note", "10 sync: HttpAsyncTask_sig ASYNC onPostExecute 1");
            try {
                JSONArray ids = new JSONArray(myJson);
                String newSigId = ids.getJSONObject(0).getString("newsigid");
                String eid = ids.getJSONObject(0).getString("eid");
                Log.d("sigid", newSigId);
                database.queryString("Select jobid from jobsheet_components where tableid = "
                        + DatabaseUtils.sqlEscapeString(newSigId));
                database.execSqlStatement("update jobs set sigid = " + DatabaseUtils.sqlEscapeString(newSigId)
                        + " where eid = " + DatabaseUtils.sqlEscapeString(eid));
                logHistory("HttpAsyncTask_recreateSigID ASYNC END got serverid's.... myjobid=" + eid
                        + " actualeid=" + newSigId, "UPLOAD PREPARATION");
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                syncMode = 3;
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

    // stores the server ids of a signature
    private class SignatureTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            Log.i("alex note", "10 sync: HttpAsyncTask_sig ASYNC doInBackground DOING NOW");
            return showSynchronise.downloadText(params[0]);
        }

        @Override
        protected void onPostExecute(String myJson) {
            Log.i("alex note",
                    "10 sync: HttpAsyncTask_sig ASYNC onPostExecute 1 | LOADING STATUS: " + syncMode);
            try {
                JSONArray ids = new JSONArray(myJson);
                String sigId = ids.getJSONObject(0).getString("sigid");
                String jobNo = ids.getJSONObject(0).getString("jobno");
                String newEid = ids.getJSONObject(0).getString("neweid");
                String serverTableId = ids.getJSONObject(0).getString("servertableid");
                Log.d("sigid", serverTableId);
                database.execSqlStatement("update jobs set sigid = " + DatabaseUtils.sqlEscapeString(sigId)
                        + " where eid = " + DatabaseUtils.sqlEscapeString(jobNo));
                database.execSqlStatement("update jobsheet_components set tableid = " + DatabaseUtils.sqlEscapeString(newEid)
                        + " where jobid = " + DatabaseUtils.sqlEscapeString(jobNo));
                database.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('9',"
                        + DatabaseUtils.sqlEscapeString(newEid) + "," + DatabaseUtils.sqlEscapeString(jobNo) + ",'N')");
                database.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('10',"
                        + DatabaseUtils.sqlEscapeString(serverTableId) + "," + DatabaseUtils.sqlEscapeString(jobNo) + ",'N')");
                Log.d("alex note",
                        "10 sync: HttpAsyncTask_sig ASYNC END got serverid's.... myjobid=" + jobNo + " actualeid="
                        + newEid + " servertableid" + serverTableId);
                logHistory("HttpAsyncTask_sig ASYNC END got serverid's.... myjobid=" + jobNo
                        + " actualeid=" + newEid + " servertableid" + serverTableId, "UPLOAD PREPARATION");
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                syncMode = 3;
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

    private class DatabaseUploadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String resultStatus; //used to read what is returned from the webservice (so we can know if it was successful or not)

            try {
                Environment.getExternalStorageDirectory().toString();

                FileInputStream fstream = new FileInputStream(Environment.getExternalStorageDirectory().toString() + "/BraneRio/" + backupFileName);
                String uploadServer = database.queryString("Select  host_url from company where id=(select max(id) from company)");
                HttpFileUpload hfu = new HttpFileUpload(uploadServer + "/fileup.aspx", companyId, backupFileName);

                Log.d("database comp", companyId);
                Log.d("database database", backupFileName);
                hfu.uploadFile(fstream);

                backupDatabase();

                resultStatus = "0";

            } catch (Exception e) {
                e.toString();
                Log.i("alex note", "SQLITE UPLOAD FAILED: database =" + backupFileName);
                logHistory("SQLITE UPLOAD FAILED: database =" + backupFileName, "UPLOAD DB FAILED");

                resultStatus = null;
            }
            return resultStatus;
        }

        @Override
        protected void onPostExecute(String result) {

            String parameters = "?userid=" + database.queryString("Select userid from company where id=(select max(id) from company)") +
                    "&jobno=0" +
                    "&compid=" + database.queryString("Select companyid from company where id=(select max(id) from company)") +
                    "&mysource=AN" +
                    "&database=" + backupFileName;

            String successNote = "MODE=" + syncMode + " SQLITE UPLOAD SUCCESS: database =" + backupFileName;
            Log.i("alex note", successNote);
            logHistory(successNote, "UPLOAD DB SUCCESS");

            //verify last upload
            new UploadVerifyTask().execute(baseUrl + "/sync_check_database.aspx" + parameters);
        }

        @Override
        protected void onPreExecute() {
        }
    }

    private class UploadVerifyTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return showSynchronise.downloadText(params[0]);
        }

        @Override
        protected void onPostExecute(String myJson) {
            try {
                JSONArray reply = new JSONArray(myJson);

                lastJobId = reply.getJSONObject(0).getString("id");
                reply.getJSONObject(0).getString("error");

                if (lastJobId.equals("1")) {

                    checkPassed = "yes";
                    Log.i("alex note", "SQLITE UPLOAD VERIFICATION SUCCESS: database =" + backupFileName);
                    logHistory("SQLITE UPLOAD VERIFICATION SUCCESS: database =" + backupFileName, "UPLOAD DB VERIFIED");
                    syncMode = 5;

                } else {

                    checkPassed = "no";
                    Log.i("alex note", "SQLITE UPLOAD VERIFICATION FAILED: database =" + backupFileName);
                    logHistory("SQLITE UPLOAD VERIFICATION FAILED: database =" + backupFileName, "UPLOAD DB FAILED");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

    private class ImageUploadTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String filePath = params[0];
            imageCounter = 0;
            Log.i("alex note", "18 sync: image doinbackround qtyToValidateImages51 before = " + imagesToValidate);
            imagesToValidate = imagesToValidate - 1;
            Log.i("alex note", "18 sync: image doinbackround qtyToValidateImages51 after = " + imagesToValidate);

            try {
                Environment.getExternalStorageDirectory().toString();
                String myCompanyId = database.queryString("Select companyid from company where id=(select max(id) from company)");
                String myUserId = database.queryString("Select userid from company where id=(select max(id) from company)");
                String uploadServer = database.queryString("Select  host_url from company where id=(select max(id) from company)");
                String motherId = "";
                String myJobno;
                String companyName;

                if (isNewJob.equals("N")) {
                    myJobno = database.queryString("select tableid from jobsheet_components where type = '10' and jobid='N" + jobEid + "'");
                    companyName = database.queryString("Select  companyname from jobs where eid  = 'N" + jobEid + "'");
                    motherId = database.queryString("select tableid from jobsheet_components where type = '9' and jobid='N" + jobEid + "'");
                } else {
                    myJobno = database.queryString("select tableid from jobsheet_components where type = '10' and jobid='" + jobEid + "'");
                    companyName = database.queryString("Select  companyname from jobs where eid  = '" + jobEid + "'");
                }
                String companyNameNoSpaces = companyName.replace(" ", "_");

                String parameters;
                if (isNewJob.equals("N")) {
                    parameters = motherId + "|" + myCompanyId + "|" + myUserId + "|" + myJobno;
                } else {
                    parameters = jobEid + "|" + myCompanyId + "|" + myUserId + "|" + myJobno;
                }

                // the file name is used to mark the matching component as exported
                String[] parts = filePath.split("/");
                String fileName = parts[parts.length - 1];

                FileInputStream fstream3 = new FileInputStream(filePath);

                String updateSql;
                if (isNewJob.equals("N")) {
                    parameters = parameters + "|" + companyNameNoSpaces;
                    new HttpFileUpload(uploadServer + "/fileup_images.aspx", parameters, "img-2.jpg").uploadFile(fstream3);
                    String uploadNote = "Image " + filePath + " uploaded for 'N' eid = '" + jobEid + "'";
                    database.logHistory(uploadNote, "Upload Image");
                    updateSql = "update jobsheet_components set exported = 'Y' where jobid = 'N" + jobEid + "' AND exported = '" + fileName + "'";
                } else {
                    new HttpFileUpload(uploadServer + "/fileup_images.aspx", parameters, "img-211.jpg").uploadFile(fstream3);
                    String uploadNote = "Image " + filePath + " uploaded for eid = '" + jobEid + "'";
                    database.logHistory(uploadNote, "Upload Image");
                    updateSql = "update jobsheet_components set exported = 'Y' where jobid = '" + jobEid + "' AND exported = '" + fileName + "'";
                }
                database.execSqlStatement(updateSql);

                Log.d("database comp", filePath);
                Log.d("database database", parameters);

                return filePath;

            } catch (Exception e) {
                e.toString();
                return filePath;
            }
        }

        @Override
        protected void onPostExecute(String result) {

            String parent = new File(result).getAbsoluteFile().getParent();
            if (new File(parent).listFiles().length < 1) {
                uploadProgressBar.setProgress(uploadProgressBar.getProgress() + 1);
                uploadStatusText.setText(uploadStatusText.getText() + ".");
            }

            // all images of the job are uploaded: ask the server to check them
            if (imagesToValidate == 0) {
                String motherId;
                if (isNewJob.equals("N")) {
                    motherId = database.queryString("select tableid from jobsheet_components where type = '10' and jobid='N" + jobEid + "'");
                } else {
                    motherId = database.queryString("select tableid from jobsheet_components where type = '10' and jobid='" + jobEid + "'");
                }
                new ChecksumTask().execute(baseUrl + "/sync_checksum.aspx?userid=" + userId + "&compid=" + companyId
                        + "&page=images_end&jobno=" + motherId + "&eid=" + jobEid);
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

/*
 * Shows a synchronisation screen that pulls site addresses and record counts from a server and
 * records the outcome on the device. SiteDownloadTask fetches a JSON array in the background,
 * inserts each element into site_addresses, advances the progress bar, then reads the newest
 * company row and starts CountCheckTask. CountCheckTask compares the server's customer and site
 * counts with local row counts and stores the figures in default SharedPreferences. It also
 * applies a mileage instruction to config_parameters, then recolours the download button from the
 * stored flags and hides the action layout. Both tasks read the activity's fields directly, so
 * database, baseUrl and the views must be assigned before either task runs.
 */

        /**
         * Second step of the chain, started only from SiteDownloadTask's finally block, so it runs
         * whether or not the site download succeeded.
         */
        private class CountCheckTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... urls) {
            // Only the first URL passed to execute is fetched; the response text goes to
            // onPostExecute on the UI thread.
            return showSynchronise.downloadText(urls[0]);
        }

        @Override
        protected void onPostExecute(String serverResponse) {
            SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor myPreferencesEditor = myPreferences.edit();

            String result = "";
            try {

                JSONArray msg = new JSONArray(serverResponse);
                // An empty array throws JSONException here, which skips the whole loop and sets
                // result to FAILED; the finally block still updates the UI.
                data = msg.getJSONObject(0).getString("type");
                count = msg.getJSONObject(0).getString("count");


                int allCount = msg.length();
                for (int i = 0; i < allCount; i++) {
                    String dataOne = msg.getJSONObject(i).getString("type");
                    String countOne = msg.getJSONObject(i).getString("count");
                    dataOne = dataOne.trim();
                    countOne = countOne.trim();

                    if (dataOne.equals("customers")) {

                        // The server's figure is compared with the number of rows already held
                        // locally in the matching table.
                        int myCount = database.queryInt("Select count(*) from customers");
                        myPreferencesEditor.putString("up_"+dataOne, countOne); //pc qty
                        myPreferencesEditor.commit();
                        myPreferencesEditor.putString("down_"+dataOne, String.valueOf(myCount)); //handheld qty
                        myPreferencesEditor.commit();
                        // A count that is not a whole number throws NumberFormatException, which
                        // this catch does not handle; the finally block still runs before it
                        // propagates.
                        Integer xx =Integer.parseInt(countOne);
                        // For example, a server count of 120 against 115 local rows stores
                        // diff_customers as 5 and diff1_exists as yes; equal counts store 0 and
                        // no.
                        Integer yy =xx-myCount;

                        myPreferencesEditor.putString("diff_"+dataOne, String.valueOf(yy));
                        myPreferencesEditor.commit();

                        if (yy==0) {       // no more records exist
                            myPreferencesEditor.putString("diff1_exists", "no");
                            myPreferencesEditor.commit();
                        }else {
                            myPreferencesEditor.putString("diff1_exists", "yes");
                            myPreferencesEditor.commit();
                        }
                        database.logHistory(("CHECKED QTY OF CUSTOMERS diff= "+yy), "CHECK 5");
                    }else if(dataOne.equals("sites")) {

                        // Sites are counted from site_addresses even though the server calls them
                        // sites, so the stored keys end in _sites.
                        int myCount = database.queryInt("Select count(*) from site_addresses");
                        myPreferencesEditor.putString("up_"+dataOne, countOne); //pc qty
                        myPreferencesEditor.commit();
                        myPreferencesEditor.putString("down_"+dataOne, String.valueOf(myCount)); //handheld qty
                        myPreferencesEditor.commit();
                        Integer xx =Integer.parseInt(countOne);
                        Integer yy =xx-myCount;

                        myPreferencesEditor.putString("diff_"+dataOne, String.valueOf(yy));
                        myPreferencesEditor.commit();

                        if (yy==0) {       // no more records exist
                            myPreferencesEditor.putString("diff2_exists", "no");
                            myPreferencesEditor.commit();
                        }else {
                            myPreferencesEditor.putString("diff2_exists", "yes");
                            myPreferencesEditor.commit();
                        }
                        database.logHistory(("CHECKED QTY OF SITES diff= "+yy), "CHECK 5");

                    }else if(dataOne.equals("nNumber")){
                        // nothing to do for this entry
                    }else if(dataOne.equals("instructions")){//update config_parameters showmileage flag
                        // T1 sets showmileage to 'T' and T0 sets it to 'N', only on the row with
                        // the highest id; any other value leaves the table unchanged.
                        if(countOne.equals("T1")){
                            database.execSqlStatement(" update config_parameters set showmileage = 'T' where id = (select max(id) from config_parameters)");
                            showMileage=database.queryString("Select showmileage from config_parameters where id =(select max(id) from config_parameters)");

                        }else if(countOne.equals("T0")){
                            database.execSqlStatement(" update config_parameters set showmileage = 'N' where id = (select max(id) from config_parameters)");
                            showMileage=database.queryString("Select showmileage from config_parameters where id =(select max(id) from config_parameters)");
                        }
                    }

                }

                // result reports how many elements were read, not how many matched a known type.
                result =" Success "+allCount;
            } catch (JSONException e) {
                result =" FAILED ";
                e.printStackTrace();
            } finally {
                // Each finished task adds one step, so the bar's maximum must allow for both tasks
                // in the chain.
                progressBar.setProgress((progressBar.getProgress() + 1));
                Log.i("dev note", "DOWNLOADED CUST & SITE COUNT ="+result);
                showSynchronise.this.logHistory(("DOWNLOADED CUST & SITE COUNT ="+result), "DOWNLOAD CHECK_3");

                String buttonLabel="";

                custSitesText.setText("Download the lastest Customers and Sites");
                // Preferences persist across runs, so if the server sent no customers or sites
                // entry, figures from an earlier check are shown; the defaults apply only when the
                // keys were never written.
                String myCustomers3 =myPreferences.getString("diff_customers","0");
                String mySites3 =myPreferences.getString("diff_sites","0");
                String myCustomers4 =myPreferences.getString("diff1_exists","");
                String mySites4 =myPreferences.getString("diff2_exists","");

                // The label is the same in both branches; only the colours differ, orange with
                // black text when either count differs and green with white text when both match.
                if (myCustomers4.equals("yes") || mySites4.equals("yes")){
                    buttonLabel ="Download.... Customers("+myCustomers3+"), Sites("+mySites3+")";
                    custSitesButton.setTextColor(Color.BLACK);
                    custSitesButton.setText(buttonLabel);
                    custSitesButton.setBackgroundResource(R.drawable.rounded_button_orange);
                }else{
                    buttonLabel ="Download.... Customers("+myCustomers3+"), Sites("+mySites3+")";
                    custSitesButton.setTextColor(Color.WHITE);
                    custSitesButton.setText(buttonLabel);
                    custSitesButton.setBackgroundResource(R.drawable.rounded_button_green);
                }


                finishedFlag = 1;
                allowRetry =0;
                progressLayout.setVisibility(View.GONE);
                getSupportActionBar().show();
            }

        }
    }

    /**
     * First step of the chain; the URL passed to execute must return a JSON array of site objects
     * with the fields read below.
     */
    private class SiteDownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... urls) {
            return showSynchronise.downloadText(urls[0]);
        }

        @Override
        protected void onPostExecute(String serverResponse) {

            String result = "";

            try {
                JSONArray msg = new JSONArray(serverResponse);
                // sqlcount is read from the first element only; an empty array throws
                // JSONException before any insert.
                count = msg.getJSONObject(0).getString("sqlcount");
                String cid, sitename, add1, add2, add3, add4, postcode, contactName, phone, mobile, myId, email;

                int allCount = msg.length();
                for (int i = 0; i < allCount; i++) {
                    // quotes are doubled so the values stay inside their SQL string literals
                    cid = msg.getJSONObject(i).getString("cid").replace("'", "''");
                    // Site and contact names have quotes removed entirely, unlike the other
                    // fields, whose quotes are doubled.
                    sitename = msg.getJSONObject(i).getString("sitename").replace("'", "");
                    add1 = msg.getJSONObject(i).getString("add1").replace("'", "''");
                    add2 = msg.getJSONObject(i).getString("add2").replace("'", "''");
                    add3 = msg.getJSONObject(i).getString("add3").replace("'", "''");
                    add4 = msg.getJSONObject(i).getString("add4").replace("'", "''");
                    postcode = msg.getJSONObject(i).getString("postcode").replace("'", "''");
                    contactName = msg.getJSONObject(i).getString("contactname").replace("'", "");
                    phone = msg.getJSONObject(i).getString("phone").replace("'", "''");
                    mobile = msg.getJSONObject(i).getString("mobile").replace("'", "''");
                    myId = msg.getJSONObject(i).getString("id").replace("'", "''");
                    email = msg.getJSONObject(i).getString("email").replace("'", "''");

                    // an unnamed site takes its first address line, or else its postcode, as name
                    if (sitename.equals("No Name")){
                        if (!add1.equals("")){
                            // For example, a site named No Name with add1 "Unit 4" becomes
                            // sitename "Unit 4" with an empty add1, so the line is not stored
                            // twice; postcode stays in its own column when used as the name.
                            sitename = add1; add1 = "";
                        }else if (!postcode.equals("")){
                            sitename = postcode;
                        }
                    }
                    // Each element is inserted as it is read, so if parsing fails partway, rows
                    // inserted before the failure remain.
                    database.execSqlStatement("insert into site_addresses (cid,add1,add2,add3,add4,postcode,contactname,phone,mobile,myid,siteemail,sitename)" +
                            " values ('"+cid+"','"+add1+"','"+add2+"','"+add3+"','"+add4+"','"+postcode+"','"+contactName+"','"+phone+"','"+mobile+"','" +
                            ""+myId+"','"+email+"','"+sitename+"')");

                }
                // Success carries the number of array elements processed, which equals the number
                // of inserts attempted.
                result = " Success " + allCount;
            } catch (JSONException e) {
                result = " FAILED ";
                e.printStackTrace();
            } finally {

                progressBar.setProgress((progressBar.getProgress() + 1));
                Log.i("dev note", "DOWNLOADED SITE ADDRESSES ="+result);
                showSynchronise.this.logHistory(("DOWNLOADED  SITE ADDRESSES ="+result), "DOWNLOAD CHECK_2");

                String compId,userId2;

                // Company and user ids come from the company row with the highest id and become
                // query parameters of the count request.
                compId=database.queryString("Select companyid from company where id=(select max(id) from company)");
                userId2=database.queryString("Select userid from company where id=(select max(id) from company)");
                // Started inside finally so the count check follows every site download, including
                // a failed one.
                new CountCheckTask().execute(baseUrl+"/sync_download_MiscCount.aspx?compid="+compId+"&userid="+userId2);
            }

        }
    }


/*
 * Activity that syncs a jobsheet with a server through a chain of AsyncTasks, each fetching a URL
 * off the UI thread and handling the JSON reply on the UI thread. CurrentVersionTask sets
 * syncMode, stores serverVersion and always starts JobCountTask. CustomerDownloadTask inserts
 * customer rows, advances the progress bar and always starts SiteDownloadTask. JobDownloadTask
 * inserts new jobs, or rewrites existing ones and sets their linked records back to unexported.
 * All tasks share the database helpers, baseUrl and the data/count fields, which each reply
 * overwrites.
 */

	// doubles single quotes so a value can sit inside a quoted SQL literal
	private static String sqlEscape(String value) {
		// Example: O'Neil becomes O''Neil, so the quote no longer ends the literal.
		return value.replace("'", "''");
	}
		
		/**
		 * Shows a blocking dialog while jobs are fetched, then merges each job into the local
		 * tables.
		 */
		private class JobDownloadTask extends AsyncTask<String, Void, String> {
			protected String doInBackground(String... strings) {
				
				return downloadText(strings[0]);
				
			}
		
			/**
			 * Runs on the UI thread before the fetch. The dialog cannot be cancelled, so only
			 * onPostExecute's dismiss removes it.
			 */
			protected void onPreExecute() {

				
				progressDialog = new ProgressDialog(showSynchronise.this);
				progressDialog.setTitle("SYNCHRONISING");
				progressDialog.setMessage("Downloading your jobs.....");
				progressDialog.setCancelable(false);
				progressDialog.show();
			
			}
			
			/**
			 * Parses the reply as a JSON array in which each element is one job. The first element
			 * also carries the data and recordcount fields.
			 */
			protected void onPostExecute(String result) {
				String outcome = "";
				try {
					
					JSONArray jsonArray = new JSONArray(result);
					
					data = jsonArray.getJSONObject(0).getString("data");
					count = jsonArray.getJSONObject(0).getString("recordcount");
					
					// The loop runs recordcount times, not array-length times. With "3" it visits
					// elements 0 to 2; a count larger than the array makes getJSONObject throw,
					// which lands in the FAILED branch.
					Integer response =  Integer.parseInt(count); 
					for (int i = 0; i < response; i++) {
						
						JSONObject job = jsonArray.getJSONObject(i);
						
						
						String custcontact = job.getString("custcontact");
						String eid = jsonArray.getJSONObject(i).getString("eid");
						String companyid = jsonArray.getJSONObject(i).getString("companyid");
						String custname = jsonArray.getJSONObject(i).getString("custname");
						String add1 = jsonArray.getJSONObject(i).getString("add1");
						String add2 = jsonArray.getJSONObject(i).getString("add2");
						String town = jsonArray.getJSONObject(i).getString("town");
						String county = jsonArray.getJSONObject(i).getString("county");
						String postcode = jsonArray.getJSONObject(i).getString("postcode");
						String tel = jsonArray.getJSONObject(i).getString("tel");
						String mobile = jsonArray.getJSONObject(i).getString("mobile");
						String ref1 = jsonArray.getJSONObject(i).getString("ref1");
						String ref2 = jsonArray.getJSONObject(i).getString("ref2");
						String ref3 = jsonArray.getJSONObject(i).getString("ref3");
						String ref4 = jsonArray.getJSONObject(i).getString("ref4");
						String ref5 = jsonArray.getJSONObject(i).getString("ref5"); 
						String ref6 = jsonArray.getJSONObject(i).getString("ref6"); 
						String ref7 = jsonArray.getJSONObject(i).getString("ref7"); 
						String ref8 = jsonArray.getJSONObject(i).getString("ref8"); 
						String quotecom = jsonArray.getJSONObject(i).getString("quotecom");
						quotecom = URLDecoder.decode(quotecom);
						String jobcomm = URLDecoder.decode(jsonArray.getJSONObject(i).getString("jobcomm")); 
						String internalnotes =URLDecoder.decode(jsonArray.getJSONObject(i).getString("internalnotes")); 
						String status = jsonArray.getJSONObject(i).getString("status"); 
						String appointmentdate = jsonArray.getJSONObject(i).getString("appointmentdate");
						String sitename = jsonArray.getJSONObject(i).getString("sitename");
						String sitecontact = jsonArray.getJSONObject(i).getString("sitecontact");
						String jobsheetid = jsonArray.getJSONObject(i).getString("jobsheetid"); 
						String custemail = jsonArray.getJSONObject(i).getString("custemail");
						String id = jsonArray.getJSONObject(i).getString("id");
						String signatureid = jsonArray.getJSONObject(i).getString("sigid");
						String sitenotes = jsonArray.getJSONObject(i).getString("sitenotes");
						
						//check whether this job is already on the device
						Integer jobs = database.queryInt("Select count(*) from jobs where eid = '" + sqlEscape(eid) + "'");
						
						// The count query matches rows by eid, so eid is the key that decides
						// between insert and update.
						if(jobs==0){
							// The two trailing empty strings fill the last two JobRecord slots,
							// which the reply does not supply.
							dbUtils.insertJob(new JobRecord(custcontact,eid ,companyid , custname, add1, add2, town,
									 county, postcode,tel,mobile,ref1,ref2,ref3,ref4,ref5,ref6,ref7,
									 ref8,quotecom,jobcomm,internalnotes,status,appointmentdate,sitename,sitecontact, 
									 jobsheetid,custemail,id,signatureid,sitenotes,"",""));
						
							
							
							String Logmes="Job Downloaded for eid = '"+eid+"'";
							// Queues two component rows with exported 'N': one keyed by the job's
							// eid and one by its id, both linked to the job by eid.
							database.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('9','"+sqlEscape(eid)+"','"+sqlEscape(eid)+"','N')");
							database.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('10','"+sqlEscape(id)+"','"+sqlEscape(eid)+"','N')");
							
							database.logHistory(Logmes,"Download  Job");

		
							}
						//job is already on this device so update its details
						else{
	
							// Rewrites every downloaded field on the existing row and resets
							// exported_job and exported_sig to 'N'. Each value goes through
							// sqlEscape because it sits inside a quoted literal.
							String update="update jobs ";
							update+="set custcontact = '"+sqlEscape(custcontact)+"',";
							update+="companyname='"+sqlEscape(custname)+"',";
							update+="add1= '"+sqlEscape(add1)+"',";
							update+="add2='"+sqlEscape(add2)+"',";
							update+="town = '"+sqlEscape(town)+"',";
							update+="county='"+sqlEscape(county)+"',";
							update+="postcode= '"+sqlEscape(postcode)+"',";
							update+="tel='"+sqlEscape(tel)+"',";
							update+="ref1='"+sqlEscape(ref1)+"',";
							update+="ref2= '"+sqlEscape(ref2)+"',";
							update+="ref3='"+sqlEscape(ref3)+"',";
							update+="mobile = '"+sqlEscape(mobile)+"',ref4='"+sqlEscape(ref4)+"',";
							update+="ref5= '"+sqlEscape(ref5)+"',";
							update+="ref6='"+sqlEscape(ref6)+"',";
							update+="ref7 = '"+sqlEscape(ref7)+"',ref8='"+sqlEscape(ref8)+"',";
							update+="quotecomm= '"+sqlEscape(quotecom)+"',jobcomm='"+sqlEscape(jobcomm)+"',";
							update+="internalnotes = '"+sqlEscape(internalnotes)+"',mystatus='"+sqlEscape(status)+"',";
							update+="appointmentdate= '"+sqlEscape(appointmentdate)+"',sitename='"+sqlEscape(sitename)+"',";
							update+="jobsheetid = '"+sqlEscape(jobsheetid)+"',";
							update+="custemail='"+sqlEscape(custemail)+"',";
							update+="sitenotes = '"+sqlEscape(sitenotes)+"',";
							update+="exported_job='N', exported_sig='N'";
							update+=" where eid = '" +sqlEscape(eid)+"'";
							
							
							database.execSqlStatement(update);
							
							
							//now mark its components as unexported
							update="update jobsheet_components set exported = 'N' where jobid = '" +sqlEscape(eid)+"' and type != 8";
							// Components of type 8 keep their exported flag; all other components
							// of this job are reset.
							database.execSqlStatement(update);
							
							// Type 14 components for this job are removed outright rather than
							// reset.
							update="delete from jobsheet_components where type=14 AND jobid = '" +sqlEscape(eid)+"'";
							database.execSqlStatement(update);
							
							//mark mileage records as unexported
							update="update mileage set exported = 'N' where eid = '" +sqlEscape(eid)+"'";
							database.execSqlStatement(update);
							
							//mark parts records as unexported
							update="update parts set exported = 'N' where eid = '" +sqlEscape(eid)+"'";
							database.execSqlStatement(update);
							
							//mark notes records as unexported
							update="update notes set exported = 'N' where eid = '" +sqlEscape(eid)+"'";
							database.execSqlStatement(update);
							
							//mark ref answer records as unexported
							update="update ref_answers set exported = 'N' where jobid = '" +sqlEscape(eid)+"'";
							database.execSqlStatement(update);
							
							//finally update timesheets
							update="update timesheets set exported = 'N' where eid = '" +sqlEscape(eid)+"'";
							database.execSqlStatement(update);
							
							
							String Logmes="Job '"+eid+"' Downloaded or reset if already on device";
						
							database.logHistory(Logmes,"DOWNLOAD JOB");
						
				
							
						}
					
					}//end downloading of jobs
					
					// Reports the loop count, e.g. " Success 3" when recordcount is "3".
					outcome = " Success " + response;
					
					// The download panel is hidden only on success; after a JSONException it stays
					// visible.
					syncStep=1;
					downloadLayout.setVisibility(LinearLayout.GONE);
				} 
				
				catch (JSONException e) {
					
					outcome = " FAILED ";
					e.printStackTrace();
				}
				finally{

					// Runs whether parsing succeeded or failed, so the outcome is logged and the
					// dialog from onPreExecute is dismissed either way.
					Log.i("dev note","DOWNLOADED JOBS = " + outcome);
					logHistory("DOWNLOADED JOBS = " + outcome,"DOWNLOAD CHECK_3");
					
					getSupportActionBar().show();
					
					// Guards against the field never having been assigned.
					if (progressDialog != null) {
						progressDialog.dismiss();
							}
															}
				}
						
		}
		
		
		/**
		 * Fetches the customer list, stores each customer, then hands on to the site download.
		 */
		private class CustomerDownloadTask extends AsyncTask<String, Void, String> {
			protected String doInBackground(String... strings) {
				
				return downloadText(strings[0]);
				
			}
		
			protected void onPostExecute(String result) {
				String outcome = "";
				try {

					JSONArray jsonArray = new JSONArray(result);
					data = jsonArray.getJSONObject(0).getString("data");
					count = jsonArray.getJSONObject(0).getString("sqlcount");
					
					// Unlike the job loop, this walks the whole array, and each row is inserted
					// without checking for an existing cid.
					for (int i = 0; i < jsonArray.length(); i++) {
						
						String cid = jsonArray.getJSONObject(i).getString("id");
						String name = jsonArray.getJSONObject(i).getString("companyname").replace("'","");
						Log.i("dev note", cid + " | " + name);
						
						// Rows whose company name is empty, including one made only of quotes,
						// which the replace above strips, are skipped.
						if(!name.equals("")){
							database.execSqlStatement("insert into customers (cid,companyname) values ('"+sqlEscape(cid)+"','"+name+"')");
							
							String Logmes="Customer Downloaded for cid = '"+cid+"'";
							
						}
						
					}
					outcome = " Success " + jsonArray.length();
				} catch (JSONException e) {
					outcome = " FAILED ";
					e.printStackTrace();
				}
				finally{
					// One progress step per customer download, counted even when parsing failed.
					progressBar.setProgress( progressBar.getProgress() +1);
					Log.i("dev note","DOWNLOADED CUSTOMERS ="+outcome);
					logHistory("DOWNLOADED CUSTOMERS ="+outcome,"DOWNLOAD CHECK_1");
					
					String companyid=database.queryString("Select companyid from company where id=(select max(id) from company)");
					String userid=database.queryString("Select userid from company where id=(select max(id) from company)");
					
					custSitesText.setText("Getting Site Details...");
					// The company and user ids come from the company row with the highest id; the
					// chain moves on to sites regardless of the outcome above.
					new SiteDownloadTask().execute(baseUrl
							+ "/sync_download_sites_addresses.aspx?compid="
							+ companyid+"&userid="+userid);
					
					
					
													}
				}

				
				protected void onPreExecute() {
					// this is called in the UI thread before starting the long running
					// task in doInBackground

				}
		}

/**
 * First step of the sync chain: fetches the server's current version, then starts the job count
 * request.
 */
private class CurrentVersionTask extends AsyncTask<String, Void, String> {
			
			protected String doInBackground(String... strings) {
	           
				return downloadText(strings[0]);
				
			}
		
			/**
			 * Reads currentversion from the first array element; a JSONException is shown in a
			 * long Toast.
			 */
			protected void onPostExecute(String result) {
				
					try {
								
								JSONArray jsonArray = new JSONArray(result);
								String version = jsonArray.getJSONObject(0).getString("currentversion");
								
								// Example: "2.5" becomes 2.5. A value that is not a number, such as
								// "1.2.3", is caught below like a bad reply and serverVersion keeps
								// its value.
								serverVersion = Double.parseDouble(version);
						
					} catch (JSONException | NumberFormatException ex) {
						Toast.makeText(getBaseContext(), ex.toString(),Toast.LENGTH_LONG).show();
						ex.printStackTrace();
					} 
					finally{
						Log.i("dev note","CHECKED SERVER FOR NEW VERSION");
						
						logHistory("CHECKED SERVER FOR NEW VERSION ="+ serverVersion,"UPLOAD CHECK1");
						
						String companyid=database.queryString("Select companyid from company where id=(select max(id) from company)");
						String userid=database.queryString("Select userid from company where id=(select max(id) from company)");
						
						
						// Runs in finally, so the job count request is sent even when the version
						// could not be read, using ids from the latest company row.
						new JobCountTask().execute(baseUrl
								+ "/download_jobcount.aspx?compid="
								+ companyid+ "&userid="+ userid);
						
						
						
													}
				
				}

				
				protected void onPreExecute() {

						// Set on the UI thread before the fetch begins, so syncMode already reads
						// 4 while the request is in flight.
						syncMode = 4;
						
						
					}
		}

/*
 * Runs the sync screen's server checks as a chain of AsyncTasks, plus upload tasks for parts and
 * mileage. Each task fetches text from a URL on a background thread, then parses a JSON array in
 * onPostExecute on the UI thread. The check tasks start the next step from their finally block, so
 * the chain always moves on: JobCountTask, then ConnectionCheckTask, then CheckConfigTask, then
 * CountCheckTask. All tasks share the activity's fields, database and progress widgets, and each
 * check step reads the company and user ids from the newest company row.
 */

	private class JobCountTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() { }
		@Override
		protected String doInBackground(String... urls) {
			// downloadText runs off the UI thread; parsing and all database work wait for
			// onPostExecute.
			return downloadText(urls[0]);
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				JSONArray jsonMainNode = new JSONArray(result);
				String getCount = jsonMainNode.getJSONObject(0).getString("jobcount");
				// Only the first element's "jobcount" is read; if parsing fails, downloadCount
				// keeps its earlier value for the log and display.
				downloadCount = Integer.parseInt(getCount);
			} catch (JSONException e) {
				Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
			finally {
				// This runs whether or not parsing succeeded, so a bad response still closes the
				// dialog and moves on to the reassignment check.
				if (progressDialog != null) progressDialog.dismiss();

				showNewConfiguration();
				showReadyState();
				Log.i("dana note","CHECKED SERVER FOR ANY JOBS WAITING TO DOWNLOAD =" +downloadCount);
				logHistory("CHECKED SERVER FOR ANY JOBS WAITING TO DOWNLOAD =" +downloadCount, "UPLOAD CHECK2");
				// The ids come from the row with the highest company id, so only the latest stored
				// company is used.
				String compid = database.queryString("Select companyid from company where id=(select max(id) from company)");
				String userid = database.queryString("Select userid from company where id=(select max(id) from company)");
				new ConnectionCheckTask().execute(baseUrl + "/sync_download_leadChange.aspx?compid=" + compid + "&userid=" + userid);
			}
		} 
	}

	// handles the server's instructions for jobs that were reassigned
	private class ConnectionCheckTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() { }
		@Override
		protected String doInBackground(String... urls) {
			return downloadText(urls[0]);
		}
		@Override
		protected void onPostExecute(String result) {
			String getEids = " NONE FOUND";
			try {
				JSONArray jsonMainNode = new JSONArray(result);
				// data and count come from the first element only; "sqlcount" gives how many
				// elements the loop processes, not the array length.
				data = jsonMainNode.getJSONObject(0).getString("data");
				count = jsonMainNode.getJSONObject(0).getString("sqlcount");

				Integer rowCount = Integer.parseInt(count);
				String getEid, getType, getInstruction, getnewid, getSmallEid;

				for (int i = 0; i < rowCount; i++) {
					getSmallEid = jsonMainNode.getJSONObject(i).getString("jid");
					getEid = jsonMainNode.getJSONObject(i).getString("eid");
					getInstruction = jsonMainNode.getJSONObject(i).getString("instruction");
					getnewid = jsonMainNode.getJSONObject(i).getString("newsigid");
					// A type of "NO" means the job is looked up by eid; any other type value is
					// itself used as the eid to count.
					getType = jsonMainNode.getJSONObject(i).getString("type");

					getEids = getEid + ", ";
					// sqlEscapeString adds the surrounding quotes as well as escaping, so
					// quotedEid can go straight into the SQL text.
					String quotedEid = DatabaseUtils.sqlEscapeString(getEid);

					Integer jobcount;
					if (getType.equals("NO")){
						jobcount = database.queryInt("Select count(*) from jobs where eid = " + quotedEid);
					}
					else {
						jobcount = database.queryInt("Select count(*) from jobs where eid = " + DatabaseUtils.sqlEscapeString(getType));
					}

					// An instruction only applies if the job exists locally; a count of zero skips
					// the row.
					if (jobcount>0) {
						// Instruction "1" adds component 15 and removes type 7, "3" removes type
						// 7, runs the three job helpers and adds 17, and "4" adds 18 and removes
						// type 7; any other value changes nothing.
						if (getInstruction.equals("1")) {
							database.execSqlStatement(
									"insert into jobsheet_components (type,tableid,jobid,exported) values ('15','0'," + quotedEid + ",'N')");
							database.execSqlStatement("delete from jobsheet_components where type ='7' AND jobid=" + quotedEid);
							String result1 = "Job ('" + getEid + ") job-component 15 added and job set to not finished";
							database.logHistory(result1, "REASSIGNED");
						}

						else {
							if (getInstruction.equals("3")) {
								database.execSqlStatement("delete from jobsheet_components where type ='7' AND jobid=" + quotedEid);
								markExported(getEid,getType);
								updateJobSignature(getEid,getType,getnewid,getSmallEid);
								insertJobsheetRecord(getEid,getType,getnewid,getSmallEid);
								database.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('17','0'," + quotedEid + ",'N')");
								String result1 = "Job ('" + getEid + ") job-component 17 added and job set to not finished";
								database.logHistory(result1, "RECOVERY");
							}
							else {
								if (getInstruction.equals("4")) {
									database.execSqlStatement(
											"insert into jobsheet_components (type,tableid,jobid,exported) values ('18','0'," + quotedEid + ",'N')");
									database.execSqlStatement("delete from jobsheet_components where type ='7' AND jobid=" + quotedEid);
									String result1 = "Job ('" + getEid + ") job-component 18 added and job set to not finished";
									database.logHistory(result1, "RECOVERY");
								}
							}
						}
					}
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			finally {
				// The config check starts even if the JSON failed to parse part way, so rows
				// already handled stay changed.
				if (progressDialog != null) progressDialog.dismiss();

				Log.i("dana note","CHECKED SERVER FOR ANY JOBS REASSIGNED");
				logHistory("CHECKED SERVER FOR ANY JOBS REASSIGNED small eid's =" +getEids, "UPLOAD CHECK3");
				String compid = database.queryString("Select companyid from company where id=(select max(id) from company)");
				String userid = database.queryString("Select userid from company where id=(select max(id) from company)");
				new CheckConfigTask().execute(baseUrl + "/sync_download_config_instuctions.aspx?compid=" + compid + "&userid=" + userid);
			}
		} 
	}

	private class CheckConfigTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() { }
		@Override
		protected String doInBackground(String... urls) {
			return downloadText(urls[0]);
		}
		@Override
		protected void onPostExecute(String result) {
			String responseText = " NONE FOUND";
			try {
				JSONArray jsonMainNode = new JSONArray(result);
				data = jsonMainNode.getJSONObject(0).getString("response");

				// Only the exact text "UPDATE" triggers a reference-data download; anything else
				// is logged as none detected.
				if (data.equals("UPDATE")){
					database.downloadReferenceData();
					responseText = "YES & CONFIGURATION UPDATED";
				}
				else {
					responseText = "NONE DETECTED";
				}

			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			finally {
				if (progressDialog != null) progressDialog.dismiss();

				Log.i("dana note","CHECKED SERVER FOR ANY CONFIGURATION CHANGES ="+ responseText);
				logHistory("CHECKED SERVER FOR ANY CONFIGURATION CHANGES =" +responseText, "UPLOAD CHECK4");

				String compid = database.queryString("Select companyid from company where id=(select max(id) from company)");
				String userid = database.queryString("Select userid from company where id=(select max(id) from company)");
				// CountCheckTask takes the chain on with the same company and user ids.
				new CountCheckTask().execute(baseUrl + "/sync_download_MiscCount.aspx?compid=" + compid + "&userid=" + userid);
			}
		} 
	}

	private class PartsUploadTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() { }
		@Override
		protected String doInBackground(String... urls) {
			return downloadText(urls[0]);
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				JSONArray jsonMainNode = new JSONArray(result);
				// The value is discarded, but getString throws if "id" is missing, which sends the
				// response to the error branch.
				jsonMainNode.getJSONObject(0).getString("id");
				String newid= jsonMainNode.getJSONObject(0).getString("returnitem");
				String checker = jsonMainNode.getJSONObject(0).getString("returnvalue");
				String result1 ="Parts uploaded for eid = '"+jobEid+"'";
				database.logHistory(result1, "Upload Parts");
				appendLog(jobEid,"p", "ok");

				// Only responses whose returnitem is "parts" count toward the pages; other replies
				// are logged but leave the counter alone.
				if (newid.equals("parts")){
					partsPages = partsPages - 1;

					// once the last page is in, compare the server's total with the expected one
					if (partsPages == 0) {
						if (Integer.parseInt(checker) == partsExpected) {
							stepStatus.set(3,"S");
							database.execSqlStatement("update parts set exported = 'Y' where exported = 'N1'");
						}
						else {
							stepStatus.set(3,"F");
						}
					}
				}

				Log.i("dana note","9 sync: parts async end");
			}
			catch (JSONException e) {
				appendLog(jobEid,"p", "error");
				e.printStackTrace();
			}
			finally {
				// This runs in finally, so every reply, good or bad, moves the bar one step and
				// adds a dot to the status text.
				uploadProgressBar.setProgress(uploadProgressBar.getProgress() + 1);
				uploadStatusText.setText(uploadStatusText.getText()+".");
			}
		} 
	}

	private class MilesUploadTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() { }
		@Override
		protected String doInBackground(String... urls) {
			return downloadText(urls[0]);
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				JSONArray jsonMainNode = new JSONArray(result);
				jsonMainNode.getJSONObject(0).getString("id");
				String newid= jsonMainNode.getJSONObject(0).getString("returnitem");
				String checker = jsonMainNode.getJSONObject(0).getString("returnvalue");
				String result1 ="Mileage uploaded for eid = '"+jobEid+"'";
				database.logHistory(result1, "Upload Mileage");
				appendLog(jobEid,"m", "ok");

				// Mileage uses the same page countdown as parts, but on a total mismatch it only
				// leaves the rows at 'N1' and sets no step status.
				if (newid.equals("mileage")){
					mileagePages=mileagePages-1;

					if (mileagePages == 0) {
						if (Integer.parseInt(checker) == mileageExpected) {
							database.execSqlStatement("update mileage set exported = 'Y' where exported = 'N1'");
						}
					}
				}
			}
			catch (JSONException e) {
				appendLog(jobEid,"m", "error");
				e.printStackTrace();
			}
			finally {
				uploadProgressBar.setProgress(uploadProgressBar.getProgress() + 1);
				uploadStatusText.setText(uploadStatusText.getText()+".");
			}
		} 
	}

    private class JobUploadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            return downloadText(urls[0]);

        }

        /**
         * Runs on the UI thread with the server's reply to the job upload.
         */
        @Override
        protected void onPostExecute(String result) {

            jobUploadReplies=jobUploadReplies+1;
            String jobId = "";
            try {
                // get jobid from return code
                JSONArray jsonArray = new JSONArray(result);
                JSONObject jsonData = jsonArray.getJSONObject(0);
                jobId = jsonData.getString("id");
                long jobKey = jsonData.getLong("id");

                if (actionType.equals("2")) {
                    //check if job has been emailed
                    Integer emailedTotal = database.queryInt("SELECT COUNT(type) from jobsheet_components where tableid = " + jobKey + " and type=7" );

                    jobId = database.queryString("SELECT jobid from jobsheet_components where tableid = " + jobKey + " and type=7" );

                    if (emailedTotal > 0) {
                        emailedCount = emailedTotal;
                    }

                } else {
                    //check if job has been emailed
                    Integer emailedTotal = database.queryInt("SELECT COUNT(type) from jobsheet_components where jobid = " + jobKey + " and type=7" );

                    if (emailedTotal > 0) {
                        emailedCount = emailedTotal;
                    }
                }

                String description = "Job  uploaded for eid = '" + jobEid + "'";

                database.logHistory(description, "Upload Job");

                if (jobUploadReplies==1) {
                    appendLog(jobId, "j1", "ok");
                } else if (jobUploadReplies==2) {
                    appendLog(jobId, "j2", "ok");
                    if (emailedCount > 0) {
                        uploadStatusText.setText(uploadStatusText.getText() + " - Finished & Emailed");
                    } else {
                        uploadStatusText.setText(uploadStatusText.getText() + " - Changes Uploaded");
                    }
                    emailedCount = 0;
                }
                Log.i("dev note","5 or 18 sync: job1 or 2 async end");
            } catch (JSONException e) {
                if (jobUploadReplies==1) {
                    appendLog(jobId, "j1", "error");
                } else if (jobUploadReplies==2) {
                    appendLog(jobId, "j2", "error");
                }
                e.printStackTrace();
            } finally {

                if (jobUploadReplies==1) {
                    uploadStatusText.setText(uploadStatusText.getText() + ".");
                    uploadStatusText.setText(uploadStatusText.getText() + "\nJob No: "+jobId);

                    stepStatus.set(0,"S");

                } else if (jobUploadReplies==2) {
                    completedCount=completedCount+1;
                    Calendar cal = Calendar.getInstance();
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    int min = cal.get(Calendar.MINUTE);
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    int month =cal.get(Calendar.MONTH);
                    Integer year = new Integer(0);
                    year = cal.get(Calendar.YEAR);

                    stepStatus.set(9, "S");

                    if (Objects.equals(jobsToUploadTotal, completedCount)) {
                        String insertSql = "insert into sync_history(date,jobs,parts,signature,notes,timesheet,mileage) values ('" +
                                new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime()) + "','" +
                                lastResult + "','" +
                                lastRecord + "','" +
                                lastSignature + "','" +
                                notesResult + "','" +
                                companyCode + "','" +
                                lastError + "')";
                        database.execSql(insertSql);

                        uploadStatusText.setText(uploadStatusText.getText() + "\n\n ALL JOBS UPLOADED....");
                    }
                    jobUploadReplies=0;
                }
                uploadProgressBar.setProgress(uploadProgressBar.getProgress()+1);
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }


    // GET the url: the reply's body, or "" when the request fails
    public static String downloadText(String url) {
        return JobsheetDatabase.downloadString(url);
    }

    // adds one step to a job's upload trace
    private String addTrace(int step, String trace, String detail) {
        return trace + " | " + step + "] " + detail;
    }

    // records in the app history how one part of a job's upload went
    // (part: j1/j2 job data and jobsheet, p parts, m mileage, I internet)
    private void appendLog(String eid, String part, String result) {
        logHistory("MODE=" + syncMode + " JOB " + eid + " [" + part + "] " + result, "UPLOAD RESULT");
    }

    // the upload's progress bar stays hidden until an upload shows it
    private void refreshProgress() {
        uploadProgressBar.setVisibility(View.VISIBLE);
    }

    public void showNoJobsToUpload() {
        statusText.setText("NO JOBS TO UPLOAD");
    }

    public void showUploadStarted() {
        statusText.setText("Upload Started...");
    }

    // the connection was lost during an upload; the action bar comes back so the user can leave
    public void showUploadFailed() {
        statusText.setBackgroundColor(ContextCompat.getColor(this, R.color.activeButton));
        statusText.setTextColor(ContextCompat.getColor(this, R.color.white));
        statusText.setText("UPLOAD FAILED - INTERNET CONNECTION LOST");
        getSupportActionBar().show();
    }

    // true when a job with this number is on the device
    private boolean jobExists(Integer jobNumber) {
        return DatabaseUtils.longForQuery(database.getReadableDatabase(),
                "select count(*) from jobs where eid = ?", new String[]{String.valueOf(jobNumber)}) > 0;
    }

    // finished jobs (a type 7 component) that are not exported yet
    public Integer countJobsToUpload() {
        return database.queryInt("select count(distinct j.eid) from jobs j, jobsheet_components js where js.type=7 and js.jobid = j.eid AND js.exported != 'Y'");
    }

    // eid of the job at this offset among those countJobsToUpload counts, in uploadJobs' order; "" when there is none
    private String getJobIdAtOffset(int offset) {
        Cursor cursor = database.getReadableDatabase().rawQuery("select j.eid from jobs j, jobsheet_components js where js.type=7 and js.jobid = j.eid AND js.exported != 'Y' limit 1 offset ?",
                new String[]{String.valueOf(offset)});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    // moves currentEid on to the job at jobOffset; false when no job is left to upload
    private boolean advanceToNextPendingJob() {
        currentEid = getJobIdAtOffset(jobOffset);
        return !currentEid.equals("");
    }

    // starts the upload of a job: a job made on the device first fetches its server ids
    // (SignatureJobsTask stores them and then uploads), any other job is uploaded at once
    private void getServerIDsForThisJobOnly(String eid) {
        String userid = database.queryString("Select userid from company where id=(select max(id) from company)");
        Cursor cursor = database.getReadableDatabase().rawQuery("Select eid,companyname,companyid,jobsheetid from jobs where server_jobtable_id = 'N' and sigid = '0' AND eid = ?",
                new String[]{String.valueOf(eid)});
        try {
            if (cursor.moveToFirst()) {
                String url = baseUrl + "/sync_download_sigid.aspx?jobno=" + cursor.getString(0) + "&compname=" + cursor.getString(1).replace(" ", "_")
                        + "&compid=" + cursor.getString(2) + "&userid=" + userid + "&jobsheetid=" + cursor.getString(3).replace(" ", "_") + "&source=P";
                Log.i("dev note", "10 sync: START get serverids FROM getServerIDsForThisJobOnly: " + url);
                new SignatureJobsTask().execute(url);
            } else {
                uploadJobs("jobs");
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error getting job!", Toast.LENGTH_SHORT).show();
        } finally {
            cursor.close();
        }
    }

    // the checks before an upload: a copy of the database
    // goes up (DatabaseUploadTask), UploadVerifyTask confirms it (checkPassed "yes", sync mode 5),
    // then updateCheckStatusPage starts the server checks, CurrentVersionTask to CountCheckTask
    public void checkJobsToUpload() {
        if (checkInternet(0)) {
            syncMode = 4;
            showNewConfiguration();
            showChecking();
            backupDatabase("PRE");
            new DatabaseUploadTask().execute("", "");
        } else {
            showNewConfiguration();
            showNoInternet();
        }
    }

    // the page for sync modes 3 to 6, the checks before an upload: one status button, with a
    // spinner while the speed is being checked; once the database upload is verified it starts
    // the server checks
    protected void updateCheckStatusPage() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        try {
            display.getRealSize(size);
        } catch (NoSuchMethodError err) {
            display.getSize(size);
        }
        int width = size.x;
        statusContainer.removeAllViews();
        statusContainer.invalidate();

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        buttonParams.setMargins(5, 0, 5, 20);
        Button button = new Button(this);
        String comment = "";

        if (retryCount >= 10) {
            connectionState = "VS";
            checkingInternet = false;
            finishedFlag = 1;
        }
        if (connectionResult.equals("OK")) {
            if (connectionState.equals("CH")) {
                button.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
                button.setTextColor(Color.parseColor("#000000"));
                button.setEnabled(false);
                comment = "Please wait: you have an internet connection, but we are checking the speed (" + (10 - retryCount) + ")";
            }
            if (connectionState.equals("VS")) {
                button.setBackgroundColor(ContextCompat.getColor(this, R.color.errorBackgroundColour));
                button.setTextColor(Color.parseColor("#FFFFFF"));
                button.setEnabled(true);
                comment = "Your connection speed is too slow to check the server - click to test again";
            }
            if (connectionState.equals("SL") || connectionState.equals("OK")) {
                button.setBackgroundColor(ContextCompat.getColor(this, R.color.gridAltColour));
                button.setTextColor(Color.parseColor("#000000"));
                button.setEnabled(false);
                comment = "CHECKING SERVER (Duration = " + elapsedSeconds + ")";
            }
        } else {
            connectionState = "VS";
            button.setBackgroundColor(ContextCompat.getColor(this, R.color.errorBackgroundColour));
            button.setTextColor(Color.parseColor("#FFFFFF"));
            finishedFlag = 1;
            comment = "NO INTERNET CONNECTION";
        }
        button.setText(comment);
        button.setLayoutParams(buttonParams);
        button.setGravity(Gravity.CENTER);
        button.setTag("checkinternet");
        button.setOnClickListener(this);

        if (connectionState.equals("VS")) {
            statusContainer.addView(button);
        } else {
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setLayoutParams(new LinearLayout.LayoutParams(width / 3 * 3, LinearLayout.LayoutParams.MATCH_PARENT));
            rowLayout.setOrientation(LinearLayout.VERTICAL);
            rowLayout.setGravity(Gravity.CENTER);
            rowLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            statusContainer.addView(rowLayout);
            rowLayout.addView(button);
            ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
            pb.setIndeterminate(true);
            rowLayout.addView(pb, new LinearLayout.LayoutParams(width / 3, width / 3));
        }

        // UploadVerifyTask sets mode 5 once the database upload is verified; CurrentVersionTask
        // sets mode 4 again as it starts, so it runs once
        if ((connectionState.equals("OK") || connectionState.equals("SL")) && syncMode == 5) {
            String compid = database.queryString("Select companyid from company where id=(select max(id) from company)");
            String userid = database.queryString("Select userid from company where id=(select max(id) from company)");
            new CurrentVersionTask().execute(baseUrl + "/sync_currentversion.aspx?compid=" + compid + "&userid=" + userid);
        }

        if (connectionState.equals("VS") || connectionState.equals("CH")) {
            retryCount++;
        }
        elapsedSeconds++;
        if (elapsedSeconds > 60) {
            checkingInternet = false;
            showNewConfiguration();
            showReadyState();
            finishedFlag = 1;
        }
        // CountCheckTask, the last check, sets finishedFlag to 1
        if (finishedFlag == 0) {
            handler.postDelayed(pollRunnable, 1000);
        } else {
            elapsedSeconds = 0;
            retryCount = 0;
        }
    }

    // the screen once a check is over: the ready panels with their counts
    public void showAllDoneState() {
        showReadyState();
        statusText.setText("All Done...");
    }
}
