/*
 * Uploads a copy of the device's SQLite job database and shows the progress on a screen that
 * redraws once a second. On start it checks the connection and times a test download. It then
 * exports the database to external storage, uploads it and asks the server to verify it. Once the
 * copy is verified and the showmileage setting is "T", it asks the server to create the risk
 * records and applies the per-job feedback to the local tables. The stages are chained through
 * shared fields: syncMode moves from 6 to 4, 5 and 1 as each async task finishes, connectionState
 * and internetStatus pick the status button, and each redraw reposts itself while stopProcessing
 * is 0.
 */
package com.branerio.www.mobilejobsheet_;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.db.AppActivityHelper;
import app.db.HttpFileUpload;
import app.db.JobsheetDatabase;
import app.db.NetworkUtils;
import app.sync.SyncPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements View.OnClickListener so that the buttons built at run time can all use this activity
 * as their listener; onClick tells them apart by their string tag.
 */
public class job7UploadDocuments extends AppCompatActivity implements View.OnClickListener
{
    LinearLayout staticSyncLayout;
    /**
     * Container for every view built at run time; each redraw empties it first, so the screen
     * shows only the latest tick.
     */
    LinearLayout dynamicSyncLayout;
    Button getJobsButton;
    Button uploadJobsButton;
    Button gotoJobsButton;
    /**
     * Download speed in KB per second, rounded to two decimals by SpeedTestTask; it is only
     * recorded here, and the state decision uses the elapsed time instead.
     */
    Double speedKbps;

    /**
     * The "id" value from the first object of the verification response; "1" marks the uploaded
     * copy as accepted.
     */
    String verifiedDbId;
    /**
     * Company id read in exportDatabase and sent with the file upload; it stays null until that
     * query first succeeds.
     */
    String companyId;
    String backupFilePath;
    /**
     * Created once, when the activity object is constructed, and never refreshed, so every export
     * name this instance builds carries that same time.
     */
    Calendar calendar = Calendar.getInstance();
    String countText = "0";

    /**
     * Job number from the launching intent; updateJobIds replaces it with the server's id, and it
     * is passed back to jobHomePage on exit.
     */
    String jobNo = "0";
    /**
     * File name of the exported copy, set by exportDatabase; the upload, the verification call,
     * the risk request and deleteLocalBackup all use it, so the export must run before any of
     * them.
     */
    String databaseName = "";
    String userId = "0";
    /**
     * Base address for the server pages, loaded from the newest company row in startUpload.
     */
    String hostUrl= "";
    /**
     * Set to "yes" only by a successful verification; requestRiskCreation does nothing until it
     * is.
     */
    String serverDbVerified="no";
    JobsheetDatabase dbHelper = new JobsheetDatabase(this);
    AppActivityHelper appActivityHelper = new AppActivityHelper(this);
    List<Object> prejobQuestionModelList = new ArrayList<>();
    SyncPreferences syncPreferences = new SyncPreferences();
    /**
     * The showmileage setting; "T" enables the risk request in resetSyncState and the per-job
     * result rows in setUpStatusPageView.
     */
    String showMileage = "N";
    private String speedTestUrl = "http://www.files.example/speedtest2.jpg";
    String speedTestResult = "";
    /**
     * Speed state: "CH" while the test download is running; then "OK" for up to one second, "SL"
     * for up to two seconds and "VS" for slower; the redraws also force "VS" when there is no
     * internet.
     */
    String connectionState = "CH";
    List<Object> uploadModelList = new ArrayList<>();
    /**
     * Ten-slot status list; the handlePath methods call set on indices 0 to 9, which needs at
     * least ten entries.
     */
    List<String> resultStatuses = new ArrayList<>();
    /**
     * Filled in step with resultCodes, one message and one code per feedback entry, so index i of
     * both lists describes the same job.
     */
    List<String> resultMessages = new ArrayList<>();
    List<String> resultCodes = new ArrayList<>();


    /**
     * Created with no Looper argument, so it posts to the thread that builds the activity, and the
     * redraws run there.
     */
    Handler uiHandler = new Handler();
    /**
     * "OK" or "NC", set by every checkInternet call and read by both redraw methods.
     */
    String internetStatus = "NC";
    /**
     * Counts ticks spent in the "CH" or "VS" state; the checking text shows 10 minus this value as
     * a countdown.
     */
    Integer  checkCounter = 0;
    /**
     * Seconds counter, raised by one on each tick; past 60 the loop stops.
     */
    int elapsedSeconds = 0;
    /**
     * Loop condition for the SpeedTestTask download; the 60-second cap and the finished states set
     * it to false.
     */
    private boolean keepRunning = true;
    Integer syncedCount = 0;
    Integer failedCount = 0;
    Integer abortedCount = 0;
    /**
     * Must be 1 before setUpTwoButtonsPageView will start the stage for the current syncMode.
     */
    Integer dbExported = 0;
    String currentJobLabel = "0";
    /**
     * 0 keeps the once-a-second redraw going and 1 stops it; it starts at 1, so nothing repeats
     * until startUpload finds a connection.
     */
    Integer stopProcessing = 1;
    /**
     * Set to 1 once server feedback has been handled; the status page then shows the finished text
     * and the continue button.
     */
    Integer uploadFinished = 0;
    Integer pendingUploads = 0;
    /**
     * Stage number: 6 means export and upload are due, 4 means the upload or verification is in
     * flight, 5 means verified, and 1 shows the results page. Modes 3 to 6 use the simpler
     * two-button view.
     */
    Integer syncMode = 0;
    /**
     * Starts empty; setUpStatusPageView redirects to the splash screen only when this equals "0".
     */
    String startupFlag = "";

    // refreshes the page once per tick
    private Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i("dev note", "RUNNABLE - setUpStatusPageView(" + syncMode + ") & stopProcessing =" + stopProcessing);
            // Each run redraws once; the redraw method decides whether to post this runnable
            // again.
            setUpStatusPageView();
        }
    };



    /******************************************************************/
    /********************* HANDLE HTTP REQUESTS ***********************/
    /******************************************************************/

    public static String fetchUrl(String url){
        // Performs a plain GET and returns the whole response body. It returns "" on any
        // exception, so callers that parse JSON get a JSONException rather than a null.
        try{
            HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
            InputStream in = new BufferedInputStream(conn.getInputStream());
            return readStream(in);
        }
        catch(Exception e){
            Log.d("InputStream", e.getLocalizedMessage());
        }
        return "";
    }

    private static String readStream(InputStream in) throws IOException
    {
        // Uses the platform default charset; the lines are joined with no separator, so a body
        // sent as two lines "[{" and "}]" comes back as "[{}]".
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String response = "";
        for (String line = reader.readLine(); line != null; line = reader.readLine()){
            response += line;
        }
        in.close();
        return(response);
    }



    /**********************************************************************************/
    /********************* PAGE UPDATE - DYNAMIC TWO BUTTONS **************************/
    /**********************************************************************************/


    private void setUpTwoButtonsPageView(){

        // Redraws the status for stages 3 to 6. While the connection state is "OK" or "SL", it
        // starts the work for the current syncMode. It then moves the tick counters forward and
        // reposts itself unless stopProcessing is set.
        Display display = getWindowManager().getDefaultDisplay();
        Point realCoordinates = new Point();
        String fullSyncText = "Waiting...";

        Integer screenWidth;

        try {
            // getRealSize is not present on every platform level, so getSize is the fallback; only
            // the width is used here.
            display.getRealSize(realCoordinates);
        } catch (NoSuchMethodError err) {
            display.getSize(realCoordinates);
        }

        screenWidth = realCoordinates.x;
        // A 1080-pixel screen gives 360; the later oneThirdWidth*3 is then 1080, and any remainder
        // pixel is dropped.
        int oneThirdWidth = screenWidth/3;

        LinearLayout.LayoutParams newParametersOfLayoutToBeAdded = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,    // Width of View
                ViewGroup.LayoutParams.MATCH_PARENT    // Height of View
        );


        //instantiate layout and Layout Parameters.
        newParametersOfLayoutToBeAdded.setMargins(5,0,5,20);
        // Clearing first stops a new copy of the button and spinner from piling up on each
        // one-second tick.
        dynamicSyncLayout.removeAllViews();
        dynamicSyncLayout.invalidate();

        Button fullSyncDisplay = new Button(this);

        if (internetStatus.equals("OK")) {
            fullSyncText = "";

            if (connectionState.equals("CH")) {
                fullSyncDisplay.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
                fullSyncDisplay.setTextColor(Color.parseColor("#000000"));
                fullSyncDisplay.setEnabled(false);
                // After three checking ticks checkCounter is 3, so the text reads "(7)".
                fullSyncText = "Please wait: you have an internet connection, but we are checking the speed (" + (10 - checkCounter) + ")";
            }

            if (connectionState.equals("VS")) {
                fullSyncDisplay.setBackgroundColor(ContextCompat.getColor(this, R.color.errorBackgroundColour));
                fullSyncDisplay.setTextColor(Color.parseColor("#FFFFFF"));
                // Left enabled with the "checkinternet" tag, so a tap runs startUpload again and
                // starts a new speed test.
                fullSyncDisplay.setEnabled(true);
                fullSyncText = "Your connection speed is too slow to check the server - click to test again";

            }

            if (connectionState.equals("SL")) {
                fullSyncDisplay.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                fullSyncDisplay.setTextColor(Color.parseColor("#000000"));
                fullSyncDisplay.setEnabled(false);

                    fullSyncText = "[Slow!] Synchronising '" + currentJobLabel + "' (Duration = " + elapsedSeconds + ")";

            }

            if (connectionState.equals("OK")) {
                fullSyncDisplay.setBackgroundColor(ContextCompat.getColor(this, R.color.gridAltColour));
                fullSyncDisplay.setTextColor(Color.parseColor("#000000"));
                fullSyncDisplay.setEnabled(false);


                // Only modes 4, 5 and 6 have text in the "OK" state; any other mode leaves the
                // button blank.
                if(syncMode == 5){
                    fullSyncText = "[OK} GETTING JOBS ON SERVER (Duration = " + elapsedSeconds + ")";
                }
                else if(syncMode == 4){
                    fullSyncText = "CHECKING SERVER. (Duration = " + elapsedSeconds + ")";
                }
                else if(syncMode == 6){
                    fullSyncText = "CHECKING SERVER.. (Duration = " + elapsedSeconds + ")";
                }

            }

        }
        else
        {
            // With no internet the state becomes "VS" and stopProcessing becomes 1, so this tick
            // is the last one.
            connectionState = "VS";
            fullSyncDisplay.setBackgroundColor(ContextCompat.getColor(this, R.color.errorBackgroundColour));
            fullSyncDisplay.setTextColor(Color.parseColor("#FFFFFF"));
            stopProcessing = 1;
            fullSyncText = "NO INTERNET CONNECTION";

        }



        fullSyncDisplay.setText(fullSyncText);
        fullSyncDisplay.setLayoutParams(newParametersOfLayoutToBeAdded);
        fullSyncDisplay.setGravity(Gravity.CENTER);
        // The tag, not the id, routes the tap in onClick.
        fullSyncDisplay.setTag("checkinternet");
        fullSyncDisplay.setOnClickListener(this);

        // While pendingUploads is 0 the first part is false, so the plain button replaces the
        // spinner only after ten checking ticks.
        if ((
                (!connectionState.equals("CH")) &&
                    (pendingUploads!=0)
            )
                || (checkCounter >= 10)
        ) {
            dynamicSyncLayout.addView(fullSyncDisplay);
        }
        else{
            LinearLayout phoneLayoutOne = new LinearLayout(this);
            LinearLayout.LayoutParams phoneLayoutParams = new LinearLayout.LayoutParams(oneThirdWidth*3, LinearLayout.LayoutParams.MATCH_PARENT);

            phoneLayoutOne.setLayoutParams(phoneLayoutParams);
            phoneLayoutOne.setOrientation(LinearLayout.VERTICAL);
            phoneLayoutOne.setGravity(Gravity.CENTER);
            phoneLayoutOne.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            phoneLayoutOne.setPadding(0, 0, 0, 5);

            dynamicSyncLayout.addView(phoneLayoutOne);
            phoneLayoutOne.addView(fullSyncDisplay);

            ProgressBar spinner;
            spinner = new ProgressBar(this,null,android.R.attr.progressBarStyleLarge);
            spinner.setIndeterminate(true);
            spinner.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParamsOfTextView = new RelativeLayout.LayoutParams(oneThirdWidth*1, oneThirdWidth*1);
            layoutParamsOfTextView.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParamsOfTextView.addRule(RelativeLayout.CENTER_IN_PARENT);
            phoneLayoutOne.addView(spinner, layoutParamsOfTextView);
        }


        // with a usable connection and the local step ready, run the stage for the current sync mode
        if (((connectionState.equals("OK")) || (connectionState.equals("SL")))  && (elapsedSeconds>=0)&& (dbExported==1) && (syncMode!=3) && (syncMode!=4)) {

            if(syncMode == 6){
                // uploadSqliteDatabase switches syncMode to 4, so this branch runs once per
                // attempt.
                uploadSqliteDatabase();
            }
            else if(syncMode == 5){
                dbHelper.queryString("Select companyid from company where id=(select max(id) from company)");
                dbHelper.queryString("Select userid from company where id=(select max(id) from company)");
                // Mode 1 sends the next redraw to the full results layout. resetSyncState restarts
                // the clock and, when showMileage is "T", sends the risk request.
                syncMode = 1;
                resetSyncState();
            }
            else {
                Log.i("dev note", "OPEN SHOW SYNC 20 - CALL 'getJobsReadyToOnServer() FROM setUpTwoButtonsPageView()");
            }

        }

        if ((connectionState.equals("VS"))||(connectionState.equals("CH"))) {
            // Counts the ticks spent checking or too slow, which drives the countdown text and the
            // ten-tick switch above.
            checkCounter = checkCounter + 1;

        }
            elapsedSeconds += 1;

            // The clock goes up once per tick, so the 61st tick without a stop ends the loop and
            // also ends the speed-test download loop.
            if (elapsedSeconds > 60){
                keepRunning = false;

                stopProcessing = 1;


            }


        if (stopProcessing == 0){
            // Reposts itself one second later; this chain of posts is the only timer on the
            // screen.
            uiHandler.postDelayed(statusRunnable,1000);
        }
        else{
            // Resetting here means a later startUpload counts its seconds and its checks from
            // zero.
            elapsedSeconds = 0;
            checkCounter = 0;
        }



        // The code inside this method will run every second.

    }





    private void uploadSqliteDatabase() {
        Log.i("dev note", "OPEN SHOW SYNC 20 - ENTERING 'uploadSqliteDatabase()");
        // Option 0 checks the connection without starting another speed test.
        if(checkInternet(0))
        {
            // syncMode is set to 4 first so that later ticks skip the stage dispatch. The export
            // runs in line before the upload task starts because the task opens the file named by
            // databaseName, which the export sets.
            syncMode = 4;
            exportDatabase("risk");
            new UploadDatabaseTask().execute("", "");

            return;

        }else{

            // checkInternet(0) has already set internetStatus to "NC", so the next redraw shows NO
            // INTERNET CONNECTION and stops the loop.
            dbExported = 1;

        }


    }



    /*----------------------------------------------------------------*/
    /*----------------- HANDLE FEEDBACK FROM SERVER -----------------*/
    /*----------------------------------------------------------------*/
    public String handlePathOne(String smalleid, String type, String sigid, String largeid) {

        // Handles error "OK" with stay "NO". It records no message and no code, so the entry adds
        // no row to the results page; only the returned text is logged.
        return "ERROR";
    }

    /**
     * Handles error "OK" with stay "YES". Here type holds the job's current local id, or "NO" when
     * the id does not change, and smalleid holds the id to use from now on. The method clears the
     * type-13 rows, adds a type-16 row and renumbers the job across the tables, then records an S2
     * message.
     */
    public String handlePathTwo(String smalleid, String type, String sigid, String largeid) {
        try
        {
            String updateSigIdsResult;
            // remove type 13 entries from the component table
            updateSigIdsResult = deleteType13Components(smalleid, type);
            // The type-16 row is written with jobid already set to the new id, so the renumbering
            // that follows does not touch it.
            insertType16Component(smalleid, type, sigid, largeid);
            updateJobIds(smalleid, type, sigid, largeid);
            // Both branches record the same message and S2 code; deleteType13Components returns
            // "Y" in any case.
            if (updateSigIdsResult.equals("Y"))
            {
                if (type.equals("NO"))
                {
                    resultMessages.add("PREJOB QUESTIONS " + smalleid + " UPLOADED");
                } else {
                    // For type "T5" and smalleid "120" this gives "PREJOB QUESTIONS T5 UPLOADED"
                    // followed by a line saying job T5 was updated to 120.
                    resultMessages.add("PREJOB QUESTIONS " + type + " UPLOADED \n(*** JOB " + type + "  UPDATED TO " + smalleid + "**)");
                }
                resultCodes.add("S2");
                return "PATH 2 SUCCESS JOB " + smalleid + " / " + type;
            } else {
                if (type.equals("NO")) {
                    resultMessages.add("PREJOB QUESTIONS " + smalleid + " UPLOADED");
                } else {
                    resultMessages.add("PREJOB QUESTIONS " + type + " UPLOADED \n(*** JOB " + type + "  UPDATED TO " + smalleid + "**)");
                }

                resultCodes.add("S2");
                return "PATH 2 SUCCESS JOB " + smalleid + " / " + type;
            }
        }
        catch(Exception ex)
        {
            // Even when an exception occurs, the entry is still given code S2, so it shows a tick;
            // the exception text goes to the log and to app_history.
            String theError = "JOB " + smalleid + " P2_mileageT_result_OKstay 2FAIL ERRORED. MESSGE =" + ex.toString();
            Log.i("dev note", theError );
            logHistory(theError,"UPLOAD RISK");
            resultMessages.add("Job " + smalleid + " UPLOADED OK");
            resultCodes.add("S2");
            return "PATH 2 FAIL JOB " + smalleid + " / " + type;
        }
        finally{
        }
    }

    /**
     * Handles error "NO JOBS". If resultStatuses holds fewer than ten entries, the first set
     * throws IndexOutOfBoundsException and the catch records its own message. Both paths add code
     * S3, so a tick row appears either way.
     */
    public String handlePathThree(String smalleid, String type) {
        try
        {
            //send errors to page feedback
            resultStatuses.set(0, "S");
            resultStatuses.set(1, "S");
            resultStatuses.set(2, "S");
            resultStatuses.set(3, "S");
            resultStatuses.set(4, "S");
            resultStatuses.set(5, "S");
            resultStatuses.set(6, "S");
            resultStatuses.set(7, "S");
            resultStatuses.set(8, "S");
            resultStatuses.set(9, "S");
            resultMessages.add("NO PREJOB QUESTIONS WERE PROCESSED");
            resultCodes.add("S3");
            return "PATH 3 SUCCESS JOB " + smalleid + " NO JOB(S) WERE PROCESSED";

        }
        catch(Exception ex)
        {
            //send errors to mobile via logs
            String theError = "JOB " + smalleid + " P3_mileageT_result_NOJOBS 3FAIL ERRORED. MESSGE =" + ex.toString();
            Log.i("dev note", theError );
            logHistory(theError,"UPLOAD RISK");
            // The fallback message differs from the one in the try block, but the code is the
            // same.
            resultMessages.add("NO JOB(S) WERE PROCESSED");
            resultCodes.add("S3");
            return "PATH 3 FAIL JOB " + smalleid ;
        }
        finally
        {
        }
    }

    /**
     * Handles error "NO DATABASE". Code F4 shows a cross and makes the status page add "Data was
     * not received - please try again". The same ten-entry rule for resultStatuses decides whether
     * the try or the catch message is recorded.
     */
    public String handlePathFour(String smalleid, String type) {
        try
        {
            //send errors to page feedback
            resultStatuses.set(0, "S");
            resultStatuses.set(1, "S");
            resultStatuses.set(2, "S");
            resultStatuses.set(3, "S");
            resultStatuses.set(4, "S");
            resultStatuses.set(5, "S");
            resultStatuses.set(6, "S");
            resultStatuses.set(7, "S");
            resultStatuses.set(8, "S");
            resultStatuses.set(9, "S");
            resultMessages.add("PROBLEM - TRY AGAIN");
            resultCodes.add("F4");
            return "PATH 4 SUCCESS JOB " + smalleid ;
        }
        catch(Exception ex)
        {
            //send errors to mobile via logs
            String theError = "JOB " + smalleid + " P4_mileageT_result_NODATABASE 4FAIL ERRORED. MESSGE =" + ex.toString();
            Log.i("dev note", theError );
            logHistory(theError,"UPLOAD RISK");
            resultMessages.add("PROBLEM - TRY AGAIN");
            resultCodes.add("F4");
            return "PATH 4 FAIL JOB " + smalleid ;
        }
        finally
        {

        }
    }

    /**
     * Handles error "CANNOT OPEN DB"; code F5 gets the same cross and retry text as F4. Whether
     * the try or the catch records the message depends on resultStatuses holding ten entries.
     */
    public String handlePathFive(String smalleid, String type) {
        try
        {
            //send errors to page feedback
            resultStatuses.set(0, "S");
            resultStatuses.set(1, "S");
            resultStatuses.set(2, "S");
            resultStatuses.set(3, "S");
            resultStatuses.set(4, "S");
            resultStatuses.set(5, "S");
            resultStatuses.set(6, "S");
            resultStatuses.set(7, "S");
            resultStatuses.set(8, "S");
            resultStatuses.set(9, "S");
            resultMessages.add("PROBLEM - TRY AGAIN");
            resultCodes.add("F5");
            return "PATH 5 SUCCESS JOB " + smalleid ;

        }
        catch(Exception ex)
        {
            //send errors to mobile via logs
            String theError = "JOB " + smalleid + " P5_mileageT_result_CANNOTOPENDB 5FAIL ERRORED. MESSGE =" + ex.toString();
            Log.i("dev note", theError );
            logHistory(theError,"UPLOAD RISK");
            resultMessages.add("PROBLEM - TRY AGAIN");
            resultCodes.add("F5");
            return "PATH 5 FAIL JOB " + smalleid ;
        }
        finally
        {

        }

    }

    /**
     * Handles error "ERROR" with stay "NO". Code F6 shows a cross, and the status page adds "Data
     * is uploaded, but please notify the office".
     */
    public String handlePathSix(String smalleid, String type) {
        try
        {
            resultMessages.add( "PREJOB QUESTION " + smalleid + " HAD A PROBLEM");
            resultCodes.add("F6");
            return "PATH 6 SUCCESS JOB " + smalleid ;
        }
        catch(Exception ex)
        {
            //send errors to mobile via logs
            String theError = "JOB " + smalleid + " P6_mileageT_result_ERRORFIN 6FAIL ERRORED. MESSGE =" + ex.toString();
            Log.i("dev note", theError );
            logHistory(theError,"UPLOAD RISK");
            resultMessages.add( "Job " + smalleid + " HAD A PROBLEM");
            resultCodes.add("F6");
            return "PATH 6 FAIL JOB " + smalleid ;
        }
    }

    /**
     * Handles error "ERROR" with stay "YES"; code F7 leads to the same cross and the same
     * notify-the-office text as F6. The sigid and largeid arguments are not used.
     */
    public String handlePathSeven(String smalleid, String type, String sigid, String largeid) {
        try
        {
            resultMessages.add( "PREJOB QUESTION " + smalleid + " HAD A PROBLEM");
            resultCodes.add("F7");
            return "PATH 7 SUCCESS JOB " + smalleid ;
        }
        catch(Exception ex)
        {
            //send errors to mobile via logs
            String theError = "JOB " + smalleid + " P7_mileageT_result_ERRORSTAY 6FAIL ERRORED. MESSGE =" + ex.toString();
            Log.i("dev note", theError );
            logHistory(theError,"UPLOAD RISK");
            resultMessages.add( "Job " + smalleid + " HAD A PROBLEM");
            resultCodes.add("F7");
            return "PATH 7 FAIL JOB " + smalleid;
        }
    }

    /**
     * Fallback for any other combination of error and stay. Code F8 shows a cross, but it sets no
     * extra text, because only F4 to F7 set that.
     */
    public String handlePathEight(String smalleid, String type) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df1 = new SimpleDateFormat("dd-MM-yyyy");
        String formattedDate1 = df1.format(c.getTime());

        try
        {
            //send errors to page feedback
            resultStatuses.set(0, "S");
            resultStatuses.set(1, "S");
            resultStatuses.set(2, "S");
            resultStatuses.set(3, "S");
            resultStatuses.set(4, "S");
            resultStatuses.set(5, "S");
            resultStatuses.set(6, "S");
            resultStatuses.set(7, "S");
            resultStatuses.set(8, "S");
            resultStatuses.set(9, "S");
            resultMessages.add("PREJOB QUESTION " + smalleid + " UNDEFINED");
            resultCodes.add("F8");
            return "PATH 8 SUCCESS JOB " + smalleid ;
        }
        catch(Exception ex)
        {
            //send errors to mobile via logs
            String theError = "JOB " + smalleid + " P8_mileageT_result_ELSE 7FAIL ERRORED. MESSGE =" + ex.toString();
            Log.i("dev note", theError );
            logHistory(theError,"UPLOAD RISK");
            resultMessages.add("Job " + smalleid + " UNDEFINED");
            resultCodes.add("F8");
            return "PATH 8 FAIL JOB " + smalleid ;
        }
        finally
        {

        }
    }


    /*----------------------------------------------------------------*/
    /*--------------------- GENERAL FUNCTIONS ------------------------*/
    /*----------------------------------------------------------------*/
    public String insertType16Component(String eid, String type, String sigid, String largeid) {


        // When type is not "NO", adds a type-16 component row with tableid set to largeid, jobid
        // set to eid and type in the exported column; each value is quoted with sqlEscapeString.
        // The return in the finally block replaces the try and catch returns, so the caller always
        // gets "Y", even if the insert throws.
        try
        {

            if (!type.equals("NO")) {
                dbHelper.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('16'," + DatabaseUtils.sqlEscapeString(largeid) + "," + DatabaseUtils.sqlEscapeString(eid) + "," + DatabaseUtils.sqlEscapeString(type) + ")");

            }

            return "Y";

        }

        catch(Exception ex) {
            return "N";
        }

        finally
        {
            return "Y";
        }
    }

    public void resetSyncState() {
        // Restarts the seconds count and clears the finished flag for the results stage. Setting
        // stopProcessing to 0 keeps the redraw loop running while the server answers.
        elapsedSeconds = 0;
        syncedCount = 0;
        uploadFinished = 0;
        stopProcessing = 0;
        if (showMileage.equals("T")) {
            // The risk request goes out only with showmileage "T", and requestRiskCreation also
            // needs the verified flag.
            requestRiskCreation();
        }
    }

    public void deleteLocalBackup() {
        try
        {

            // Removes the exported copy after a successful upload. It runs from
            // UploadDatabaseTask.doInBackground, so it reuses the databaseName that exportDatabase
            // set.
            File sd = Environment.getExternalStorageDirectory();
            String currentDBPath = this.getApplicationInfo().dataDir + "//" + "databases" + "//" + "mobjobsheet_lite";

            File currentDB = new File(currentDBPath);

            // A missing live database only produces a toast; the backup copy is still looked for
            // and deleted.
            if (!currentDB.exists())
            {
                Toast.makeText(getApplicationContext(), "Database does not exists!", Toast.LENGTH_SHORT).show();
            }


            if (sd.canWrite()) {
                String dirname=sd+"/BraneRio";
                File dir = new File(dirname);
                if(!dir.exists())
                    dir.mkdir();
                // Rebuilds the same path that exportDatabase wrote to, from the same directory and
                // databaseName.
                backupFilePath = dirname+"/"+databaseName;
                File currentFile = new File(backupFilePath);
                if(currentFile.exists()){
                    currentFile.delete();
                }

            }
            else {
                Toast.makeText(getApplicationContext(), "FAILED - Cannot Write to SD Card!", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Backup Failed!", Toast.LENGTH_SHORT).show();
        }


    }

    public void exportDatabase(String version) {
        try
        {
            // Copies the live database file into the BraneRio folder on external storage under a
            // name holding the company, the time, the version tag and the user. The upload task
            // then reads that name from databaseName.
            Log.i("dev note", "OPEN SHOW SYNC 20 - ENTERING 'exportDB("+version+"') FROM getting sigids MAIN" + databaseName);
            File sd = Environment.getExternalStorageDirectory();
            String currentDBPath = this.getApplicationInfo().dataDir + "//" + "databases" + "//" + "mobjobsheet_lite";

            File currentDB = new File(currentDBPath);

            // A missing source only produces a toast; the FileInputStream further on then throws
            // and the outer catch shows "Backup Failed!".
            if (!currentDB.exists()) {
                Toast.makeText(getApplicationContext(), "Database does not exists!", Toast.LENGTH_SHORT).show();
            }


            if (sd.canWrite()) {
                String dirname = sd + "/BraneRio";
                File dir = new File(dirname);
                if (!dir.exists())
                    dir.mkdir();
                try{
                    // A failing query leaves companyId at its previous value. If it is still null,
                    // the toString call below throws, and the outer catch shows "Backup Failed!".
                    companyId = dbHelper.queryString("Select companyid from company where id=(select max(id) from company)");
                }
                catch(Exception ex)
                {

                }
                String company_id = companyId.toString();
                // This local userId hides the field of the same name for the rest of the method.
                String userId = dbHelper.queryString("select userid from company where id=(select max(id) from company)");
                // Calendar.MONTH counts from zero, so January appears as 0. All six parts come
                // from the calendar field, so they give the time the activity was created.
                String currentDay = String.valueOf(calendar.get(Calendar.YEAR)) + "_" + String.valueOf(calendar.get(Calendar.MONTH))
                        + "_" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + "_"
                        + String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)) + "_" + String.valueOf(calendar.get(Calendar.MINUTE))
                        + "_" + String.valueOf(calendar.get(Calendar.SECOND));
                // With company 7, user 42 and version "risk", the name is cid7_<year>_<month
                // index>_<day>_<hour>_<minute>_<second>_risk_Userid_42_mobjobsheet_lite.db.
                databaseName = "cid" + company_id.toString() + "_" + currentDay + "_" + version + "_Userid_" + userId + "_mobjobsheet_lite.db";
                backupFilePath = dirname + "/" + databaseName;
                File currentFile = new File(backupFilePath);
                FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = new FileOutputStream(currentFile).getChannel();
                // Copies the whole file in one transfer starting at position 0; an exception here
                // skips the success log, and the outer catch shows a toast instead.
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();

                String theError = "SQLITE RISK FILE SAVED: database =" + databaseName;
                Log.i("dev note", theError );
                logHistory(theError,"UPLOAD DB SAVED");
            } else {
                Toast.makeText(getApplicationContext(), "FAILED - Cannot Write to SD Card!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Backup Failed!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes a row to app_history holding the time, a type label and the comment.
     */
    public void logHistory(String comment, String type) {
        Calendar c = Calendar.getInstance();
        String currentHourIn24Format = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        String currentMinIn24Format = String.valueOf(c.get(Calendar.MINUTE));
        String currentDayInMonthFormat = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
        String currentMonthInYearFormat = String.valueOf(c.get(Calendar.MONTH));
        Integer checkPoint1 = 0;
        String currentYearInYearFormat = String.valueOf(c.get(Calendar.YEAR));

        // The date is written as day, month and year, then hours, minutes and seconds, separated
        // by dashes and an underscore, with the month counted from 1.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
        String formattedDate = df.format(c.getTime());




        // Single quotes in the comment become spaces, so "job's" is stored as "job s"; the type
        // text is put into the SQL as it is.
        String sql = "insert into app_history (date,type,info) values ('" + formattedDate + "','" + type + "','" + comment.replace("'", " ") + "')";
        try{
            dbHelper.execSqlStatement(sql);
        }
        catch(Exception e){
            Log.d("InputStream", e.toString());
            // The fallback insert is not wrapped in its own try, so an error here reaches the
            // caller.
            sql = "insert into app_history (date,type,info) values ('" + formattedDate + "','LOGGING ERROR','ERROR LOGGING COMMENTS')";
            dbHelper.execSqlStatement(sql);
        }


    }

    /**
     * Returns true when the network description starts with "y", and records the outcome in
     * internetStatus and app_history. Option 1 also starts SpeedTestTask, whose result sets
     * connectionState later.
     */
    public boolean checkInternet(Integer option) {
        String errorInfo = "";

        Calendar c = Calendar.getInstance();
        String currentHourIn24Format = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        String currentMinIn24Format = String.valueOf(c.get(Calendar.MINUTE));
        String currentDayInMonthFormat = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
        String currentMonthInYearFormat = String.valueOf(c.get(Calendar.MONTH));
        Integer checkPoint = 0;
        String currentYearInYearFormat = String.valueOf(c.get(Calendar.YEAR));

        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
        String formattedDate = df.format(c.getTime());


        // description has the form "<y|n>_<details>"
        String conTypeDescription = NetworkUtils.getConnectionDescription(this);
        if (conTypeDescription != "") {
            // The description must split into exactly two parts: "y_WIFI" counts as connected, but
            // "y_MOBILE_LTE" splits into three parts and counts as no connection.
            String[] conTypes = conTypeDescription.split("_");
            if (conTypes.length == 2) {
                if (conTypes[0].equals("y")) {
                    checkPoint = 1;
                    errorInfo = conTypes[1];
                    if(option==1){
                        // startUpload passes 1 and uploadSqliteDatabase passes 0, so only a
                        // user-started attempt repeats the speed test.
                        new SpeedTestTask().execute(speedTestUrl);
                    }

                }
                else {
                    checkPoint = 0;
                    errorInfo = "NO CONNECTION";
                }

            } else {
                checkPoint = 0;
                errorInfo = "NO CONNECTION";
            }
        } else {
            checkPoint = 0;
            // An empty description is logged with empty info rather than with "NO CONNECTION".
            errorInfo = "";
        }



        if (checkPoint == 1) {
            internetStatus = "OK";
            // The connection details are written into the SQL as they are.
            String sql = "insert into app_history (date,type,info) values ('" + formattedDate + "','CHKING INTERNET','" + errorInfo + "')";
            dbHelper.execSqlStatement(sql);
            return true;

        } else {
            internetStatus = "NC";
            String sql = "insert into app_history (date,type,info) values ('" + formattedDate + "','CHKING INTERNET','" + errorInfo + "')";
            dbHelper.execSqlStatement(sql);
            return false;

        }
    }

    /**
     * Deletes the type-13 component rows of the job. When type is not "NO" it targets the job's
     * old id held in type; otherwise it targets eid. The return in the finally block replaces the
     * other returns, so the result is always "Y".
     */
    public String deleteType13Components(String eid, String type) {

        try
        {

            if (!type.equals("NO")) {
                dbHelper.execSqlStatement("delete from jobsheet_components  where type = 13  and jobid = " + DatabaseUtils.sqlEscapeString(type));

            }
            else {
                dbHelper.execSqlStatement("delete from jobsheet_components  where type = 13  and jobid = " + DatabaseUtils.sqlEscapeString(eid));

            }


            return "Y";

        }

        catch(Exception ex) {
            return "N";
        }

        finally
        {
            return "Y";
        }
    }

    public void requestRiskCreation() {
        // Only runs after a successful verification. The request names the uploaded copy, so
        // databaseName must still hold the name from the export.
        if (serverDbVerified.equals("yes")) {
            String company_id = dbHelper.queryString("Select companyid from company where id=(select max(id) from company)");
            // For company 7 and user 42 the address ends in
            // "sync_create_risk_standalone.aspx?compid=7&userid=42&database=<exported
            // name>&operating=ANDROID".
            String fileUrl = hostUrl+"/sync_create_risk_standalone.aspx?compid=" + company_id + "&userid=" + userId + "&database=" + databaseName + "&operating=ANDROID";
            // The server's JSON reply is handled in JobFeedbackTask.onPostExecute.
            new JobFeedbackTask().execute(fileUrl);
            Log.i("dev note", "RISK REQUEST TO SERVER IS: " + fileUrl);
        }
    }

    /**
     * Moves a job from its old local id (type) to the server id (eid). It updates the jobs row and
     * all child tables, records components 9 and 10, and renames the job's image folder. When type
     * is "NO" nothing changes. The finally return makes the result "Y" in every case.
     */
    public String updateJobIds(String eid, String type, String sigid, String largeid) {
        try
        {
        if (!type.equals("NO")) {

            // Each value is quoted with sqlEscapeString, so ids containing quotes still form valid
            // SQL strings.
            String quotedEid = DatabaseUtils.sqlEscapeString(eid);
            String quotedType = DatabaseUtils.sqlEscapeString(type);
            String quotedSigid = DatabaseUtils.sqlEscapeString(sigid);
            String quotedLargeid = DatabaseUtils.sqlEscapeString(largeid);

            // The jobs row also takes the new sigid and the server table id (largeid) here.
            dbHelper.execSqlStatement("update jobs set sigid = " + quotedSigid + ",  eid = " + quotedEid + ",  server_jobtable_id = " + quotedLargeid + "  where eid = " + quotedType);
            // Components 9 and 10 are first inserted under the old id; the final
            // jobsheet_components update below then moves them to the new id. For type "T5" and
            // eid "120", both end with jobid "120".
            dbHelper.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('9'," + quotedEid + "," + quotedType + ",'N')");
            dbHelper.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('10'," + quotedLargeid + "," + quotedType + ",'N')");
            dbHelper.execSqlStatement("update parts set eid = " + quotedEid + " where eid = " + quotedType);
            dbHelper.execSqlStatement("update notes set eid = " + quotedEid + " where eid = " + quotedType);
            dbHelper.execSqlStatement("update timesheets set eid = " + quotedEid + " where eid = " + quotedType);
            dbHelper.execSqlStatement("update ref_answers set jobid = " + quotedEid + " where jobid = " + quotedType);
            dbHelper.execSqlStatement("update job_images set eid = " + quotedEid + " where eid = " + quotedType);
            dbHelper.execSqlStatement("update risk_signatures set eid = " + quotedEid + " where eid = " + quotedType);
            // This step must come after the inserts above and after the type-13 delete in
            // handlePathTwo, which still needed the old id.
            dbHelper.execSqlStatement("update jobsheet_components set jobid = " + quotedEid + " where jobid = " + quotedType);

            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/BraneRio/" + type);
            File newfolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/BraneRio/" + eid);
            // The boolean result of renameTo is not checked, so a missing old folder leaves the
            // folders as they are.
            folder.renameTo(newfolder);
            // Later exits to jobHomePage pass the renumbered job.
            jobNo = eid;

            String theError = "JOB " + type + " UPDATED WITH NEW SMALLEID (INC TABLES: JOBS, PARTS, NOTES, TIMES, REF_ANS, IMAGES). ALSO ADDED COMPONENTS 9&10 ";
            Log.i("dev note", theError );
            logHistory(theError,"UPLOAD RISK");
        }




        return "Y";

    }

    catch(Exception ex) {
        return "N";
    }

    finally
    {
        return "Y";
    }
}


    /**********************************************************************************/
    /********************* PAGE UPDATE - DYNAMIC FEEDBACK *****************************/
    /**********************************************************************************/

    protected void setUpStatusPageView(){


        // Main redraw, run by statusRunnable. It hands modes 3 to 6 to setUpTwoButtonsPageView and
        // otherwise builds the results page, then moves the clock forward and reposts itself. When
        // startupFlag is "0" it starts the splash screen, but finish() does not return from this
        // method, so drawing carries on.
        if (startupFlag.equals("0")){
            Intent intent = new Intent(this, showSplash.class);
            startActivity(intent);
            finish();


        }


        // These modes use the simpler view, which also handles its own repost, so this method
        // returns at once.
        if ((syncMode == 3) || (syncMode == 4) || (syncMode == 5) || (syncMode == 6)) {
            setUpTwoButtonsPageView();
            return;
        }

        String fullSyncDisplayText = "";
        Display display = getWindowManager().getDefaultDisplay();
        Point realCoordinates = new Point();
        String fullSyncText = "Waiting...";
        String syncItemName;
        Integer screenWidth;
        Integer screenHeight;

        try {
            display.getRealSize(realCoordinates);
        } catch (NoSuchMethodError err) {
            display.getSize(realCoordinates);
        }

        screenWidth = realCoordinates.x;
        screenHeight = realCoordinates.y;
        int oneThirdWidth = screenWidth / 3;


        // The three counters are zeroed on every redraw, so the checks on them further down see
        // only what this call sets.
        dynamicSyncLayout.removeAllViews();
        dynamicSyncLayout.invalidate();
        syncedCount = 0;
        failedCount = 0;
        abortedCount = 0;


        //instantiate layout and Layout Parameters.
        LinearLayout.LayoutParams newParametersOfLayoutToBeAdded = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,    // Width of View
                ViewGroup.LayoutParams.MATCH_PARENT    // Height of View
        );
        newParametersOfLayoutToBeAdded.setMargins(0,5,0,5);



        LinearLayout.LayoutParams newParametersOfLayoutToBeAddedOne = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,    // Width of View
                ViewGroup.LayoutParams.MATCH_PARENT    // Height of View
        );

        newParametersOfLayoutToBeAddedOne.setMargins(5,0,5,20);

        Button fullSyncDisplay = new Button(this);

        if (internetStatus.equals("OK")) {

            // Once feedback has been handled, the finished text replaces the connection-state
            // text.
            if(uploadFinished == 1)
            {

                fullSyncDisplay.setBackgroundColor(ContextCompat.getColor(this, R.color.gridAltColour));
                fullSyncDisplay.setTextColor(Color.parseColor("#000000"));
                fullSyncDisplay.setEnabled(false);



                fullSyncText = "UPLOADING HAS FINISHED";
            }
            else {

                if (connectionState.equals("CH")) {
                    fullSyncDisplay.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
                    fullSyncDisplay.setTextColor(Color.parseColor("#000000"));
                    fullSyncDisplay.setEnabled(false);
                    fullSyncText = "Please wait: you have an internet connection, but we are checking the speed (" + (10 - checkCounter) + ")";
                }

                if (connectionState.equals("VS")) {
                    fullSyncDisplay.setBackgroundColor(ContextCompat.getColor(this, R.color.errorBackgroundColour));
                    fullSyncDisplay.setTextColor(Color.parseColor("#FFFFFF"));
                    fullSyncDisplay.setEnabled(true);
                    // Left enabled with the "checkinternet" tag so that a tap runs startUpload
                    // again.
                    fullSyncText = "Your connection speed is too slow to synchronise - click to test again";

                }

                if (connectionState.equals("SL")) {
                    fullSyncDisplay.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                    fullSyncDisplay.setTextColor(Color.parseColor("#000000"));
                    fullSyncDisplay.setEnabled(false);

                    fullSyncText = "UPLOADING DATA";

                }

                if (connectionState.equals("OK")) {
                    fullSyncDisplay.setBackgroundColor(ContextCompat.getColor(this, R.color.gridAltColour));
                    fullSyncDisplay.setTextColor(Color.parseColor("#000000"));
                    fullSyncDisplay.setEnabled(false);


                    fullSyncText = "UPLOADING DATA";



                }

            }

        }
        else
        {
            // With no internet the state becomes "VS" and stopProcessing becomes 1, so this redraw
            // is the last.
            connectionState = "VS";
            fullSyncDisplay.setBackgroundColor(ContextCompat.getColor(this, R.color.errorBackgroundColour));
            fullSyncDisplay.setTextColor(Color.parseColor("#FFFFFF"));
            stopProcessing = 1;
            fullSyncText = "NO INTERNET CONNECTION";

        }



        fullSyncDisplay.setText(fullSyncText);
        fullSyncDisplay.setLayoutParams(newParametersOfLayoutToBeAddedOne);
        fullSyncDisplay.setGravity(Gravity.CENTER);
        fullSyncDisplay.setTag("checkinternet");
        fullSyncDisplay.setOnClickListener(this);



        // The spinner is shown only while the speed test is still running.
        if (connectionState.equals("CH")) {
            LinearLayout phoneLayoutOne = new LinearLayout(this);
            LinearLayout.LayoutParams phoneLayoutParams = new LinearLayout.LayoutParams(oneThirdWidth*3, LinearLayout.LayoutParams.MATCH_PARENT);

            phoneLayoutOne.setLayoutParams(phoneLayoutParams);
            phoneLayoutOne.setOrientation(LinearLayout.VERTICAL);
            phoneLayoutOne.setGravity(Gravity.CENTER);
            phoneLayoutOne.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            phoneLayoutOne.setPadding(0, 0, 0, 5);

            dynamicSyncLayout.addView(phoneLayoutOne);
            phoneLayoutOne.addView(fullSyncDisplay);

            ProgressBar spinner;
            spinner = new ProgressBar(this,null,android.R.attr.progressBarStyleLarge);
            spinner.setIndeterminate(true);
            spinner.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParamsOfTextView = new RelativeLayout.LayoutParams(oneThirdWidth*1, oneThirdWidth*1);
            layoutParamsOfTextView.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParamsOfTextView.addRule(RelativeLayout.CENTER_IN_PARENT);
            phoneLayoutOne.addView(spinner, layoutParamsOfTextView);
        }
        else{
            dynamicSyncLayout.addView(fullSyncDisplay);
        }







        // The results rows and the timeout text are drawn only with showmileage "T"; with any
        // other value this page shows just the status button.
        if (showMileage.equals("T")) {
            Integer loopMax = resultMessages.size();

            if (loopMax > 0) {




                // One row per feedback entry: the message on the left and a tick or cross on the
                // right, chosen by the code at the same index.
                for (Integer i = 0; i < loopMax; i++) {
                    LinearLayout phoneLayout = new LinearLayout(this);
                    LinearLayout.LayoutParams phoneLayoutParams = new LinearLayout.LayoutParams(oneThirdWidth*3, LinearLayout.LayoutParams.WRAP_CONTENT);

                    phoneLayout.setLayoutParams(phoneLayoutParams);
                    phoneLayout.setOrientation(LinearLayout.HORIZONTAL);
                    phoneLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                    phoneLayout.setPadding(0, 0, 0, 5);

                    dynamicSyncLayout.addView(phoneLayout);


                    TextView displayText = new TextView(this);
                    displayText.setText(resultMessages.get(i));
                    displayText.setSingleLine(false);
                    displayText.setMaxLines(2);
                    displayText.setTextColor(Color.BLACK);
                    displayText.setGravity(Gravity.CENTER);

                    GradientDrawable shape =  new GradientDrawable();
                    shape.setCornerRadius(20);
                    shape .setStroke(2, Color.BLACK);

                    // The message box is two thirds of the width and 1/18 of the height; on a 1080
                    // by 1920 screen that is 720 by 106 pixels.
                    RelativeLayout.LayoutParams layoutParamsOfMessage = new RelativeLayout.LayoutParams(oneThirdWidth*2,screenHeight/18);


                    displayText.setBackground(shape);

                    phoneLayout.addView(displayText, layoutParamsOfMessage);




                    // Codes S1, S2 and S3 get a tick; every other code gets a cross.
                    if (
                            (resultCodes.get(i).equals("S1")) ||
                                    (resultCodes.get(i).equals("S2")) ||
                                    (resultCodes.get(i).equals("S3"))
                    ) {

                        final ImageView resultImage = new ImageView(this);
                        resultImage.setImageResource(R.mipmap.img_yestick);

                        // Now set up the layout for the image:
                        resultImage.setId(i);
                        RelativeLayout.LayoutParams resultImageParams = new RelativeLayout.LayoutParams(100, 100);
                        // The left margin is one third of the width minus 150, which is 210 pixels
                        // on a 1080-pixel screen.
                        resultImageParams.setMargins((oneThirdWidth * 1)-150, 5, 0, 5);//llp.setMargins(left, top, right, bottom);
                        resultImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        phoneLayout.addView(resultImage, resultImageParams);

                    } else {


                        final ImageView resultImage = new ImageView(this);
                        resultImage.setImageResource(R.mipmap.img_errorcross);
                        // Now set up the layout for the image:
                        resultImage.setId(i);
                        RelativeLayout.LayoutParams resultImageParams = new RelativeLayout.LayoutParams(100, 100);
                        resultImageParams.setMargins((oneThirdWidth * 1)-150, 5, 0, 5);//llp.setMargins(left, top, right, bottom);
                        resultImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        phoneLayout.addView(resultImage, resultImageParams);

                        // The last F4 to F7 entry in the list sets the text shown under the rows;
                        // F8 entries leave it unchanged.
                        if (
                                (resultCodes.get(i).equals("F6")) ||
                                        (resultCodes.get(i).equals("F7"))
                        ) {
                            fullSyncDisplayText = resultMessages.get(i) + "\nData is uploaded, but please notify the office";
                        }
                        else if(
                                (resultCodes.get(i).equals("F4")) ||
                                        (resultCodes.get(i).equals("F5"))
                        )
                        {
                            fullSyncDisplayText = resultMessages.get(i) + "\nData was not received - please try again";
                        }

                    }

                }




                TextView displayTextButton = new TextView(this);
                LinearLayout.LayoutParams layoutParaTextView = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,    // Width of TextView
                        ViewGroup.LayoutParams.WRAP_CONTENT    // Height of TextView
                );

                displayTextButton.setLayoutParams(layoutParaTextView);
                displayTextButton.setGravity(Gravity.CENTER);
                // The text is empty unless an F4 to F7 entry set it.
                displayTextButton.setText(fullSyncDisplayText);

                LinearLayout phoneLayoutOne = new LinearLayout(this);
                LinearLayout.LayoutParams phoneLayoutParams = new LinearLayout.LayoutParams(oneThirdWidth * 3, LinearLayout.LayoutParams.WRAP_CONTENT);

                phoneLayoutOne.setLayoutParams(phoneLayoutParams);
                phoneLayoutOne.setOrientation(LinearLayout.VERTICAL);
                phoneLayoutOne.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                phoneLayoutOne.setPadding(0, 0, 0, 5);

                dynamicSyncLayout.addView(phoneLayoutOne);
                phoneLayoutOne.addView(displayTextButton);

                GradientDrawable shapeTwo =  new GradientDrawable();
                shapeTwo.setCornerRadius(20);
                shapeTwo.setColor(ContextCompat.getColor(this, R.color.darkLightGrey));
                shapeTwo .setStroke(2, Color.BLACK);

                // Once finished, the continue button appears and the loop stops after this redraw.
                if (uploadFinished == 1) {

                    Button okButton = new Button(this);
                    okButton.setText("CLICK TO CONTINUE");
                    okButton.setTag("finished");

                    RelativeLayout.LayoutParams okButtonParams = new RelativeLayout.LayoutParams(screenWidth-50, screenHeight/18);
                    okButtonParams.setMargins(5, 50, 0, 5);//llp.setMargins(left, top, right, bottom);
                    okButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    okButton.setOnClickListener(this);
                    okButton.setTextColor(Color.WHITE);
                    okButton.setBackground(shapeTwo);
                    phoneLayoutOne.addView(okButton,okButtonParams);
                    keepRunning = false;
                    stopProcessing = 1;
                }



            } else {




                // The wait text follows the clock: at 25 seconds it reads "still trying for
                // another 35secs"; past 60 it becomes the problem message.
                if (elapsedSeconds > 60) {
                    syncItemName = "Sorry, there seems to be a problem \n please try again and if the problem continues, please contact your office";
                } else if (elapsedSeconds > 40) {
                    syncItemName = "Sorry about this, final attempt for  " + (60 - elapsedSeconds) + "secs";
                } else if (elapsedSeconds > 20) {
                    syncItemName = "Apologies, we're still trying for another " + (60 - elapsedSeconds) + "secs";
                } else if (elapsedSeconds > 10) {
                    syncItemName = "It's taking longer than usual\nPlease be patient";
                } else {
                    syncItemName = "Please wait while your job sheets are created";
                }

                TextView displayTextButton = new TextView(this);
                LinearLayout.LayoutParams layoutParaTextView = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,    // Width of TextView
                        ViewGroup.LayoutParams.WRAP_CONTENT    // Height of TextView
                );

                displayTextButton.setLayoutParams(layoutParaTextView);
                displayTextButton.setGravity(Gravity.CENTER);
                displayTextButton.setText(syncItemName);
                displayTextButton.setTextSize(15f);

                LinearLayout phoneLayoutOne = new LinearLayout(this);
                LinearLayout.LayoutParams phoneLayoutParams = new LinearLayout.LayoutParams(oneThirdWidth * 3, LinearLayout.LayoutParams.MATCH_PARENT);

                phoneLayoutOne.setLayoutParams(phoneLayoutParams);
                phoneLayoutOne.setOrientation(LinearLayout.VERTICAL);
                phoneLayoutOne.setGravity(Gravity.CENTER);
                phoneLayoutOne.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                phoneLayoutOne.setPadding(0, 0, 0, 5);

                dynamicSyncLayout.addView(phoneLayoutOne);
                phoneLayoutOne.addView(displayTextButton);

                // Past 60 seconds with no results, the screen shows a cross and a continue button
                // and stops the loop.
                if (elapsedSeconds > 60) {
                    GradientDrawable shapeTwo =  new GradientDrawable();
                    shapeTwo.setCornerRadius(20);
                    shapeTwo.setColor(ContextCompat.getColor(this, R.color.darkLightGrey));
                    shapeTwo .setStroke(2, Color.BLACK);

                    Button okButton = new Button(this);
                    okButton.setText("CLICK TO CONTINUE");
                    okButton.setTag("finished");

                    RelativeLayout.LayoutParams okButtonParams = new RelativeLayout.LayoutParams(screenWidth-50, screenHeight/18);
                    okButtonParams.setMargins(5, 50, 0, 5);//llp.setMargins(left, top, right, bottom);
                    okButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    okButton.setOnClickListener(this);
                    okButton.setTextColor(Color.WHITE);
                    okButton.setBackground(shapeTwo);

                    final ImageView errorImage = new ImageView(this);
                    errorImage.setImageResource(R.mipmap.img_errorcross);
                    RelativeLayout.LayoutParams errorImageParams = new RelativeLayout.LayoutParams(200, 200);
                    errorImageParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    phoneLayoutOne.addView(errorImage,errorImageParams);
                    phoneLayoutOne.addView(okButton);
                    keepRunning = false;
                    stopProcessing = 1;
                }
                else
                {
                    ProgressBar spinner;
                    spinner = new ProgressBar(this,null,android.R.attr.progressBarStyleLarge);
                    spinner.setIndeterminate(true);
                    spinner.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams layoutParamsOfTextView = new RelativeLayout.LayoutParams(oneThirdWidth*1, oneThirdWidth*1);
                    layoutParamsOfTextView.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParamsOfTextView.addRule(RelativeLayout.CENTER_IN_PARENT);
                    phoneLayoutOne.addView(spinner,layoutParamsOfTextView);

                }
            }
        }


        if (abortedCount > 0) {
            if (elapsedSeconds > 60) {
                keepRunning = false;
                stopProcessing = 1;
                Log.i("dev note", "MODE="+syncMode+"|SUBR="+"setUpStatusPageView"+"|MSSG="+101+" sync: PROCESS ABORTED TOO LONG numberOfItemsBeenSyncd = " + syncedCount);
            }
        }

        if ((connectionState.equals("VS"))||(connectionState.equals("CH"))) {
            // Counts ticks spent checking or too slow, the same as in the two-button view.
            checkCounter = checkCounter + 1;

        }
        Integer numbOfRecordsToBeProcessed = 10;
        Integer totalProcessed = syncedCount+failedCount;




        if(!((failedCount>0) && (totalProcessed==numbOfRecordsToBeProcessed))) {
            elapsedSeconds += 1;
        }


        if (stopProcessing == 0){
            // Reposts itself one second later; a stop resets both counters for the next attempt.
            uiHandler.postDelayed(statusRunnable,1000);
        }
        else{
            elapsedSeconds = 0;
            checkCounter = 0;
        }



        // The code inside this method will run every second.

    }
    public void onBtnBacktoMyJob(View v) {
        // jobNo may have been replaced by updateJobIds, so the home page opens the job under its
        // server id.
        Intent intent = new Intent(this, jobHomePage.class);
        intent.putExtra("jobno", jobNo);
        startActivity(intent);
        finish();
    }


    /*---------------------------------------------------------------------*/
    /*---------------------------- ON CLICKS ------------------------------*/
    /*---------------------------------------------------------------------*/
    @Override
    public void onClick(View v) {

        int viewid = v.getId();
        // Every view given this listener in this class carries a string tag, either
        // "checkinternet" or "finished".
        String tag = (String) v.getTag();

        if (tag.equals("checkinternet")) {
            uiHandler.removeCallbacks(statusRunnable); // the updates already going give way to the new ones
            // Starts a new attempt with a new speed test; startUpload posts the first redraw
            // itself.
            startUpload();
        }
        if (tag.equals("finished")) {
            // Clears the type-12 component rows before leaving the screen.
            dbHelper.execSqlStatement("delete from jobsheet_components where type = 12");
            // Stops the redraw loop so that a pending tick does not repost after the activity
            // ends.
            stopProcessing = 1;
            Intent intent = new Intent(this, jobHomePage.class);
            intent.putExtra("jobno", jobNo);
            startActivityForResult(intent, 11);
            finish();

        }

    }


    /**********************************************************************************/
    /********************************* ON CREATE **************************************/
    /**********************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binds the layout, reads the job number and starts the first upload attempt at once.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job7_upload_documents);
        Toolbar myToolbar = findViewById(R.id.app_bar);
        setSupportActionBar(myToolbar);



        final Intent oldIntent = getIntent();
        // Null when the launching intent has no "jobno" extra.
        jobNo = oldIntent.getStringExtra("jobno");

        int assessmentNumber = Integer.parseInt(countText.toString());

        staticSyncLayout = findViewById(R.id.staticOriginalSyncLinearLayout);
        dynamicSyncLayout = findViewById(R.id.dynamicLinearLayoutIndividualJobSyncStatus);
        getJobsButton = findViewById(R.id.getJobs);
        uploadJobsButton = findViewById(R.id.uploadJobs);
        gotoJobsButton = findViewById(R.id.btn_showsync_btnGotoJobs);

        logHistory("========== USER CLICKED Uploading Risk Docs ============","RISK UPLOAD BUTTON");

        startUpload();



    }

    // checks the connection and, with one, sets the upload going; then starts the status updates
    private void startUpload() {
        // With a connection, loads the user, host and showmileage settings from the newest rows
        // and sets the state for the upload stage. Option 1 also starts the speed test, which
        // moves connectionState out of "CH".
        if (checkInternet(1)){

            dbHelper.queryString("Select companyid from company where id=(select max(id) from company)");
            userId = dbHelper.queryString("Select userid from company where id=(select max(id) from company)");
            hostUrl = dbHelper.queryString("Select  host_url from company where id=(select max(id) from company)");
            showMileage = dbHelper.queryString("Select  showmileage from config_parameters where id=(select max(id) from config_parameters)");
            // Mode 6 with dbExported set to 1 lets setUpTwoButtonsPageView start the export and
            // upload once the speed state is "OK" or "SL".
            syncMode = 6;
            stopProcessing = 0;
            elapsedSeconds = 0;
            dbExported = 1;


        }



        // The first redraw is posted even without a connection; it then shows NO INTERNET
        // CONNECTION and stops, because stopProcessing is 1 or gets set to 1.
        uiHandler.postDelayed(statusRunnable,1);
    }

    @Override
    protected void onStop() {
        // Stops the redraw loop; tasks already running still finish, and their callbacks can post
        // further redraws.
        super.onStop();
        Log.i("dev note", "========== USER LEFT Uploading Risk Docs ============"   );
        logHistory("========== USER LEFT Uploading Risk Docs ============","UPLOAD RISK");
        stopProcessing = 1;
    }


    /**********************************************************************************/
    /************************* ASYNC CLASSES (carrying out tasks) *********************/
    /**********************************************************************************/





    private class VerifyDatabaseTask extends AsyncTask<String, Void, String> {

        /**
         * Calls the server page that checks the uploaded copy and turns its answer into the
         * serverDbVerified flag and the next syncMode.
         */
        @Override
        protected String doInBackground(String... urls) {
            return fetchUrl(urls[0]);
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {

            try {
                // Reads "id" and "error" from the first object; a failed fetch returns "", which
                // throws JSONException here.
                JSONArray jsonArray = new JSONArray(result);
                verifiedDbId = jsonArray.getJSONObject(0).getString("id");
                String dbVerifiedError = jsonArray.getJSONObject(0).getString("error");
                if (verifiedDbId.equals("1")) {
                    serverDbVerified = "yes";

                    String theError = "SQLITE RISK UPLOAD VERIFICATION SUCCESS: database =" + databaseName;
                    Log.i("dev note", theError );
                    logHistory(theError,"UPLOAD DB VERIFIED");
                    // Mode 5 makes the next two-button tick switch to mode 1 and send the risk
                    // request.
                    syncMode = 5;

                } else {
                    // After a failed verification, syncMode stays 4, so the screen keeps showing
                    // "CHECKING SERVER." until the 60-second cap stops the loop.
                    serverDbVerified = "no";
                    String theError = "SQLITE RISK UPLOAD VERIFICATION FAILED: database =" + databaseName;
                    Log.i("dev note", theError );
                    logHistory(theError,"UPLOAD DB FAILED");

                }



            } catch (JSONException e) {
                // A reply that cannot be parsed changes nothing, with the same result as a failed
                // verification.
                e.printStackTrace();
            }

        }
    }

    /**
     * Reads the server's per-job feedback from the risk request and passes each entry to the
     * matching handlePath method, which edits the local tables and adds the result rows.
     */
    private class JobFeedbackTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            return fetchUrl(urls[0]);
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
            String formattedDate = df.format(c.getTime());
                /********************************************************************************************/
                /*****                           MAIN PROCESS LOOP                                      *****/
                /********************************************************************************************/

                try{
                    new JSONArray(result);
                    // Each element must be an object with the fields type, smalleid, largeeid,
                    // currentsigid, newsigid, stay and error.
                    JSONArray jArray = new JSONArray(result);

                    Integer numberOfExportedJobs = jArray.length();

                    String theError = "FEEDBACK FROM SERVER: FOUND " + numberOfExportedJobs + " JOBS TO PROCESS" ;
                    Log.i("dev note", theError );
                    logHistory(theError,"UPLOAD RISK");

                    for (int i = 0; i < numberOfExportedJobs; i++) {
                        String passResult;

                        String type;
                        String smalleid;
                        String largeeid;
                        String currentsigid;
                        String newsigid;
                        String stay;
                        String error;
                        // A missing field throws JSONException, which ends the loop; entries
                        // already handled keep their database changes and their rows.
                        type = jArray.getJSONObject(i).getString("type");
                        smalleid = jArray.getJSONObject(i).getString("smalleid");
                        largeeid = jArray.getJSONObject(i).getString("largeeid");
                        currentsigid = jArray.getJSONObject(i).getString("currentsigid");
                        newsigid = jArray.getJSONObject(i).getString("newsigid");
                        stay = jArray.getJSONObject(i).getString("stay");
                        error = jArray.getJSONObject(i).getString("error");

                        String theMessage = "FEEDBACK FROM SERVER: type =" + type + " smalleid =" + smalleid + " largeeid =" + largeeid + " currentsigid =" + currentsigid + " newsigid =" + newsigid + " stay =" + stay + " error =" + error;
                        Log.i("dev note", theMessage );
                        logHistory(theMessage,"UPLOAD RISK");

                        // error and stay pick the path: "OK" goes to path 1 or 2, "NO JOBS" to 3,
                        // "NO DATABASE" to 4, "CANNOT OPEN DB" to 5, "ERROR" to 6 or 7, and
                        // anything else to 8.
                        if ((error.equals("OK")) && (stay.equals("NO"))) {
                            passResult = handlePathOne(smalleid, type,newsigid,largeeid);
                        }
                        else if ((error.equals("OK")) && (stay.equals("YES"))) {

                            passResult = handlePathTwo(smalleid, type,newsigid,largeeid);


                        }
                        else if (error.equals("NO JOBS")){
                            passResult = handlePathThree(smalleid, type);

                        }
                        else if (error.equals("NO DATABASE")){
                            passResult = handlePathFour(smalleid, type);

                        }
                        else if (error.equals("CANNOT OPEN DB")){
                            passResult = handlePathFive(smalleid, type);

                        }
                        else if ((error.equals("ERROR")) && (stay.equals("NO"))){
                            passResult = handlePathSix(smalleid, type);

                        }
                        else if ((error.equals("ERROR")) && (stay.equals("YES"))){
                            passResult = handlePathSeven(smalleid, type,newsigid,largeeid);

                        }
                        else {
                            passResult = handlePathEight(smalleid, type);

                        }

                        Log.i("dev note",passResult);
                        logHistory(passResult,"UPLOAD RISK RESULT");

                        // Each entry sets the finished flag and posts an immediate redraw, so the
                        // rows appear without waiting for the next one-second tick.
                        uploadFinished = 1;
                        uiHandler.postDelayed(statusRunnable,1);
                    }

                }
                catch(JSONException e){
                    // Setting the clock to 60 means the next redraw shows "final attempt for
                    // 0secs", the one after shows the problem message and continue button, and the
                    // loop then stops, provided showmileage is "T".
                    elapsedSeconds = 60;
                    String theError = "HttpAsyncTask_jobs_TMileage ERRORED. MESSAGE =" + e.toString();
                    Log.i("dev note", theError );
                    logHistory(theError,"UPLOAD RISK ERROR");
                    e.printStackTrace();
                }

        }
    }

    /**
     * Uploads the exported copy to the server's file upload page in the background, deletes the
     * local copy, and then starts the verification request.
     */
    private class UploadDatabaseTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... arg0) {
            try {

                Environment.getExternalStorageDirectory().toString();
                // Opens the file in the same BraneRio folder and under the same databaseName that
                // exportDatabase used.
                FileInputStream fis = new FileInputStream(Environment.getExternalStorageDirectory().toString() + "/BraneRio/" + databaseName);

                String hostUrl = dbHelper.queryString("Select  host_url from company where id=(select max(id) from company)");
                // The upload goes to hostUrl plus "/fileup.aspx" and carries the companyId and the
                // file name.
                HttpFileUpload hfu = new HttpFileUpload(hostUrl+ "/fileup.aspx", companyId, databaseName);
                Log.d("database comp", companyId);
                Log.d("database database", databaseName);
                hfu.uploadFile(fis);
                // Deletes the local copy only after uploadFile has returned without an exception.
                deleteLocalBackup();
                return "0";

            } catch (Exception e) {
                e.toString();
                String theError ="SQLITE RISK UPLOAD FAILED: database =" + databaseName;
                Log.i("dev note", theError );
                logHistory("SQLITE UPLOAD FAILED: database =" + databaseName,"UPLOAD RISK DB FAILED");


            }
            // null marks a failed upload; onPostExecute does not look at the result.
            return null;

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(String unused) {

            // The verification request is sent whatever doInBackground returned, so after a failed
            // upload the server's answer decides the outcome.
            String compUser = dbHelper.queryString("Select userid from company where id=(select max(id) from company)");
            String compId = dbHelper.queryString("Select companyid from company where id=(select max(id) from company)");


            // For user 42 and company 7 the query string is
            // "?userid=42&jobno=0&compid=7&mysource=AN&database=<exported name>".
            String verifyParameters = "?userid="+compUser+"&jobno=0&compid="+compId+"&mysource=AN&database="+databaseName;
            String errorMessage = "SQLITE RISK UPLOAD SUCCESS: database =" + databaseName;

            Log.i("dev note", errorMessage );
            logHistory(errorMessage,"UPLOAD RISK DB SUCCESS");


            // Here we want to check the database has managed to connect and is ok
            new VerifyDatabaseTask().execute(hostUrl+"/sync_check_database.aspx"+verifyParameters);



        }
    }



    /**
     * Times the download of a test image and sets connectionState from the elapsed time. The
     * timing covers connecting, downloading, decoding and re-encoding.
     */
    private class SpeedTestTask extends AsyncTask<String, Void, String> {
        private long startTime=0;
        private long endTime=0;
        private long elapsedMillis=0;


        @Override
        protected String doInBackground(String... strings) {
            String urlString = strings[0];
            // The start time is taken before the loop, so time spent on failed passes counts
            // toward the total.
            startTime = System.currentTimeMillis();
            Log.d("error1", "doInBackground: StartTime" + startTime);

            long fileSize = 0;

            try {
                while (keepRunning) {

                    URL url = new URL(urlString);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                    try {
                        InputStream in = urlConnection.getInputStream();
                        // A stream that cannot be decoded leaves bmp null; the compress call then
                        // throws, and the outer catch ends the task with null.
                        Bitmap bmp = BitmapFactory.decodeStream(in);

                        ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                        // The size counted is that of the image re-encoded as JPEG at quality 99,
                        // not the number of bytes downloaded.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 99, outstr);

                        byte[] img = outstr.toByteArray();
                        fileSize = img.length;
                        if (bmp != null) {
                            endTime = System.currentTimeMillis();
                            Log.d("error2", "doInBackground: EndTIme" + endTime);
                            return "" + fileSize;
                        }
                    } finally {
                        urlConnection.disconnect();
                    }


                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String fileSizeString) {


            // A null result leaves connectionState as it was, normally "CH", and the redraws fall
            // back to the ten-tick countdown.
            if (fileSizeString != null) {
                // Integer division by 1024, so 250,000 bytes counts as 244 KB.
                long fileSize = Integer.parseInt(fileSizeString) / 1024;
                long timeTaken = (endTime - startTime);

                //convert millisec to sec
                elapsedMillis = timeTaken;
                double timeTakenSecs = elapsedMillis / 1000.0;

                // 244 KB in 800 ms gives 305 KB per second, and 800 ms falls in the "OK" band
                // below.
                double kbps = fileSize / timeTakenSecs;
                Log.d("error3", "onPostExecute: " + new DecimalFormat("##.##").format(kbps) + "kb/second");

                //convert to numeric value
                speedKbps = Double.valueOf(new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(kbps));
                speedTestResult = "" + new DecimalFormat("##.##").format(kbps) + "kb/sec, time (" + elapsedMillis + ")";

                //=========================================================//
                //================== GO VS SL OR OK ==================//
                //=========================================================//
                if (elapsedMillis <= 1000) {
                    connectionState = "OK";
                }
                if ((elapsedMillis > 1000) && (elapsedMillis <= 2000)) {
                    connectionState = "SL";
                }
                if (elapsedMillis > 2000) {
                    connectionState = "VS";
                }


                Calendar c = Calendar.getInstance();
                String currentHourIn24Format = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
                String currentMinIn24Format = String.valueOf(c.get(Calendar.MINUTE));
                String currentDayInMonthFormat = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
                String currentMonthInYearFormat = String.valueOf(c.get(Calendar.MONTH));
                Integer checkPoint = 0;
                String currentYearInYearFormat = String.valueOf(c.get(Calendar.YEAR));

                SimpleDateFormat d = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
                String formattedDate = d.format(c.getTime());
                // Logs the speed and the chosen state to app_history under the same label as
                // checkInternet.
                String sql = "insert into app_history (date,type,info) values ('" + formattedDate + "','CHKING INTERNET',  'D/L SPEED TEST =" + speedTestResult + " QUALITY = "+connectionState+"')";
                dbHelper.execSqlStatement(sql);


            }


        }
    }


}
