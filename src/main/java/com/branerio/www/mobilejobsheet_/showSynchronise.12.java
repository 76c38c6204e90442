package com.branerio.www.mobilejobsheet_;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import app.db.JobsheetDatabase;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class showSynchronise
        extends AppCompatActivity
        implements View.OnClickListener {

    TextView statusText2,statusText3;
    ProgressBar progressBar2;
    String actionType = "1";
    String jobEid = "";

    Integer currentStep;

    String lastRecord;
    String lastError;
    String notesResult;
    String companyCode;
    String lastResult;
    String lastSignature;

    JobsheetDatabase database;

    Integer pendingCount2;
    Integer downloadedCount, completedCount;
    Integer emailedCount;

    List<String> stepStatus;
    List<String> jobIds;
    Integer syncStep;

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

            pendingCount2=pendingCount2+1;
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

                if (pendingCount2==1) {
                    appendLog(jobId, "j1", "ok");
                } else if (pendingCount2==2) {
                    appendLog(jobId, "j2", "ok");
                    if (emailedCount > 0) {
                        statusText2.setText(statusText2.getText() + " - Finished & Emailed");
                    } else {
                        statusText2.setText(statusText2.getText() + " - Changes Uploaded");
                    }
                    emailedCount = 0;
                }
                Log.i("dev note","5 or 18 sync: job1 or 2 async end");
            } catch (JSONException e) {
                if (pendingCount2==1) {
                    appendLog(jobId, "j1", "error");
                } else if (pendingCount2==2) {
                    appendLog(jobId, "j2", "error");
                }
                e.printStackTrace();
            } finally {

                if (pendingCount2==1) {
                    statusText2.setText(statusText2.getText() + ".");
                    statusText2.setText(statusText2.getText() + "\nJob No: "+jobId);

                    stepStatus.set(0,"S");

                } else if (pendingCount2==2) {
                    completedCount=completedCount+1;
                    Calendar cal = Calendar.getInstance();
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    int min = cal.get(Calendar.MINUTE);
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    int month =cal.get(Calendar.MONTH);
                    Integer year = new Integer(0);
                    year = cal.get(Calendar.YEAR);

                    stepStatus.set(9, "S");

                    if (Objects.equals(downloadedCount, completedCount)) {
                        String insertSql = "insert into sync_history(date,jobs,parts,signature,notes,timesheet,mileage) values ('" +
                                new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime()) + "','" +
                                lastResult + "','" +
                                lastRecord + "','" +
                                lastSignature + "','" +
                                notesResult + "','" +
                                companyCode + "','" +
                                lastError + "')";
                        database.execSql(insertSql);

                        statusText2.setText(statusText2.getText() + "\n\n ALL JOBS UPLOADED....");
                    }
                    pendingCount2=0;
                }
                progressBar2.setProgress(progressBar2.getProgress()+1);
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

}
