/*
 * Keeps the app's local SQLite job data in step with a remote server, on top of the open-helper
 * base class. Each reference-data task downloads a JSON array on a background thread. Back on the
 * main thread, it replaces one local table with that data. The cleanup routine removes jobs that
 * have already been exported, along with their child rows, but keeps jobs whose status is marked
 * to stay on the device. The query helpers run raw SQL and fall back to 0 or an empty string, so
 * callers treat those values as "nothing found".
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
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

public class JobsheetDatabase extends JobSheetDbHelper
{

    public JobsheetDatabase(Context context)
    {
        super(context);
    }
    /**
     * Fetches the body at fileURL with a plain GET. Any failure (bad URL, no network, HTTP error
     * stream) is logged and gives back an empty string, which later makes the JSONArray parse in
     * each task throw.
     */
    public static String downloadString(String fileURL) {
        String ret = "";
        try {
            URL url = new URL(fileURL);
            HttpURLConnection conn= (HttpURLConnection) url.openConnection();
            // read from Network
            InputStream is = new BufferedInputStream(conn.getInputStream());
            // readStream closes the stream once it is drained, so the connection's input is
            // released here.
            ret = readStream(is);
        } catch (Exception e) {
            Log.d("InputStream", e.toString());
        }
        return ret;
    }
    /**
     * Joins all lines of the stream into one string. Line breaks are dropped, which is harmless
     * for JSON because whitespace between its tokens is optional.
     */
    private static String readStream(InputStream is) throws IOException {
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        String line = "";
        String ret = "";
        while ((line = rd.readLine()) != null) {
            // Concatenation copies the growing string on every line, so cost grows with the square
            // of the line count on long bodies.
            ret +=  line;
        }

        is.close();
        return ret;
    }
    /**
     * Returns a live cursor over the raw SQL result. The caller must close it, as
     * deleteExportedJobs does with its job cursor.
     */
    public Cursor query(String sql){
        Cursor c = null;
        try{
        SQLiteDatabase db = getWritableDatabase();
        c = db.rawQuery(sql, null);
        } catch (Exception e) {
            Log.d("InputStream", e.toString());
            sql = "";
            c = query(sql);
        }
        return c;
    }
    /**
     * Runs one SQL statement that returns no rows. Values must already be embedded in the string,
     * because no bind arguments are passed.
     */
    public void execSql(String sql){
        SQLiteDatabase db = getReadableDatabase();
        db.execSQL(sql);
    }
    /**
     * Same behaviour as execSql. The sync tasks call this one to empty a table before refilling
     * it.
     */
    public void execSqlStatement(String sql){
        SQLiteDatabase db = getReadableDatabase();
        db.execSQL(sql);
    }

    /**
     * Clears exported data in a fixed order. First, exported jobs whose status has
     * shouldStayOnMobile = 1 are un-flagged, so the later "exported_job = 'Y'" deletes spare them.
     * Then app-created jobs are re-keyed to their server ids. Then exported rows, and rows whose
     * parent job is gone, are deleted. Finally the history is trimmed and the file compacted.
     */
    public void deleteExportedJobs(){
        SQLiteDatabase db = getReadableDatabase();
        // update already exported jobs so they can't be displayed
        Boolean display_scheduled_app = false;
        // The flag comes from the newest config_parameters row (highest id), which is the row
        // ConfigParamsSync inserts.
        String sql = "Select  showmileage from config_parameters where id=(select max(id) from config_parameters)";
        if((queryString(sql).equals("T"))){
            display_scheduled_app = true;
        }
        // With the flag set to "T", kept jobs only lose their exported mark and signature.
        // Otherwise sigid is also set to 'R'. Any value other than "T", including an empty result,
        // takes the second branch.
        if(display_scheduled_app){
            sql = "update jobs  set exported_job = null,  custsignature= null where exported_job = 'Y'  AND (Select js.shouldStayOnMobile from jobstatus js where mystatus = js.description)=1";
        } else {
            sql = "update jobs  set exported_job = null,  custsignature= null, sigid = 'R' where exported_job = 'Y'  AND (Select js.shouldStayOnMobile from jobstatus js where mystatus = js.description)=1";
        }
        db.execSQL(sql);
        // update status of any new jobs from app with the server id from successfully uploaded jobs with kept status
        Cursor j = query("Select j.id, j.eid from jobs j, jobstatus js  where j.mystatus = js.description and js.shouldstayonMobile = 1 and server_jobtable_id = 'N'");
        Integer jobid;
        String jobeid;
        Integer belongs_to_jobtableid;
        Integer newjobtableid;
        try {
            if(j.moveToFirst()){
                do {
                    jobeid = j.getString(1);
                    jobid = j.getInt(0);
                    // queryInt returns the first column of the last row it reads. With "order by
                    // id desc limit 0,1" that is the newest matching component, or 0 if there is
                    // none.
                    belongs_to_jobtableid = queryInt("Select  tableid from jobsheet_components where type = 10 and jobid = '"+jobeid+"' order by id desc limit 0,1");
                    newjobtableid = queryInt("Select  tableid from jobsheet_components where type = 9 and jobid = '"+jobeid+"' order by id desc limit 0,1");
                    // Because 0 also means "no component found", a job is re-keyed only when both
                    // the type 10 and the type 9 component exist. Example: job id 4 with newest
                    // type 10 tableid 120 and type 9 tableid 300 gets eid '300' and
                    // server_jobtable_id '120'.
                    if(belongs_to_jobtableid!=0 && newjobtableid!=0) {
                        sql = "update jobs set eid = '" + newjobtableid + "', server_jobtable_id = '" + belongs_to_jobtableid + "' where id = " + jobid;
                        db.execSQL(sql);
                        // re-link this job's components to the new ids
                        sql = "update jobsheet_components  set exported = 'N',jobid = " + newjobtableid + "  where  type=10 and tableid = " + belongs_to_jobtableid;
                        db.execSQL(sql);
                        sql = "update jobsheet_components  set exported = 'N',jobid = " + newjobtableid + "  where  type=9 and tableid = " + newjobtableid;
                        db.execSQL(sql);
                    }
                } while(j.moveToNext());
            }
        } catch (Exception e) {
            // Any failure while reading or updating ends the loop early. It is recorded in
            // app_history rather than thrown, so the deletes below still run.
            logHistory("problem with new jobs updating the eid and server job id","MAINTENANCE");
        }
        j.close();
        // runs the last update statement again
        db.execSQL(sql);
        // delete images belonging to exported image components (type 7)

        sql = "delete from job_images  where eid = (select jobid from jobsheet_components where exported = 'Y' AND type =7)";
        db.execSQL(sql);
        // These deletes run after the un-flagging above, so only jobs that are not meant to stay
        // on the device are removed.
        sql = "delete from jobs where exported_job = 'Y'";
        db.execSQL(sql);
        sql = "delete from jobs where exported_job = 'Y'";
        db.execSQL(sql);

        sql = "delete from jobsheet_components where exported = 'Y'";
        db.execSQL(sql);
        sql = "delete from mileage where exported = 'Y'";
        db.execSQL(sql);
        sql = "delete from notes where exported = 'Y'";
        db.execSQL(sql);
        sql = "delete from parts where exported = 'Y'";
        db.execSQL(sql);
        sql = "delete from timesheets where exported = 'Y'";
        db.execSQL(sql);
        sql = "delete from ref_answers where exported = 'Y'";
        db.execSQL(sql);
        // Removes child rows whose job no longer exists by matching their job key against
        // jobs.eid. Type 100 components are excluded and survive even without a job.
        sql = "delete from jobsheet_components  where jobid NOT IN (select eid from jobs) AND type !=100";
        db.execSQL(sql);
        sql = "delete from mileage  where eid NOT IN (select eid from jobs)";
        db.execSQL(sql);
        sql = "delete from notes  where eid NOT IN (select eid from jobs)";
        db.execSQL(sql);
        sql = "delete from parts  where eid NOT IN (select eid from jobs)";
        db.execSQL(sql);
        sql = "delete from timesheets  where eid NOT IN (select eid from jobs)";
        db.execSQL(sql);
        sql = "delete from ref_answers  where jobid NOT IN (select eid from jobs)";
        db.execSQL(sql);
        sql = "delete from risk_signatures  where eid NOT IN (select eid from jobs)";
        db.execSQL(sql);
        sql = "delete from job_images  where eid NOT IN (select eid from jobs)";
        db.execSQL(sql);
        // Keeps only the 1000 history rows with the highest ids. The extra inner SELECT wraps the
        // ordered, limited id list as a subquery for NOT IN.
        sql = "DELETE FROM app_history WHERE id NOT IN (SELECT id FROM (SELECT id FROM app_history ORDER BY id DESC LIMIT 1000))";
        db.execSQL(sql);
        // VACUUM rebuilds the database file to give back the space freed by the deletes. SQLite
        // rejects it inside an open transaction.
        sql = "VACUUM";
        db.execSQL(sql);
        logHistory("Jobs and its components have been deleted","MAINTENANCE");

    }
    /**
     * Appends one row to app_history with a timestamp, a category and a message. An insert failure
     * only goes to logcat, so logging never interrupts the caller.
     */
    public void logHistory(String messg, String type){
        Calendar c = Calendar.getInstance();
        Integer hours = c.get(Calendar.HOUR_OF_DAY);
        Integer min = c.get(Calendar.MINUTE);
        Integer day = c.get(Calendar.DAY_OF_MONTH);
        Integer month = c.get(Calendar.MONTH);
        Integer year = 0;
        Integer currentYear = c.get(Calendar.YEAR);
        // Example stamp: the 5th of March at 14:07:09 becomes "05-03-yyyy_14-07-09" with the
        // four-digit year, since MM is one-based.
        SimpleDateFormat sdf = new SimpleDateFormat( "dd-MM-yyyy_HH-mm-ss");
        String dbdate = sdf.format(c.getTime());
        // Single quotes are turned into spaces so the message cannot end the quoted SQL literal
        // below.
        messg = messg.replace("'"," ");
        SQLiteDatabase db = getReadableDatabase();
        String sql = "insert into app_history (date,type,info) values ('"+dbdate+"','"+type+"','"+messg+"')";
        try {
            db.execSQL(sql);
        } catch (Exception e){
            Log.d("InputStream", e.toString());
        }

    }
    /**
     * Builds a list from column index 1 of every row, so the query must select at least two
     * columns. When selectOne is "add", a "-- Please Select --" placeholder comes first. The
     * database handle is closed before returning.
     */
    public List<String> queryList(String sql, String selectOne){
        List<String> items = new ArrayList<String>();
        SQLiteDatabase db= this.getReadableDatabase();
        Cursor cursor=db.rawQuery(sql,null);
        if(selectOne.equals("add")){
            items.add("-- Please Select --");
        }
        if (cursor.moveToFirst()) {
            do {
                items.add(cursor.getString(1));

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return items;
    }
    /**
     * Returns 1 when at least one field named 'allowbypass' belongs to a question group of type 1,
     * and 0 otherwise.
     */
    public int hasAllowBypass(String jobid){
        String sql;
        Integer syncAns;
        sql = "Select count(*) as cnt from ref_field_names r, ref_groups g where r.referencename = 'allowbypass' AND r.onlineGroupid = g.onlineGroupid AND g.questionGroupType = '1'";
        syncAns = queryInt(sql);
        if(syncAns == 0){
            // NO Bypass
            return 0;
        } else {
            // yes allow bypass
            return 1;
        }
    }
    /**
     * Compares the number of type 1 group questions, not counting 'allowbypass', with the job's
     * non-empty type 1 answers. It then adds or removes the risk assessment component (type 11) to
     * match, and returns 1 or 0.
     */
    public int syncRiskAssessment(String jobid){
        String sql;
        Integer syncAns;
        sql = "Select count(*) as cnt from ref_field_names r, ref_groups g where r.referencename != 'allowbypass' AND r.onlineGroupid = g.onlineGroupid AND g.questionGroupType = '1'";
        Integer qCount = queryInt(sql);

        sql = "Select count(*) as iint from ref_answers where description !='' and (description IS NOT NULL or description IS NOT '') and jobid = '"+jobid+"' AND questionGroupType = '1'" ;
        Integer ansCount = queryInt(sql);

        // The condition amounts to ansCount >= qCount, and equals compares the Integer values.
        // Example: 5 questions with 5 answers returns 1, while 5 questions with 4 answers deletes
        // the component and returns 0. With no questions at all, the component is always added.
        if((qCount.equals(ansCount)) || (qCount < ansCount)){
            // All questions answered, so the risk assessment component is added
            updateJobComponent("add","11","0",jobid,"N","RISK ASSESSMENT");
            syncAns = 1;
        } else {
            // Remove component as need to re-do risk assessment
            updateJobComponent("delete","11","0",jobid,"N","RISK ASSESSMENT");
            syncAns = 0;
        }

        return syncAns;
    }
    /**
     * Returns column 0 of the last row as an int. It returns 0 when there are no rows or when the
     * query throws, so callers cannot tell a real 0 from an error.
     */
    public int queryInt(String sql){
        int ret = 0;
        try {
            Cursor c = getReadableDatabase().rawQuery(sql, null);
            if(c.moveToFirst()){
                do {
                    // Each row overwrites ret. For single-row aggregates such as count(*) this is
                    // just the value.
                    ret = c.getInt(0);
                    Log.d("in the cursor","ok");
                }
                while(c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            Log.d("InputStream", e.toString());
            return 0;
        }
        return ret;
    }
    /**
     * Returns column 0 of the last row as text, or an empty string when there are no rows or the
     * query fails. All callers here ask for one column from the newest row.
     */
    public String queryString(String sql){
        String ret = "";
        try {
            Cursor c = getReadableDatabase().rawQuery(sql, null);
            if(c.moveToFirst()){
                do {
                    // This can be null if the column holds NULL.
                    ret = c.getString(0);
                }
                while(c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            Log.d("InputStream", e.toString());
        }
        return ret;
    }
    // Download reference data from the company's server

    public void downloadReferenceData(){
        String sql;
        String cid,userid,apiurl;

        // The company id, user id and host URL all come from the newest company row. They are
        // joined into the query strings exactly as stored.
        sql = "Select companyid from company where id=(select max(id) from company)";
        cid = queryString(sql);
        sql = "Select userid from company where id=(select max(id) from company)";
        userid = queryString(sql);
        sql = "Select  host_url from company where id=(select max(id) from company)";
        apiurl = queryString(sql);

        // Each task downloads on its own background thread and rewrites one table on the main
        // thread. This method returns at once and does not wait for any of them, so no order
        // between tables is guaranteed.
        new ReferenceTitlesSync().execute(apiurl+"/sync_getreference.aspx?compid="+cid);
        new TemplatesSync().execute(apiurl+"/sync_downloadtemplates.aspx?compid="+cid+"&userid="+userid);
        new JobStatusSync().execute(apiurl+"/jobstatus_ver1.aspx?compid="+cid);
        new UsersSync().execute(apiurl+"/users.aspx?compid="+cid);
        new WorkTypesSync().execute(apiurl+"/worktypes.aspx?compid="+cid);
        new RefGroupsSync().execute(apiurl+"/download_ref_groups_ver1.aspx?compid="+cid);
        new RefFieldsSync().execute(apiurl+"/download_ref_fields.aspx?compid="+cid);
        new ConfigParamsSync().execute(apiurl+"/sync_get_configparameters_ver1.aspx?compid="+cid);

    }

    /**
     * Replaces the users table with the downloaded list. Each user is stored with '-' as its
     * password and the server "uid" as its companyid.
     */
    private class UsersSync extends AsyncTask<String , Void ,String> {
        protected void onPreExecute() {

        }
        /**
         * doInBackground runs off the main thread, so the network call does not block the UI. Its
         * result is passed to onPostExecute.
         */
        protected String doInBackground(String... urls) {
            String json = "";

            json = downloadString(urls[0]);
            return json;
        }
        @Override
        protected void onPostExecute(String json) {
            try {
                // Parsing, and reading the row count from element 0's "data" field, happen before
                // the delete. An empty or malformed download therefore throws first and leaves the
                // old users in place.
                JSONArray js = new JSONArray(json);
                int datapackets = js.getJSONObject(0).getInt("data");
                execSqlStatement("delete from users");
                String sql = "";
                String username;
                String fname;
                // Reads objects 0 to data-1. If "data" is larger than the array length, a
                // JSONException stops the loop, and the rows already inserted stay.
                for(int i=0; i<datapackets; i++){
                    username = js.getJSONObject(i).getString("username");
                    fname = js.getJSONObject(i).getString("fullname");
                    sql = "insert into users (username,password,companyid,fullname) values (?,'-',?,?)";
                    // Values go through bind arguments, so quotes in names do not break the
                    // statement.
                    getReadableDatabase().execSQL(sql, new Object[]{username, js.getJSONObject(i).getString("uid"), fname});

                    // now update the full name based on what the user has entered
                    sql = "update company set fullname = (select fullname from users u where u.companyid=userid) where id=(select max(id) from company)";
                    // This runs on every pass. After the last insert, the company row's fullname
                    // reflects the complete users table.
                    execSqlStatement(sql);

                    Log.d("insert  users",sql);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * Replaces the jobstatus table. shouldStayOnMobile is stored as an int, and deleteExportedJobs
     * keeps a job only when its status has the value 1.
     */
    private  class  JobStatusSync extends AsyncTask<String , Void ,String>
    {
        protected void onPreExecute()
        {

        }

        protected String doInBackground(String... urls)
        {
            String json = "";
            json = downloadString(urls[0]);
            return json;

        }

        @Override
        protected void onPostExecute(String json)
        {
            try {
                JSONArray js = new JSONArray(json);
                int datapackets = js.getJSONObject(0).getInt("data");
                execSqlStatement("delete from jobstatus");
                String sql = "";
                for (int i = 0; i < datapackets; i++)
                {
                    // insert data into table
                    sql = "insert into jobstatus " +
                            "(description,action,addmessage,shouldStayOnMobile)" +
                            " values " +
                            "(?,?,?,?)";
                    // getInt throws JSONException if shouldStayOnMobile is not numeric, which ends
                    // the loop.
                    getReadableDatabase().execSQL(sql, new Object[]{js.getJSONObject(i).getString("description"), js.getJSONObject(i).getString("action"), js.getJSONObject(i).getString("addmessage"), js.getJSONObject(i).getInt("shouldStayOnMobile")});
                    Log.d("insert  jobstatus",sql);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Replaces jobsheet_templates with the downloaded template names. Each insert also writes an
     * app_history entry recording the template's server id.
     */
    private  class  TemplatesSync extends AsyncTask<String , Void ,String>
    {
        protected void onPreExecute()
        {

        }

        protected String doInBackground(String... urls)
        {
            String json = "";
            json = downloadString(urls[0]);
            return json;

        }

        @Override
        protected void onPostExecute(String json)
        {
            try {
                JSONArray js = new JSONArray(json);
                // Lets Remove all previously downloaded templates for this server and apply new changes.
                execSqlStatement("delete from jobsheet_templates ");
                String data = js.getJSONObject(0).getString("data");
                // The loop count comes from the "sqlcount" text in element 0, parsed as an
                // integer. Non-numeric text throws NumberFormatException, which this catch does
                // not cover.
                Integer sqlCnt = Integer.parseInt(js.getJSONObject(0).getString("sqlcount"));
                for (int i = 0; i < sqlCnt; i++){
                    // insert data into table
                    String cid = js.getJSONObject(i).getString("id");
                    String name = js.getJSONObject(i).getString("templatename");
                    String sql = "insert into jobsheet_templates (templatename) values (?)";
                    getReadableDatabase().execSQL(sql, new Object[]{name});
                    String message = "Template Downloaded for cid = '"+cid+"'";
                    logHistory(message, "Download  Template");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Stores the eight reference field titles as the single row of reference_field_titles.
     */
    private class ReferenceTitlesSync extends AsyncTask<String , Void ,String>
    {
        protected void onPreExecute()
        {

        }

        protected String doInBackground(String... urls)
        {
            String json = "";
            json = downloadString(urls[0]);
            return json;

        }

        @Override
        protected void onPostExecute(String json)
        {
            try {
                // All eight titles are read before the delete, so a missing key leaves the
                // previous row untouched.
                JSONArray js = new JSONArray(json);
                String ref1 = js.getJSONObject(0).getString("ref1");
                String ref2 = js.getJSONObject(0).getString("ref2");
                String ref3 = js.getJSONObject(0).getString("ref3");
                String ref4 = js.getJSONObject(0).getString("ref4");
                String ref5 = js.getJSONObject(0).getString("ref5");
                String ref6 = js.getJSONObject(0).getString("ref6");
                String ref7 = js.getJSONObject(0).getString("ref7");
                String ref8 = js.getJSONObject(0).getString("ref8");
                // Lets Remove all previously downloaded reference titles for this server and apply new changes.
                execSqlStatement("delete from reference_field_titles");
                String sql = "insert into reference_field_titles (ref1,ref2,ref3,ref4,ref5,ref6,ref7,ref8) values (?,?,?,?,?,?,?,?)";
                getReadableDatabase().execSQL(sql, new Object[]{ref1, ref2, ref3, ref4, ref5, ref6, ref7, ref8});
                Log.d("insert field info",sql);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Replaces work_types with one description per downloaded object, using element 0's "data"
     * field as the row count.
     */
    private class WorkTypesSync extends AsyncTask<String , Void ,String>
    {
        protected String doInBackground(String... urls)
        {
            String json = "";
            json = downloadString(urls[0]);
            return json;

        }

        @Override
        protected void onPostExecute(String json)
        {
            try {
                JSONArray js = new JSONArray(json);
                int datapackets = js.getJSONObject(0).getInt("data");
                execSqlStatement("delete from work_types");
                for (int i = 0; i < datapackets; i++)
                {
                    // insert data into table
                    String sql = "insert into work_types " +
                            "(description)" +
                            " values " +
                            "(?)";
                    getReadableDatabase().execSQL(sql, new Object[]{js.getJSONObject(i).getString("description")});
                    Log.d("WORKTYPES",sql);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * Replaces ref_groups. syncRiskAssessment and hasAllowBypass join these rows to
     * ref_field_names through onlineGroupid.
     */
    private  class RefGroupsSync extends AsyncTask<String , Void ,String>
    {

        @Override
        protected String doInBackground(String... urls)
        {
            String json = "";
            json = downloadString(urls[0]);
            return json;
        }

        @Override
        protected void onPostExecute(String json)
        {
            try {
                JSONArray js = new JSONArray(json);
                int datapackets = js.getJSONObject(0).getInt("data");
                execSqlStatement("delete from ref_groups");
                String sql;
                for (int i = 0; i < datapackets; i++)
                {
                    String serverGroupId = js.getJSONObject(i).getString("servergroupid");
                    String groupName = js.getJSONObject(i).getString("groupname");
                    String questionGroupType = js.getJSONObject(i).getString("questiongrouptype");

                    // The ids are parsed to Integer before being concatenated into the SQL, so
                    // only digits reach the statement text. The group name goes through a bind
                    // argument. A non-numeric id throws NumberFormatException, which propagates
                    // out of onPostExecute.
                    Integer onlineGroupId = Integer.parseInt(serverGroupId);
                    Integer groupType = Integer.parseInt(questionGroupType);
                    // insert data into table
                    sql = "insert into ref_groups (onlineGroupid,groupname,questiongrouptype) values ("+onlineGroupId+",?,"+groupType+")";
                    getReadableDatabase().execSQL(sql, new Object[]{groupName});
                    Log.d("ref_group",sql);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * Replaces ref_field_names with the downloaded questions. Each row is linked to its group by
     * onlineGroupid.
     */
    private  class RefFieldsSync extends AsyncTask<String , Void ,String>
    {
        @Override
        protected String doInBackground(String... urls)
        {
            String json = downloadString(urls[0]);
            return json;

        }

        @Override
        protected void onPostExecute(String json)
        {
            try {
                JSONArray js = new JSONArray(json);

                int datapackets = js.getJSONObject(0).getInt("data");
                execSqlStatement("delete from ref_field_names ");
                String sql;
                for (int i = 0; i < datapackets; i++)
                {
                    String id = js.getJSONObject(i).getString("id");
                    String refid = js.getJSONObject(i).getString("refid");
                    String referencename = js.getJSONObject(i).getString("referencename");
                    String groupid = js.getJSONObject(i).getString("groupid");
                    String mandatory = js.getJSONObject(i).getString("mandatory");
                    String yesno = js.getJSONObject(i).getString("yesno");

                    // As in RefGroupsSync, the three ids are parsed to Integer so that only
                    // numbers are concatenated into the SQL. The text fields are bound.
                    Integer onlineNameId = Integer.parseInt(id);
                    Integer onlineRefId = Integer.parseInt(refid);
                    Integer onlineGroupId = Integer.parseInt(groupid);


                    // insert data into table
                    sql = "insert into ref_field_names (onlineNameid,refid,onlineGroupid,referencename,mandatory,yesno) values ("+onlineNameId+","+
                            onlineRefId+","+onlineGroupId+",?,?,?"+
                            " )";
                    getReadableDatabase().execSQL(sql, new Object[]{referencename, mandatory, yesno});
                    Log.d("ref_names",sql);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }
    /**
     * Replaces config_parameters with one row of thirteen settings. Readers such as
     * deleteExportedJobs pick the row with the highest id.
     */
    private  class ConfigParamsSync  extends AsyncTask<String , Void ,String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... urls) {
            String json = "";
            json = downloadString(urls[0]);
            return json;

        }
        @Override
        protected void onPostExecute(String json) {
            try {
                JSONArray js = new JSONArray(json);
                // All thirteen values are read before the delete, so a download missing any key
                // keeps the existing settings row.
                String seeAllJobs = js.getJSONObject(0).getString("see_all_jobs");
                String emailCust = js.getJSONObject(0).getString("email_cust");
                String showAdd = js.getJSONObject(0).getString("showadd");
                String showMileage = js.getJSONObject(0).getString("showmileage");
                String showCustomers = js.getJSONObject(0).getString("showcustomers");
                String autofill = js.getJSONObject(0).getString("autofill");

                String postJobsheetEmailStatus = js.getJSONObject(0).getString("post_jobsheet_email_status");
                String showAppointmentMob = js.getJSONObject(0).getString("show_appointment_mob");
                String docsOn = js.getJSONObject(0).getString("docson");
                String partsDetails = js.getJSONObject(0).getString("parts_details");
                String worktypeNotes = js.getJSONObject(0).getString("worktype_notes");
                String allowMobNewJobs = js.getJSONObject(0).getString("allow_mob_new_jobs");
                String riskTurnedOn = js.getJSONObject(0).getString("riskturnedon");

                execSqlStatement("delete from config_parameters ");

                String insertSql = "insert into config_parameters " +
                        "(see_all_jobs,email_cust,showadd,showmileage,showcustomers,autofill,post_jobsheet_email_status,show_appointment_mob,docson,parts_details,worktype_notes,allow_mob_new_job,riskturnedon)" +
                        " values " +
                        "(?,?,?,?,?,?,?,?,?,?,?,?,?)";

                // The bind array follows the column list order, so adding a setting means
                // extending the column list, the placeholders and this array together.
                getReadableDatabase().execSQL(insertSql, new Object[]{seeAllJobs, emailCust, showAdd, showMileage, showCustomers, autofill, postJobsheetEmailStatus, showAppointmentMob, docsOn, partsDetails, worktypeNotes, allowMobNewJobs, riskTurnedOn});
                Log.d("insert config_para",insertSql);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


    }
    /**
     * Adds or removes the component of the given type for a job. runIt selects the branch, and
     * every call is written to app_history under historyType.
     */
    public void updateJobComponent(String runIt, String componentType,String tableId, String jobId, String exportedStat,String historyType){
        String sql = "";
        if(runIt != "add"){
            // then delete
            sql = "delete from jobsheet_components where type = "+componentType+" AND jobid ='"+jobId+"'";
            execSqlStatement(sql);
        } else {
            // then check it doesn't already exist
            // then add it
            sql = "Select count(*) as iint from jobsheet_components where  type = "+componentType+" AND jobid= '"+jobId+"'";
            Integer syncAns = queryInt(sql);
            if (syncAns == 0) {
                sql = "insert into jobsheet_components (type,tableid,jobid,exported) values ("+componentType+","+tableId+",'"+jobId+"','"+exportedStat+"')";
                execSqlStatement(sql);
            }
        }
        // The logged SQL is the last statement built. When the component already existed, that is
        // the count query, not an insert.
        logHistory("JOB COMPONENTS: "+ "SQL= "+sql, historyType);
    }
}
