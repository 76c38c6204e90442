/*
 * Uploads locally stored job records to a remote server, one pending job per call. uploadJobs
 * picks a job row that has an unexported type 7 component and packs its columns into a
 * pipe-delimited string. It encodes that string with DataEncoder and starts, in a fixed order, the
 * job request, image and risk-signature sync, batched parts and mileage uploads, a risk checksum,
 * the jobsheet-creation request and a final checksum. Connectivity is checked between stages, and
 * each outcome is recorded in stepResults and progressBar2. The class fields are the shared state
 * that carries identifiers and results from one stage to the next.
 */
package com.branerio.www.mobilejobsheet_;

import android.database.Cursor;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import app.db.JobsheetDatabase;
import java.util.List;

/**
 * Activity that is also its own click listener; its fields keep their values between calls to
 * uploadJobs, so identifiers from one upload stay in place until the next cursor row overwrites
 * them.
 */
public class showSynchronise extends AppCompatActivity implements View.OnClickListener {
    String companyId;
    LinearLayout mainLayout;
    TextView titleText;
    TextView logText;
    Button syncButton;
    TextView statusText;
    Button backButton;
    Button retryButton;
    ProgressBar progressBar2;
    /**
     * Start at "0" or "" and are overwritten from the job row; uploadJobs never resets them, so
     * after an earlier call they hold that job's values.
     */
    String jobNumber = "0";
    String jobCompanyId = "0";
    String sqlFunction = "";
    /**
     * "0" when jobExists rejects the job number, "1" when it accepts it, and "2" for a row flagged
     * as new; the value picks the parameter layout and whether queries use the 'N'-prefixed eid.
     */
    String actionType = "1";
    String userId = "0";
    String partsParams = "";
    String mileageParams = "";
    String jobEid = "";
    String sigId = "";
    String newJobFlag = "";
    /**
     * "N" for a row whose column 30 is "N", otherwise "O"; it later selects the jobType sent to
     * the jobsheet-creation request.
     */
    String isNewJob;
    String baseUrl;
    Integer jobNumberValue;
    Integer partsCount;
    Integer mileageCount;
    /**
     * Compared with "yes" straight after the risk checksum is started; if it is null there, the
     * NullPointerException falls into the catch block of uploadJobs.
     */
    String riskCheckResult;
    String partsResult;
    String mileageResult;
    String imagesResult;
    String signaturesResult;
    String jobsheetResult;
    JobsheetDatabase database;
    Integer uploadedCount;
    Integer jobsToUpload;
    Integer failedCount;
    Integer totalSteps;
    Integer currentStep;
    String lastResponse;
    List<String> stepNames;
    /**
     * Holds "S" or "F" codes at fixed positions: uploadJobs writes indices 0, 1, 2, 3, 4, 5, 6, 8
     * and 9, so the list must already have at least ten entries or set throws.
     */
    List<String> stepResults;
    List<String> stepMessages;
    Integer riskSigsSent;
    Integer partsBatches;
    Integer partsTotal;
    Integer mileageBatches;
    Integer mileageTotal;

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
            failedCount = 0;
            partsResult = "";
            mileageResult = "";
            imagesResult = "";
            signaturesResult = "";
            imagesResult = "";
            jobsheetResult = "";
            uploadedCount = 0;
            Log.i("alex note", "0 start");
            // The limit of 0,1 returns at most one row, so the do-while below runs at most once
            // per call.
            Cursor cursor = database.query("Select j.* from jobs j, jobsheet_components js where js.type=7 and js.jobid  = j.eid AND js.exported != 'Y'  limit 0,1");
            // Always 0 or 1 because of the row limit.
            jobsToUpload = cursor.getCount();
            logText.setText(logText.getText() + "\n Upload Started ");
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
                        stepResults.set(5, "F");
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
                        stepResults.set(0, "F");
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
                            ? Integer.valueOf(database.queryInt("select count(*) from parts where eid = 'N" + jobEid
                            + "' and exported != 'Y'"))
                            : Integer.valueOf(database.queryInt("select count(*) from parts where eid = '" + jobEid
                            + "' and exported != 'Y'"));
                    // Rounds up to whole batches of five: 12 parts give 12 % 5 = 2, so 12 / 5 + 1
                    // = 3 batches, while 10 parts give exactly 2.
                    partsBatches = partsCount.intValue() % 5 == 0 ? Integer.valueOf(partsCount.intValue() / 5)
                            : Integer.valueOf(partsCount.intValue() / 5 + 1);
                    partsTotal = partsCount;
                    trace = addTrace(130, trace, "parts=" + partsCount);
                    if (partsCount.intValue() > 0) {
                        do {
                            // The upload branch never changes partsCount in this method, so the
                            // loop ends only through the else branch, which sets partsCount to 0.
                            if ((partsParams = buildPartsParams(jobEid)) != "?data=") {
                                trace = addTrace(140, trace, "parts param=" + partsParams);
                                if (!checkInternet(0)) {
                                    markRecordsNotExported(isNewJob, jobEid);
                                    trace = addTrace(9001, trace, "");
                                    appendLog(jobEid, "I", "lost internet connection");
                                    refreshProgress();
                                    showUploadFailed();
                                    stepResults.set(3, "F");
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
                        progressBar2.setProgress(progressBar2.getProgress() + 1);
                        stepResults.set(3, "S");
                    }

                    // New jobs count mileage under the 'N'-prefixed eid; for existing jobs the
                    // progress bar also advances one step here.
                    if (actionType.equals("2")) {
                        mileageCount = database.queryInt("select count(*) from mileage where eid = 'N" + jobEid
                                + "' and exported != 'Y'");
                    } else {
                        mileageCount = database.queryInt("select count(*) from mileage where eid = '" + jobEid
                                + "' and exported != 'Y'");
                        progressBar2.setProgress(progressBar2.getProgress() + 1);
                    }
                    // Always adds one batch: 7 mileage rows give 7 / 5 + 1 = 2.
                    mileageBatches = mileageCount.intValue() / 5 + 1;
                    mileageTotal = mileageCount;
                    trace = addTrace(190, trace, "mileage=" + mileageCount);
                    if (mileageCount.intValue() > 0) {
                        do {
                            // Same loop exit as for parts: only the else branch sets mileageCount
                            // to 0, and a lost connection here records no step result.
                            if ((mileageParams = buildMileageParams(jobEid)) != "?data=") {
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
                        progressBar2.setProgress(progressBar2.getProgress() + 1);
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
                        stepResults.set(8, "S");
                        stepResults.set(1, "S");
                        stepResults.set(2, "S");
                        stepResults.set(6, "S");
                        stepResults.set(4, "S");
                        riskSigsSent = 1;
                    } else {
                        stepResults.set(8, "F");
                        stepResults.set(1, "F");
                        stepResults.set(2, "F");
                        stepResults.set(6, "F");
                        stepResults.set(4, "F");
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
                        stepResults.set(9, "F");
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
}
