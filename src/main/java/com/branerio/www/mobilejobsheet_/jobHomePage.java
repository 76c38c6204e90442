/*
 * Acts as the hub for a single job, showing its number and company and one button per job step.
 * Each button opens a step screen, passing the job number and that step's own request code.
 * onCreate reads the job, the latest config flags and the company expiry, and restores any saved
 * start time. updateButtonVisibility turns the job's rows in jobsheet_components into tick or
 * cross images and hides steps that the config or the risk gate rule out. It runs again from
 * onResume, which Android calls after onActivityResult, so a job number handed back by a step
 * screen is in place before the checklist is rebuilt.
 */
package com.branerio.www.mobilejobsheet_;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.db.JobsheetDatabase;

import java.util.Date;

public class jobHomePage extends AppCompatActivity {

    TextView jobNoText;
    TextView companyText;

    JobsheetDatabase database = new JobsheetDatabase(this);

    String jobNo;
    /**
     * Job number last read back from a step screen; it stays null until a known request code
     * returns RESULT_OK.
     */
    String resultJobNo;

    Button startJobButton;
    /**
     * These are filled from config_parameters in onCreate. updateButtonVisibility calls equals on
     * them, so they must be set before its first call.
     */
    String showMileage;
    String docsOn;
    String riskOn;

    Button workCompletedButton;
    Button enterPartsButton;
    Button enterTimesButton;
    Button enterMileageButton;
    Button furtherWorkButton;
    Button editDocsButton;
    Button getSignatureButton;
    Button finishAndEmailButton;
    Button riskButton;

    /**
     * Each step flag is 0 for the cross image or 1 for the tick image, and all of them are rebuilt
     * on every call to updateButtonVisibility.
     */
    private int detailsState = 1;
    private int workCompletedState = 0;
    private int furtherWorkState = 0;
    private int enterTimesState = 0;
    private int enterMileageState = 0;
    private int enterPartsState = 0;
    private int editDocsState = 0;
    private int signatureState = 0;
    private int finishState = 0;
    private int riskState = 0;

    /**
     * Quotes a value as an SQL string literal; a null job number becomes the text null.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Rebuilds the checklist from scratch on each call: reset the flags, read every component type
     * for the job, then set visibility. The flags are cleared first so that a row deleted since
     * the last call, such as the finish row that job9SendAndFinish removes, turns its tick back
     * into a cross.
     */
    public void updateButtonVisibility() {
        //Clear old state
        detailsState = 1;
        workCompletedState = 0;
        furtherWorkState = 0;
        enterTimesState = 0;
        enterMileageState = 0;
        enterPartsState = 0;
        editDocsState = 0;
        signatureState = 0;
        finishState = 0;
        riskState = 0;

        int currentType ;
        // Types map to steps as follows: 1 parts, 2 times, 3 mileage, 4 work completed, 5 further
        // work, 6 signature, 7 finish, 8 docs, 11 risk. Other types are ignored, and duplicates
        // only set the same flag again. Example: rows of types 1, 4 and 7 tick parts, work
        // completed and finish, and leave the rest as crosses.
        String upSql = "select type from jobsheet_components where jobid = " + sqlLiteral(jobNo) + "  order by type";
        Cursor cCheck = database.query(upSql);
        if (cCheck.moveToFirst()) {
            do {
                currentType = cCheck.getInt(0);
                if (currentType == 1 ) {
                    enterPartsState = 1;
                } else if (currentType == 2) {
                    enterTimesState = 1;
                } else if (currentType == 3) {
                    enterMileageState = 1;
                } else if (currentType == 4) {
                    workCompletedState = 1;
                } else if (currentType == 5) {
                    furtherWorkState = 1;
                } else if (currentType == 6) {
                    signatureState = 1;
                } else if (currentType == 7) {
                    finishState = 1;
                } else if (currentType == 8) {
                    editDocsState = 1;
                } else if (currentType == 11) {
                    riskState = 1;
                }
            } while (cCheck.moveToNext());
        }
        cCheck.close();

        final ImageView imgJobDetails_yes;
        final ImageView imgJobDetails_no;
        final ImageView imgWorkCompleted_yes;
        final ImageView imgWorkCompleted_no;
        final ImageView imgFurtherWork_yes;
        final ImageView imgFurtherWork_no;
        final ImageView imgEnterTimes_yes;
        final ImageView imgEnterTimes_no;
        final ImageView imgEnterMileage_yes;
        final ImageView imgEnterMileage_no;
        final ImageView imgEnterParts_yes;
        final ImageView imgEnterParts_no;
        final ImageView imgEditDocs_yes;
        final ImageView imgEditDocs_no;
        final ImageView imgGetSignature_yes;
        final ImageView imgGetSignature_no;
        final ImageView imgFinishAndEmail_yes;
        final ImageView imgFinishAndEmail_no;
        final ImageView imgRisk_yes;
        final ImageView imgRisk_no;
        imgJobDetails_yes = findViewById(R.id.imgJobDetails_yes);
        imgJobDetails_no = findViewById(R.id.imgJobDetails_no);
        imgWorkCompleted_yes = findViewById(R.id.imgWorkCompleted_yes);
        imgWorkCompleted_no = findViewById(R.id.imgWorkCompleted_no);
        imgFurtherWork_yes = findViewById(R.id.imgFurtherWork_yes);
        imgFurtherWork_no = findViewById(R.id.imgFurtherWork_no);
        imgEnterTimes_yes = findViewById(R.id.imgEnterTimes_yes);
        imgEnterTimes_no = findViewById(R.id.imgEnterTimes_no);
        imgEnterMileage_yes = findViewById(R.id.imgEnterMileage_yes);
        imgEnterMileage_no = findViewById(R.id.imgEnterMileage_no);
        imgEnterParts_yes = findViewById(R.id.imgEnterParts_yes);
        imgEnterParts_no = findViewById(R.id.imgEnterParts_no);
        imgEditDocs_yes = findViewById(R.id.imgEditDocs_yes);
        imgEditDocs_no = findViewById(R.id.imgEditDocs_no);
        imgGetSignature_yes = findViewById(R.id.imgGetSignature_yes);
        imgGetSignature_no = findViewById(R.id.imgGetSignature_no);
        imgFinishAndEmail_yes = findViewById(R.id.imgFinishAndEmail_yes);
        imgFinishAndEmail_no = findViewById(R.id.imgFinishAndEmail_no);
        imgRisk_yes = findViewById(R.id.imgRisk_yes);
        imgRisk_no = findViewById(R.id.imgRisk_no);


        // The step buttons are shown only when the risk assessment is synced, a bypass is allowed
        // for the job, or risk is switched off in config. Otherwise only the details and risk
        // ticks remain.
        Integer riskSynced = database.syncRiskAssessment(jobNo);
        Integer allowBypass = database.hasAllowBypass(jobNo);
        if ((riskSynced == 1) || (allowBypass == 1) || (riskOn.equals("N"))) {

            workCompletedButton.setVisibility(View.VISIBLE);
            enterPartsButton.setVisibility(View.VISIBLE);
            enterTimesButton.setVisibility(View.VISIBLE);
            enterMileageButton.setVisibility(View.VISIBLE);
            furtherWorkButton.setVisibility(View.VISIBLE);
            editDocsButton.setVisibility(View.VISIBLE);
            getSignatureButton.setVisibility(View.VISIBLE);
            finishAndEmailButton.setVisibility(View.VISIBLE);

            // Nothing in this class sets detailsState to anything but 1, so the details tick is
            // the one shown.
            if (detailsState == 0) {
                imgJobDetails_yes.setVisibility(View.GONE);
                imgJobDetails_no.setVisibility(View.VISIBLE);
            } else if (detailsState == 1) {
                imgJobDetails_no.setVisibility(View.GONE);
                imgJobDetails_yes.setVisibility(View.VISIBLE);
            }

            if (workCompletedState == 0) {
                imgWorkCompleted_yes.setVisibility(View.GONE);
                imgWorkCompleted_no.setVisibility(View.VISIBLE);
            } else if (workCompletedState == 1) {
                imgWorkCompleted_no.setVisibility(View.GONE);
                imgWorkCompleted_yes.setVisibility(View.VISIBLE);
            }
            if (furtherWorkState == 0) {
                imgFurtherWork_yes.setVisibility(View.GONE);
                imgFurtherWork_no.setVisibility(View.VISIBLE);
            } else if (furtherWorkState == 1) {
                imgFurtherWork_no.setVisibility(View.GONE);
                imgFurtherWork_yes.setVisibility(View.VISIBLE);
            }
            if (enterTimesState == 0) {
                imgEnterTimes_yes.setVisibility(View.GONE);
                imgEnterTimes_no.setVisibility(View.VISIBLE);
            } else if (enterTimesState == 1) {
                imgEnterTimes_no.setVisibility(View.GONE);
                imgEnterTimes_yes.setVisibility(View.VISIBLE);
            }
            if (enterMileageState == 0) {
                imgEnterMileage_yes.setVisibility(View.GONE);
                imgEnterMileage_no.setVisibility(View.VISIBLE);
            } else if (enterMileageState == 1) {
                imgEnterMileage_no.setVisibility(View.GONE);
                imgEnterMileage_yes.setVisibility(View.VISIBLE);
            }
            // This check comes after the mileage tick logic so that hiding wins over whatever the
            // flag showed; a value of T hides the step just as N does.
            if (showMileage.equals("N")  || showMileage.equals("T")) {  //if mileage is not required then hide button
                imgEnterMileage_yes.setVisibility(View.GONE);
                imgEnterMileage_no.setVisibility(View.GONE);
                enterMileageButton.setVisibility(View.GONE);
            }
            if (enterPartsState == 0) {
                imgEnterParts_yes.setVisibility(View.GONE);
                imgEnterParts_no.setVisibility(View.VISIBLE);
            } else if (enterPartsState == 1) {
                imgEnterParts_no.setVisibility(View.GONE);
                imgEnterParts_yes.setVisibility(View.VISIBLE);
            }
            if (editDocsState == 0) {
                imgEditDocs_yes.setVisibility(View.GONE);
                imgEditDocs_no.setVisibility(View.VISIBLE);
            } else if (editDocsState == 1) {
                imgEditDocs_no.setVisibility(View.GONE);
                imgEditDocs_yes.setVisibility(View.VISIBLE);
            }
            // Same ordering as for mileage: the docs config check overrides the docs tick set just
            // above.
            if (docsOn.equals("N")) {  //if docsOn is not required then hide button
                imgEditDocs_yes.setVisibility(View.GONE);
                imgEditDocs_no.setVisibility(View.GONE);
                editDocsButton.setVisibility(View.GONE);
            }
            if (signatureState == 0) {
                imgGetSignature_yes.setVisibility(View.GONE);
                imgGetSignature_no.setVisibility(View.VISIBLE);
            } else if (signatureState == 1) {
                imgGetSignature_no.setVisibility(View.GONE);
                imgGetSignature_yes.setVisibility(View.VISIBLE);
            }
            if (finishState == 0) {
                imgFinishAndEmail_yes.setVisibility(View.GONE);
                imgFinishAndEmail_no.setVisibility(View.VISIBLE);
            } else if (finishState == 1) {
                imgFinishAndEmail_no.setVisibility(View.GONE);
                imgFinishAndEmail_yes.setVisibility(View.VISIBLE);
            }
            if (riskState == 0) {
                imgRisk_yes.setVisibility(View.GONE);
                imgRisk_no.setVisibility(View.VISIBLE);
            } else if (riskState == 1) {
                imgRisk_no.setVisibility(View.GONE);
                imgRisk_yes.setVisibility(View.VISIBLE);
            }
            // riskButton is never made visible in this method; it keeps its layout visibility
            // unless riskOn is N.
            if (riskOn.equals("N")) {  //if riskOn is not required then hide buttons
                imgRisk_yes.setVisibility(View.GONE);
                imgRisk_no.setVisibility(View.GONE);
                riskButton.setVisibility(View.GONE);
            }
        } else {
            // Gate not met: only the details and risk ticks are set, and every other step button
            // and both of its images get GONE, so they take no layout space.
            if (detailsState == 0) {
                imgJobDetails_yes.setVisibility(View.GONE);
                imgJobDetails_no.setVisibility(View.VISIBLE);
            } else if (detailsState == 1) {
                imgJobDetails_no.setVisibility(View.GONE);
                imgJobDetails_yes.setVisibility(View.VISIBLE);
            }
            if (riskState == 0) {
                imgRisk_yes.setVisibility(View.GONE);
                imgRisk_no.setVisibility(View.VISIBLE);
            } else if (riskState == 1) {
                imgRisk_no.setVisibility(View.GONE);
                imgRisk_yes.setVisibility(View.VISIBLE);
            }
            imgWorkCompleted_yes.setVisibility(View.GONE);
            imgWorkCompleted_no.setVisibility(View.GONE);
            workCompletedButton.setVisibility(View.GONE);
            imgFurtherWork_yes.setVisibility(View.GONE);
            imgFurtherWork_no.setVisibility(View.GONE);
            furtherWorkButton.setVisibility(View.GONE);
            imgEnterTimes_yes.setVisibility(View.GONE);
            imgEnterTimes_no.setVisibility(View.GONE);
            enterTimesButton.setVisibility(View.GONE);
            imgEnterMileage_yes.setVisibility(View.GONE);
            imgEnterMileage_no.setVisibility(View.GONE);
            enterMileageButton.setVisibility(View.GONE);
            imgEnterParts_yes.setVisibility(View.GONE);
            imgEnterParts_no.setVisibility(View.GONE);
            enterPartsButton.setVisibility(View.GONE);
            imgEditDocs_yes.setVisibility(View.GONE);
            imgEditDocs_no.setVisibility(View.GONE);
            editDocsButton.setVisibility(View.GONE);
            imgGetSignature_yes.setVisibility(View.GONE);
            imgGetSignature_no.setVisibility(View.GONE);
            getSignatureButton.setVisibility(View.GONE);
            imgFinishAndEmail_yes.setVisibility(View.GONE);
            imgFinishAndEmail_no.setVisibility(View.GONE);
            finishAndEmailButton.setVisibility(View.GONE);

        }
    }

    /**
     * Saves the current time, to the minute, in the default shared preferences under the job
     * number plus _datetime, the key that onCreate reads back. commit writes synchronously before
     * the button is relabelled in orange.
     */
    public void recordJobStart() {
        // doesn't currently record job start against the job
        SharedPreferences savedValues = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = savedValues.edit();
        String timestamp = DateFormat.format("yyyy-MM-dd HH:mm", new Date().getTime()).toString();
        editor.putString(jobNo + "_datetime", timestamp);
        editor.commit();
        startJobButton.setText("Started: " + timestamp);
        startJobButton.setBackgroundResource(R.drawable.rounded_button_orange);
    }

    /**
     * Opens the job history with request code 11, the same code used by the risk assessment, so
     * onActivityResult reads jobno11 for both. Job numbers starting with N are first checked
     * against jobs.appSelectedSiteID: N or an empty value shows a toast and stops, and any other
     * value opens the history.
     */
    public void job_home_page_btnHistory(View v) {
        Intent iActivity;

        // check to see if this job row is one from site
        char c = jobNo.charAt(0);
        if ((c == 'N') && (jobNo != null) && !jobNo.equals("")) {
            // was selectedSiteID filled in from App or from Site
            String test = "Select appSelectedSiteID from jobs where eid=" + sqlLiteral(jobNo);
            String isSiteRow = database.queryString(test);
            if (isSiteRow.equals("N") || isSiteRow.equals("")) {
                Toast.makeText(this, "Not available on new sites started from App", Toast.LENGTH_SHORT).show();
                return;
            } else {
                iActivity = new Intent(this, showJobHistory.class);
            }
        } else {
            iActivity = new Intent(this, showJobHistory.class);
        }

        iActivity.putExtra("jobno", jobNo);
        iActivity.putExtra("isSource", "site");
        startActivityForResult(iActivity, 11);
    }

    /**
     * When the text test is true, asks YES or NO before recordJobStart overwrites the stored start
     * time. YES records the time and dismisses, and NO only dismisses, so the stored time stays.
     * Otherwise it records straight away.
     */
    public void job_home_page_btnStartJob(View v) {
        if ((String) startJobButton.getText() != "Set Job Start Time") {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Confirm");
            builder.setMessage("Are you sure you want to change the job start time?");
            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    recordJobStart();
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            recordJobStart();
        }
    }

    /**
     * On RESULT_OK the extra name is jobno followed by the request code; for example, request 9
     * from job9SendAndFinish reads jobno9. Any other result code changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String sExtraName = "";

        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                sExtraName = "jobno1";
            } else if (requestCode == 2) {
                sExtraName = "jobno2";
            } else if (requestCode == 3) {
                sExtraName = "jobno3";
            } else if (requestCode == 4) {
                sExtraName = "jobno4";
            } else if (requestCode == 5) {
                sExtraName = "jobno5";
            } else if (requestCode == 6) {
                sExtraName = "jobno6";
            } else if (requestCode == 7) {
                sExtraName = "jobno7";
            } else if (requestCode == 8) {
                sExtraName = "jobno8";
            } else if (requestCode == 9) {
                sExtraName = "jobno9";
            } else if (requestCode == 11) {
                sExtraName = "jobno11";
            }

            // unknown request codes keep the previous result
            if (!sExtraName.equals("")) {
                // getStringExtra returns null when the step screen set no such extra, and that
                // null then becomes the job number below.
                resultJobNo = data.getStringExtra(sExtraName);
            }

            // Unlike onCreate, no EDIT: prefix is added here. With an unknown code and no earlier
            // result, resultJobNo is still null, and jobNo becomes null too.
            jobNoText.setText(resultJobNo);
            jobNo = resultJobNo;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String savedJobDocStart;
        SharedPreferences savedValues;
        String expiry;
        String checkExpiry;
        String serverJobTableRowID;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_job_home_page);

// replace ActionBar with AppCompat Toolbar
        Toolbar t = findViewById(R.id.app_bar);
        setSupportActionBar(t);

        // The job-specific queries and the start-time preference key in this class are all built
        // from this value.
        jobNo = getIntent().getStringExtra("jobno");

        jobNoText = findViewById(R.id.txt_job_jobno);
        companyText = findViewById(R.id.txt_job_comp);
        startJobButton = findViewById(R.id.job_home_page_btnStartJob);
        riskButton = findViewById(R.id.btnRisk);
        workCompletedButton = findViewById(R.id.btnWorkCompleted);
        enterPartsButton = findViewById(R.id.btnEnterParts);
        enterTimesButton = findViewById(R.id.btnEnterTimes);
        enterMileageButton = findViewById(R.id.btnEnterMileage);
        furtherWorkButton = findViewById(R.id.btnFurtherWork);
        editDocsButton = findViewById(R.id.btnEditDocs);
        getSignatureButton = findViewById(R.id.btnGetSignature);
        finishAndEmailButton = findViewById(R.id.btnFinishAndEmail);

        if (jobNo != null && !jobNo.equals("")) {
            char c = jobNo.charAt(0);
        }
        jobNoText.setText("EDIT: " + jobNo);

        //write company name to the screen
        String companyNameQuery = "select companyname from jobs where eid = " + sqlLiteral(jobNo);
        String companyName = database.queryString(companyNameQuery);
        companyText.setText(companyName);

        // The expiry and config values are taken from the row with the highest id in each table.
        checkExpiry = "select expiry from company where id=(select max(id) from company)";
        expiry = database.queryString(checkExpiry);

        String mileageQuery = "select showmileage from config_parameters where id=(select max(id) from config_parameters)";
        showMileage = database.queryString(mileageQuery);

        String docsOnQuery = "select docson from config_parameters  where id=(select max(id) from config_parameters)";
        docsOn = database.queryString(docsOnQuery);

        String riskOnQuery = "select riskTurnedOn from config_parameters where id=(select max(id) from config_parameters)";
        riskOn = database.queryString(riskOnQuery);

        String sqlCommand = "select server_jobtable_id from jobs where eid = " + sqlLiteral(jobNo);
        serverJobTableRowID = database.queryString(sqlCommand);

        // finish() does not end this method, so the start button and checklist setup below still
        // run before the activity closes.
        if (expiry.equals("0")) { // expired, so go back to the splash screen
            Intent iActivity = new Intent(this, showSplash.class);
            startActivity(iActivity);
            finish();
        }

        // check if job start button has been clicked
        savedValues = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to an empty string when no start time was stored for this job. In that case the
        // blue prompt label is shown; otherwise the orange Started label shows the stored time.
        savedJobDocStart = savedValues.getString(jobNo + "_datetime", "");
        if (savedJobDocStart == "") {
            startJobButton.setText("Set Job Start Time");
            startJobButton.setBackgroundResource(R.drawable.rounded_button_blue);
        } else {
            startJobButton.setText("Started: " + savedJobDocStart);
            startJobButton.setBackgroundResource(R.drawable.rounded_button_orange);
        }
        // Called here and again from onResume, so it runs twice when the screen first opens.
        updateButtonVisibility();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        Intent iActivity;

        //noinspection SimplifiableIfStatement
        if (id == R.id.exit_the_app) {
            finish();
            return true;
        } else if (id == R.id.show_jobs) {
            // Clear-top brings an existing instance of the target to the front and drops the
            // screens above it; this hub finishes either way.
            iActivity = new Intent(this, showAllJobs.class);
            iActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(iActivity);
            finish();
            return true;
        } else if (id == R.id.show_menu) {
            iActivity = new Intent(this, showMainMenu.class);
            iActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(iActivity);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the ticks whenever a step screen closes, because step screens can add or
        // delete jobsheet_components rows for the job.
        updateButtonVisibility();
    }


    /**
     * Request codes number the step screens, not the component types: docs is request 7 but
     * component type 8, and finish is request 9 but type 7.
     */
    public void onbtnEditDocs(View v) {
        Intent iActivity;
        iActivity = new Intent(this, job10_uploadPhotos.class);
        iActivity.putExtra("jobno", jobNo);
        startActivityForResult(iActivity, 7);
    }

    public void onbtnEnterMileage(View v) {
        Intent iActivity = new Intent(this, job5EnterMileage.class);
        iActivity.putExtra("jobno", jobNo);
        startActivityForResult(iActivity, 5);
    }

    public void onbtnEnterParts(View v) {
        Intent iActivity = new Intent(this, job6EnterParts.class);
        iActivity.putExtra("jobno", jobNo);
        startActivityForResult(iActivity, 6);
    }

    public void onbtnEnterTimes(View v) {
        Intent iActivity = new Intent(this, job4EnterTimes.class);
        iActivity.putExtra("jobno", jobNo);
        startActivityForResult(iActivity, 4);
    }

    /**
     * Request 9 pairs with job9SendAndFinish, whose cancel handlers return the job under jobno9.
     */
    public void onbtnFinishAndEmail(View v) {
        Intent iActivity = new Intent(this, job9SendAndFinish.class);
        iActivity.putExtra("jobno", jobNo);
        startActivityForResult(iActivity, 9);
    }

    public void onbtnFurtherWork(View v) {
        Intent iActivity = new Intent(this, job3FurtherWork.class);
        iActivity.putExtra("jobno", jobNo);
        startActivityForResult(iActivity, 3);
    }

    public void onbtnGetSignature(View v) {
        Intent iActivity = new Intent(this, Job8GetSignature.class);
        iActivity.putExtra("jobno", jobNo);
        startActivityForResult(iActivity, 8);
    }

    /**
     * Request 1 has its result read back under jobno1.
     */
    public void onbtnJobDetails(View v) {
        Intent iActivity = new Intent(this, job1Details.class);
        iActivity.putExtra("jobno", jobNo);
        startActivityForResult(iActivity, 1);
    }

    /**
     * Request 11 is shared with the history screen, so a result from either is read under jobno11.
     */
    public void onbtnRiskAssessment(View v) {
        Intent iActivity = new Intent(this, job11_riskAssessment.class);
        iActivity.putExtra("jobno", jobNo);
        startActivityForResult(iActivity, 11);
    }

    /**
     * Request 2 has its result read back under jobno2.
     */
    public void onbtnWorkCompleted(View v) {
        Intent iActivity = new Intent(this, job2WorkCompleted.class);
        iActivity.putExtra("jobno", jobNo);
        startActivityForResult(iActivity, 2);
    }

}
