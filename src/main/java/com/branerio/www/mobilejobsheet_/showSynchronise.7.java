/*
 * Runs a job-sync screen: the show* methods switch panel visibility and status text for each
 * phase, and two helpers update the local JobsheetDatabase once the server accepts a job. Three
 * AsyncTask classes do network work off the UI thread and report back on it. One is a speed test
 * that ends by setting syncMode to 4, posting pollRunnable and calling checkJobsToUpload. One is a
 * checksum reader that marks entries of stepStatus "S" or "F", and one is a risk-signature
 * uploader. All of them share state through the activity's fields, so stepStatus must hold at
 * least ten entries before any of them write to it.
 */
package com.branerio.www.mobilejobsheet_;

import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import app.db.JobsheetDatabase;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class showSynchronise extends AppCompatActivity implements View.OnClickListener {

    /**
     * Posts pollRunnable; the speed-test task schedules it with a 1 ms delay once it finishes,
     * whether or not the test succeeded.
     */
    Handler handler;
    private Runnable pollRunnable;
    LinearLayout statusContainer, downloadLayout, infoLayout, allDoneLayout, footerLayout, buttonLayout, bodyLayout;
    TextView statusText;
    LinearLayout checksPanel,actionsPanel;
    TextView  statusText2,detailText,statusText3;
    Button checkInternetButton,uploadButton,downloadButton,retryButton;
    /**
     * Boxed counters shared between the tasks and the show* methods; a comparison such as
     * downloadCount > 0 unboxes them, so each must be assigned before it is read or a
     * NullPointerException is thrown.
     */
    Integer jobsCount,checksReset,jobOffset,pendingCount,recreateCount,errorCount,imagesToValidate;
    Integer checksumCount,imagesEndCount,failedCount,pendingCount2,emailedCount,downloadCount,downloadCount2,exportedCount;
    Integer completedCount,syncStep,syncMode,resultCode;
    /**
     * connectionState ends up as "OK", "SL" or "VS" from the speed test's elapsed time; jobEid is
     * the key RiskSignatureUploadTask uses to look up a job.
     */
    String lastJobsMessage,jobEid = "", currentUrl = "", backupFileName = "", lastError2 = "",connectionState;
    /**
     * While true, JobDownloadTask2 keeps retrying its request; when false at the start, the task
     * makes no request at all and reports failure.
     */
    private boolean checkingInternet;
    /**
     * connectionSpeed holds the measured kb/sec rounded to two decimals; serverVersion is compared
     * with the app's own version in showReadyState and must be non-null there.
     */
    Double connectionSpeed,serverVersion;
    /**
     * Indexed 0 to 9, one slot per sync check, each holding "S" or "F".
     */
    List<String> stepStatus;
    /**
     * Prefix for the risk-signature upload endpoint built in RiskSignatureUploadTask.
     */
    String baseUrl;
    JobsheetDatabase database;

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
        retryButton.setVisibility(View.VISIBLE);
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
            Double double1 = Double.valueOf(Double.parseDouble(thisVersion));
            if (double1 < serverVersion) {
                checkInternetButton.setVisibility(View.VISIBLE);
                checkInternetButton.setText("V" + formatted + " UPDATE AVAILABLE");
                checkInternetButton.setBackgroundColor(ContextCompat.getColor(this, R.color.gridAltColour));
                SharedPreferences.Editor editor2 = getSharedPreferences("mypref", MODE_PRIVATE).edit();
                editor2.putString("serverversion", thisVersion);
                editor2.commit();
                errorCount = 1;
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
        retryButton.setVisibility(View.GONE);
        detailText.setText("Download Jobs from Manager");
        statusText2.setText("Upload Jobs to Manager");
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
        retryButton.setVisibility(View.VISIBLE);
        x().v();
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
        retryButton.setVisibility(View.VISIBLE);
        x().v();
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
        statusText2.setText("Job Upload Status");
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
    private class JobDownloadTask2 extends AsyncTask<String, Void, String> {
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
        protected void onPostExecute(String statusCode) {
            long elapsedMillis ;
            String ProgressMessage ="MODE="+ syncMode + ": Downloading speed file postexecute....";
            logHistory(ProgressMessage, "CHKING INTERNET 5");
            if (statusCode != null) {
                elapsedMillis = (endTime - startTime);
                // Integer division truncates to whole KB. For example, 204800 bytes gives 200 KB;
                // over 800 ms that is 200 / 0.8 = 250 kb/sec, and state "OK". A time of 1500 ms
                // gives "SL", and 2500 ms gives "VS".
                double dataSize = (long) (Integer.parseInt(statusCode) / 1024);
                double bps = (dataSize / (elapsedMillis / 1000.D));

                Log.d("error3", "onPostExecute: " + new DecimalFormat("##.##").format(bps) + "kb/second");
                // The value is parsed back from the formatted text, so it keeps at most two
                // decimals.
                connectionSpeed = Double.valueOf(new DecimalFormat("##.##").format(bps));
                lastJobsMessage = new DecimalFormat("##.##").format(bps) + "kb/sec, time (" + elapsedMillis + ")";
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

                ProgressMessage = "MODE=" + syncMode + ": " + "MODE=" + syncMode + ": " + "D/L SPEED TEST =" + lastJobsMessage + " QUALITY = " + connectionState;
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
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            return downloadText(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            try {

                // Only the first object of the array is read, and it must contain a "jobno" key;
                // otherwise a JSONException is thrown before any step is touched.
                JSONArray colour = null;
                try {
                    colour = new JSONArray(result);
                    String resultReturnItem,resultReturnValue;
                    colour.getJSONObject(0).getString("jobno");
                    resultReturnItem = colour.getJSONObject(0).getString("returnitem");
                    resultReturnValue = colour.getJSONObject(0).getString("returnvalue");
                    int TheResultE=0, TheResultS = 0, TheResultR=0,TheResultRS=0,result3=0;
                    // images_end is compared against the baseline stored by an earlier
                    // images_start reply. For example, start 10 and end 15 give 15 - 10 = 5, which
                    // marks step 5 "S" only if checksumCount is 5. If no images_start reply came
                    // first, failedCount is null and unboxing it throws.
                    if (resultReturnItem.equals("images_end")) {
                        TheResultE = Integer.parseInt(resultReturnValue);
                        imagesEndCount=TheResultE;
                        TheResultE = TheResultE - failedCount;
                        if (checksumCount != null && checksumCount == TheResultE) {
                            stepStatus.set(5, "S");
                            Log.d("cheksum images after", imagesEndCount.toString());
                            Log.i("sam note","xx sync: check images1 async end... qtyToValidateImages51 = " + imagesToValidate);
                        } else {
                            stepStatus.set(5, "F");
                        }
                        Log.d("cheksum img TheResultE", TheResultE + "");
                        Log.d("cheksum img 5", checksumCount.toString());
                        Log.i("sam note", "xx sync: check images2 async end... qtyToValidateImages51 = " + imagesToValidate);
                    }
                    if (resultReturnItem.equals("images_start")) {
                        TheResultS = Integer.parseInt(resultReturnValue);
                        failedCount=TheResultS;
                        Log.d("cheksum images before", failedCount.toString());
                        Log.i("sam note","xx sync: check images3 async end... qtyToValidateImages51 = " + imagesToValidate);
                    }
                    // The value is compared with exportedCount by Integer.equals, that is by
                    // value. Step 7 needs both a match and checksReset equal to 1.
                    if (resultReturnItem.equals("risk_end")) {
                        TheResultR = Integer.parseInt(resultReturnValue);
                        downloadCount2=TheResultR;
                        if (downloadCount2.equals(exportedCount)) {
                            jobsCount = 1;
                            Log.d("cheksum Risk after", downloadCount2.toString());
                            Log.i("sam note","xx sync: check riskimages async end");
                        } else {
                            jobsCount = 0;
                        }
                        Log.d("cheksum img TheResultR", downloadCount2.toString());
                        Log.d("cheksum sig7a", exportedCount.toString());
                        Log.i("sam note","xx sync: check riskQs async end");
                        if (checksReset==1 && jobsCount==1) {
                            stepStatus.set(7, "S");
                        } else {
                            stepStatus.set(7, "F");
                        }
                    }
                    // The risk_start value is stored in recreateCount and logged but is not used
                    // to grade any step.
                    if (resultReturnItem.equals("risk_start")) {
                        TheResultRS = Integer.parseInt(resultReturnValue);
                        recreateCount=TheResultRS;
                        Log.d("cheksum Risk before", recreateCount.toString());
                    }
                    // The server reports the job check as a number; only 1 marks step 9 "S".
                    if (resultReturnItem.equals("job_end")) {
                        result3 = Integer.parseInt(resultReturnValue);
                        if (result3==1) {
                            stepStatus.set(9, "S");
                        } else {
                            stepStatus.set(9, "F");
                        }
                        Log.d("cheksum job ", resultReturnValue);
                        Log.i("sam note","xx sync: check jobEnd async end");
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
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
            // Runs after a null (failed) result as well as after success, so step 7 is marked "S"
            // whenever checksReset is 1.
            jobsCount = 1;
            if (checksReset == 1 && jobsCount == 1) {
                stepStatus.set(7, "S");
                Log.i("sam note", "7 sync: Nrisksig async end");
            }


        }


    }

}
