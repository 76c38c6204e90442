/*
 * Runs first-time setup on a device. If the newest company row already has expiry '1', it jumps
 * straight to the job list; otherwise it walks the user through log-in, company-data download and
 * a final Begin step by changing which views are visible. Log-in sends name, password and pin to a
 * server chosen by the pin, and a 'Setup' reply stores a company row and a reference-title row
 * locally. Download then runs ten AsyncTasks in a fixed order, each fetching a JSON array on a
 * background thread, writing rows in onPostExecute and bumping the progress bar. Every task but
 * the last starts the next from its finally block, so the chain goes on past a failed step. The
 * last task shows success only when job statuses, work types and users all loaded.
 */
package com.branerio.www.mobilejobsheet_;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import app.db.AppActivityHelper;
import app.db.JobSheetDbHelper;
import app.db.JobsheetDatabase;

import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;

public class showLogin extends AppCompatActivity {

	/**
	 * View references are filled in onCreate. resetView hides most of them, and each show method
	 * then reveals the set for one setup step.
	 */
	TextView infoText;
	TextView infoText2;
	TextView usernameField;
	TextView loginStatusText;
	TextView passwordField;
	TextView pinField;
	LinearLayout nameLayout;
	LinearLayout passwordLayout;
	LinearLayout pinLayout;
	/**
	 * Scratch fields that several download tasks overwrite with values from the first JSON
	 * element; no task reads back another task's value.
	 */
	String sqlCount;
	String companyName="";
	/**
	 * Set from the pin in the login click handler and used for the log-in, config, job status,
	 * work type, ref group, ref field and user URLs. Most of these URLs append a path that starts
	 * with a slash.
	 */
	String baseUrl = "";
	String companyId = "";
	String responseData;
	/**
	 * Shared by DownloadCustomersTask and VerifyLoginTask, which each create a fresh dialog. It is
	 * closed by VerifyLoginTask's finally block or by the last download task.
	 */
	private ProgressDialog progressDialog;
	String status;
	String jobRef1 = "";
	String jobRef2 = "";
	String jobRef3 = "";
	String jobRef4 = "";
	String jobRef5 = "";
	String jobRef6 = "";
	String jobRef8 = "";
	String jobRef7 = "";

	public String fullName="";
	String useRef1ForPdf="";
	String postJobsheetEmailStatus="";
	String showMileage="";
	String showAppointmentMob;
	/**
	 * Filled from the login reply. The templates, site and misc-count URLs read this field, not
	 * the database.
	 */
	String userId="";
	private com.google.android.gms.common.api.GoogleApiClient apiClient;
	Integer loginResult;
	Button loginButton;
	Button deleteButton;
	Button getAccountButton;
	Button checkInternetButton;
	ProgressBar progressBar;
	Button continueButton;

	{
		new AppActivityHelper(this);
	}
	/**
	 * Both database helpers are built during field initialisation with the activity as context, so
	 * they exist before onCreate queries the company table.
	 */
	JobSheetDbHelper dbWriter=new JobSheetDbHelper(this);
	JobsheetDatabase localDb;
	{
		localDb = new JobsheetDatabase(this);

	}

	/**
	 * Read from the newest company row when Download is clicked; every download URL passes it as
	 * compid.
	 */
	String localCompanyId ="";

	/**
	 * Comes only from the login reply held in memory, so the customers, templates, sites and
	 * misc-count steps need a log-in in the same activity instance.
	 */
	String hostUrl="";
	String signatureUrl="";

	/**
	 * Loaded flags read by the final check. usersLoaded and workTypesLoaded become -1 on a parse
	 * failure, while jobStatusLoaded only moves from 0 to 1.
	 */
	Integer jobStatusLoaded=0;
	Integer workTypesLoaded=0;
	Integer usersLoaded=0;
	boolean configDone = false;
	boolean sitesDone=false;
    boolean refFieldsDone = false;
	/**
	 * Starts as "Demo" and is replaced by the "mode" value of a successful login reply before
	 * being stored in the company table.
	 */
	String mode="Demo";
	{
		new CountDownLatch(1);
	}
	/**
	 * Set in onCreate from the external storage state; when not mounted, the SD-card message
	 * replaces the login step.
	 */
	Boolean externalStorageMounted=false;
	
	/**
	 * Opens a plain HttpURLConnection and reads the whole body. Any exception is only logged, and
	 * an empty string is returned, so callers see a failure as a JSON parse error. For example, an
	 * unreachable host gives "", and new JSONArray("") throws JSONException in onPostExecute.
	 */
	public static String fetchUrl(String urlString){
		URL url;
		HttpURLConnection urlConnection;
		InputStream in;
		String webData = "";

		try {
			url = new URL(urlString);                                 
			urlConnection = (HttpURLConnection) url.openConnection();
			in = new BufferedInputStream(urlConnection.getInputStream());
			webData = readStream(in);
		} catch (Exception e) {
			Log.d("setup", e.toString());
		}

		return webData;
	}

	/**
	 * Joins lines with no separator, so a body of "[{" and "}]" on two lines becomes "[{}]". This
	 * works for JSON but drops line breaks inside string values.
	 */
	private static String readStream(InputStream is) throws IOException {
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
	    String line = "";
	    String response = "";
	    while ((line = rd.readLine()) != null) {
	      response += line;
	    }
	    is.close();
		return response;    
	}
	
	/**
	 * First step of the download chain. It inserts one customers row per entry, using the sqlcount
	 * of the first element as the number of entries to read.
	 */
	private class DownloadCustomersTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			return fetchUrl(urls[0]);
		}

		@Override
		protected void onPreExecute(){
			  // The dialog cannot be cancelled and stays up through the whole chain until
			  // DownloadMiscCountTask dismisses it.
			  progressDialog = new ProgressDialog(showLogin.this);
			  progressDialog.setTitle("Preparing Field Service App");
    		  progressDialog.setMessage("Downloading your configuration.....");
    		  progressDialog.setCancelable(false);
    		  progressDialog.show();
		}

        @Override
        protected void onPostExecute(String response) {
        	// This local companyName shadows the field of the same name, so the field set at
        	// log-in is left unchanged.
        	String cid ="";
        	String companyName="";
        	String logResponse="";

        	try {
        		JSONArray json1 = new JSONArray (response);
        		responseData = json1.getJSONObject(0).getString("data");
        		sqlCount = json1.getJSONObject(0).getString("sqlcount");
                // The loop bound is the server's sqlcount, not the array length. A count larger
                // than the array makes getJSONObject throw JSONException partway through, and the
                // rows inserted before that point stay.
                Integer sqlCountInt=Integer.parseInt(sqlCount);
                String debugString="";
        		
        		for(int i=0; i < sqlCountInt; i++) {
        			cid = json1.getJSONObject(i).getString("id");
        			companyName = json1.getJSONObject(i).getString("companyname");
                    // Doubling the quote lets the name sit inside a single-quoted SQL literal; for
                    // example, O'Neil is written as O''Neil.
                    companyName = companyName.replace("'", "''"); //protect apostrophes in the insert
                    localDb.execSqlStatement("insert into customers (cid,companyname) values ('"+cid+"','"+companyName+"')");
        			// Collects the inserted ids into one history entry, for example "  cid = '4'
        			// cid = '9'" for two customers.
        			debugString += "  cid = '"+cid+"'";
        			}

        		localDb.logHistory(debugString,"Download  Customer");
        		logResponse="SUCCESS";
        		
			} catch (JSONException e) {
 				e.printStackTrace();
 				logResponse="FAILED";
 			} finally {
				// Runs on success and failure alike, so the bar reaches 10 only when all ten tasks
				// have finished.
				progressBar.setProgress(progressBar.getProgress()+1);
				Log.i("setup note", "DOWNLOADED customers ="+logResponse);
				logHistory("DOWNLOADED  customers ="+logResponse,"SETUP-1");	 
        		// The next step is chained here rather than from onCreate, so the downloads run
        		// one at a time in order and never overlap.
        		new DownloadTemplatesTask().execute(hostUrl + "/sync_downloadtemplates.aspx?compid=" + localCompanyId+"&userid="+userId);
			}
        }  
	}

	/**
	 * Second step: it stores only template names. The id is read from each entry but not written
	 * to the table.
	 */
	private class DownloadTemplatesTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			return fetchUrl(urls[0]);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(String response) {
			String templateName="";
			String templateId="";
			String logResponse="";
			try {
				JSONArray json1 = new JSONArray (response);
				responseData = json1.getJSONObject(0).getString("data");
				sqlCount = json1.getJSONObject(0).getString("sqlcount");
				Integer sqlCountInt=Integer.parseInt(sqlCount);

				for(int i=0; i < sqlCountInt; i++) {
	    			templateId = json1.getJSONObject(i).getString("id");
	    			templateName = json1.getJSONObject(i).getString("templatename");
					// A bound parameter is used here, so apostrophes in template names need no
					// escaping.
					localDb.getWritableDatabase().execSQL("insert into jobsheet_templates (templatename) values (?)", new Object[]{templateName});
	    		}				
				logResponse="SUCCESS";
			} catch (JSONException e) {
				e.printStackTrace();
				logResponse="FAILED";
			} finally {
				progressBar.setProgress(progressBar.getProgress()+1);
				Log.i("setup note", "DOWNLOADED templates ="+logResponse);
				logHistory("DOWNLOADED  templates ="+logResponse,"SETUP-2");	 
				new DownloadConfigTask().execute(baseUrl + "/sync_get_configparameters_ver1.aspx?compid=" + localCompanyId);
			}
		}
	}

	/**
	 * Third step: it reads a single object from the first element and writes one config_parameters
	 * row from its thirteen fields. A missing key throws JSONException, and no row is written.
	 */
	private class DownloadConfigTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			return fetchUrl(urls[0]);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(String response) {
			String insertSql="";
			String logResponse="";
			try {
				JSONArray json1 = new JSONArray (response);
				// [{"see_all_jobs":"1","email_cust":"No","showadd":"No","showmileage":"No","showcustomers":"No","autofill":"No","post_jobsheet_email_status":"No","show_appointment_mob":"No","docson":"No","parts_details":"No","worktype_notes":"No","allow_mob_new_jobs":"1","riskturnedon":"Yes"}]
				//INSERT INTO CONFIG TABLE
				insertSql="insert into config_parameters (see_all_jobs,email_cust,showadd,showmileage,showcustomers,autofill,post_jobsheet_email_status,show_appointment_mob,docson,parts_details,worktype_notes,allow_mob_new_job,riskturnedon) values ('"+json1.getJSONObject(0).getString("see_all_jobs")+"','"+json1.getJSONObject(0).getString("email_cust")+"','"+json1.getJSONObject(0).getString("showadd")+"','"+json1.getJSONObject(0).getString("showmileage")+"','"+json1.getJSONObject(0).getString("showcustomers")+"','"+json1.getJSONObject(0).getString("autofill")+"','"+json1.getJSONObject(0).getString("post_jobsheet_email_status")+"','"+json1.getJSONObject(0).getString("show_appointment_mob")+"','"+json1.getJSONObject(0).getString("docson")+"','"+json1.getJSONObject(0).getString("parts_details")+"','"+json1.getJSONObject(0).getString("worktype_notes")+"','"+json1.getJSONObject(0).getString("allow_mob_new_jobs")+"','"+json1.getJSONObject(0).getString("riskturnedon")+"')";
				dbWriter.execSql(insertSql);
				Log.d("insert config_para",insertSql);
				logResponse="SUCCESS";
			} catch (JSONException e) {
				e.printStackTrace();
				logResponse="FAILED";
			}finally {
				progressBar.setProgress(progressBar.getProgress()+1);
				Log.i("setup note", "DOWNLOADED configuration ="+logResponse);
				logHistory("DOWNLOADED  configuration ="+logResponse,"SETUP-3");	
				new DownloadJobStatusTask().execute(baseUrl + "/jobstatus_ver1.aspx?compid=" + localCompanyId);
			}
		}
	}
	
	/**
	 * Fourth step: one jobstatus row per entry, with the entry count taken from the integer "data"
	 * of the first element.
	 */
	private class DownloadJobStatusTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			return fetchUrl(urls[0]);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(String response) {
			String description="";
			String action="";
			String addMessage="";
			String shouldStayOnMobile = "";
			Integer nStatusCount=0;
			String insertSql="";
			String logResponse="";
			try {
				
				JSONArray json1 = new JSONArray (response);
				
				nStatusCount= json1.getJSONObject(0).getInt("data");
				
					for(int i=0; i < nStatusCount; i++) {

	    			description = json1.getJSONObject(i).getString("description");
	    			action = json1.getJSONObject(i).getString("action");
	    			addMessage = json1.getJSONObject(i).getString("addmessage");
	    			shouldStayOnMobile = json1.getJSONObject(i).getString("shouldStayOnMobile");
	    			
	    			insertSql="insert into jobstatus (description,action,addmessage,shouldStayOnMobile) values (?,?,?,?)";
	    			dbWriter.getWritableDatabase().execSQL(insertSql, new Object[]{description, action, addMessage, shouldStayOnMobile});
	    			Log.d("insert  jobstatus",insertSql);
			}
			// jobStatusLoaded is set only after every row is inserted; a parse error part way
			// through leaves it at 0.
			jobStatusLoaded=1;
				//show the final setup step once the other flagged downloads are done
						if(sitesDone==true && refFieldsDone==true){
							resetView();
							if (jobStatusLoaded==1 && usersLoaded==1){
								showReadyToGo();
							} else {
								showConfigFailed();
							}
						}
			logResponse="SUCCESS";
			} catch (JSONException e) {
 			      e.printStackTrace();
 			      logResponse="FAILED";
 			} finally {
				progressBar.setProgress(progressBar.getProgress()+1);
				Log.i("setup note", "DOWNLOADED status ="+logResponse);
				logHistory("DOWNLOADED  status ="+logResponse,"SETUP-4");	 
				// Work types follow job statuses whatever the outcome of this step.
				new DownloadWorkTypesTask().execute(baseUrl + "/worktypes.aspx?compid=" + localCompanyId);
			}
		}
	}

	/**
	 * Eighth step: users are stored with a '-' password and companyid '0'; only the username and
	 * full name come from the server.
	 */
	private class DownloadUsersTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			return fetchUrl(urls[0]);

		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(String response) {
 			String insertSql="";
 			String logResponse="";
 			String username="";
 			String fullname="";
 			Integer qtyUsers = 0;

 			try {
 				JSONArray json1 = new JSONArray (response);
 				// The "data" value of the first element gives the user count; a count of 0 inserts
 				// nothing, yet still sets usersLoaded to 1.
 				qtyUsers = json1.getJSONObject(0).getInt("data");
 				
 				for(int i=0; i < qtyUsers; i++) {
 					username = json1.getJSONObject(i).getString("username");
 					fullname = json1.getJSONObject(i).getString("fullname");
 					
 					insertSql="insert into users (username,password,companyid,fullname) values (?,'-','0',?)";
 					dbWriter.getWritableDatabase().execSQL(insertSql, new Object[]{username, fullname});
 					Log.d("insert  users",insertSql);
 					
 				}
			    usersLoaded=1;
				//show the final setup step once the other flagged downloads are done
						if(configDone && sitesDone){
							resetView();
							if (jobStatusLoaded==1 && workTypesLoaded==1){
								showReadyToGo();
							} else {
								showConfigFailed();
							}
						}
				logResponse="SUCCESS";
			} catch (JSONException e) {
 			      e.printStackTrace();
 			      logResponse="FAILED";
			      // -1 marks the users step as failed, so the final check in DownloadMiscCountTask
			      // shows the failed screen.
			      usersLoaded=-1;
 			} finally {
				progressBar.setProgress(progressBar.getProgress()+1);
				Log.i("setup note", "DOWNLOADED users ="+logResponse);
				logHistory("DOWNLOADED  users ="+logResponse,"SETUP-8");	 
				// Site addresses use hostUrl and userId, unlike the baseUrl steps before them.
				new DownloadSiteAddressesTask().execute(hostUrl + "/sync_download_sites_addresses.aspx?compid=" + localCompanyId+"&userid="+userId);

			}

		}

	}

    /**
     * Ninth step: it inserts one site_addresses row per array element and fills in a site name
     * when the server sends "No Name".
     */
    private class DownloadSiteAddressesTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            return fetchUrl(urls[0]);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String response) {
            String insertSql="";
            String siteName = "";
            String add1 = "";
            String add2 = "";
            String add3 = "";
            String add4 = "";
            String postcode= "";
            String contactName = "";
            String phone= "";
            String mobile= "";
            String myid= "";
            String siteemail= "";
            String cid= "";
            String logResponse="";
            try {
                JSONArray json1 = new JSONArray (response);

                // sqlcount is read only to fail early on a reply with no first element; the loop
                // below uses the array length instead.
                sqlCount = json1.getJSONObject(0).getString("sqlcount");
                Integer sqlCountInt = json1.length();
                for (int i = 0; i < sqlCountInt; i++) {
                    cid = json1.getJSONObject(i).getString("cid");
                    siteName = json1.getJSONObject(i).getString("sitename");
                    // Apostrophes are removed from site and contact names, not escaped; for
                    // example, St Mary's becomes St Marys.
                    siteName=siteName.replace("'","");
                    add1 = json1.getJSONObject(i).getString("add1");
                    add2 = json1.getJSONObject(i).getString("add2");
                    add3 = json1.getJSONObject(i).getString("add3");
                    add4 = json1.getJSONObject(i).getString("add4");
                    postcode= json1.getJSONObject(i).getString("postcode");
                    contactName= json1.getJSONObject(i).getString("contactname");
                    contactName=contactName.replace("'","");
                    phone= json1.getJSONObject(i).getString("phone");
                    mobile= json1.getJSONObject(i).getString("mobile");
                    myid= json1.getJSONObject(i).getString("id");
                    siteemail= json1.getJSONObject(i).getString("email");

                    // Example: siteName "No Name" with add1 "Unit 4" becomes siteName "Unit 4"
                    // with add1 cleared. With add1 empty and postcode "AB1 2CD", the postcode
                    // becomes the name and also stays in its own column.
                    if(siteName.equals("No Name")) {  //use first line or postcode as site name if no site name exists
                        if(!add1.equals("")){
                            siteName = add1;
                            add1 = "";
                        } else if(!postcode.equals("")){
                            siteName = postcode;
                        }
                    }

                    // Twelve columns matched by twelve bound values in the same order; siteemail
                    // comes from the "email" key and myid from "id".
                    insertSql = "insert into site_addresses (cid,add1,add2,add3,add4,postcode,contactname,phone,mobile,myid,siteemail,sitename) values (?,?,?,?,?,?,?,?,?,?,?,?)";
                    localDb.getWritableDatabase().execSQL(insertSql, new Object[]{cid, add1, add2, add3, add4, postcode, contactName, phone, mobile, myid, siteemail, siteName});
                }
                logResponse="SUCCESS";
            } catch (JSONException e) {
                e.printStackTrace();
                logResponse="FAILED";
            }finally {
                progressBar.setProgress(progressBar.getProgress()+1);
                Log.i("setup note", "DOWNLOADED site addresses ="+logResponse);
                logHistory("DOWNLOADED  site addresses ="+logResponse,"SETUP-9");
                // The misc-count step is always the last in the chain.
                new DownloadMiscCountTask().execute(hostUrl + "/sync_download_MiscCount.aspx?compid="+localCompanyId+"&userid="+userId);
            }
        }

    }

	/**
	 * Fifth step: it inserts one work_types row per entry, with the count from the "data" value of
	 * the first element.
	 */
	private class DownloadWorkTypesTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			return fetchUrl(urls[0]);
		}

		@Override
		protected void onPostExecute(String response) {
			String description="";
			Integer nworktypescount=0;
			String insertSql="";
			String logResponse="";
 			try {
 				JSONArray json1 = new JSONArray (response);
 				nworktypescount = json1.getJSONObject(0).getInt("data");
 				
				for(int i=0; i < nworktypescount; i++) {
	    			description = json1.getJSONObject(i).getString("description");
	    			insertSql="insert into work_types (description) values (?)";
					dbWriter.getWritableDatabase().execSQL(insertSql, new Object[]{description});
					Log.d("WORKTYPES",insertSql);
 			}
				// Set to 1 here, and then kept or overwritten by the ref group and ref field steps
				// that follow.
				workTypesLoaded=1;
				//show the final setup step once the other flagged downloads are done
				if(configDone==true && refFieldsDone==true){
					resetView();
					if (jobStatusLoaded==1 && usersLoaded==1){
						showReadyToGo();
					} else {
						showConfigFailed();
					}	
				}
				logResponse="SUCCESS";
 			} catch (JSONException e) {
 			      e.printStackTrace();
 			      logResponse="FAILED";
 			      // -1 survives the next two steps, because they set 1 only when the flag is not
 			      // already -1.
 			      workTypesLoaded=-1;
			} finally {
				progressBar.setProgress(progressBar.getProgress()+1);
				Log.i("setup note", "DOWNLOADED worktypes ="+logResponse);
				logHistory("DOWNLOADED  worktypes ="+logResponse,"SETUP-5");	 
				// Ref groups come next, again from baseUrl.
				new DownloadRefGroupsTask().execute(baseUrl + "/download_ref_groups_ver1.aspx?compid=" + localCompanyId);
				}
		}
	}
	
	/**
	 * Sixth step: it stores question groups. The server sends ids and types as strings, and they
	 * are parsed to integers before insert.
	 */
	private class DownloadRefGroupsTask extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... urls) {
                    return fetchUrl(urls[0]);
            }

            @Override
            protected void onPostExecute(String response) {
                    String refGroupname = "";
                    String refGroupId = "";
                    String refGroupType = "";
                    String insertSql="";
                    String logResponse="";
                    int i = 0;
                    Integer qtyGroups = 0;
                    Integer refGroupIdVal;
                    Integer refGroupTypeVal;
                    
                    try {
                        JSONArray json1 = new JSONArray(response);
                        qtyGroups = json1.getJSONObject(0).getInt("data");

                        for (i = 0; i < qtyGroups; i++) {
                            refGroupId = json1.getJSONObject(i).getString("servergroupid");
                            refGroupname = json1.getJSONObject(i).getString("groupname");
                            refGroupType = json1.getJSONObject(i).getString("questiongrouptype");
                            // A non-numeric id or type throws NumberFormatException, which the
                            // JSONException catch below does not handle.
                            refGroupIdVal = Integer.parseInt(refGroupId);
                            refGroupTypeVal= Integer.parseInt(refGroupType);
                            
                            // The two parsed integers are put into the SQL text directly; only
                            // groupname is bound.
                            insertSql="insert into ref_groups (onlineGroupid,groupname,questiongrouptype) values ("+refGroupIdVal+",?,"+refGroupTypeVal+")";
                            dbWriter.getWritableDatabase().execSQL(insertSql, new Object[]{refGroupname});
                            Log.d("ref_group",insertSql);
                        }
    					//if this goes fine and no earlier step failed, workTypesLoaded = 1
    					if (workTypesLoaded != -1) workTypesLoaded=1;
    					//show the final setup step once the other flagged downloads are done
    							if(configDone==true && refFieldsDone==true){
    								resetView();
    								if (jobStatusLoaded==1 && usersLoaded==1){
    									showReadyToGo();
    								} else {
    									showConfigFailed();
    								}
    							}
    					logResponse="SUCCESS";
                    }catch (JSONException e) {
                            e.printStackTrace();
                            logResponse="FAILED";
                            // Failure here counts against work types, so a bad ref-group reply
                            // also makes the final check fail.
                            workTypesLoaded=-1;
                    } finally {
                            progressBar.setProgress(progressBar.getProgress()+1);
                            Log.i("setup note", "DOWNLOADED refgroups ="+logResponse);
            				logHistory("DOWNLOADED  refgroups ="+logResponse,"SETUP-6");	
                            new DownloadRefFieldsTask().execute(baseUrl + "/download_ref_fields.aspx?compid=" + localCompanyId);                      
  
                    }
            }
	}

	/**
	 * Seventh step: it stores the question fields that belong to the ref groups. Each row links to
	 * its group through onlineGroupid.
	 */
	private class DownloadRefFieldsTask extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... urls) {
                    return fetchUrl(urls[0]);
            }

            @Override
            protected void onPostExecute(String response) {
                    String questionId = "";
                    String referencename = "";
                    String onlineIdIn = "";
                    String onlineGroupIdIn = "";
                    String insertSql="";
                    String logResponse="";
                    Integer onlineIdInNum = 0;
                    Integer questionIdNum = 0;
                    Integer onlineGroupIdInNum = 0;
                    Integer qtyQuestions = 0;
                    String mandatory = "";
                    String yesNoField = "";
                    int i = 0;

                    try {
                        JSONArray json1 = new JSONArray(response);
                        qtyQuestions = json1.getJSONObject(0).getInt("data");

                        for (i = 0; i < qtyQuestions; i++) {
                            onlineIdIn = json1.getJSONObject(i).getString("id"); //onlineIdIn - id which identifies the question in online db
                            questionId = json1.getJSONObject(i).getString("refid"); //questionId - represents the sequential number of the question
                            referencename = json1.getJSONObject(i).getString("referencename");
                            onlineGroupIdIn = json1.getJSONObject(i).getString("groupid");
                            mandatory = json1.getJSONObject(i).getString("mandatory");
                            yesNoField = json1.getJSONObject(i).getString("yesno");

                            // All three ids must be integer strings; Integer.parseInt throws
                            // NumberFormatException on anything else.
                            onlineIdInNum = Integer.parseInt(onlineIdIn);
                            questionIdNum = Integer.parseInt(questionId);
                            onlineGroupIdInNum = Integer.parseInt(onlineGroupIdIn);
                            
                            // The numeric ids go into the SQL text as integers; referencename,
                            // mandatory and yesno are bound.
                            insertSql="insert into ref_field_names (onlineNameid,refid,onlineGroupid,referencename,mandatory,yesno) values ("+onlineIdInNum+","+questionIdNum+","+onlineGroupIdInNum+",?,?,? )";
                            dbWriter.getWritableDatabase().execSQL(insertSql, new Object[]{referencename, mandatory, yesNoField});
                            Log.d("ref_names",insertSql);
                        }
                        
                        //if this goes fine and no earlier step failed, workTypesLoaded = 1
                        if (workTypesLoaded != -1) workTypesLoaded=1;
                        //show the final setup step once the other flagged downloads are done
    						if(configDone==true && refFieldsDone==true){
    							resetView();
    							if (jobStatusLoaded==1 && usersLoaded==1){
    								showReadyToGo();
    							} else {
    								showConfigFailed();
    							}
    						}
                        logResponse="SUCCESS";
                
                    } catch (JSONException e) {
                            e.printStackTrace();
                            logResponse="FAILED";
                            // As with ref groups, a parse failure here marks work types as failed.
                            workTypesLoaded=-1;
                    } finally {
                            progressBar.setProgress(progressBar.getProgress()+1);
                            Log.i("setup note", "DOWNLOADED customers ="+logResponse);
            				logHistory("DOWNLOADED  customers ="+logResponse,"SETUP-7");	
                            // Users are the eighth step and are fetched from baseUrl.
                            new DownloadUsersTask().execute(baseUrl + "/users.aspx?compid=" + localCompanyId);
                    }

            }
	}	
	
	/**
	 * Last step: it compares server totals with local row counts and saves them to default shared
	 * preferences. It can also record a number in jobsheet_components, then gives the final ready
	 * or failed verdict.
	 */
	private class DownloadMiscCountTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			return fetchUrl(urls[0]);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(String response) {
			String type="";
			String count="";
			String diff = "";
			String logResponse="";
			int localcount=0;
			// A single editor is reused. Each commit writes the values put so far synchronously.
			SharedPreferences.Editor compFlags = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

			try {
				JSONArray json1 = new JSONArray (response);
				responseData = json1.getJSONObject(0).getString("type");
				sqlCount = json1.getJSONObject(0).getString("count");
				// The first element is read into the shared fields only to fail early on an empty
				// array; the loop runs over the whole array.
				Integer sqlCountInt=json1.length();

				for(Integer i=0; i < sqlCountInt; i++) {
					type = json1.getJSONObject(i).getString("type");
					count = json1.getJSONObject(i).getString("count");

                    // Only the types "customers", "sites" and "nNumber" are handled; any other
                    // type is skipped.
                    if(type.equals("customers")){

                        localcount = localDb.queryInt("Select count(*) from customers");
                        compFlags.putString("up_"+type,count);
                        compFlags.commit();

                        compFlags.putString("down_"+type,String.valueOf(localcount));
                        compFlags.commit();

                        // Example: server count "120" and 118 local customers give diff "2", so
                        // diff1_exists becomes "yes"; equal counts give "0" and "no". A
                        // non-numeric count throws NumberFormatException.
                        diff = String.valueOf(Integer.parseInt(count)-localcount);
                        compFlags.putString("diff_"+type,diff);
                        compFlags.commit();

                        if(diff.equals("0")){
                            compFlags.putString("diff1_exists","no");
                        }else {
                            compFlags.putString("diff1_exists","yes");
                        }
                        compFlags.commit();

                        localDb.logHistory("CHECKED QTY OF CUSTOMERS diff= "+diff,"CHECK 5");

                    }else if(type.equals("sites")){

                        // Sites are counted from site_addresses; the result is saved under the
                        // up_sites, down_sites, diff_sites and diff2_exists keys.
                        localcount = localDb.queryInt("Select count(*) from site_addresses");
                        compFlags.putString("up_"+type,count);
                        compFlags.commit();
                        compFlags.putString("down_"+type,String.valueOf(localcount));
                        compFlags.commit();
                        diff = String.valueOf(Integer.parseInt(count)-localcount);
                        compFlags.putString("diff_"+type,diff);
                        compFlags.commit();

                        if(diff.equals("0")){
                            compFlags.putString("diff2_exists","no");
                        }else {
                            compFlags.putString("diff2_exists","yes");
                        }
                        compFlags.commit();

                        localDb.logHistory("CHECKED QTY OF SITES diff= "+diff,"CHECK 5");

                    }else if(type.equals("nNumber")){

                        // The nNumber value is stored as the jobid of a component row with type
                        // '100'. It is marked 'N' in the exported column.
                        localDb.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('100','0','"+count+"','N')");

                    }
				}
				// Records how many entries the reply held, for example " Success 3".
				logResponse=" Success "+sqlCountInt;

			} catch (JSONException e) {
					logResponse=" FAILED ";
					e.printStackTrace();
				} finally {
							progressBar.setProgress(progressBar.getProgress()+1);
							Log.i("setup note", "DOWNLOADED misc count ="+logResponse);
							logHistory("DOWNLOADED  misc count ="+logResponse,"SETUP-10");
                            //at the end of the last task, ready to go only if no flagged download failed

                        continueButton.setEnabled(true);
                        deleteButton.setEnabled(true);
                        if (progressDialog != null) {
							progressDialog.dismiss();
						}
						// Success needs all three flags at exactly 1. Example: a failed users step
						// leaves usersLoaded -1, so showConfigFailed runs even though every other
						// step passed.
						if (jobStatusLoaded==1 && workTypesLoaded==1 && usersLoaded==1){
							showReadyToGo();
						} else {
							showConfigFailed();
						}

					}

		}
	}

	/**
	 * Checks the credentials against the server. On a "Setup" reply it writes the company and
	 * reference-title rows that the download step and later launches read.
	 */
	private class VerifyLoginTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			return fetchUrl(urls[0]);
		}

		@Override
		protected void onPreExecute() {
			// Both buttons stay disabled until the finally block below, which blocks a second
			// log-in or a wipe while the request is running.
			loginButton.setEnabled(false);
			deleteButton.setEnabled(false);
			progressDialog = new ProgressDialog(showLogin.this);
			progressDialog.setTitle("Preparing Field Service App");
    		progressDialog.setMessage("Checking your user name & password.....");
    		progressDialog.setCancelable(false);
    		progressDialog.show();
		}

		@Override
		protected void onPostExecute(String response) {
			String insertSql;
			try {
				JSONArray json1 = new JSONArray (response);
				responseData = json1.getJSONObject(0).getString("data");

				// Any "data" value other than "Setup" counts as a failed log-in; the reply fields
				// are read only on success.
				if(responseData.equals("Setup"))
				{

					status=json1.getJSONObject(0).getString("status");
					fullName=json1.getJSONObject(0).getString("ufullname");
					companyName=json1.getJSONObject(0).getString("ccompanyname");
					companyId=json1.getJSONObject(0).getString("ccompid");
					jobRef1=json1.getJSONObject(0).getString("jref1");
					jobRef2=json1.getJSONObject(0).getString("jref2");
					jobRef3=json1.getJSONObject(0).getString("jref3");
					jobRef4=json1.getJSONObject(0).getString("jref4");
					jobRef5=json1.getJSONObject(0).getString("jref5");
					jobRef6=json1.getJSONObject(0).getString("jref6");
					jobRef7=json1.getJSONObject(0).getString("jref7");
					jobRef8=json1.getJSONObject(0).getString("jref8");

					showMileage=json1.getJSONObject(0).getString("conshowmileage");
					postJobsheetEmailStatus=json1.getJSONObject(0).getString("conpost_jobsheet_email_status");
					showAppointmentMob=json1.getJSONObject(0).getString("conshow_appointment_mob");
					useRef1ForPdf=json1.getJSONObject(0).getString("conuse_ref1_for_pdf");
					userId=json1.getJSONObject(0).getString("userid");
					hostUrl=json1.getJSONObject(0).getString("host_url");
					signatureUrl=json1.getJSONObject(0).getString("signature_url");
					mode=json1.getJSONObject(0).getString("mode");
						// expiry is written as '1', the value onCreate looks for on later launches
						// to skip setup and open the job list.
						insertSql = "insert into company (fullname,companyname,companyid,userid,post_jobsheet_email_status,use_ref1_for_pdf,showmileage,signature_url,host_url,mode,expiry) values (?,?,?,?,?,?,?,?,?,?,'1')";
						Log.d("setup",insertSql);
						dbWriter.getWritableDatabase().execSQL(insertSql, new Object[]{fullName, companyName, companyId, userId, postJobsheetEmailStatus, useRef1ForPdf, showMileage, signatureUrl, hostUrl, mode});

						// The eight reference titles go into one row in jref1 to jref8 order.
						insertSql = "insert into reference_field_titles (ref1,ref2,ref3,ref4,ref5,ref6,ref7,ref8) values (?,?,?,?,?,?,?,?)";
						Log.d("insert field info",insertSql);
						dbWriter.getWritableDatabase().execSQL(insertSql, new Object[]{jobRef1, jobRef2, jobRef3, jobRef4, jobRef5, jobRef6, jobRef7, jobRef8});

						loginResult=1;

						Toast.makeText(getBaseContext(), "Login Successful", Toast.LENGTH_LONG).show();
						// resetView hides everything first, so showDownloadStep only needs to
						// reveal the Download controls.
						resetView();
						showDownloadStep();

				}else {
					loginResult=-1;
					resetView();
					showLoginFailed();
					Toast.makeText(getBaseContext(), "Login Failed!", Toast.LENGTH_LONG).show();
				}
			} catch (JSONException | SQLiteException e) {
				// A reply that is not JSON (including the empty string fetchUrl returns on error)
				// or a failed insert is shown as a log-in failure. Rows inserted before the
				// exception are kept.
				loginResult=-1;
				resetView();
				showLoginFailed();
				Toast.makeText(getBaseContext(), "Login Failed!", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}finally {
				// Runs for every outcome, so the dialog never stays open after a log-in attempt.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				loginButton.setEnabled(true);
				deleteButton.setEnabled(true);

			}

		}

	}

	/**
	 * Deletes the app database by name. It then confirms with a toast only if the database file is
	 * gone.
	 */
	public void clearDatabase() {
		deleteDatabase("mobjobsheet_lite");

		// The path is built from the app data directory; a doubled slash in a file path resolves
		// the same as a single one.
		String path =  getApplicationInfo().dataDir+"//databases//mobjobsheet_lite";
		File filePath = new File(path);

		if(!filePath.exists()){
			Toast.makeText(getApplicationContext(), "Database deleted!", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Adds a timestamped row to app_history. The type and description are put inside single-quoted
	 * SQL literals.
	 */
	public void logHistory(String description,String type){
		String date="";
		Calendar c = Calendar.getInstance();
		Integer hours = c.get(Calendar.HOUR_OF_DAY);
		Integer minutes = c.get(Calendar.MINUTE);
		Integer dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		Integer month = c.get(Calendar.MONTH);
		Integer dayOfWeek = 0;
		Integer year = c.get(Calendar.YEAR);

		String sqlStatement="";

		// The pattern gives day-month-year, an underscore, then hour-minute-second in 24-hour
		// time, all separated by dashes.
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
		date = df.format(c.getTime());

		// Apostrophes in the description become spaces so the literal stays intact; the type is
		// inserted unchanged.
		sqlStatement="insert into app_history (date,type,info) values ('"+date+"','"+type+"','"+description.replace("'"," ")+"')";

		try{
			localDb.execSqlStatement(sqlStatement);
		} catch (Exception e) {
			Log.d("InputStream", e.toString());
			// A fallback row keeps a trace that logging failed; if this insert also throws, the
			// exception reaches the caller.
			localDb.execSqlStatement("insert into app_history (date,type,info) values ('"+date+"','LOGGING ERROR','ERROR LOGGING COMMENTS')");
		}
	}
	
	public boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // True only when an active network exists and reports itself connected; no network gives
	    // null and false.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	

	/**
	 * Returns the screen to a blank state: header set, status text cleared and every input and
	 * button hidden. Each show method assumes this was called first.
	 */
	public void resetView(){

		infoText.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
		infoText.setTextColor(ContextCompat.getColor(this, R.color.white));
		infoText.setText("NEW CONFIGURATION");

		infoText2.setVisibility(View.GONE);
		infoText2.setText("");
		nameLayout.setVisibility(View.GONE);
		passwordLayout.setVisibility(View.GONE);
		loginButton.setVisibility(View.GONE);
		loginStatusText.setVisibility(View.GONE);
		pinField.setVisibility(View.GONE);
		pinLayout.setVisibility(View.GONE);
		loginStatusText.setText("");
		loginStatusText.setBackgroundColor(ContextCompat.getColor(this, R.color.white ));
		loginStatusText.setTextColor(ContextCompat.getColor(this, R.color.black ));
		continueButton.setVisibility(View.GONE);
		deleteButton.setVisibility(View.GONE);
		checkInternetButton.setVisibility(View.GONE);
		getAccountButton.setVisibility(View.GONE);

	}

	/**
	 * Reveals the log-in fields and buttons, including the link for getting an account.
	 */
	public void showLoginStep(){

		infoText2.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
		infoText2.setTextColor(ContextCompat.getColor(this, R.color.black));
		infoText2.setText("STEP 1...PLEASE LOG-IN");
		infoText2.setVisibility(View.VISIBLE);
		nameLayout.setVisibility(View.VISIBLE);
		passwordLayout.setVisibility(View.VISIBLE);
		pinField.setVisibility(View.VISIBLE);
		pinLayout.setVisibility(View.VISIBLE);
		loginButton.setBackgroundResource(R.drawable.rounded_button_lgreen);
		loginButton.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.VISIBLE);
		getAccountButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Leaves only the reset (delete) button usable. The continue button is made invisible but
	 * keeps its space in the layout.
	 */
	public void showConfigFailed(){
		infoText2.setBackgroundColor(ContextCompat.getColor(this,  R.color.colorPrimaryDark));
		infoText2.setTextColor(ContextCompat.getColor(this, R.color.white));
		infoText2.setText("STEP 3...CONFIGURATION FAILED!");
		nameLayout.setVisibility(View.GONE);
		passwordLayout.setVisibility(View.GONE);
		pinLayout.setVisibility(View.GONE);
		pinField.setVisibility(View.GONE);
		loginButton.setVisibility(View.GONE);
		loginStatusText.setText("A configuration error has occurred - reset and try again");
		continueButton.setVisibility(View.INVISIBLE);
		deleteButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the log-in fields again with an error message. It clears only the password and moves
	 * focus there, keeping the typed name and pin.
	 */
	public void showLoginFailed(){
		infoText2.setBackgroundColor(ContextCompat.getColor(this,  R.color.colorPrimaryDark));
		infoText2.setTextColor(ContextCompat.getColor(this, R.color.black));
		infoText2.setText("STEP 1...FIRST LOG-IN");
		infoText2.setVisibility(View.VISIBLE);
		nameLayout.setVisibility(View.VISIBLE);
		passwordLayout.setVisibility(View.VISIBLE);
		pinLayout.setVisibility(View.VISIBLE);
		pinField.setVisibility(View.VISIBLE);
		loginButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorInstruction));
		loginButton.setVisibility(View.VISIBLE);
		loginStatusText.setText("Name/Password/Pin Number Incorrect, please try again");
		loginStatusText.setBackgroundColor(ContextCompat.getColor(this, R.color.activeButton ));
		loginStatusText.setTextColor(ContextCompat.getColor(this, R.color.white ));
		loginStatusText.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.VISIBLE);
		passwordField.setText("");
		continueButton.setVisibility(View.GONE);
		passwordField.requestFocus();
	}

	/**
	 * Shows the retry button, whose handler re-tests the network and picks the log-in or
	 * no-internet view.
	 */
	public void showNoInternet(){
		infoText2.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
		infoText2.setTextColor(ContextCompat.getColor(this, R.color.white));
		infoText2.setText("NEED INTERNET TO CONTINUE !");
		infoText2.setVisibility(View.VISIBLE);
		loginStatusText.setVisibility(View.VISIBLE);
		loginStatusText.setText("Once connected, please try again");
		checkInternetButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Leaves only the delete button available, so the user can wipe data and quit.
	 */
	public void showNoSdCard(){
		infoText2.setBackgroundColor(ContextCompat.getColor(this, R.color.activeButton));
		infoText2.setTextColor(ContextCompat.getColor(this, R.color.white));
		infoText2.setText("SORRY, AN SD-CARD IS NEEDED \n PLEASE INSTALL AN SD-CARD BEFORE CONTINUING");
		deleteButton.setVisibility(View.VISIBLE);
		infoText2.setVisibility(View.VISIBLE);
	}

	/**
	 * Relabels the continue button "BEGIN". Any label other than "Download" makes its click
	 * handler open the sync screen.
	 */
	public void showReadyToGo(){

		infoText2.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
		infoText2.setTextColor(ContextCompat.getColor(this, R.color.black));
		infoText2.setText("STEP 3...OK READY TO GO");
		infoText2.setVisibility(View.VISIBLE);
		nameLayout.setVisibility(View.GONE);
		passwordLayout.setVisibility(View.GONE);
		pinLayout.setVisibility(View.GONE);
		loginButton.setVisibility(View.GONE);
		loginStatusText.setText("Finally - click Begin to get going");
		loginStatusText.setVisibility(View.VISIBLE);
		continueButton.setBackgroundResource(R.drawable.rounded_button_orange);
		continueButton.setText("BEGIN");
		continueButton.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.VISIBLE);
	}

	/**
	 * The exact label "Download" is what the continue click handler compares against to start the
	 * download chain.
	 */
	public void showDownloadStep(){

		infoText2.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
		infoText2.setTextColor(ContextCompat.getColor(this, R.color.black));
		infoText2.setText("STEP 2...NOW GET COMPANY DATA");
		infoText2.setVisibility(View.VISIBLE);
		nameLayout.setVisibility(View.GONE);
		passwordLayout.setVisibility(View.GONE);
		pinLayout.setVisibility(View.GONE);
		pinField.setVisibility(View.GONE);
		loginButton.setVisibility(View.GONE);
		loginStatusText.setVisibility(View.VISIBLE);
		loginStatusText.setText("Click download");
		continueButton.setBackgroundResource(R.drawable.rounded_button_blue);
		continueButton.setText("Download");
		continueButton.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.VISIBLE);
		getAccountButton.setVisibility(View.GONE);
	}

	/**
	 * Starts a log-in with the current baseUrl, then reads the stored company id right away. The
	 * task's onPostExecute has not run yet, so the value comes from any company row stored
	 * earlier; it is written into the username field and returned.
	 */
	public String enterCompany(View view){

		String eName = usernameField.getText().toString();
		String pWord = passwordField.getText().toString();
		String loginUrl = "";

		// A space follows "username=" and "password=", so it is sent as part of each value after
		// URL parsing.
		loginUrl = baseUrl + "/verifyuser.aspx?username= "+Uri.encode(eName)+"&password= "+Uri.encode(pWord)+"";
		new VerifyLoginTask().execute(loginUrl);

		String storedCompanyId = localDb.queryString("Select companyid from company where id=(select max(id) from company)");
		usernameField.setText(storedCompanyId);
		return storedCompanyId;

	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_login);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		infoText = findViewById(R.id.info);
		infoText2 = findViewById(R.id.info2);
		nameLayout = findViewById(R.id.llname);
		passwordLayout = findViewById(R.id.llpassword);
		pinLayout = findViewById(R.id.llpin); //pin to set which link to contact
		checkInternetButton = findViewById(R.id.btnCheckInternet);
		usernameField = findViewById(R.id.editUsername);
		loginStatusText = findViewById(R.id.info_loginstatus);
		passwordField = findViewById(R.id.editPass);
		loginButton = findViewById(R.id.btnLogin);
		deleteButton = findViewById(R.id.btndelete);
		continueButton = findViewById(R.id.btnContinue);
		pinField = findViewById(R.id.editPin);
		getAccountButton = findViewById(R.id.btngetAccount );
		progressBar = findViewById(R.id.txt_login_progressBar);

		String stage;
		// queryString on the newest company row. A value of "1" means a previous log-in completed,
		// so setup is skipped.
		String sqlString = "select expiry from company where id=(select max(id) from company)";
		stage = localDb.queryString(sqlString);
		if(stage.equals("1")){
			Intent intent2 = new Intent(this, showAllJobs.class);
			startActivity(intent2);
			finish();
		}

		// The view is built even when the activity is finishing above, because finish() does not
		// stop the rest of onCreate.
		resetView();

		if (isNetworkAvailable()) {
			showLoginStep();
		} else {
			showNoInternet();
		}

		loginButton.setOnClickListener(new View.OnClickListener(){

			public void onClick(View view) {

				String eName = usernameField.getText().toString();
				String pWord = passwordField.getText().toString();
				String pinVal = pinField.getText().toString();
				String loginUrl = "";

				// Empty or blank fields only change the hint, and no request is sent until all
				// three are filled.
				if(usernameField.getText().toString().trim().equals("")) {
					usernameField.setHint("Please enter username");
				} else if (passwordField.getText().toString().trim().equals("")){
					passwordField.setHint("Please enter password");
				} else if (pinField.getText().toString().trim().equals("")){
					pinField.setHint("Please enter pin");
				} else {

					// Spaces are removed from the name and password; if nothing is left, "x" is
					// sent instead of an empty value.
					eName= eName.replace(" ", "");
					pWord = pWord.replace(" ", "");

					if (eName.equals("")) {
						eName="x";
					}
					if (pWord.equals("")){
						pWord = "x";
					}
					Log.d("pin probs", pinVal);
					// Example: pin 0 and pin 1 each pick their own server, pin 5 falls in 2 to 10,
					// pin 300 in 12 to 50000, and pin 60000 in 50002 to 999999. A pin outside
					// these ranges leaves baseUrl as it was.
					Integer pin = Integer.parseInt(pinVal);

					//the pin selects which server to log in to
					if (pin==0){
						baseUrl = "http://www.server-zero.example/";
					} else if (pin==1){
						baseUrl = "http://www.server-one.example/";
					} else if (pin>1 && pin<11){
						baseUrl = "http://www.server-two.example/";
					} else if (pin>11 && pin<50001){
						baseUrl = "http://test.app-vendor.example/";
					} else if (pin>50001 && pin<1000000){
						baseUrl = "http://prod.app-vendor.example/";
					}

					Log.d("url", baseUrl);
					// The debug log masks the password, while the request URL below carries it
					// encoded with Uri.encode.
					Log.d("url", baseUrl + "verifyuser.aspx?username=" + eName + "&password=***" + "&pin=" + pin);
					// These base URLs end with a slash, so the path is appended without adding
					// one.
					loginUrl = baseUrl + "verifyuser.aspx?username=" + Uri.encode(eName) + "&password=" + Uri.encode(pWord) + "&pin=" + pin;
					new VerifyLoginTask().execute(loginUrl);
				}

			}});

		deleteButton.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// After deleting the database, the process is killed, so the next launch starts
				// setup from scratch with fresh helpers.
				clearDatabase();

				moveTaskToBack(true);
				Process.killProcess(Process.myPid());
				System.exit(1);

			}
		});

		getAccountButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				try {
					// Opens the account page in any browser. With no browser installed,
					// ActivityNotFoundException is caught and a toast is shown.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-vendor.example"));
					startActivity(browserIntent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(),
				               "No application can handle this request."
				                      + " Please install a Webbrowser",  Toast.LENGTH_LONG).show();
				    e.printStackTrace();
				}

			}});
		continueButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String buttonString = continueButton.getText().toString();

				// The button doubles as Download and Begin, and its current label decides which
				// action runs.
				if(continueButton.getText().equals("Download")){
					localCompanyId = localDb.queryString("Select companyid from company where id=(select max(id) from company)");
					// This local userId shadows the field and feeds only the customers URL; the
					// later steps read the field set at log-in.
					String userId = localDb.queryString("Select userid from company where id=(select max(id) from company)");
					Log.d("compid",localCompanyId);

					progressBar.setProgress(0);
					// The maximum of 10 matches the ten download tasks, each of which adds 1 when
					// it finishes.
					progressBar.setMax(10); // Maximum Progress
					progressBar.setMinimumHeight(100); // Set needed minimum height of progressBar in pixels
					if(localCompanyId!=""){
					new DownloadCustomersTask().execute(hostUrl + "/sync_download_customers.aspx?compid=" + localCompanyId+"&userid="+userId);
					}else{
						showLoginFailed();
					}

				} else {
						// Any label other than "Download" (normally "BEGIN") opens the sync screen
						// and closes this one.
						Intent intent = new Intent(getApplicationContext(), showSynchronise.class);
						startActivity(intent);
						finish();
				}}});

		checkInternetButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Re-checks connectivity on demand and shows the log-in step once a network is up.
				resetView();

				if (isNetworkAvailable()) {
					showLoginStep();
				} else {
					showNoInternet();
				}

			}});

		// The client built here is connected in onStart and disconnected in onStop, so it must
		// exist before those run.
		com.google.android.gms.common.api.GoogleApiClient.Builder apiClientBuilder = new com.google.android.gms.common.api.GoogleApiClient.Builder(this);
		apiClientBuilder.addApi(com.google.android.gms.appindexing.AppIndex.API);
		apiClient = apiClientBuilder.build();

        // Compares with the literal "mounted", the value of Environment.MEDIA_MOUNTED.
        externalStorageMounted= Environment.getExternalStorageState().equals("mounted");

        if(!externalStorageMounted){
            resetView();
            showNoSdCard();
        }

        // [Start of PermissionsCheckCode
        int storagePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean writePerm=(storagePermissionCheck == PackageManager.PERMISSION_GRANTED);

        // If the user has already refused the permission and Android suggests a rationale, a
        // separate permissions screen is opened; otherwise the system prompt is shown, with
        // request code 112.
        if (!writePerm) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                startActivity(new Intent(getApplicationContext(), show_permissions.class));
                finish();
            } else {
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},112);
            }
        }
        //[End of PermissionsCheckCode
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 112 matches the code passed to requestPermissions in onCreate; results with other codes
        // are ignored.
        if (requestCode == 112) {

            // An empty result array, as when the request is interrupted, is treated like a denial
            // and leads to the permissions screen.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){

            } else {

               startActivity(new Intent(getApplicationContext(), show_permissions.class));

                finish();
            }
        }

    }

	@Override
	public void onStart() {
		super.onStart();
		// Connects before starting the view action, which needs the client.
		apiClient.connect();

		com.google.android.gms.appindexing.Action viewAction = com.google.android.gms.appindexing.Action.newAction(
				"http://schema.org/ViewAction",
				"showLogin Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://com.branerio.www.mobilejobsheet_/http/host/path")
		);
		com.google.android.gms.appindexing.AppIndex.AppIndexApi.start(apiClient, viewAction);
	}

	@Override
	public void onStop() {
		super.onStop();

		com.google.android.gms.appindexing.Action viewAction = com.google.android.gms.appindexing.Action.newAction(
				"http://schema.org/ViewAction",
				"showLogin Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://com.branerio.www.mobilejobsheet_/http/host/path")
		);
		// Ends the view action before disconnecting, the reverse of the order in onStart.
		com.google.android.gms.appindexing.AppIndex.AppIndexApi.end(apiClient, viewAction);
		apiClient.disconnect();
	}
}
