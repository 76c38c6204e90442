package com.branerio.www.mobilejobsheet_;

import android.app.ProgressDialog;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import app.db.HttpFileUpload;
import app.db.JobsheetDatabase;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public class showSynchronise extends AppCompatActivity implements View.OnClickListener {

    //database
    JobsheetDatabase database;

    Calendar calendar = Calendar.getInstance();
    Handler handler;
    String statusCode = "0";
    TextView statusText2;
    ProgressBar progressBar2;
    String backupFileName = "";
    String backupPath;
    String companyId;
    String userId = "0";
    String lastJobId;
    String jobEid = "";
    String checkPassed;
    String expiry;
    Integer pendingCount;
    String isNewJob;
    String currentJobNo;
    Integer jobCount;
    String baseUrl;
    Integer checkCount;
    int imageCounter;
    int elapsedSeconds;
    String actionType = "1";
    Integer imagesToValidate;

    private ProgressDialog progressDialog;

    LinearLayout bodyLayout;
    LinearLayout actionsPanel;
    Button uploadButton;

    Integer syncMode;
    Integer nextJobPending;
    Integer syncStep;

    private Runnable pollRunnable;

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
                        result = handleUploadOk(smallEid, type, newSigId, largeEid);
                    } else if (error.equals("OK") && stay.equals("YES")) {
                        result = handleUploadOkStay(smallEid, type, newSigId, largeEid);
                    } else if (error.equals("NO JOBS")) {
                        result = handleNoJobs(smallEid);
                    } else if (error.equals("NO DATABASE")) {
                        result = handleNoDatabase(smallEid);
                    } else if (error.equals("CANNOT OPEN DB")) {
                        result = handleCannotOpenDb(smallEid);
                    } else if (error.equals("ERROR") && stay.equals("NO")) {
                        result = handleUploadError(smallEid, type, newSigId, largeEid);
                    } else if (error.equals("ERROR") && stay.equals("YES")) {
                        result = handleUploadErrorStay(smallEid, type, newSigId, largeEid);
                    } else {
                        result = handleUnknownResponse(smallEid);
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
                uploadTable("jobs");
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
                JSONArray mymilages = new JSONArray(myJson);

                lastJobId = mymilages.getJSONObject(0).getString("id");
                mymilages.getJSONObject(0).getString("error");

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
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {

            String parent = new File(result).getAbsoluteFile().getParent();
            if (new File(parent).listFiles().length < 1) {
                progressBar2.setProgress(progressBar2.getProgress() + 1);
                statusText2.setText(statusText2.getText() + ".");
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
}
