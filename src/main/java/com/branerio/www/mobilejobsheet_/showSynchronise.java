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
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import app.db.JobsheetDatabase;

public class showSynchronise extends AppCompatActivity implements View.OnClickListener {
    LinearLayout      statusContainer;
    Button            actionButton;
    ProgressBar       progressBar;
    /**
     * Starts as "0" and is replaced by the company row's userid when a download is started.
     */
    String            userId = "0";
    String            baseUrl;
    JobsheetDatabase  database;
    Integer           downloadedCount;
    Integer           pendingCount;
    String            repairCategory;
    String            connectionState;
    Handler           handler;
    String            connectionResult;
    /**
     * Counts ticks spent in state "VS" or "CH"; at 10 the state is forced to "VS" and polling
     * stops.
     */
    Integer           retryCount;
    /**
     * Counts poll ticks, roughly one per second given the 1000 ms re-post; above 60 the screen
     * stops polling.
     */
    int               elapsedSeconds;
    private boolean   checkingInternet;
    /**
     * Gates the download so a single JobDownloadTask is launched per attempt; it is cleared to 0
     * right after launching.
     */
    Integer           allowRetry;
    String            currentEid;
    /**
     * Recomputed on every tick: 0 means post another tick, 1 means stop and reset the counters.
     */
    Integer           finishedFlag;
    /**
     * At 0 the status button is shown in a panel with a spinner; at 1, in state "OK" or "SL", a
     * "finished" button is added.
     */
    Integer           syncStep;
    private Runnable  pollRunnable;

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
        gd.setStroke(2,0xFF000000);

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

}
