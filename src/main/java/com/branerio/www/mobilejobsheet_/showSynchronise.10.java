/*
 * Activity that syncs a jobsheet with a server through a chain of AsyncTasks, each fetching a URL
 * off the UI thread and handling the JSON reply on the UI thread. CurrentVersionTask sets
 * syncMode, stores serverVersion and always starts JobCountTask. CustomerDownloadTask inserts
 * customer rows, advances the progress bar and always starts SiteDownloadTask. JobDownloadTask
 * inserts new jobs, or rewrites existing ones and sets their linked records back to unexported.
 * All tasks share the database helpers, baseUrl and the data/count fields, which each reply
 * overwrites.
 */
package com.branerio.www.mobilejobsheet_;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import java.net.URLDecoder;

import androidx.appcompat.app.AppCompatActivity;
import app.db.AppActivityHelper;
import app.db.JobRecord;
import app.db.JobsheetDatabase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class showSynchronise extends AppCompatActivity implements
		View.OnClickListener {
	
	/**
	 * Every task's onPostExecute reads and writes through this on the UI thread, so it must be set
	 * before any task is started.
	 */
	JobsheetDatabase database;
	AppActivityHelper dbUtils;
	String lastResult;
	/**
	 * data and count hold fields of the first element of whichever reply was parsed last. A later
	 * task overwrites them, so they are not tied to one download.
	 */
	String baseUrl,clientId="0",userId="0", data, count;
	String currentUrl = "";
	ProgressBar progressBar;
	TextView statusText3;
	private ProgressDialog progressDialog;
	Button actionButton;
	LinearLayout actionsPanel,downloadLayout;
	Integer currentStep;
	/**
	 * Stays null if the version reply fails to parse, so the log line in CurrentVersionTask then
	 * prints "null".
	 */
	Double serverVersion;
	/**
	 * syncStep becomes 1 only after a job download parses without a JSONException. syncMode is set
	 * to 4 when a version check starts.
	 */
	Integer syncStep,
	syncMode;
	
	// doubles single quotes so a value can sit inside a quoted SQL literal
	private static String sqlEscape(String value) {
		// Example: O'Neil becomes O''Neil, so the quote no longer ends the literal.
		return value.replace("'", "''");
	}
		
		/**
		 * Shows a blocking dialog while jobs are fetched, then merges each job into the local
		 * tables.
		 */
		private class JobDownloadTask extends AsyncTask<String, Void, String> {
			protected String doInBackground(String... strings) {
				
				return downloadText(strings[0]);
				
			}
		
			/**
			 * Runs on the UI thread before the fetch. The dialog cannot be cancelled, so only
			 * onPostExecute's dismiss removes it.
			 */
			protected void onPreExecute() {

				
				progressDialog = new ProgressDialog(showSynchronise.this);
				progressDialog.setTitle("SYNCHRONISING");
				progressDialog.setMessage("Downloading your jobs.....");
				progressDialog.setCancelable(false);
				progressDialog.show();
			
			}
			
			/**
			 * Parses the reply as a JSON array in which each element is one job. The first element
			 * also carries the data and recordcount fields.
			 */
			protected void onPostExecute(String result) {
				String outcome = "";
				try {
					
					JSONArray jsonArray = new JSONArray(result);
					
					data = jsonArray.getJSONObject(0).getString("data");
					count = jsonArray.getJSONObject(0).getString("recordcount");
					
					// The loop runs recordcount times, not array-length times. With "3" it visits
					// elements 0 to 2; a count larger than the array makes getJSONObject throw,
					// which lands in the FAILED branch.
					Integer response =  Integer.parseInt(count); 
					for (int i = 0; i < response; i++) {
						
						JSONObject job = jsonArray.getJSONObject(i);
						
						
						String custcontact = job.getString("custcontact");
						String eid = jsonArray.getJSONObject(i).getString("eid");
						String companyid = jsonArray.getJSONObject(i).getString("companyid");
						String custname = jsonArray.getJSONObject(i).getString("custname");
						String add1 = jsonArray.getJSONObject(i).getString("add1");
						String add2 = jsonArray.getJSONObject(i).getString("add2");
						String town = jsonArray.getJSONObject(i).getString("town");
						String county = jsonArray.getJSONObject(i).getString("county");
						String postcode = jsonArray.getJSONObject(i).getString("postcode");
						String tel = jsonArray.getJSONObject(i).getString("tel");
						String mobile = jsonArray.getJSONObject(i).getString("mobile");
						String ref1 = jsonArray.getJSONObject(i).getString("ref1");
						String ref2 = jsonArray.getJSONObject(i).getString("ref2");
						String ref3 = jsonArray.getJSONObject(i).getString("ref3");
						String ref4 = jsonArray.getJSONObject(i).getString("ref4");
						String ref5 = jsonArray.getJSONObject(i).getString("ref5"); 
						String ref6 = jsonArray.getJSONObject(i).getString("ref6"); 
						String ref7 = jsonArray.getJSONObject(i).getString("ref7"); 
						String ref8 = jsonArray.getJSONObject(i).getString("ref8"); 
						String quotecom = URLDecoder.decode(jsonArray.getJSONObject(i).getString("quotecom"));
						quotecom = jsonArray.getJSONObject(i).getString("quotecom");
						String jobcomm = URLDecoder.decode(jsonArray.getJSONObject(i).getString("jobcomm")); 
						String internalnotes =URLDecoder.decode(jsonArray.getJSONObject(i).getString("internalnotes")); 
						String status = jsonArray.getJSONObject(i).getString("status"); 
						String appointmentdate = jsonArray.getJSONObject(i).getString("appointmentdate");
						String sitename = jsonArray.getJSONObject(i).getString("sitename");
						String sitecontact = jsonArray.getJSONObject(i).getString("sitecontact");
						String jobsheetid = jsonArray.getJSONObject(i).getString("jobsheetid"); 
						String custemail = jsonArray.getJSONObject(i).getString("custemail");
						String id = jsonArray.getJSONObject(i).getString("id");
						String signatureid = jsonArray.getJSONObject(i).getString("sigid");
						String sitenotes = jsonArray.getJSONObject(i).getString("sitenotes");
						
						//check whether this job is already on the device
						Integer jobs = Integer.valueOf(database.queryInt("Select count(*) from jobs where eid = '" + sqlEscape(eid) + "'"));
						
						// The count query matches rows by eid, so eid is the key that decides
						// between insert and update.
						if(jobs==0){
							// The two trailing empty strings fill the last two JobRecord slots,
							// which the reply does not supply.
							dbUtils.insertJob(new JobRecord(custcontact,eid ,companyid , custname, add1, add2, town,
									 county, postcode,tel,mobile,ref1,ref2,ref3,ref4,ref5,ref6,ref7,
									 ref8,quotecom,jobcomm,internalnotes,status,appointmentdate,sitename,sitecontact, 
									 jobsheetid,custemail,id,signatureid,sitenotes,"",""));
						
							
							
							String Logmes="Job Downloaded for eid = '"+eid+"'";
							// Queues two component rows with exported 'N': one keyed by the job's
							// eid and one by its id, both linked to the job by eid.
							database.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('9','"+sqlEscape(eid)+"','"+sqlEscape(eid)+"','N')");
							database.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('10','"+sqlEscape(id)+"','"+sqlEscape(eid)+"','N')");
							
							database.logEvent(Logmes,"Download  Job");

		
							}
						//job is already on this device so update its details
						else{
	
							// Rewrites every downloaded field on the existing row and resets
							// exported_job and exported_sig to 'N'. Each value goes through
							// sqlEscape because it sits inside a quoted literal.
							String update="update jobs ";
							update+="set custcontact = '"+sqlEscape(custcontact)+"',";
							update+="companyname='"+sqlEscape(custname)+"',";
							update+="add1= '"+sqlEscape(add1)+"',";
							update+="add2='"+sqlEscape(add2)+"',";
							update+="town = '"+sqlEscape(town)+"',";
							update+="county='"+sqlEscape(county)+"',";
							update+="postcode= '"+sqlEscape(postcode)+"',";
							update+="tel='"+sqlEscape(tel)+"',";
							update+="ref1='"+sqlEscape(ref1)+"',";
							update+="ref2= '"+sqlEscape(ref2)+"',";
							update+="ref3='"+sqlEscape(ref3)+"',";
							update+="mobile = '"+sqlEscape(mobile)+"',ref4='"+sqlEscape(ref4)+"',";
							update+="ref5= '"+sqlEscape(ref5)+"',";
							update+="ref6='"+sqlEscape(ref6)+"',";
							update+="ref7 = '"+sqlEscape(ref7)+"',ref8='"+sqlEscape(ref8)+"',";
							update+="quotecomm= '"+sqlEscape(quotecom)+"',jobcomm='"+sqlEscape(jobcomm)+"',";
							update+="internalnotes = '"+sqlEscape(internalnotes)+"',mystatus='"+sqlEscape(status)+"',";
							update+="appointmentdate= '"+sqlEscape(appointmentdate)+"',sitename='"+sqlEscape(sitename)+"',";
							update+="jobsheetid = '"+sqlEscape(jobsheetid)+"',";
							update+="custemail='"+sqlEscape(custemail)+"',";
							update+="sitenotes = '"+sqlEscape(sitenotes)+"',";
							update+="exported_job='N', exported_sig='N'";
							update+=" where eid = '" +sqlEscape(eid)+"'";
							
							
							database.execSqlStatement(update);
							
							
							//now mark its components as unexported
							update="update jobsheet_components set exported = 'N' where jobid = '" +sqlEscape(eid)+"' and type != 8";
							// Components of type 8 keep their exported flag; all other components
							// of this job are reset.
							database.execSqlStatement(update);
							
							// Type 14 components for this job are removed outright rather than
							// reset.
							update="delete from jobsheet_components where type=14 AND jobid = '" +sqlEscape(eid)+"'";
							database.execSqlStatement(update);
							
							//mark mileage records as unexported
							update="update mileage set exported = 'N' where eid = '" +sqlEscape(eid)+"'";
							database.execSqlStatement(update);
							
							//mark parts records as unexported
							update="update parts set exported = 'N' where eid = '" +sqlEscape(eid)+"'";
							database.execSqlStatement(update);
							
							//mark notes records as unexported
							update="update notes set exported = 'N' where eid = '" +sqlEscape(eid)+"'";
							database.execSqlStatement(update);
							
							//mark ref answer records as unexported
							update="update ref_answers set exported = 'N' where jobid = '" +sqlEscape(eid)+"'";
							database.execSqlStatement(update);
							
							//finally update timesheets
							update="update timesheets set exported = 'N' where eid = '" +sqlEscape(eid)+"'";
							database.execSqlStatement(update);
							
							
							String Logmes="Job '"+eid+"' Downloaded or reset if already on device";
						
							database.logEvent(Logmes,"DOWNLOAD JOB");
						
				
							
						}
					
					}//end downloading of jobs
					
					// Reports the loop count, e.g. " Success 3" when recordcount is "3".
					outcome = " Success " + response;
					
					// The download panel is hidden only on success; after a JSONException it stays
					// visible.
					syncStep=1;
					downloadLayout.setVisibility(LinearLayout.GONE);
				} 
				
				catch (JSONException e) {
					
					outcome = " FAILED ";
					e.printStackTrace();
				}
				finally{

					// Runs whether parsing succeeded or failed, so the outcome is logged and the
					// dialog from onPreExecute is dismissed either way.
					Log.i("dev note","DOWNLOADED JOBS = " + outcome);
					logHistory("DOWNLOADED JOBS = " + outcome,"DOWNLOAD CHECK_3");
					
					x().v();
					
					// Guards against the field never having been assigned.
					if (progressDialog != null) {
						progressDialog.dismiss();
							}
															}
				}
						
		}
		
		
		/**
		 * Fetches the customer list, stores each customer, then hands on to the site download.
		 */
		private class CustomerDownloadTask extends AsyncTask<String, Void, String> {
			protected String doInBackground(String... strings) {
				
				return downloadText(strings[0]);
				
			}
		
			protected void onPostExecute(String result) {
				String outcome = "";
				try {

					JSONArray jsonArray = new JSONArray(result);
					data = jsonArray.getJSONObject(0).getString("data");
					count = jsonArray.getJSONObject(0).getString("sqlcount");
					
					// Unlike the job loop, this walks the whole array, and each row is inserted
					// without checking for an existing cid.
					for (int i = 0; i < jsonArray.length(); i++) {
						
						String cid = jsonArray.getJSONObject(i).getString("id");
						String name = jsonArray.getJSONObject(i).getString("companyname").replace("'","");
						Log.i("dev note", cid + " | " + name);
						
						// Rows whose company name is empty, including one made only of quotes,
						// which the replace on 246 strips, are skipped.
						if(!name.equals("")){
							database.execSqlStatement("insert into customers (cid,companyname) values ('"+sqlEscape(cid)+"','"+name+"')");
							
							String Logmes="Customer Downloaded for cid = '"+cid+"'";
							
						}
						
					}
					outcome = " Success " + jsonArray.length();
				} catch (JSONException e) {
					outcome = " FAILED ";
					e.printStackTrace();
				}
				finally{
					// One progress step per customer download, counted even when parsing failed.
					progressBar.setProgress( progressBar.getProgress() +1);
					Log.i("dev note","DOWNLOADED CUSTOMERS ="+outcome);
					logHistory("DOWNLOADED CUSTOMERS ="+outcome,"DOWNLOAD CHECK_1");
					
					String companyid=database.queryString("Select companyid from company where id=(select max(id) from company)");
					String userid=database.queryString("Select userid from company where id=(select max(id) from company)");
					
					statusText3.setText("Getting Site Details...");
					// The company and user ids come from the company row with the highest id; the
					// chain moves on to sites regardless of the outcome above.
					new SiteDownloadTask().execute(baseUrl
							+ "/sync_download_sites_addresses.aspx?compid="
							+ companyid+"&userid="+userid);
					
					
					
													}
				}

				
				protected void onPreExecute() {
					// this is called in the UI thread before starting the long running
					// task in doInBackground

				}
		}

/**
 * First step of the sync chain: fetches the server's current version, then starts the job count
 * request.
 */
private class CurrentVersionTask extends AsyncTask<String, Void, String> {
			
			protected String doInBackground(String... strings) {
	           
				return downloadText(strings[0]);
				
			}
		
			/**
			 * Reads currentversion from the first array element; a JSONException is shown in a
			 * long Toast.
			 */
			protected void onPostExecute(String result) {
				
					try {
								
								JSONArray jsonArray = new JSONArray(result);
								String version = jsonArray.getJSONObject(0).getString("currentversion");
								
								// Example: "2.5" becomes 2.5. A value that is not a number throws
								// NumberFormatException, which the catch above does not handle.
								serverVersion = Double.parseDouble(version);
						
					} catch (JSONException ex) {
						Toast.makeText(getBaseContext(), ex.toString(),Toast.LENGTH_LONG).show();
						ex.printStackTrace();
					} 
					finally{
						Log.i("dev note","CHECKED SERVER FOR NEW VERSION");
						
						logHistory("CHECKED SERVER FOR NEW VERSION ="+ serverVersion,"UPLOAD CHECK1");
						
						String companyid=database.queryString("Select companyid from company where id=(select max(id) from company)");
						String userid=database.queryString("Select userid from company where id=(select max(id) from company)");
						
						
						// Runs in finally, so the job count request is sent even when the version
						// could not be read, using ids from the latest company row.
						new JobCountTask().execute(baseUrl
								+ "/download_jobcount.aspx?compid="
								+ companyid+ "&userid="+ userid);
						
						
						
													}
				
				}

				
				protected void onPreExecute() {

						// Set on the UI thread before the fetch begins, so syncMode already reads
						// 4 while the request is in flight.
						syncMode = 4;
						
						
					}
		}
		}
