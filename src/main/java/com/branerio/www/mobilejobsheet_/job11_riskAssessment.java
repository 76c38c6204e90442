/*
 * Runs a screen for one job, named by the "jobno" intent extra, that builds question views for the
 * group chosen in a spinner and stores each answer in ref_answers. It records signatures as
 * stamped JPEG files under the job's folder, plus a base64 row in risk_signatures. Answers are
 * saved on pause, on stop, on a group change and before leaving, and the views are rebuilt on
 * resume. The upload button runs a chain: save answers, request server ids, send each signature
 * file, then send answers in batches of five. The reply to the last batch triggers a single
 * create-risk request, coordinated through pendingAnswers, uploadCycles and pdfCreated.
 */
package com.branerio.www.mobilejobsheet_;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.db.JobsheetDatabase;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.github.gcacace.signaturepad.views.SignaturePad;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The activity is its own listener for spinner selection, for clicks on the dynamically built
 * radio buttons and signature buttons, and for focus changes on free-text answers. The click and
 * focus paths set answersChanged, which gates saveAnswers.
 */
public class job11_riskAssessment extends AppCompatActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener, View.OnFocusChangeListener{

    Spinner groupSpinner;
    String selectedGroup;
    private SignaturePad signaturePad;
    private Button clearButton;
    private Button saveButton;
    EditText signatureName;
    /**
     * Holds the last JPEG encoded by writeSignature as base64; that same text is inserted into
     * risk_signatures.
     */
    String signatureBase64;

    TextView jobNoView;
    String jobNo;
    LinearLayout questionLayout, signaturePadLayout, existingSignaturesLayout;
    /**
     * Online group id of the spinner's current group, set in onItemSelected by a name lookup.
     * loadQuestions uses it to pick the questions and saveAnswers uses it as part of each answer's
     * key.
     */
    Integer groupId;
    /**
     * Parallel to mandatoryFlags: loadQuestions fills both at the same indexes, so getMandatoryFor
     * can read a question's flag from the index of its ref id.
     */
    List<String> refIds = new ArrayList<>();
    List<String> mandatoryFlags = new ArrayList<>();
    /**
     * Built at field initialisation with this activity as its context, so it exists before
     * onCreate runs.
     */
    JobsheetDatabase db  = new JobsheetDatabase(this);
    {
        new app.db.AppActivityHelper(this);
    }
    /**
     * Set to 0 while loadGroups runs and to 1 once it succeeds; saveAnswers reads the question
     * views only when it is 1.
     */
    Integer questionsLoaded =0;
    /**
     * The three folder paths are filled in onCreate from external storage and the job number;
     * refreshSignatures creates any of them that are missing.
     */
    String baseFolder="";
    String jobFolder="";
    String sigFolder="";
    /**
     * Paths of the listed signature files in the order their rows were drawn, so delete button id
     * x+1000 maps back to index x.
     */
    List<String> signaturePaths = new ArrayList<String>();
    String companyId = "";
    String userId = "";
    String hostUrl = "";
    String companyName = "";
    String userIdValue="";
    /**
     * Written as the first "~"-separated field of every answer record built in buildRefParams.
     */
    String syncVersion="1";
    /**
     * Answers still to be batched: uploadRefAnswers sets it from a count and buildRefParams lowers
     * it by one per row it adds.
     */
    Integer pendingAnswers=0;
    String refParams  ="";
    String log="";
    /**
     * Holds the job's server_jobtable_id as read in uploadRefAnswers; "N" switches buildRefParams
     * and createPdf to the ids stored in the type '9' and '10' component rows.
     */
    String serverJobTableId ="";
    /**
     * Number of answer batches whose upload tasks have not yet reached their background step; each
     * RefAnswersUploadTask lowers it, and its reply handler calls createPdf when it reaches zero.
     */
    Integer uploadCycles=0;
    Integer totalAnswers=0;
    /**
     * 0 or 1 guard that lets createPdf send its request once per upload; onbtnUploadRisk resets it
     * to 0.
     */
    Integer pdfCreated=0;
    /**
     * "Y" once a radio click or focus change happens; saveAnswers does nothing while it is "N".
     */
    String answersChanged ="N";
    /**
     * Read from the latest config_parameters row. "T" makes the upload button hand off to the
     * documents screen and makes onCreate skip fetchServerIds.
     */
    String showMileage ="N";

    /**
     * Performs a plain GET through openConnection and reads the whole body. Any exception is
     * logged and "" is returned, which new JSONArray("") rejects with JSONException, so every
     * failed request ends in the calling task's catch block.
     */
    private static String fetchUrl(String uri) {
        String jsonResponse ="";
        try{
            URL url = new URL(uri);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(conn.getInputStream());
            jsonResponse = readStream(in);
        } catch (Exception e) {
            Log.d ("InputStream", e.getLocalizedMessage());
        }
        return jsonResponse;
    }

    /**
     * Fetches the create-risk URL off the UI thread, then on the UI thread writes a history entry
     * only when the reply parses as a JSON array.
     */
    private class RiskPdfTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... uri) {
            return fetchUrl(uri[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            JSONArray jsonarrayMain;
            try {
                // The parse serves only as a success check; the array's contents are not read.
                jsonarrayMain = new JSONArray(result);
                String message = "Risk Assessmant created/uploaded for eid = '"  + jobNo + "'";
                db.logHistory(message,"Risk assessment created" );
                Log.i("risk11 Upload", "4 upload: ASYNC end onPostExecute CREATED PDF");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the source=P reply from fetchServerIds. It stores the first object's sigid on the
     * job, points all of the job's component rows at neweid, and adds a type '9' row with neweid
     * and a type '10' row with servertableid; it starts no uploads.
     */
    private class ServerIdsTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... uri) {
            return fetchUrl(uri[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            JSONArray jsonarrayMain;
            try {
                jsonarrayMain = new JSONArray(result);
                // getJSONObject(0) and getString throw JSONException when the array is empty or a
                // key is missing, so no database write happens for such a reply.
                String mysigid  = jsonarrayMain.getJSONObject(0).getString("sigid");
                String myjobid  = jsonarrayMain.getJSONObject(0).getString("jobno");
                String neweid = jsonarrayMain.getJSONObject(0).getString("neweid");
                String servertableid = jsonarrayMain.getJSONObject(0).getString("servertableid");
                Log.d("sigid", servertableid);
                db.execSqlStatement("update jobs set sigid = " + DatabaseUtils.sqlEscapeString(mysigid) + " where eid = " + DatabaseUtils.sqlEscapeString(myjobid));
                // Runs before the two inserts below, so it rewrites only the component rows that
                // already existed; the new type '9' and '10' rows keep their own values.
                db.execSqlStatement("update jobsheet_components set tableid = " + DatabaseUtils.sqlEscapeString(neweid) + " where jobid = " + DatabaseUtils.sqlEscapeString(myjobid));
                db.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('9'," + DatabaseUtils.sqlEscapeString(neweid) + "," + DatabaseUtils.sqlEscapeString(myjobid) + ",'N')");
                db.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('10'," + DatabaseUtils.sqlEscapeString(servertableid) + "," + DatabaseUtils.sqlEscapeString(myjobid) + ",'N')");
                Log.i("dev note", "10 sync: START UPLOAD MOTHER FROM HttpAsyncTask_sig ASYNC NB: got serverid's.... myjobid=" + myjobid + " actualeid=" + neweid + " servertableid" + servertableid);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One instance is started per batch of up to five answers built by buildRefParams.
     */
    private class RefAnswersUploadTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            Log.d("risk11 Upload", "4 upload: async ref answers pre-execute= " + uploadCycles);
        }

        @Override
        protected String doInBackground(String... uri) {
            Log.d("risk11 Upload", "4 upload: ASYNC ref answers doInBackground= "  + uploadCycles);
            // Lowered in the background step, so the reply handler that runs when the counter is
            // zero or less starts createPdf. With 12 answers there are 3 batches, and once all
            // three background steps have run, the handler sees 0.
            uploadCycles = uploadCycles -1;
            return fetchUrl(uri[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            JSONArray jsonarrayMain;
            try {
                jsonarrayMain = new JSONArray(result);
                // The id is read only to prove the reply holds an object with an "id"; a missing
                // key throws and takes the catch branch.
                String mysigid  = jsonarrayMain.getJSONObject(0).getString("id");
                String message = "Ref Fields uploaded for eid = '"  + jobNo + "'";
                db.logHistory(message,"Upload Ref Fields" );
                if(uploadCycles > 0) {
                    Log.d("risk11 Upload", "4 upload: ASYNC ref answers postexecute (DO NOT START PDF) cycle= " + uploadCycles);
                }
                else{
                    Log.d("risk11 Upload", "4 upload: ASYNC ref answers postexecute (GO START PDF) cycle= " + uploadCycles);
                    // Any handler that sees the counter at zero or less calls this, and pdfCreated
                    // keeps it to one request.
                    createPdf(jobNo);
                }
            }
            catch (JSONException e) {
                // An empty reply from fetchUrl also lands here, and this batch then starts no
                // createPdf call.
                e.printStackTrace();
                // not taken: the answers go again with the next upload
                db.getWritableDatabase().execSQL("update ref_answers set exported = 'N' where jobid = ? and exported = 'N1'", new Object[]{jobNo});
            }
        }

    }

    /**
     * Uploads the one signature file whose path is uri[0], tagging it with the job's server table
     * id and sigid.
     */
    private class SignatureUploadTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() { }

        @Override
        protected String doInBackground(String... uri) {
            String path = uri[0];
            try {
                    String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
                    String originEID ="";
                    String myjobno ="";
                    String serverTableID = "";
                    String sigid = "";
                    // A server_jobtable_id of "N" marks a job without a server id; its eid then
                    // loses its first character, so "N57" becomes "57".
                    String serverJobId = db.queryString("select server_jobtable_id from jobs where eid = '" + jobNo + "'");
                    if (serverJobId.equals("N")) {
                        myjobno = jobNo.substring(1);
                        originEID = "N";
                    } else {
                        myjobno = jobNo;
                    }
                    if(originEID.equals("N")){
                        serverTableID = db.queryString("select tableid from jobsheet_components where type = '10' and jobid='" + jobNo + "'");
                        sigid = db.queryString("Select  sigid from jobs where eid  = '" + jobNo + "'");
                    }else{
                        serverTableID = db.queryString("select tableid from jobsheet_components where type = '10' and jobid='" + jobNo + "'");
                        sigid = db.queryString("Select  sigid from jobs where eid  = '" + jobNo + "'");
                    }
                    String MyPath = "";
                    MyPath = MyPath.replace(" ", "_");
                    FileInputStream signatureStream = new FileInputStream(path);
                    // Takes slash-separated segment 7 of the path, the eighth when the empty
                    // segment before a leading slash is counted, as the file name sent to the
                    // server.
                    String[] pathParts = path.split("/");
                    String myFilename=pathParts[7];
                    String description ="";
                    String myURL ="";
                    if(serverJobId.equals("N")){
                        // Joins sigid and file name with "*", so sigid "88" and file "4.jpg" give
                        // "88*4.jpg".
                        description = sigid + "*" + myFilename;
                        myURL =hostUrl + "/sync_risk_sig_android.aspx?Title="+serverTableID+"&Description="+description;
                    } else {
                        description = sigid + "*" + myFilename;
                        myURL =hostUrl + "/sync_risk_sig_android.aspx?Title="+serverTableID+"&Description="+description;
                    }
                    // The open file stream is handed to the uploader together with the URL and the
                    // same title and description used in its query string.
                    SignatureUploader uploader = new SignatureUploader(myURL, serverTableID, description, myFilename);
                    uploader.upload(signatureStream);
                    Log.d("url", "/sync_risk_sig_android.aspx?Title="+serverTableID+"&Description="+description);
                    Log.d("database comp", path);
                    Log.d("database database", description);

                    // Returns "0" after the upload call and null on any exception; onPostExecute
                    // only logs, so neither value changes what happens next.
                    return "0";
                } catch (Exception e) {
                    String error = e.toString();
                    return null;
                }
        }

        @Override
        protected void onPostExecute(String result) {

            Log.i("risk11 Upload", "3 upload: async end upload sig");
        }

    }

    /**
     * Handles the source=R replies started by uploadJobs. It makes the same database writes as
     * ServerIdsTask, then sends signatures and answers, but only when the reply is for this
     * screen's job.
     */
    private class SyncJobDataTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() { }

        @Override
        protected String doInBackground(String... uri) {
            return fetchUrl(uri[0]);
        }
        @Override
        protected void onPostExecute(String result) {
            JSONArray jsonarrayMain;
            try {
                jsonarrayMain = new JSONArray(result);
                String mysigid  = jsonarrayMain.getJSONObject(0).getString("sigid");
                String myjobid  = jsonarrayMain.getJSONObject(0).getString("jobno");
                String neweid = jsonarrayMain.getJSONObject(0).getString("neweid");
                String servertableid = jsonarrayMain.getJSONObject(0).getString("servertableid");
                Log.d("sigid", servertableid);
                db.execSqlStatement("update jobs set sigid = " + DatabaseUtils.sqlEscapeString(mysigid) + " where eid = " + DatabaseUtils.sqlEscapeString(myjobid));
                db.execSqlStatement("update jobsheet_components set tableid = " + DatabaseUtils.sqlEscapeString(neweid) + " where jobid = " + DatabaseUtils.sqlEscapeString(myjobid));
                db.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('9'," + DatabaseUtils.sqlEscapeString(neweid) + "," + DatabaseUtils.sqlEscapeString(myjobid) + ",'N')");
                db.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('10'," + DatabaseUtils.sqlEscapeString(servertableid) + "," + DatabaseUtils.sqlEscapeString(myjobid) + ",'N')");
                Log.i("risk11 Upload", "3&4z upload: async got jobdata: myjobid="+ myjobid + " actualeid="+neweid+" servertableid"+servertableid);
                // This is the deferred path: onbtnUploadRisk skips the direct upload for a job
                // that still lacks server ids, and the upload starts here once the ids are stored.
                // Replies for other jobs only store ids.
                if (myjobid.equals(jobNo)) {
                    Log.i("risk11 Upload", "3z upload: async begin upload sig");
                    uploadSignatures(jobNo, companyId);
                    Log.i("risk11 Upload", "3z upload: async end upload sig");
                    Log.i("risk11 Upload", "4z upload: async begin ref answers");
                    uploadRefAnswers(jobNo);
                    Log.i("risk11 Upload", "4z upload: async end ref answers");
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lines are appended without separators, so a body split as "[{" and "}]" comes back as
     * "[{}]". The stream is closed here, not by the caller.
     */
    private static String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        for (String line = r.readLine(); line != null; line =r.readLine()){
            sb.append(line);
        }
        is.close();
        return sb.toString();
    }

    /**
     * Stamps the signer name, job no and date onto a copy of the signature bitmap
     */
    private Bitmap stampBitmap(Bitmap signature) {
        // The copy has the signature's size and config, falling back to ARGB_8888 when getConfig
        // returns null. If createBitmap throws, null is returned; if a later step throws, the copy
        // comes back without the text.
        Bitmap result = null;
        try {
            Bitmap.Config config = signature.getConfig();
            if(config == null){
                config = Bitmap.Config.ARGB_8888;
            }

            result = Bitmap.createBitmap(signature.getWidth(), signature.getHeight(), config);
            Canvas stampedCanvas = new Canvas(result);
            stampedCanvas.drawBitmap(signature, 0f, 0f, null);

            Calendar now = Calendar.getInstance();
            // The pattern gives a two-digit day, abbreviated month name, four-digit year and
            // 24-hour time, formatted in the device's default locale.
            SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
            String stampDate = format.format(now.getTime());

            String text = signatureName.getText().toString() + " | (PREJOB: " + jobNo + ") | (" + stampDate + ")";

            if (text != null) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.BLACK);
                // Size 20 in pixels, black fill and anti-aliased, so the stamp scales with the
                // bitmap's pixel size rather than the screen density.
                paint.setTextSize(20);
                paint.setStyle(Paint.Style.FILL);

                Rect textBounds = new Rect();
                paint.getTextBounds(text, 0, text.length(), textBounds);
                // The text height is used as the baseline y, so the stamp starts at x 0 with its
                // top close to the image's top edge.
                stampedCanvas.drawText(text, 0f, textBounds.height(), paint);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Removes the file and then the risk_signatures row whose signame equals the file name without
     * ".jpg", matching the newId naming in saveSignature: ".../7.jpg" removes signame '7'. It then
     * re-adds the type '13' component if missing; errors are only logged.
     */
    private void deleteSignature(String delImage) {

        try {

            Log.i("dev note", delImage);
            String myname = new File(delImage).getName().replace(".jpg", "");
            new File(delImage).delete();
            listSignatureFiles(new File(sigFolder)).trim();
            String signoz = signatureName.getText().toString();
            String sql = "DELETE FROM risk_signatures WHERE signame = '"+myname+"'" ;
            db.execSqlStatement(sql);
            ensureRiskComponent();

        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

    /**
     * Removes every type '13' component row for the job; onbtnUploadRisk calls this after starting
     * the upload, and ensureRiskComponent recreates the row on the next save or click.
     */
    private void deleteRiskComponent(){
        String myjobno = jobNo;
        db.execSqlStatement("delete from jobsheet_components where type = '13' and jobid ='" + myjobno + "'");
    }

    /**
     * Starts a SyncJobDataTask for every job, not just this one, whose server_jobtable_id is 'N'
     * and sigid '0'. hostUrl is refreshed first so later steps use the latest company row. Returns
     * the count of unexported type '7' components read before the loop.
     */
    private Integer uploadJobs(){
        hostUrl = db.queryString("Select  host_url from company where id=(select max(id) from company)");
        Integer jobcount = Integer.valueOf(db.queryString("select count(id) from jobsheet_components where type = '7' and exported='N'"));
        String userid = db.queryString("Select userid from company where id=(select max(id) from company)");
        Cursor mycursor = db.query("Select eid,companyname,companyid,jobsheetid from jobs where server_jobtable_id = 'N' and sigid = '0'");
        try {
            if (mycursor.moveToFirst()) {
                do {
                    String eid = mycursor.getString(0);
                    String compname = mycursor.getString(1);
                    String companyid = mycursor.getString(2);
                    String jsheetid = mycursor.getString(3);

                    // Spaces become underscores because the values go into the query string
                    // unencoded, so "North Site" is sent as "North_Site".
                    String myCompName = compname.replace(" ", "_");
                    String myjobsheetid = jsheetid.replace(" ", "_");
                    String url = hostUrl +"/sync_download_sigid.aspx?" + "jobno=" + eid + "&compname=" + myCompName + "&compid=" + companyid + "&userid=" + userid + "&jobsheetid=" + myjobsheetid +"&source=R";
                    Log.i("risk11 Upload", "1b upload: async begin");
                    new SyncJobDataTask().execute(url);
                } while (mycursor.moveToNext());
            }
        } catch (Exception e) {
            // A failure while walking the cursor only shows a toast; tasks already started keep
            // running.
            Toast.makeText(getApplicationContext(), "Error getting job!", Toast.LENGTH_SHORT).show();
        }
        return jobcount;

    }

    /**
     * Same lookup as uploadJobs but limited to one eid and tagged source=P, with the reply handled
     * by ServerIdsTask, which stores ids without uploading. When the job already has ids the
     * cursor is empty and only a log line is written.
     */
    private void fetchServerIds(String jobno){
        String userid = db.queryString("Select userid from company where id=(select max(id) from company)");
        hostUrl = db.queryString("Select  host_url from company where id=(select max(id) from company)");
        Cursor mycursor = db.query("Select eid,companyname,companyid,jobsheetid from jobs where server_jobtable_id = 'N' and sigid = '0' AND eid = '" + jobno + "'");
        try {
            if (mycursor.moveToFirst()) {
                do {
                    String eid = mycursor.getString(0);
                    String companyname = mycursor.getString(1);
                    String companyid = mycursor.getString(2);
                    String jobsheetid = mycursor.getString(3);
                    String myCompName = companyname.replace(" ", "_");
                    String myjobsheetid = jobsheetid.replace(" ", "_");
                    Log.i("dev note", "10 sync: START get serverids (HttpAsyncTask_getSpecificJobServerIDs) FROM getServerIDsForThisJobOnly MAIN ");
                    String url = hostUrl +"/sync_download_sigid.aspx?" + "jobno=" + eid + "&compname=" + myCompName + "&compid=" + companyid + "&userid=" + userid + "&jobsheetid=" + myjobsheetid +"&source=P";
                    new ServerIdsTask().execute(url);
                } while (mycursor.moveToNext());
            } else {
                //do nothing empty cursor
                Log.i("dev note", "10 sync: getServerIDsForThisJobOnly DO Nothing ");

            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error getting job!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each answer is keyed by group, ref id and job. A new row gets yesno 'N', exported 'N' and
     * group type '1'; an existing row has only its description changed, so its exported flag keeps
     * whatever value it had.
     */
    private void saveRefAnswer(String groupId, String refid, String description, String jobid, String mandatory){
        String sql = "";
        String message="";
        String myQuery = "Select count(*) as iint from ref_answers r where  onlinegroupID = '"+groupId+"' and refid = '"+refid+"' AND JOBID = '"+jobid+"'";
        int icount = db.queryInt(myQuery);
        Object[] args;
        if (icount == 0) {
            sql = "insert into ref_answers (onlinegroupID, refid, description,jobid,mandatory,yesno,exported,questionGroupType) values (?,?,?,?,?,'N','N','1')";
            args = new Object[]{groupId, refid, description, jobid, mandatory};
            message ="Risk Answer INSERTED.... "+sql;
        }else {
            sql = "UPDATE ref_answers SET description = ? WHERE onlinegroupID = ? and refid = ? AND JOBID = ?";
            args = new Object[]{description, groupId, refid, jobid};
            message ="Risk Answer UPDATED.... "+sql;
        }
        // The history entry is written before the row, so it is recorded even if execSQL then
        // throws.
        db.logHistory(message + " " + description,"RISK ASSESSMENT" );
        db.getWritableDatabase().execSQL(sql, args);

    }

    /**
     * loadQuestions first pads both lists with refCount+1 placeholders and then appends the real
     * entries, and indexOf returns the first match. With 3 questions, placeholders fill indexes 0
     * to 3 and refs sit at 4, 5 and 6. An id not in the list gives -1, and get then throws.
     */
    private String getMandatoryFor(Integer myRef){
        Integer i = refIds.indexOf(myRef.toString());
        return mandatoryFlags.get(i);
    }

    /**
     * Resets exported to 'N' in six tables for one job. When orig is "N", the where clauses match
     * "N" followed by jobsheet, so jobsheet "42" targets rows for "N42". uploadRefAnswers calls
     * this when it is offline.
     */
    private void markNotExported(String orig, String jobsheet){
        if (orig.equals("N")) {
            String sql = "update jobsheet_components set exported = 'N' where jobid = 'N" + jobsheet + "'";
            db.execSqlStatement(sql);
            String sql1 = "update mileage set exported = 'N' where eid = 'N" + jobsheet + "'";
            db.execSqlStatement(sql1);
            String sql2 = "update parts set exported = 'N' where eid = 'N" + jobsheet + "'";
            db.execSqlStatement(sql2);
            String sql3 = "update notes set exported = 'N' where eid = 'N" + jobsheet + "'";
            db.execSqlStatement(sql3);
            String sql4 = "update ref_answers set exported = 'N' where jobid = 'N" + jobsheet + "'";
            db.execSqlStatement(sql4);
            String sql5 = "update timesheets set exported = 'N' where eid = 'N" + jobsheet + "'";
            db.execSqlStatement(sql5);

        } else {
            String sql = "update jobsheet_components set exported = 'N' where jobid = '" + jobsheet + "'";
            db.execSqlStatement(sql);
            String sql1 = "update mileage set exported = 'N' where eid = '" + jobsheet + "'";
            db.execSqlStatement(sql1);
            String sql2 = "update parts set exported = 'N' where eid = '" + jobsheet + "'";
            db.execSqlStatement(sql2);
            String sql3 = "update notes set exported = 'N' where eid = '" + jobsheet + "'";
            db.execSqlStatement(sql3);
            String sql4 = "update ref_answers set exported = 'N' where jobid = '" + jobsheet + "'";
            db.execSqlStatement(sql4);
            String sql5 = "update timesheets set exported = 'N' where eid = '" + jobsheet + "'";
            db.execSqlStatement(sql5);
        }
    }

    /**
     * Walks the direct children of questionLayout: each EditText and RadioGroup carries its
     * question's ref id as its view id, while labels and the signature button are skipped. A group
     * with no checked button stores nothing. Any exception stops the walk and is shown as a toast.
     */
    private void saveAnswers() {

        if (answersChanged.equals("Y") ) {
            try {
                ensureRiskComponent();  // we do a save so make sure we also have risk component

                if (questionsLoaded == 1) {

                    for (int i = 0, l = questionLayout.getChildCount(); i < l; i++) {

                        View v = questionLayout.getChildAt(i);

                        if (v instanceof EditText) {

                            Integer myid = v.getId();
                            String description = ((EditText) v).getText().toString();
                            String mydescription = AppUtils.sanitize(description);
                            int length = mydescription.length();
                            int stripped = 0;
                            // strip leading spaces
                            while (stripped < length && mydescription.charAt(0) == ' ') {
                                mydescription = mydescription.substring(1, mydescription.length());
                                stripped++;
                            }
                            String refid = myid.toString();
                            String isMandatory  = getMandatoryFor(myid) ;
                            saveRefAnswer(groupId.toString(), refid, mydescription, jobNo, isMandatory);

                        }
                        if (v instanceof RadioGroup) {
                            RadioGroup inner = (RadioGroup) v;
                            Integer myid2 = inner.getId();
                            Integer questionId = v.getId();

                            // -1 is View.NO_ID, the id of a view that never had one set.
                            if (questionId == -1) {
                                Toast.makeText(job11_riskAssessment.this, "?????", Toast.LENGTH_LONG).show();
                            }
                            else {
                                String isMandatory  = getMandatoryFor(questionId) ;
                                // Only the checked button's text is saved ("YES", "NO" or an
                                // option chunk), the same text loadQuestions compares against to
                                // re-check the button on reload.
                                for (int si = 0; si < inner.getChildCount(); si++) {
                                    View sv = inner.getChildAt(si);
                                    if (sv instanceof RadioButton) {
                                        sv.getId();
                                        String answerText = ((RadioButton) sv).getText().toString();
                                        if (((RadioButton) sv).isChecked()) {
                                            String refid = questionId.toString();
                                            saveRefAnswer(groupId.toString(), refid, answerText, jobNo, isMandatory);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                Log.d("risk11 Upload", "1 upload: sunR answers saved");
                // Called after every answer row has been written, so it sees this pass's values.
                db.syncRiskAssessment(jobNo);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(job11_riskAssessment.this, e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Appends one step to the trace, so appendLog(240, "", "x") returns " | 240] x".
     */
    private String appendLog(int step, String trace, String value){
         return trace + " | "  + step +"] "  + value ;
    }

    /**
     * The count check keeps it to at most one type '13' row, with tableid '0', per job, however
     * many saves and clicks call it.
     */
    private void ensureRiskComponent() {
        String myjobno = jobNo;
        Integer x = db.queryInt("select count(*) from jobsheet_components where type = '13' and jobid = '" + myjobno + "'");
        if (x == 0) {
            db.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('13','" + "0" + "','" + myjobno + "','N')");
        }
    }

    /**
     * The next id is max(id)+1 from risk_signatures; with max 6, the file is "7.jpg" and the row's
     * signame is "7". Only an IOException turns into false; other exceptions reach the caller.
     */
    public boolean saveSignature(Bitmap mBitmap){
        boolean success = true;
        try {
            String myname = signatureName.getText().toString();
            myname = myname.replace(" ", "_");
            Integer myid = db.queryInt("select max(id) from risk_signatures") + 1;
            String newId = Integer.toString(myid);
            File file = new File(sigFolder, newId + ".jpg");
            writeSignature(mBitmap, file, newId);
        }
        catch (IOException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }


    /**
     * Sends the create-risk request at most once per upload, guarded by pdfCreated.
     * serverJobTableId has already been set by uploadRefAnswers, which runs before any batch reply
     * can call this. A job without a server id sends its type '9' tableid as jobno; otherwise the
     * passed jobno is used.
     */
    public void createPdf (String jobno) {
        String companyid = db.queryString("Select companyid from company where id=(select max(id) from company)");
        String userid = db.queryString("Select userid from company where id=(select max(id) from company)");
        if (pdfCreated == 0) {
            Log.d("risk11 Upload", "4c upload: async begin create pdf");
            if (serverJobTableId.equals("N")) {
                String sigid = db.queryString("Select  sigid from jobs where eid  = '"+jobNo+"'");
                String tableid = db.queryString("Select  tableid from jobsheet_components where jobid  = '"+jobNo+"' and type = '9'");
                new RiskPdfTask().execute(hostUrl + "/sync_create_risk.aspx?jobno="+ tableid +"&userid="+userid+"&compid="+companyid+"&mysource=AN1&sigid="+sigid);
                pdfCreated = 1;
                Log.i("risk11 Upload", "sync_create_risk.aspx?jobno="+ tableid +"&userid="+userid+"&compid="+companyid+"&mysource=AN1&sigid="+sigid);
            } else {
                String sigid = db.queryString("Select  sigid from jobs where eid  = '"+jobNo+"'");
                new RiskPdfTask().execute(hostUrl + "/sync_create_risk.aspx?jobno="+ jobno +"&userid="+userid+"&compid="+companyid+"&mysource=AN1&sigid="+sigid);
                Log.i("risk11 Upload", "4 upload: /sync_create_risk");
                pdfCreated = 1;
            }
        }
        // Appended on every call, including calls the guard turned away.
        log = appendLog(285, log, "");
    }

    // Database call to populate the group spinner

    public void loadGroups() {
        // questionsLoaded stays 0 if the query fails. Setting the adapter and selection 0 makes
        // the spinner call onItemSelected after layout, which sets groupId and loads that group's
        // questions.
        try {
            questionsLoaded = 0;
            List<String> groups = db.queryList("Select onlineGroupID, groupname  from ref_groups where questiongrouptype >=1  order by onlineGroupid", "no");
            ArrayAdapter<String> myList = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, groups);
            groupSpinner.setAdapter(myList);
            groupSpinner.setSelection(0);
            groupSpinner.setOnItemSelectedListener(this);
            questionsLoaded = 1;
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the question views from scratch and fills them from ref_answers, so text typed but
     * not yet saved is replaced; this is why group changes and the add-signature click call
     * saveAnswers first.
     */
    public void loadQuestions() {
        LinearLayout.LayoutParams layoutParamsQuestion = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParamsQuestion.setMargins(10, 40, 10, 0); // (left, top, right, bottom)
        LinearLayout.LayoutParams layoutParamsSubmit = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParamsSubmit.setMargins(10, 0, 10, 20); // (left, top, right, bottom)

        // create an array to hold all our ref_ids for each question so we know what to use when radio answer selected
        refIds.clear();
        mandatoryFlags.clear();

        try {
            questionLayout.removeAllViews(); // removes all existing question views
            Cursor c = db.query("Select * from ref_field_names where onlineGroupID=" + groupId
                    + " AND  referencename != 'allowbypass' ORDER BY refid");

            Integer refCount = c.getCount();
            // The loop runs refCount+1 times because of "<=", so 3 questions add 4 placeholder
            // pairs before the real entries.
            for (int ir = 0; ir <= refCount; ir++) {
                    refIds.add("0");
                    mandatoryFlags.add("N");
            }

            Integer i =0;
            if (c.getCount()>0) {
                while ((c!=null) && (c.moveToNext())) {
                    i = i+1;
                    String qname = c.getString(c.getColumnIndex("referencename"));
                    // The pipe is escaped because split takes a regex; "Ground?|Firm|Soft" yields
                    // three chunks.
                    String[] chunks = qname.split("\\|");
                    Integer chunkCount = chunks.length;
                    String mandatory = c.getString(c.getColumnIndex("mandatory"));
                    Integer refId = c.getInt(c.getColumnIndex("refid"));
                    String yesno = c.getString(c.getColumnIndex("yesno"));

                    refIds.add(refId.toString());
                    mandatoryFlags.add(mandatory);
                    // The stored answer text, used below to pre-check the matching button or
                    // prefill the text field.
                    String query = "Select description from ref_answers where refid = " + refId + " AND onlineGroupid = " + groupId + " AND jobid = '" + jobNo + "'";
                    String mydescription = db.queryString(query);


                    TextView txtQuestion = new TextView(job11_riskAssessment.this);

                    if (mandatory.equals("Y")) {
                        txtQuestion.setBackgroundResource(R.color.activeButton);
                        txtQuestion.setTextColor(Color.parseColor("#FFFFFF"));
                        txtQuestion.setText(i.toString() +  ": " + qname + " (*M)");
                    } else {
                        txtQuestion.setBackgroundResource(R.color.gridAltColour);
                        txtQuestion.setTextColor(Color.parseColor("#000000"));
                        txtQuestion.setText(i.toString() +  ": " + qname);

                    }
                    txtQuestion.setLayoutParams(layoutParamsQuestion); // (left, top, right, bottom)
                    questionLayout.addView(txtQuestion);

                    if (yesno.equals("Y")) {
                        // With more than one chunk, chunk 0 replaces the numbered label, dropping
                        // the number and "(*M)", and every later chunk becomes an option.
                        // "Ground?|Firm|Soft" gives the label "Ground?" and the buttons "Firm" and
                        // "Soft".
                        if (chunkCount > 1) {
                            // This is a question with a radio button list of answers

                            // buttons to be created dynamically.
                            RadioButton[] rb = new RadioButton[chunkCount];
                            RadioGroup rg = new RadioGroup(job11_riskAssessment.this); //create the RadioGroup

                            // The group takes refId as its id so saveAnswers can save the checked
                            // option under that ref.
                            rg.setId(refId);
                            rg.setOrientation(RadioGroup.VERTICAL);
                            for (int n =0; n < chunkCount; n++) {
                                if (n==0) {
                                    txtQuestion.setText(chunks[n]);
                                } else {
                                    rb[n] = new RadioButton(job11_riskAssessment.this);
                                    rb[n].setText(chunks[n]);
                                    // Option n takes id refId+n+1, so with refId 30, "Firm" and
                                    // "Soft" get 32 and 33.
                                    rb[n].setId(refId + n + 1);
                                    rg.addView(rb[n]); //the RadioButtons are added to the radioGroup instead of the layout
                                    if (mydescription.equals(chunks[n])) {
                                        rb[n].setChecked(true);
                                    }
                                    rb[n].setOnClickListener(this);
                                }
                            }
                            questionLayout.addView(rg);//you add the whole RadioGroup to the layout
                        } else {
                            // This is a simple yes/no question
                            RadioButton[] rb = new RadioButton[2];
                            RadioGroup rg = new RadioGroup(job11_riskAssessment.this); //create the RadioGroup

                            rg.setId(refId);
                            rg.setOrientation(RadioGroup.HORIZONTAL);
                            // Without option chunks the question gets a horizontal YES/NO pair.
                            // The second setId call wins, so the ids are refId+1 and refId+2.
                            for (int n =0; n < 2; n++) {
                                rb[n] = new RadioButton(job11_riskAssessment.this);
                                rb[n].setId(refId + n);
                                rb[n].setId(refId + n + 1);

                                rg.addView(rb[n]); //the RadioButtons are added to the radioGroup instead of the layout

                                if (n == 0) {
                                    rb[n].setText("YES");
                                    if (mydescription.equals("YES")) {
                                        rb[n].setChecked(true);
                                    }
                                } else {
                                    rb[n].setText("NO");
                                    if (mydescription.equals("NO")) {
                                        rb[n].setChecked(true);
                                    }
                                }
                                rb[n].setOnClickListener(this);
                            }
                            questionLayout.addView(rg);//you add the whole RadioGroup to the layout
                        }
                    } else {
                        // Free-text answers take refId as their view id; the focus listener sets
                        // answersChanged whenever focus enters or leaves.
                        EditText etxtQuestion = new EditText(job11_riskAssessment.this);

                        etxtQuestion.setMinLines(1);
                        etxtQuestion.setMaxLines(3);
                        etxtQuestion.setHint(mandatory.equals("Y") ? "Enter Here....Mandatory Input" : "Enter Here....Optional Input");
                        etxtQuestion.setTextSize(15);
                        etxtQuestion.setId(refId);
                        etxtQuestion.setText(mydescription);
                        etxtQuestion.setOnFocusChangeListener(this);
                        questionLayout.addView(etxtQuestion);
                    }
                }
            }
            // End of Questions

            TextView txtQuestion = new TextView(job11_riskAssessment.this);
            txtQuestion.setTextColor(Color.parseColor("#000000"));
            txtQuestion.setText("=== End of Group Questions ===");
            txtQuestion.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorInstruction));
            txtQuestion.setTypeface(null, Typeface.BOLD);
            txtQuestion.setLayoutParams(layoutParamsSubmit); // (left, top, right, bottom)
            txtQuestion.setGravity(Gravity.CENTER);
            questionLayout.addView(txtQuestion);

            //Now add a button which will allow a user to add a new Signature
            Button btnSignature = new Button(job11_riskAssessment.this);
            btnSignature.setText(("ADD A NEW SIGNATURE)"));
            // Tag "501" is how onClick recognises this button.
            btnSignature.setTag("501");
            btnSignature.setWidth(android.R.attr.width);
            btnSignature.setOnClickListener(this);
            btnSignature.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.darkLightGrey));
            btnSignature.setLayoutParams(layoutParamsSubmit);
            btnSignature.setTextColor(Color.WHITE);
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(androidx.core.content.ContextCompat.getColor(this, R.color.darkLightGrey));
            shape.setCornerRadius(20);
            shape.setStroke(2, Color.BLACK);
            btnSignature.setBackground(shape);
            questionLayout.addView(btnSignature);

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the paths of the plain files in the folder joined by commas, in the order listFiles
     * gives, with subfolders skipped. It returns "" when the folder is missing or holds no files.
     */
    public String listSignatureFiles(File aDirectory) {
        String validPaths = "";
        if (aDirectory.exists()) {
            //create array to hold file names
            File[] filelist = aDirectory.listFiles();
            //comma separated list of file paths
            String paths = "";
            //loop through filelist and log the filenames
            for(int rec = 0; rec<filelist.length; rec++)
            {
                if (!filelist[rec].isDirectory()) {
                    Log.d ( "file", filelist[rec].toString());
                    if(paths != "")
                    {
                        paths = paths + "," + filelist[rec].getPath();
                    } else {
                        paths = filelist[rec].getPath();

                    }

                }
            }
            validPaths = paths;
        }
        return validPaths;
    }

    /**
     * True only when an active network exists and reports connected; the upload steps use it to
     * decide between sending and resetting flags.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;

    }

    /**
     * Rebuilds the list of existing signatures from the files on disk, one row per file, each with
     * the image and a delete button.
     */
    public void refreshSignatures() {
        LinearLayout.LayoutParams layoutParamsSubmit = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParamsSubmit.setMargins(10, 0, 10, 20); // (left, top, right, bottom)
        LinearLayout.LayoutParams layoutParamsTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParamsTitle.setMargins(0, 20, 0, 5); // (left, top, right, bottom)

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getRealSize is used when present, and the NoSuchMethodError catch falls back to getSize
        // on platforms without it.
        try {display.getRealSize(size);} catch (NoSuchMethodError err) { display.getSize(size); }
        int screenwidth = size.x;

        signatureName.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorAccent));
        // The three branches make sure the signature folder exists before it is listed, creating
        // whichever parent folders are missing.
        if (!new File(baseFolder).exists()) {
            new File(baseFolder).mkdirs();
            new File(jobFolder).mkdirs();
            File file = new File(sigFolder);
            file.mkdirs();
        }
        else if (!new File(jobFolder).exists()) {
            new File(jobFolder).mkdirs();
            if (!new File(sigFolder).exists()) {
                File file = new File(sigFolder);
                file.mkdirs();
            }
        } else {
            if (!new File(sigFolder).exists()) {
                File file = new File(sigFolder);
                file.mkdirs();
            }
        }

        String paths = listSignatureFiles(new File(sigFolder)).trim();
        int size1 = 0;
        if(paths != "") {
            String[] pathsarray = paths.split(",");
            size1 = pathsarray.length;
        }
        existingSignaturesLayout.removeAllViews();
        existingSignaturesLayout.setPadding(10,0,10,0);
        // Cleared and refilled in the same order as the rows, so button ids stay aligned with the
        // list's indexes.
        signaturePaths.clear();

        TextView txtTitle = new TextView(job11_riskAssessment.this);
        txtTitle.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.white));
        txtTitle.setText("The Following have already signed:");
        txtTitle.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.activeButton));
        txtTitle.setLayoutParams(layoutParamsTitle); // (left, top, right, bottom)
        txtTitle.setGravity(Gravity.CENTER);
        existingSignaturesLayout.addView(txtTitle);

        if(paths != "") {
            String[] pathsarray = paths.split(",");
            for (int x=0; x< pathsarray.length; x++) {
                signaturePaths.add(pathsarray[x]);
                int size3 = pathsarray.length;

                LinearLayout sigRow = new LinearLayout(job11_riskAssessment.this);
                LinearLayout.LayoutParams sigRowparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                sigRow.setLayoutParams(sigRowparam);
                sigRow.setOrientation(LinearLayout.HORIZONTAL);
                sigRow.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorLightGrey));
                sigRow.setId(x);
                sigRow.setGravity(Gravity.TOP);
                sigRow.setPadding(10,10, 10,10);

                LinearLayout sigCell1 = new LinearLayout(job11_riskAssessment.this);
                // Integer division runs first: a 1080 px width gives 360*2 = 720 px for the image
                // cell.
                LinearLayout.LayoutParams sigCell1param = new LinearLayout.LayoutParams(screenwidth/3*2, LinearLayout.LayoutParams.WRAP_CONTENT);
                sigCell1.setLayoutParams(sigCell1param);
                sigCell1.setOrientation(LinearLayout.HORIZONTAL);
                sigCell1.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorLightGrey));
                sigCell1.setGravity(Gravity.TOP);

                LinearLayout sigCell2 = new LinearLayout(job11_riskAssessment.this);
                LinearLayout.LayoutParams sigCell2param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                sigCell2.setLayoutParams(sigCell2param);
                sigCell2.setOrientation(LinearLayout.VERTICAL);
                sigCell2.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorLightGrey));
                sigCell2.setGravity(Gravity.TOP);
                sigCell2.setPadding(10,0, 10,0);

                LinearLayout sigCellEmpty = new LinearLayout(job11_riskAssessment.this);
                // 1080/3*3 gives 1080, but 1081 also gives 1080, because the remainder is dropped
                // before the multiply.
                LinearLayout.LayoutParams sigCellEmptyparam = new LinearLayout.LayoutParams(screenwidth/3*3, LinearLayout.LayoutParams.WRAP_CONTENT);
                sigCellEmpty.setLayoutParams(sigCellEmptyparam);
                sigCellEmpty.setOrientation(LinearLayout.HORIZONTAL);
                sigCellEmpty.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.white));
                sigCellEmpty.setPadding(0,0, 0,15);

                existingSignaturesLayout.addView(sigRow);
                sigRow.addView(sigCell1);
                sigRow.addView(sigCell2);
                existingSignaturesLayout.addView(sigCellEmpty);

                //check if signature exists
                ImageView imageView = new ImageView(job11_riskAssessment.this);
                File file = new File(pathsarray[x]);
                String imagePath = "file:///" + pathsarray[x];

                if (file.exists()) {
                    RequestCreator myPic = Picasso.with(this).load(imagePath);
                    myPic.resize(screenwidth/3*2, 300);
                    myPic.into(imageView);
                    // Id x+100 with tag "Image": clicks on it reach onClick, which treats it as
                    // neither the add button nor a delete button.
                    imageView.setId(x+100);
                    sigCell1.getHeight();
                    imageView.setTag("Image");
                    imageView.setOnClickListener(this);
                    sigCell1.addView(imageView);
                }

                Button button = new Button(this);
                button.setText("DELETE SIG");
                button.setTag("Del");
                // Id x+1000 is decoded in onClick as index x into signaturePaths.
                button.setId(x+1000);
                button.setOnClickListener(this);
                button.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.darkLightGrey));
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(androidx.core.content.ContextCompat.getColor(this, R.color.darkLightGrey));
                shape.setCornerRadius(20);
                shape.setStroke(2, Color.BLACK);
                button.setBackground(shape);
                sigCell2.addView(button);

            }
        }
    }

    /**
     * Builds one batch of at most five answers not already marked 'N1'. Each row is marked 'N1'
     * and pendingAnswers is lowered, so the next call picks up the following five. Records are
     * appended as "version~risk~encoded~id~id~company~user{". With no rows, the unchanged "?data="
     * literal is returned.
     */
    public String buildRefParams (String jobno)
    {
        String myjobid = jobno;
        String compid = db.queryString("Select companyid from company where id=(select max(id) from company)");
        String rParams = "?data=";
        try {
            Cursor answerCursor;
            if (serverJobTableId.equals("N")) {
                answerCursor = db.query("Select * from ref_answers  where jobid = '" +jobno + "' and exported != 'N1'  and QuestionGroupType >=1 limit 0,5");
                // For a job without a server id, the answers are sent against the type '9' tableid
                // instead of the local eid.
                myjobid = db.queryString("select tableid from jobsheet_components where type = '9' and jobid='" + jobno + "'");
            } else {
                answerCursor = db.query("Select * from ref_answers  where jobid = '" +jobno + "' and exported != 'N1' and QuestionGroupType >=1 limit 0,5");
                myjobid = jobno;
            }
            if (answerCursor.moveToFirst()) {
                do {
                    // Column 0 serves as the row id for the 'N1' update below; columns 1 to 3, 5
                    // and 6 are copied, with the resolved job id placed between the third and
                    // fifth.
                    Integer iRefId = answerCursor.getInt(0);
                    String refanswers = "";
                    refanswers += answerCursor.getString(1);
                    refanswers += "|";
                    refanswers += answerCursor.getString(2);
                    refanswers += "|";
                    refanswers += answerCursor.getString(3);
                    refanswers += "|";
                    refanswers += myjobid;
                    refanswers += "|";
                    refanswers += answerCursor.getString(5);
                    refanswers += "|";
                    refanswers += answerCursor.getString(6);
                    refanswers += "|";

                    Log.d("before", refanswers);
                    String encodedAnswers = AppUtils.toCharCodes(refanswers);
                    Log.d("after", encodedAnswers);
                    rParams += syncVersion;
                    rParams += "~";
                    rParams += "risk";
                    rParams += "~";
                    rParams += encodedAnswers;
                    rParams += "~";
                    if (serverJobTableId.equals("N")) {
                        rParams += db.queryString("select tableid from jobsheet_components where type = '9' and jobid='" + jobno + "'");
                        rParams += "~";
                        // A job without a server id sends its type '9' and type '10' tableids;
                        // otherwise it sends the job number and "1".
                        rParams += db.queryString("select tableid from jobsheet_components where type = '10' and jobid='" + jobno + "'");
                    } else {
                        rParams += myjobid;
                        rParams += "~";
                        rParams += "1";
                    }
                    rParams += "~";
                    rParams += compid;
                    rParams += "~";
                    // userIdValue is set in uploadSignatures, which both upload paths call before
                    // uploadRefAnswers.
                    rParams += userIdValue;
                    rParams += "{";
                    db.execSqlStatement("update ref_answers set exported ='N1' where id = '" + iRefId + "' and exported = 'N'");
                    // Lowered once per row so the do-while in uploadRefAnswers ends after the last
                    // batch.
                    pendingAnswers -=1;
                } while (answerCursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d ("InputStream", e.toString());
        }
        return rParams;
    }

    /**
     * Order of work: make sure the type '13' row exists, stamp and compress to JPEG at quality 90
     * in memory, store it as base64 in risk_signatures, then write the same bytes to the file. A
     * file error is thrown after the row has already been inserted.
     */
    public File writeSignature(Bitmap bitmap, File photo, String newId) throws IOException {

        //save the signature data into the database
        ensureRiskComponent();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        stampBitmap(bitmap).compress(Bitmap.CompressFormat.JPEG, 90, baos);
        byte[] byteArray = baos.toByteArray();
        signatureBase64 = Base64.encodeToString(byteArray,Base64.DEFAULT);
        String sql = "insert into risk_signatures (sig64base,signame,eid,exported) values ('"+signatureBase64+"','"+newId+"','"+jobNo+"','N')";
        db.execSqlStatement(sql);
        photo.createNewFile();
        FileOutputStream fos = new FileOutputStream(photo);
        fos.write(baos.toByteArray());
        fos.close();
        return photo;
    }

    /**
     * Folder paths are rebuilt from the job argument, hiding the fields of the same name. The
     * shared companyId, userId, hostUrl and userIdValue are refreshed from the latest company row
     * for the steps that follow. One SignatureUploadTask is started per file still present on
     * disk.
     */
    public void uploadSignatures(String job, String company){

//use the job number to find the correct signatures;
        String baseFolder = Environment.getExternalStorageDirectory().getAbsolutePath()+"/BraneRio";
        String jobFolder = Environment.getExternalStorageDirectory().getAbsolutePath()+"/BraneRio" +"/"+ job;
        String sigFolder = Environment.getExternalStorageDirectory().getAbsolutePath()+"/BraneRio" +"/"+ job +"/"+"risksig";

        if (!new File(baseFolder).exists()) {
            new File(baseFolder).mkdirs();
            new File(jobFolder).mkdirs();
            File file = new File(sigFolder);
            file.mkdirs();
        }
        else if (!new File(jobFolder).exists()) {
            new File(jobFolder).mkdirs();
            if (!new File(sigFolder).exists()) {
                File file = new File(sigFolder);
                file.mkdirs();
            }
        } else {
            if (!new File(sigFolder).exists()) {
                File file = new File(sigFolder);
                file.mkdirs();
            }
        }
        String paths = listSignatureFiles(new File(sigFolder)).trim();

        String extStorageDirectory = Environment.getExternalStorageDirectory().toString();

        // These fields are read later by SignatureUploadTask for hostUrl and by buildRefParams for
        // userIdValue, so this method has to run before the answer upload.
        companyId = db.queryString("Select companyid from company where id=(select max(id) from company)");
        userId = db.queryString("Select userid from company where id=(select max(id) from company)");
        hostUrl = db.queryString("Select  host_url from company where id=(select max(id) from company)");
        companyName = db.queryString("Select  companyname from jobs where eid  = '"+jobNo+"'");
        userIdValue = userId;

        String myjobno = db.queryString("select server_jobtable_id from jobs where eid = '" + jobNo + "'").equals("N") ? jobNo.substring(1) : jobNo;
         companyName = companyName.replace(" ", "_");
        String url = myjobno + "|" + companyId + "|" + userId;
        if(paths != "") {
            String[] pathsarray = paths.split(",");
            for (int x=0; x< pathsarray.length; x++) {
                File file = new File(pathsarray[x]);
                String imagePath = pathsarray[x];

                if (file.exists()) {
                    Log.i("risk11 Upload", "3 upload: async begin upload sig"+x);
                    new SignatureUploadTask().execute(imagePath, jobNo);

                }
            }
        }
    }

    public void uploadRefAnswers(String jobno) {
        // Stored in the shared field that buildRefParams and createPdf read later.
        serverJobTableId = db.queryString("Select  server_jobtable_id from jobs where eid  = '"+jobNo+"'");
        if (serverJobTableId.equals("N")) {
            pendingAnswers = db.queryInt("select count(*) from ref_answers where jobid = '" +  jobno + "'  and QuestionGroupType = 1");
        } else {
            pendingAnswers = db.queryInt("select count(*) from ref_answers where jobid = '" + jobno + "'  and QuestionGroupType = 1");
        }
        log = appendLog(240, log, "ref_answers=" + pendingAnswers + "&source=AP");
        // With no answers, uploadCycles is 0 and no batch task starts, so createPdf is never
        // reached from this path.
        if (pendingAnswers == 0) {
            uploadCycles = 0;
        } else {
            // 12 answers give (12+4)/5 = 3 batches, and 5 answers give 9/5 = 1.
            uploadCycles = (pendingAnswers + 4) / 5; // one cycle per batch of five, the last one may be short
            totalAnswers = pendingAnswers;
            if (totalAnswers > uploadCycles * 5) {
                uploadCycles = uploadCycles + 2;
            }
        }

        if (pendingAnswers > 0) {
            // Each pass builds one batch. When online, it is sent; when offline, markNotExported
            // resets the job's flags to 'N', undoing the 'N1' marks so a later upload picks the
            // rows up again. An empty batch ends the loop by forcing pendingAnswers to 0.
            do {
                refParams = buildRefParams(jobno);
                if (refParams != "?data=") {
                    log = appendLog(250, log, "ref param=" + refParams);
                    if (isOnline()) {
                        // The batch goes out as the query string of a GET, through fetchUrl in the
                        // background.
                        new RefAnswersUploadTask().execute(hostUrl + "/sync_uploaded_mulipleresults.aspx" + refParams);
                        log = appendLog(260, log, "ref param=" + refParams);
                    } else {
                        markNotExported(serverJobTableId, jobno);
                        log = appendLog(9002, log, "");
                    }
                } else {
                    log = appendLog(270, log, "");
                    pendingAnswers = 0;
                }
            } while (pendingAnswers > 0);
        } else {
            log = appendLog(280, log, "");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // jobNo must be read from the intent before the folder paths and the server-id request use
        // it, which the order below keeps.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job11_risk_assessment);

        // Keep the soft keyboard hidden on entry
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        );

        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        jobNoView = findViewById(R.id.txt_job11_jobno);
        jobNo = getIntent().getStringExtra("jobno");


        showMileage = db.queryString("Select showmileage from config_parameters  where id=(select max(id) from config_parameters)");
        if (!showMileage.equals("T")) {
            // With showMileage "T" the server-id request is skipped, matching the upload button,
            // which then hands off to the documents screen.
            fetchServerIds(jobNo);
        }

        baseFolder = Environment.getExternalStorageDirectory().getAbsolutePath()+"/BraneRio";
        jobFolder = Environment.getExternalStorageDirectory().getAbsolutePath()+"/BraneRio" +"/"+ jobNo;
        sigFolder = Environment.getExternalStorageDirectory().getAbsolutePath()+"/BraneRio" +"/"+ jobNo +"/"+"risksig";
        jobNoView.setText(jobNo);
        signaturePadLayout = findViewById(R.id.llSignaturePad);
        signaturePadLayout.setVisibility(View.GONE);
        existingSignaturesLayout = findViewById(R.id.dynamicExistingSignatures);
        questionLayout =  findViewById(R.id.dynamicLinearLayout11);
        signatureName = findViewById(R.id.txt_job11_signatureName);
        groupSpinner = findViewById(R.id.job11_spnrGroup);
        showMileage = db.queryString("Select  showmileage from config_parameters  where id=(select max(id) from config_parameters)");

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorInstruction));
        shape.setCornerRadius(20);
        shape.setStroke(2, Color.BLACK);
        groupSpinner.setBackground(shape);

        companyId = db.queryString("select companyid from company where id=(select max(id) from company)");
// Signature Pad

        signaturePad = findViewById(R.id.signature_pad);
        // The save and clear buttons are enabled only while the pad holds strokes.
        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onSigned() {
                saveButton.setEnabled(true);
                clearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                saveButton.setEnabled(false);
                clearButton.setEnabled(false);
            }

            @Override
            public void onStartSigning() {
            }
        });

        clearButton = findViewById(R.id.clear_button);
        saveButton = findViewById(R.id.save_button);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing also hides the pad and empties the name, so a half-entered signature is
                // discarded.
                signaturePad.clear();
                signatureName.setBackgroundColor(androidx.core.content.ContextCompat.getColor(job11_riskAssessment.this, R.color.colorAccent));
                signatureName.setText("");
                // set the pad layout to be hidden
                signaturePadLayout.setVisibility(View.GONE);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name blocks the save and highlights the name field; the pad stays open.
                if (signatureName.getText().toString().equals("")) {
                    Toast.makeText(job11_riskAssessment.this,"PLEASE ENTER THE NAME OF THE PERSON SIGNING",Toast.LENGTH_SHORT).show();
                    signatureName.setBackgroundColor(androidx.core.content.ContextCompat.getColor(job11_riskAssessment.this, R.color.colorPrimaryDark));
                } else {
                    Bitmap signatureBitmap = signaturePad.getSignatureBitmap();
                    // saveSignature writes the file and the row; the list rebuilt below then shows
                    // the new file from disk.
                    if(saveSignature(signatureBitmap) == true) {
                        ensureRiskComponent();
                        Toast.makeText(job11_riskAssessment.this,"Signature saved ", Toast.LENGTH_SHORT).show();
                        String message ="SIGNATURE ADDED .... ("+signatureName.getText().toString()+")";
                        db.logHistory(message,"RISK ASSESSMENT" );
                    } else {
                        Toast.makeText(job11_riskAssessment.this,"Unable to save the signature",Toast.LENGTH_SHORT).show();
                    }
                    signaturePad.clear();
                    // set the pad layout to be hidden and clear the signature name
                    signaturePadLayout.setVisibility(View.GONE);
                    signatureName.setText("");

                    // re-load the questions to re-draw the screen
                    loadQuestions();
                    // re-load the signatures (this will read from disk and write to screen)
                    refreshSignatures();
                }

            }
        });




    }

    //lifecycle methods
    @Override
    protected void onStop() {
        // onPause and onStop both save, so leaving the screen can run saveAnswers twice; the
        // existing-row check in saveRefAnswer turns the second pass into updates.
        super.onStop();
        saveAnswers();

    }

    @Override
    public void onResume() {
        // Groups are loaded first, since the selection callback they trigger is what sets groupId.
        loadGroups();

        // hide the signature pad if it is open
        signaturePad.clear();
        signaturePadLayout.setVisibility(View.GONE);

        // load the questions for the current group selected
        loadQuestions();

        // show any signatures
        refreshSignatures();
        // super.onResume runs after the views are rebuilt.
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveAnswers();

    }

    /**
     * Handles the add-signature button, the delete buttons, the signature images and the dynamic
     * radio buttons.
     */
    @Override
    public void onClick(View v) {
        try {
            Integer myid = v.getId();
            String tag = (String) v.getTag();

            // The answers are saved before the pad opens, because saving a signature rebuilds the
            // questions from the database.
            if (tag == "501") {
                // User has clicked add a new signature
                saveAnswers();

                String msg = "This is: " + tag;
                Toast.makeText(job11_riskAssessment.this, msg, Toast.LENGTH_SHORT).show();

                // set the pad layout to be visible
                signaturePadLayout.setVisibility(View.VISIBLE);
                signaturePad.getSignatureBitmap();
                saveButton.setEnabled(true);
                clearButton.setEnabled(true);
            }
// delete picture code
            if ("Del".equals(tag)) {
                // Button id 1002 gives index 2, the third path listed by refreshSignatures.
                String delImage = signaturePaths.get(myid - 1000);
                // delete the signature
                deleteSignature(delImage);
                // tell the user
                Toast.makeText(job11_riskAssessment.this, "Image has been deleted", Toast.LENGTH_SHORT).show();
                String message ="SIGNATURE DELETED .... ("+delImage+")";
                db.logHistory(message,"RISK ASSESSMENT" );
                // hide the signature pad if it is open
                signaturePad.clear();
                signaturePadLayout.setVisibility(View.GONE);
                // re-load the questions to re-draw the screen
                loadQuestions();
                // re-load the signatures (this will read from disk and write to screen)
                refreshSignatures();

            }

            // Reached after every click. Only radio buttons get past the cast; buttons and images
            // end in the catch after answersChanged has already been set.
            answersChanged = "Y";
            String myValue = ((RadioButton)v).getText().toString();
            Integer myInt = v.getId();
            ensureRiskComponent();
            String msg = "This is: "+ myValue;
            Toast.makeText(job11_riskAssessment.this,msg, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
            // Set whether focus is gained or lost, so merely passing through a text field marks
            // the answers as changed.
            answersChanged = "Y";
    }


    public void onbtnWorkCompleted(View v){
        // Saves first, then returns the job number as "jobno11" in the result and closes.
        saveAnswers();
        Intent myIntent = new Intent(job11_riskAssessment.this,jobHomePage.class);
        myIntent.putExtra("jobno11",jobNo);
        job11_riskAssessment.this.setResult(RESULT_OK,myIntent);
        finish();
    }

    public void onbtnUploadRisk(View v){
        if(isOnline()) {
            // With showMileage "T", the button only adds a type '12' component and opens the
            // documents screen instead of uploading here.
            if(showMileage.equals("T")) {
                db.updateJobComponent("add", "12", "0", jobNo, "N", "RISK ASSESSMENT");
                Intent myIntent1 = new Intent(job11_riskAssessment.this, job7UploadDocuments.class);
                myIntent1.putExtra("jobno", jobNo);
                startActivity(myIntent1);
            }else{
// Begin 1 - save answers
                pdfCreated = 0;
                Log.d("risk11 Upload", "1 upload: MAIN begin save answers");
                saveAnswers();
                Log.d("risk11 Upload", "1 upload: MAIN end save answers");
// begin 2 - upload jobs
                Log.d ("risk11 Upload", "2 upload: MAIN begin");
                // Requests server ids for every job still lacking them; replies arrive later on
                // the UI thread.
                uploadJobs();
                Log.d ("risk11 Upload", "2 upload: MAIN got upload");
                // a job still waiting for its server ids has its signatures and answers sent by SyncJobDataTask once they arrive
                if (DatabaseUtils.longForQuery(db.getReadableDatabase(), "select count(*) from jobs where server_jobtable_id = 'N' and sigid = '0' and eid = ?", new String[]{jobNo}) == 0) {
// begin 3 - upload signature file
                    Log.d ("risk11 Upload", "3A upload: MAIN begin upload sig");
                    uploadSignatures(jobNo, companyId);
                    Log.d ("risk11 Upload", "3A upload: MAIN end upload sig");
// begin 4 - upload answers
                    Log.d ("risk11 Upload", "4A upload: MAIN begin ref answers");
                    uploadRefAnswers(jobNo);
                    Log.d ("risk11 Upload", "4A upload: MAIN end ref answers");
                }
                // The toast, the component removal and finish all happen right away, before any of
                // the started tasks has replied.
                Toast.makeText(getBaseContext(), "Document has been uploaded", Toast.LENGTH_LONG).show();
                deleteRiskComponent();
                String message ="RISK ASSESSMENT UPLOADED ('"+jobNo+"')";
                db.logHistory(message,"RISK ASSESSMENT" );
                Intent myIntent = new Intent(job11_riskAssessment.this, jobHomePage.class);
                myIntent.putExtra("jobno11",jobNo);
                job11_riskAssessment.this.setResult(RESULT_OK,myIntent);
            }
            // Both online branches close the screen; offline, only a toast is shown and the screen
            // stays open.
            finish();
        }else{
            Toast.makeText(getBaseContext(), "No Internet Connection" , Toast.LENGTH_LONG).show();

        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        int itemId = item.getItemId();
        // Both list destinations use CLEAR_TOP and finish this screen, so it is not left on the
        // back stack.
        if (itemId == R.id.exit_the_app) {
            // Close this screen
            finish();
            return true;
        }
        else if (itemId == R.id.show_jobs) {
            // Show the list of jobs
            Intent i = new Intent(this, showAllJobs.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return true;
        }
        else if (itemId == R.id.show_menu) {
            // Show the main menu
            Intent i = new Intent(this, showMainMenu.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return true;
        }
        else {
            // If we get here, the user's action was not recognised.
            // Invoke the superclass to handle it.
            return super.onOptionsItemSelected(item);
        }
    }

    //spinner system methods


    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id){
        // save any answers so far
        saveAnswers();
        // saveAnswers has just stored the visible answers under the old groupId, and only then is
        // groupId switched. Reversing this order would file the answers under the new group.
        groupSpinner.setSelection(position);
        selectedGroup = (String) groupSpinner.getSelectedItem();
        // update the group we are using to save against
        String query = "Select onlineGroupID from ref_groups where groupname = ?";
        // The group id is found by name, so two groups sharing a name resolve to whichever row the
        // query returns first.
        groupId = (int) DatabaseUtils.longForQuery(db.getReadableDatabase(), query, new String[]{selectedGroup});
        loadQuestions();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView){}
}
