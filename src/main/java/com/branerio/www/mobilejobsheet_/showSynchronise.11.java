/*
 * Runs the sync screen's server checks as a chain of AsyncTasks, plus upload tasks for parts and
 * mileage. Each task fetches text from a URL on a background thread, then parses a JSON array in
 * onPostExecute on the UI thread. The check tasks start the next step from their finally block, so
 * the chain always moves on: JobCountTask, then ConnectionCheckTask, then CheckConfigTask, then
 * CountCheckTask. All tasks share the activity's fields, database and progress widgets, and each
 * check step reads the company and user ids from the newest company row.
 */
package com.branerio.www.mobilejobsheet_;

import android.app.ProgressDialog;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import app.db.JobsheetDatabase;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class showSynchronise extends AppCompatActivity implements View.OnClickListener {

	private ProgressDialog progressDialog;

	/**
	 * The upload tasks count partsPages and mileagePages down, one per matching response, so the
	 * pages and expected totals must be set before those tasks start; a null Integer would throw
	 * when unboxed.
	 */
	Integer downloadCount, jobCount, componentCount, testCount, pendingCount, partsPages, partsExpected, mileagePages,
	mileageExpected, emailedCount;
	TextView statusText2, statusText3;
	String data, count, baseUrl, statusMessage;
	/**
	 * The upload tasks read jobEid when their response arrives, so log lines name whatever value
	 * it holds at that moment.
	 */
	String jobEid = "";
	Double serverVersion;
	/**
	 * The parts upload writes its result into stepStatus index 3, as "S" or "F", so the list must
	 * already hold at least four entries.
	 */
	List<String> stepStatus, stepDetails;
	ProgressBar progressBar2;
	Button actionButton, skipButton;
	LinearLayout actionsPanel;
	JobsheetDatabase database;

	private class JobCountTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() { }
		@Override
		protected String doInBackground(String... urls) {
			// downloadText runs off the UI thread; parsing and all database work wait for
			// onPostExecute.
			return downloadText(urls[0]);
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				JSONArray jsonMainNode = new JSONArray(result);
				String getCount = jsonMainNode.getJSONObject(0).getString("jobcount");
				// Only the first element's "jobcount" is read; if parsing fails, downloadCount
				// keeps its earlier value for the log and display.
				downloadCount = Integer.parseInt(getCount);
			} catch (JSONException e) {
				Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
			finally {
				// This runs whether or not parsing succeeded, so a bad response still closes the
				// dialog and moves on to the reassignment check.
				if (progressDialog != null) progressDialog.dismiss();

				showNewConfiguration();
				showReadyState();
				Log.i("dana note","CHECKED SERVER FOR ANY JOBS WAITING TO DOWNLOAD =" +downloadCount);
				addHistory("CHECKED SERVER FOR ANY JOBS WAITING TO DOWNLOAD =" +downloadCount, "UPLOAD CHECK2");
				// The ids come from the row with the highest company id, so only the latest stored
				// company is used.
				String compid = database.queryString("Select companyid from company where id=(select max(id) from company)");
				String userid = database.queryString("Select userid from company where id=(select max(id) from company)");
				new ConnectionCheckTask().execute(baseUrl + "/sync_download_leadChange.aspx?compid=" + compid + "&userid=" + userid);
			}
		} 
	}

	// handles the server's instructions for jobs that were reassigned
	private class ConnectionCheckTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() { }
		@Override
		protected String doInBackground(String... urls) {
			return downloadText(urls[0]);
		}
		@Override
		protected void onPostExecute(String result) {
			String getEids = " NONE FOUND";
			try {
				JSONArray jsonMainNode = new JSONArray(result);
				// data and count come from the first element only; "sqlcount" gives how many
				// elements the loop processes, not the array length.
				data = jsonMainNode.getJSONObject(0).getString("data");
				count = jsonMainNode.getJSONObject(0).getString("sqlcount");

				Integer count4 = Integer.parseInt(count);
				String getEid, getusers, getFinish, getnewid, getSmallEid;

				for (int i = 0; i < count4; i++) {
					getSmallEid = jsonMainNode.getJSONObject(i).getString("jid");
					getEid = jsonMainNode.getJSONObject(i).getString("eid");
					getFinish = jsonMainNode.getJSONObject(i).getString("instruction");
					getnewid = jsonMainNode.getJSONObject(i).getString("newsigid");
					// A type of "NO" means the job is looked up by eid; any other type value is
					// itself used as the eid to count.
					getusers = jsonMainNode.getJSONObject(i).getString("type");

					getEids = getEid + ", ";
					// sqlEscapeString adds the surrounding quotes as well as escaping, so
					// quotedEid can go straight into the SQL text.
					String quotedEid = DatabaseUtils.sqlEscapeString(getEid);

					Integer jobcount;
					if (getusers.equals("NO")){
						jobcount = database.queryInt("Select count(*) from jobs where eid = " + quotedEid);
					}
					else {
						jobcount = database.queryInt("Select count(*) from jobs where eid = " + DatabaseUtils.sqlEscapeString(getusers));
					}

					// An instruction only applies if the job exists locally; a count of zero skips
					// the row.
					if (jobcount>0) {
						// Instruction "1" adds component 15 and removes type 7, "3" removes type
						// 7, runs the three job helpers and adds 17, and "4" adds 18 and removes
						// type 7; any other value changes nothing.
						if (getFinish.equals("1")) {
							database.execSqlStatement(
									"insert into jobsheet_components (type,tableid,jobid,exported) values ('15','0'," + quotedEid + ",'N')");
							database.execSqlStatement("delete from jobsheet_components where type ='7' AND jobid=" + quotedEid);
							String result1 = "Job ('" + getEid + ") job-component 15 added and job set to not finished";
							database.logHistory(result1, "REASSIGNED");
						}

						else {
							if (getFinish.equals("3")) {
								database.execSqlStatement("delete from jobsheet_components where type ='7' AND jobid=" + quotedEid);
								markExported(getEid,getusers);
								updateJobSignature(getEid,getusers,getnewid,getSmallEid);
								insertJobsheetRecord(getEid,getusers,getnewid,getSmallEid);
								database.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('17','0'," + quotedEid + ",'N')");
								String result1 = "Job ('" + getEid + ") job-component 17 added and job set to not finished";
								database.logHistory(result1, "RECOVERY");
							}
							else {
								if (getFinish.equals("4")) {
									database.execSqlStatement(
											"insert into jobsheet_components (type,tableid,jobid,exported) values ('18','0'," + quotedEid + ",'N')");
									database.execSqlStatement("delete from jobsheet_components where type ='7' AND jobid=" + quotedEid);
									String result1 = "Job ('" + getEid + ") job-component 18 added and job set to not finished";
									database.logHistory(result1, "RECOVERY");
								}
							}
						}
					}
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			finally {
				// The config check starts even if the JSON failed to parse part way, so rows
				// already handled stay changed.
				if (progressDialog != null) progressDialog.dismiss();

				Log.i("dana note","CHECKED SERVER FOR ANY JOBS REASSIGNED");
				addHistory("CHECKED SERVER FOR ANY JOBS REASSIGNED small eid's =" +getEids, "UPLOAD CHECK3");
				String compid = database.queryString("Select companyid from company where id=(select max(id) from company)");
				String userid = database.queryString("Select userid from company where id=(select max(id) from company)");
				new CheckConfigTask().execute(baseUrl + "/sync_download_config_instuctions.aspx?compid=" + compid + "&userid=" + userid);
			}
		} 
	}

	private class CheckConfigTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() { }
		@Override
		protected String doInBackground(String... urls) {
			return downloadText(urls[0]);
		}
		@Override
		protected void onPostExecute(String result) {
			String responseText = " NONE FOUND";
			try {
				JSONArray jsonMainNode = new JSONArray(result);
				data = jsonMainNode.getJSONObject(0).getString("response");

				// Only the exact text "UPDATE" triggers a reference-data download; anything else
				// is logged as none detected.
				if (data.equals("UPDATE")){
					database.downloadReferenceData();
					responseText = "YES & CONFIGURATION UPDATED";
				}
				else {
					responseText = "NONE DETECTED";
				}

			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			finally {
				if (progressDialog != null) progressDialog.dismiss();

				Log.i("dana note","CHECKED SERVER FOR ANY CONFIGURATION CHANGES ="+ responseText);
				addHistory("CHECKED SERVER FOR ANY CONFIGURATION CHANGES =" +responseText, "UPLOAD CHECK4");

				String compid = database.queryString("Select companyid from company where id=(select max(id) from company)");
				String userid = database.queryString("Select userid from company where id=(select max(id) from company)");
				// CountCheckTask takes the chain on with the same company and user ids.
				new CountCheckTask().execute(baseUrl + "/sync_download_MiscCount.aspx?compid=" + compid + "&userid=" + userid);
			}
		} 
	}

	private class PartsUploadTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() { }
		@Override
		protected String doInBackground(String... urls) {
			return downloadText(urls[0]);
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				JSONArray jsonMainNode = new JSONArray(result);
				// The value is discarded, but getString throws if "id" is missing, which sends the
				// response to the error branch.
				jsonMainNode.getJSONObject(0).getString("id");
				String newid= jsonMainNode.getJSONObject(0).getString("returnitem");
				String checker = jsonMainNode.getJSONObject(0).getString("returnvalue");
				String result1 ="Parts uploaded for eid = '"+jobEid+"'";
				database.logHistory(result1, "Upload Parts");
				appendLog(jobEid,"p", "ok");

				// Only responses whose returnitem is "parts" count toward the pages; other replies
				// are logged but leave the counter alone.
				if (newid.equals("parts")){
					partsPages = partsPages - 1;

					// once the last page is in, compare the server's total with the expected one
					if (partsPages == 0) {
						if (Integer.parseInt(checker) == partsExpected) {
							stepStatus.set(3,"S");
							database.execSqlStatement("update parts set exported = 'Y' where exported = 'N1'");
						}
						else {
							stepStatus.set(3,"F");
						}
					}
				}

				Log.i("dana note","9 sync: parts async end");
			}
			catch (JSONException e) {
				appendLog(jobEid,"p", "error");
				e.printStackTrace();
			}
			finally {
				// This runs in finally, so every reply, good or bad, moves the bar one step and
				// adds a dot to the status text.
				progressBar2.setProgress(progressBar2.getProgress() + 1);
				statusText2.setText(statusText2.getText()+".");
			}
		} 
	}

	private class MilesUploadTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() { }
		@Override
		protected String doInBackground(String... urls) {
			return downloadText(urls[0]);
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				JSONArray jsonMainNode = new JSONArray(result);
				jsonMainNode.getJSONObject(0).getString("id");
				String newid= jsonMainNode.getJSONObject(0).getString("returnitem");
				String checker = jsonMainNode.getJSONObject(0).getString("returnvalue");
				String result1 ="Mileage uploaded for eid = '"+jobEid+"'";
				database.logHistory(result1, "Upload Mileage");
				appendLog(jobEid,"m", "ok");

				// Mileage uses the same page countdown as parts, but on a total mismatch it only
				// leaves the rows at 'N1' and sets no step status.
				if (newid.equals("mileage")){
					mileagePages=mileagePages-1;

					if (mileagePages == 0) {
						if (Integer.parseInt(checker) == mileageExpected) {
							database.execSqlStatement("update mileage set exported = 'Y' where exported = 'N1'");
						}
					}
				}
			}
			catch (JSONException e) {
				appendLog(jobEid,"m", "error");
				e.printStackTrace();
			}
			finally {
				progressBar2.setProgress(progressBar2.getProgress() + 1);
				statusText2.setText(statusText2.getText()+".");
			}
		} 
	}

}
