/*
 * Builds the synchronise status page by clearing a shared container and filling it with new views
 * each time it runs, then reposting itself through a Handler every second until a finish flag is
 * set. The connection and speed state picks the top status button. Mileage mode "T" then shows one
 * row per fetched job id with a tick or a cross and a timeout message while no ids have arrived.
 * Any other mode shows a fixed ten-step checklist whose counts decide whether to offer Try Again /
 * Next Job, advance to the next job or finish. The upload itself is started once, on the first
 * pass where allowRetry is 1.
 */
package com.branerio.www.mobilejobsheet_;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import app.db.AppActivityHelper;
import app.db.JobsheetDatabase;
import java.util.List;

/**
 * Activity that owns the polling state below and acts as the click listener for every button it
 * creates; each button's tag tells the clicks apart.
 */
public class showSynchronise  extends AppCompatActivity implements View.OnClickListener {

    /**
     * Parent of every view this page builds; it is emptied at the start of each pass, so nothing
     * added here survives to the next tick.
     */
    LinearLayout statusContainer;

    /**
     * Per-pass counters rebuilt from stepStatus in the checklist loop; together they decide
     * whether all ten steps are done and whether any failed.
     */
    Integer itemsFailed;
    Integer allowRetry;
    /**
     * Counts passes spent in the "VS" or "CH" state; reaching 10 forces the slow-connection
     * outcome and stops polling.
     */
    Integer retryCount;
    Integer itemsInProgress;
    /**
     * Chooses the page: 2 and 3–6 hand off to other builders, and every other value is handled in
     * this method.
     */
    Integer syncMode;
    Integer itemsSynced;
    Integer pendingCount2;
    /**
     * "T" selects the per-job list and the sendCreateJobsheetRequest upload; any other value
     * selects the ten-step checklist and the job-by-job upload.
     */
    String showMileage;
    /**
     * 0 keeps the one-second repost going; 1 ends it and resets elapsedSeconds and retryCount.
     */
    Integer finishedFlag;
    /**
     * 1 means no further job is queued, so finished messages and "CLICK TO CONTINUE" buttons
     * replace the progress controls.
     */
    Integer nextJobPending;
    Integer downloadedCount;
    String expiry;
    String currentEid;
    String connectionResult;
    /**
     * Incremented once per pass, which is about once per second given the 1000 ms repost, so it
     * serves as the timeout clock for the 10/20/40/60 thresholds.
     */
    int elapsedSeconds;
    Button actionButton;
    AppActivityHelper dbUtils;
    JobsheetDatabase database;
    /**
     * Parallel to jobResultCodes: entry j of each describes the same job row in mileage mode "T".
     */
    List<String> jobIds;
    List<String> jobResultCodes;
    private String lastStatus;
    LinearLayout actionsPanel;
    String lastJobsMessage;
    LinearLayout downloadLayout;
    String connectionState;
    /**
     * Parallel lists read at indexes 0 to 9 in the checklist, so both must hold at least ten
     * entries; stepStatus values "L", "S" and "F" pick the colour, the suffix and the icon.
     */
    List<String> itemLabels;
    List<String> stepStatus;
    /**
     * pollRunnable is posted on this handler at the end of each pass that leaves finishedFlag at
     * 0.
     */
    Handler handler;
    private Runnable pollRunnable;
    String currentUrl = "";
    String jobEid = "";
    LinearLayout allDoneLayout;
    Double connectionSpeed;
    Button checkInternetButton;
    /**
     * Cleared on every path that sets finishedFlag to 1.
     */
    private boolean checkingInternet;

    /**
     * Redraws the whole status page for the current state, reads and updates the shared counters,
     * and decides whether to schedule another pass.
     */
    protected void setUpStatusPageView4() {
    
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
            setUpStatusPageView2();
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
                    String comment2 = "";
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
                                comment2 = jobIds.get(j) + "\nData is uploaded, but please notify the office";
                            } else if (jobResultCodes.get(j).equals("F4") || jobResultCodes.get(j).equals("F5")) {
                                comment2 = jobIds.get(j) + "\nData was not received - please try again";
                            }
                        }
                    }
                    //add a text view of reasons for any rejection at the end
                    TextView descriptionOfREsults = new TextView(this);
                    LinearLayout.LayoutParams descrRowLayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    descriptionOfREsults.setLayoutParams(descrRowLayoutParams);
                    descriptionOfREsults.setGravity(Gravity.CENTER);
                    descriptionOfREsults.setText(comment2);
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
                    rowLayout2.addView(descriptionOfREsults);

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
                    String comment7 = "";
                    // Thresholds are checked from largest down, so the first match wins. For
                    // example, elapsedSeconds 25 shows "still trying for another 35secs", 45 shows
                    // "final attempt for 15secs", and anything over 60 shows the give-up text.
                    if (elapsedSeconds > 60) {
                        comment7 = "Sorry, there seems to be a problem \n please try again and if the problem continues, please contact your office";
                    }
                    else if (elapsedSeconds > 40) {
                        comment7 = "Sorry about this, final attempt for  " + (60-elapsedSeconds) + "secs";
                    }
                    else if (elapsedSeconds > 20) {
                        comment7 = "Apologies, we're still trying for another " + (60-elapsedSeconds) + "secs";
                    }
                    else if (elapsedSeconds > 10) {
                        comment7 = "It's taking longer than usual\nPlease be patient";
                    }
                    else {
                        comment7 = "Please wait while your job sheets are created";
                    }

                    // give the user the chance to give up waiting
                    TextView infoforUser = new TextView(this);
                    LinearLayout.LayoutParams infoforUserLayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    infoforUser.setLayoutParams(infoforUserLayoutParams);
                    infoforUser.setGravity(Gravity.CENTER);
                    infoforUser.setText(comment7);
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
                    final Button button2 = new Button(this);
                    GradientDrawable shape2 = new GradientDrawable();
                    shape2.setCornerRadius(20);
                    shape2.setStroke(2, Color.BLACK);
                    // Each status both styles the button and bumps its counter. A status other
                    // than "L", "S" or "F" leaves the row plain and uncounted.
                    if (stepStatus.get(i).equals("L")) { //it's in-progress
                        shape2.setColor(ContextCompat.getColor(this, R.color.colorLightGrey));
                        button2.setTextColor(Color.parseColor("#000000"));
                        button2.setText(itemLabels.get(i));
                        itemsInProgress++;
                        Log.i("phil note", "MODE=" + syncMode + "|SUBR=setUpStatusPageView|MSSG= counting items L_INPROG numberOfItemsInProgressSyncd=" + itemsInProgress + "|numberOfItemsBeenSyncd= " + itemsSynced);
                    }
                    if (stepStatus.get(i).equals("S")) { //it's succeeded
                        shape2.setColor(ContextCompat.getColor(this, R.color.colorInstruction));
                        button2.setTextColor(Color.parseColor("#000000"));
                        button2.setText(itemLabels.get(i) + "..." + "DONE");
                        itemsSynced++;
                        Log.i("phil note", "MODE=" + syncMode + "|SUBR=setUpStatusPageView|MSSG= counting items S_SUCCESS numberOfItemsInProgressSyncd=" + itemsInProgress + "|numberOfItemsBeenSyncd= " + itemsSynced);
                    }
                    if (stepStatus.get(i).equals("F")) { //it's failed
                        shape2.setColor(ContextCompat.getColor(this, R.color.errorBackgroundColour));
                        button2.setTextColor(Color.parseColor("#FFFFFF"));
                        button2.setText(itemLabels.get(i) + "..." + "FAIL!");
                        itemsFailed++;
                        Log.i("phil note", "MODE=" + syncMode + "|SUBR=setUpStatusPageView|MSSG= counting items F_FAIL numberOfItemsInProgressSyncd=" + itemsInProgress + "|numberOfItemsBeenSyncd= " + itemsSynced);
                    }
                    // Tag is the step's label and id is its row index, so a click on a step
                    // reaches onClick carrying both.
                    button2.setTag(itemLabels.get(i));
                    button2.setId(i);
                    button2.setOnClickListener(this);
                    button2.setSingleLine(false);
                    button2.setMaxLines(2);
                    RelativeLayout.LayoutParams button2LayoutParams = new RelativeLayout.LayoutParams((width / 3) * 2, (height / 18));
                    button2.setBackground(shape2);
                    rowLayout.addView(button2, button2LayoutParams);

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
                    final Button button3;
                    TextView tv3;
                    RelativeLayout.LayoutParams tvLayoutParams3;
                    // Counts every step that has ended either way. For example, 8 "S" and 2 "F"
                    // give 10 with failures, which shows Try Again / Next Job; 7 "S" and 3 "L"
                    // give "UPLOADED...7 / 10".
                    int totalItemsCompletedOK = itemsSynced + itemsFailed;
                    if ((itemsFailed > 0) && (totalItemsCompletedOK == 10)) { //it came to an end, but items failed to upload
                        //do some choices
                        button3 = new Button(this);
                        button3.setText("Try Again");
                        button3.setTag("tryAgain");
                        RelativeLayout.LayoutParams buttonLayoutParams3 = new RelativeLayout.LayoutParams((width / 3) * 1, (height / 18));
                        buttonLayoutParams3.setMargins(5, 0, 0, 5);
                        buttonLayoutParams3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        button3.setOnClickListener(this);
                        button3.setTextColor(Color.WHITE);
                        button3.setBackground(shape3);
                        rowLayout.addView(button3, buttonLayoutParams3);
                        //do some choices
                        final Button button6 = new Button(this);
                        button6.setText("Next Job");
                        button6.setTag("nextJob");
                        RelativeLayout.LayoutParams buttonLayoutParams6 = new RelativeLayout.LayoutParams((width / 3) * 1, (height / 18));
                        buttonLayoutParams6.setMargins(5, 0, 0, 5);
                        buttonLayoutParams6.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        button6.setOnClickListener(this);
                        button6.setTextColor(Color.WHITE);
                        button6.setBackground(shape3);
                        rowLayout.addView(button6, buttonLayoutParams6);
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
                    final Button button5 = new Button(this);
                    button5.setText("Cancel");
                    button5.setTag("Cancel");
                    RelativeLayout.LayoutParams buttonLayoutParams5 = new RelativeLayout.LayoutParams((width / 3) * 1 - 50, (height / 18));
                    buttonLayoutParams5.setMargins(5, 0, 0, 5);
                    buttonLayoutParams5.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    button5.setOnClickListener(this);
                    button5.setTextColor(Color.WHITE);
                    button5.setBackground(shape3);
                    rowLayout.addView(button5, buttonLayoutParams5);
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
                    sendCreateJobsheetRequest();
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
}
