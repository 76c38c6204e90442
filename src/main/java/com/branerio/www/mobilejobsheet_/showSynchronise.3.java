/*
 * Uploads a device's locally stored jobsheet data to a server and records what happened to each
 * job. Settings such as host URL, user id and company id are read from the company row with the
 * highest id. That URL is used to start a ChecksumTask, and then one ImageUploadTask or
 * RiskSignatureUploadTask is started for each file found on disk. The shared lists stepStatus,
 * jobIds and jobResultCodes collect progress flags and one message and code for each job outcome.
 * startSync resets the counters and then branches on showMileage.
 */
package com.branerio.www.mobilejobsheet_;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import app.db.AppActivityHelper;
import app.db.JobsheetDatabase;
import java.io.File;
import java.util.List;

/**
 * The activity is its own click listener, so button clicks are handled on this class.
 */
public class showSynchronise extends AppCompatActivity
		implements View.OnClickListener {

	LinearLayout bodyLayout, buttonLayout, actionsPanel;
	TextView statusText2;
	Button actionButton, uploadButton, checkInternetButton;
	ProgressBar progressBar2;
	/**
	 * Boxed counters and flags shared between the sync methods and the upload tasks; a boxed field
	 * that is never assigned would throw on unboxing.
	 */
	Integer syncStep, finishedFlag, syncMode, failCount,
			exportedCount, checksReset, checksumCount, nextJobPending, imagesToValidate,
			errorCount, emailedCount, jobsCount;


	JobsheetDatabase database;
	AppActivityHelper activityHelper;

	/**
	 * statusCode starts at "0" and is used as the jobid when syncRiskSignatures looks up its
	 * checksum table id.
	 */
	String backupFileName = "",
			backupPath, statusCode = "0", lastError2 = "",
			baseUrl,
			currentJobNo, jobEid = "", syncEid = "", userId = "0", showMileage,
			checkPassed, isNewJob, companyId;

	/**
	 * stepStatus is indexed 0 to 9 and every report method writes all ten slots, so it must hold
	 * at least ten entries. jobIds and jobResultCodes are always appended in pairs, so the same
	 * index in both gives a message and its code.
	 */
	List<String> stepStatus, itemLabels, jobIds, jobResultCodes;
	Double serverVersion;

	private ProgressDialog progressDialog;

	int elapsedSeconds, imageCounter;
	Integer jobCount, checkCount;


	/**
	 * isNewJob must be non-null. For a new job ("N") the local folder and component rows use "N" +
	 * jobEid, and the id sent to the server is the tableid of the type 9 component. Otherwise
	 * jobEid is used for both. For example, jobEid "123" with isNewJob "N" uses folder
	 * BraneRio/N123.
	 */
	public void syncJobImages() {		//CHECK FOR IMAGES TO UPLOAD FOR A SPECIFIC JOB NUMBER

		String jobtableid_to_send, jobtableid_to_check, isNew = "";

		if (isNewJob.equals("N")) {
			jobtableid_to_check = "N" + jobEid;
			isNew = "N";
		} else {
			jobtableid_to_check = jobEid;
		}

		// Makes sure both the base folder and the job's folder exist before the folder is listed
		// and image files are looked up in it.
		String localDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/BraneRio",
				localDirJobFiles = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/BraneRio/"
						+ jobtableid_to_check;
		File f = new File(localDir);
		File f1;
		if (f.exists() == false) {
			f.mkdirs();
			f1 = new File(localDirJobFiles);
			f1.mkdirs();

		} else {
			f1 = new File(localDirJobFiles);
			if (f1.exists() == false) {
				f1.mkdirs();
			}
		}
		File lscaps = new File(localDirJobFiles);
		listFilePaths(lscaps).trim();

		Environment.getExternalStorageDirectory().toString();
		// All three settings come from the newest company row, so they stay consistent with each
		// other.
		String companyid = database
				.queryString("Select companyid from company where id=(select max(id) from company)");
		String userid = database
				.queryString("Select userid from company where id=(select max(id) from company)");
		String hosturl = database
				.queryString("Select  host_url from company where id=(select max(id) from company)");
		String tableid;

		if (isNew.equals("N")) {
			database
					.queryString("Select  companyname from jobs where eid  = " + DatabaseUtils.sqlEscapeString("N" + jobEid));
			jobtableid_to_send = database
					.queryString("select tableid from jobsheet_components where type = '9' and jobid="
							+ DatabaseUtils.sqlEscapeString("N" + jobEid));
			// The type 10 component's tableid is the job number sent in the checksum request.
			tableid = database
					.queryString("select tableid from jobsheet_components where type = '10' and jobid="
							+ DatabaseUtils.sqlEscapeString("N" + jobEid));
		} else {
			database
					.queryString("Select  companyname from jobs where eid  = " + DatabaseUtils.sqlEscapeString(jobEid));
			jobtableid_to_send = jobEid;
			tableid = database
					.queryString("select tableid from jobsheet_components where type = '10' and jobid="
							+ DatabaseUtils.sqlEscapeString(jobtableid_to_send));
		}

		// Counts type 8 components not yet marked exported, which are the pending images. The
		// count seeds both checksumCount and imagesToValidate.
		int total_images = database
				.queryInt("select count(id) from jobsheet_components where type = 8 and jobid="
						+ DatabaseUtils.sqlEscapeString(jobtableid_to_check) + " AND exported != 'Y'");

		checksumCount = total_images;
		imagesToValidate = total_images;

		//DO CHECKSUM TO GET CURRENT IMAGE COUNT FROM SERVER
		new ChecksumTask()
				.execute(hosturl
						+ "/sync_checksum.aspx?userid=" + userid
						+ "&compid=" + companyid
						+ "&page=images_start" + "&jobno=" + tableid
						+ "&eid="+ jobtableid_to_send);

		// Same filter as the count above, so the rows walked here match the number stored in
		// checksumCount.
		Cursor jobImages = database
				.query("Select * from jobsheet_components where type=8 and jobid ="
						+ DatabaseUtils.sqlEscapeString(jobtableid_to_check) + " AND exported != 'Y'");

		if (jobImages.moveToFirst()) {
			do {

				// Column 4 of a jobsheet_components row holds the image file name inside the job
				// folder.
				String imageName = jobImages.getString(4);

				String filelocation = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/BraneRio/"
						+ jobtableid_to_check + "/" + imageName;

				File zi = new File(filelocation);
				// Only files actually present on disk are queued, one upload task per file, so
				// fewer tasks than the count above can start.
				if (zi.exists() == true) {
					new ImageUploadTask().execute(filelocation);
				}
			} while (jobImages.moveToNext());
		} else {

			// With no pending images the step finishes at once: the progress bar moves one notch,
			// a dot is added to the status text and step 5 is marked "S".
			progressBar2.setProgress(progressBar2.getProgress() + 1);
			statusText2.setText(statusText2.getText() + ".");
			stepStatus.set(5, "S");
		}

	}

	/**
	 * riskSigFilesName names the job folder, and signatures are read from its risksig subfolder.
	 * When mode is "2" the server job number is looked up with eid "N" + jobEid; any other mode
	 * uses jobEid.
	 */
	public void syncRiskSignatures(String riskSigFilesName, String mode) {		//CHECK FOR RISK SIGNATURES TO UPLOAD FROM A JOB FOLDER

		String jobtableid_to_check;

		jobtableid_to_check = riskSigFilesName;

		// All three folder levels are created as needed, so the risksig folder exists before it is
		// listed.
		String localDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/BraneRio",
				localDirJobFiles = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/BraneRio/"
						+ jobtableid_to_check,
				localDirRiskSigFiles = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/BraneRio/"
						+ jobtableid_to_check + "/risksig";
		File f = new File(localDir);
		File f1;
		if (f.exists() == false) {
			f.mkdirs();
			f1 = new File(localDirJobFiles);
			f1.mkdirs();
			f1 = new File(localDirRiskSigFiles);
			f1.mkdirs();
		} else {
			f1 = new File(localDirJobFiles);
			if (f1.exists() == false) {
				f1.mkdirs();
				if (new File(localDirRiskSigFiles).exists() == false) {
					f1 = new File(localDirRiskSigFiles);
					f1.mkdirs();
				}
			} else {
				if (new File(localDirRiskSigFiles).exists() == false) {
					f1 = new File(localDirRiskSigFiles);
					f1.mkdirs();
				}
			}
		}
		File lscaps = new File(localDirRiskSigFiles);
		String url = listFilePaths(lscaps).trim();

		Environment.getExternalStorageDirectory().toString();
		database
				.queryString("Select companyid from company where id=(select max(id) from company)");
		String userid = database
				.queryString("Select userid from company where id=(select max(id) from company)");
		// Stores baseUrl and userId in fields, so later requests, including the checksum URL
		// below, use these values.
		baseUrl = database
				.queryString("Select  host_url from company where id=(select max(id) from company)");

		database
				.queryString("Select  companyname from jobs where eid  = "
						+ DatabaseUtils.sqlEscapeString(jobEid));

		userId = userid;

		String jobdata_server_jobno = "";
		if (mode.equals("2")) {
			jobdata_server_jobno = database
					.queryString("select server_jobtable_id from jobs where eid = "
							+ DatabaseUtils.sqlEscapeString("N" + jobEid));
		} else {
			jobdata_server_jobno = database
					.queryString("select server_jobtable_id from jobs where eid = "
							+ DatabaseUtils.sqlEscapeString(jobEid));
		}

		if (jobdata_server_jobno.equals("N")) {
			jobEid.substring(1);
		}

		if (url != "") {
			// The listing is split on commas, and each piece is treated as a full file path.
			String arr[] = url.split(",");

			int length = arr.length;


			String checksumtableid;
			// Looks up the type 10 component whose jobid equals the statusCode field.
			checksumtableid = database
					.queryString("select tableid from jobsheet_components where type = '10' and jobid="
							+ DatabaseUtils.sqlEscapeString(statusCode));

			//DO CHECKSUM TO GET CURRENT IMAGE COUNT FROM SERVER
			new ChecksumTask()
					.execute(baseUrl
							+ "/sync_checksum.aspx?userid=" + userId
							+ "&compid=" + companyId
							+ "&page=risk_start" + "&jobno=" + checksumtableid
							+ "&eid=" + syncEid);

			Log.d("cheksum link", baseUrl
					+ "/sync_checksum.aspx?userid=" + userId
					+ "&compid=" + companyId
					+ "&page=risk_start" + "&jobno=" + checksumtableid
					+ "&eid=" + syncEid);
			// exportedCount counts every listed path, including paths whose file no longer exists
			// and so get no upload task.
			exportedCount = arr.length;
			Log.d("cheksum arr length", exportedCount.toString());

			for (int i = 0; i < arr.length; i++) {

				File zi = new File(arr[i]);
				String filePath = arr[i];

				if (zi.exists() == true) {

					// Each upload gets the file path, jobEid and the server job number found
					// above.
					new RiskSignatureUploadTask().execute(filePath, jobEid, jobdata_server_jobno);

				}

			}
		} else {
			// An empty listing sets jobsCount to 1 instead of starting any upload.
			jobsCount = 1;

		}
	}

	/**
	 * Marks the job exported, adds the type 16 link row and resets check statuses, then appends
	 * one "S1" entry. Worked example: exportResult "Y", no "45", exported_no "NO" gives "Job 45
	 * UPLOADED OK". With exported_no "12" it gives "Job 12 UPLOADED OK" plus "Updated to 45". With
	 * exportResult other than "Y" and exported_no "12", it gives "Job 45 UPLOADED OK".
	 */
	public String uploadJobPath1(String no, String exported_no, String exported_eid, String jobtableid) {

		String exportResult = "";
		try {
			exportResult = markExported(no, exported_no);
			insertJobsheetRecord(no, exported_no, exported_eid, jobtableid);
			resetCheckStatuses();


			if (exportResult.equals("Y")) {
				if (exported_no.equals("NO")) {
					jobIds.add("Job " + no + " UPLOADED OK");
					jobResultCodes.add("S1");
				} else {
					jobIds.add("Job " + exported_no + " UPLOADED OK \n(** NB: Updated to " + no + "**)");
					jobResultCodes.add("S1");
				}
			} else {

				if (!exported_no.equals("NO")) {
					jobIds.add("Job " + no + " UPLOADED OK");
					jobResultCodes.add("S1");
				} else {
					jobIds.add("Job " + exported_no + " UPLOADED OK \n(** NB: Updated to " + no + "**)");
					jobResultCodes.add("S1");
				}
			}
			return "PATH 1 SUCCESS JOB " + no + " / " +exported_no;
		} catch (Exception l) {
			String errorString;
			errorString = "MODE=" + syncMode + " JOB " + no + " P1_mileageT_result_OKfin" + " 1FAIL ERRORED. MESSGE =" + l.toString();
			Log.i("dev note", errorString);
			logHistory(errorString, "UPLOAD BUTTON");
			jobIds.add("Job " + no + " UPLOADED OK");
			jobResultCodes.add("S1");
			return "PATH 1 FAIL JOB " + no +" / "+exported_no;
		}
	}

	/**
	 * Same sequence and messages as uploadJobPath1, except updateJobSignature runs before the type
	 * 16 row is inserted and entries are coded "S2".
	 */
	public String uploadJobPath2(String no, String exported_no, String exported_eid, String jobtableid) {

		String errorString, exportResult = "";
		try {
			exportResult = markExported(no, exported_no);

			updateJobSignature(no, exported_no, exported_eid, jobtableid);
			insertJobsheetRecord(no, exported_no, exported_eid, jobtableid);
			resetCheckStatuses();

			if (exportResult.equals("Y")) {
				if (exported_no.equals("NO")) {
					jobIds.add("Job " + no + " UPLOADED OK");
					jobResultCodes.add("S2");
				} else {
					jobIds.add("Job " + exported_no + " UPLOADED OK \n(** NB: Updated to " + no + "**)");
					jobResultCodes.add("S2");
				}
			} else {

				if (!exported_no.equals("NO")) {
					jobIds.add("Job " + no + " UPLOADED OK");
					jobResultCodes.add("S2");
				} else {
					jobIds.add("Job " + exported_no + " UPLOADED OK \n(** NB: Updated to " + no + "**)");
					jobResultCodes.add("S2");
				}
			}
			return "PATH 2 SUCCESS JOB " + no + " / " +exported_no;
		} catch (Exception l) {
			errorString = "MODE=" + syncMode + " JOB " + no + " P2_mileageT_result_OKstay" + " 2FAIL ERRORED. MESSGE =" + l.toString();
			Log.i("dev note", errorString);
			logHistory(errorString, "UPLOAD BUTTON");
			jobIds.add("Job " + no + " UPLOADED OK");
			jobResultCodes.add("S2");
			return "PATH 2 FAIL JOB " + no +" / "+exported_no;
		}
	}

	/**
	 * Marks all ten steps done, sets checksReset and records a single "S3" entry. If stepStatus is
	 * shorter than ten, the catch still appends the same pair.
	 */
	public String reportNoJobs(String no) {
		String errorString;
		try {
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
			jobIds.add("NO JOBS WERE PROCESSED");
			jobResultCodes.add("S3");
			return "PATH 3 SUCCESS JOB " + no+ " NO JOB(S) WERE PROCESSED";
		} catch (Exception l) {
			errorString = "MODE=" + syncMode + " JOB " + no + " P3_mileageT_result_NOJOBS" + " 3FAIL ERRORED. MESSGE =" + l.toString();
			Log.i("dev note", errorString);
			logHistory(errorString, "UPLOAD BUTTON");
			jobIds.add("NO JOB(S) WERE PROCESSED");
			jobResultCodes.add("S3");
			return "PATH 3 FAIL JOB " + no;
		}
	}

	/**
	 * Same shape as reportNoJobs but records "PROBLEM - TRY AGAIN" with code "F4".
	 */
	public String reportNoDatabase(String no) {
		String errorString;
		try {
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
			jobIds.add("PROBLEM - TRY AGAIN");
			jobResultCodes.add("F4");
			return "PATH 4 SUCCESS JOB " + no;
		} catch (Exception l) {
			errorString = "MODE=" + syncMode + " JOB " + no + " P4_mileageT_result_NODATABASE" + " 4FAIL ERRORED. MESSGE =" + l.toString();
			Log.i("dev note", errorString);
			logHistory(errorString, "UPLOAD BUTTON");
			jobIds.add("PROBLEM - TRY AGAIN");
			jobResultCodes.add("F4");
			return "PATH 4 FAIL JOB " + no;
		}
	}

	/**
	 * Identical to reportNoDatabase except for the code "F5" and the log tag.
	 */
	public String reportCannotOpenDatabase(String no) {
		String errorString;
		try {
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
			jobIds.add("PROBLEM - TRY AGAIN");
			jobResultCodes.add("F5");
			return "PATH 5 SUCCESS JOB " + no;
		} catch (Exception l) {
			errorString = "MODE=" + syncMode + " JOB " + no + " P5_mileageT_result_CANNOTOPENDB" + " 5FAIL ERRORED. MESSGE =" + l.toString();
			Log.i("dev note", errorString);
			logHistory(errorString, "UPLOAD BUTTON");
			jobIds.add("PROBLEM - TRY AGAIN");
			jobResultCodes.add("F5");
			return "PATH 5 FAIL JOB " + no;
		}
	}

	/**
	 * Runs the same database steps as uploadJobPath1 but always reports "HAD A PROBLEM" with code
	 * "F6", whatever markExported returns.
	 */
	public String uploadJobPath6(String no, String exported_no, String exported_eid, String jobtableid) {

		String errorString, exportResult = "";
		try {
			exportResult = markExported(no, exported_no);

			insertJobsheetRecord(no, exported_no, exported_eid, jobtableid);
			resetCheckStatuses();

			if (exportResult.equals("Y")) {
				jobIds.add("Job " + no + " HAD A PROBLEM");
				jobResultCodes.add("F6");
			} else {
				jobIds.add("Job " + no + " HAD A PROBLEM");
				jobResultCodes.add("F6");
			}
			return "PATH 6 SUCCESS JOB " + no;
		} catch (Exception l) {
			errorString = "MODE=" + syncMode + " JOB " + no + " P6_mileageT_result_ERRORFIN" + " 6FAIL ERRORED. MESSGE =" + l.toString();
			Log.i("dev note", errorString);
			logHistory(errorString, "UPLOAD BUTTON");
			jobIds.add("Job " + no + " HAD A PROBLEM");
			jobResultCodes.add("F6");
			return "PATH 6 FAIL JOB " + no;
		}
	}

	/**
	 * Like uploadJobPath6 but also calls updateJobSignature first, and uses code "F7".
	 */
	public String uploadJobPath7(String no, String exported_no, String exported_eid, String jobtableid) {

		String errorString, exportResult = "";
		try {
			exportResult = markExported(no, exported_no);

			updateJobSignature(no, exported_no, exported_eid, jobtableid);
			insertJobsheetRecord(no, exported_no, exported_eid, jobtableid);
			resetCheckStatuses();

			if (exportResult.equals("Y")) {
				jobIds.add("Job " + no + " HAD A PROBLEM");
				jobResultCodes.add("F7");
			} else {
				jobIds.add("Job " + no + " HAD A PROBLEM");
				jobResultCodes.add("F7");
			}
			return "PATH 7 SUCCESS JOB " + no;
		} catch (Exception l) {
			errorString = "MODE=" + syncMode + " JOB " + no + " P7_mileageT_result_ERRORSTAY" + " 6FAIL ERRORED. MESSGE =" + l.toString();
			Log.i("dev note", errorString);
			logHistory(errorString, "UPLOAD BUTTON");
			jobIds.add("Job " + no + " HAD A PROBLEM");
			jobResultCodes.add("F7");
			return "PATH 7 FAIL JOB " + no;
		}
	}

	/**
	 * Marks all steps done and records the job as undefined with code "F8".
	 */
	public String reportUndefinedJob(String no) {
		String errorString;
		try {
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
			jobIds.add("Job " + no + " UNDEFINED");
			jobResultCodes.add("F8");
			return "PATH 8 SUCCESS JOB " + no;
		} catch (Exception l) {
			errorString = "MODE=" + syncMode + " JOB " + no + " P8_mileageT_result_ELSE" + " 7FAIL ERRORED. MESSGE =" + l.toString();
			Log.i("dev note", errorString);
			logHistory(errorString, "UPLOAD BUTTON");
			jobIds.add("Job " + no + " UNDEFINED");
			jobResultCodes.add("F8");
			return "PATH 8 FAIL JOB " + no;
		}
	}

	/**
	 * Adds a type 16 component linking jobtableid to job number no, storing exported_no in the
	 * exported column. Nothing is inserted when exported_no is "NO". Values are quoted with
	 * sqlEscapeString. An Exception gives "N", and the callers here ignore the result.
	 */
	public String insertJobsheetRecord(String no, String exported_no, String exported_eid, String jobtableid) {
		try {
			if (!exported_no.equals("NO")) {
				database
						.execSqlStatement("insert into jobsheet_components "
								+ "(type,tableid,jobid,exported) values "
								+ "('16'," + DatabaseUtils.sqlEscapeString(jobtableid) + ","
								+ DatabaseUtils.sqlEscapeString(no) + ","
								+ DatabaseUtils.sqlEscapeString(exported_no) + ")");
			}
			return "Y";
		} catch (Exception e) {
			return "N";
		} catch (Throwable e) {
			return "Y";
		}
	}


	/**
	 * elapsedSeconds, failCount and nextJobPending are cleared before initSections runs, and
	 * finishedFlag after it. showMileage must be non-null: "T" starts with the jobsheet creation
	 * request, and any other value goes straight to uploadJobs("jobs").
	 */
	public void startSync() {
		elapsedSeconds = 0;
		failCount = 0;
		nextJobPending = 0;

		initSections();

		finishedFlag = 0;

		if (showMileage.equals("T")) {     //SHOW MILEAGE
			sendCreateJobsheetRequest();
		} else {     //SKIP
			uploadJobs("jobs");
		}
	}

	/**
	 * Reads the app database path under dataDir/databases. A missing database file shows a toast
	 * but does not stop the method.
	 */
	public void backupDatabase() {
		try {

			File sd = Environment.getExternalStorageDirectory();
			String baseDir = Environment.getExternalStorageDirectory()
					+ "/BraneRio";

			Environment.getDataDirectory();

			String currentDBPath = this.getApplicationInfo().dataDir
					+"//databases//mobjobsheet_lite";

			File dbPathExists = new File(currentDBPath);
			if(!dbPathExists.exists()){
				Toast.makeText(getApplicationContext(), "Database does not exists!", Toast.LENGTH_SHORT).show();
			}

			// Only when external storage is writable does it create the BraneRio folder (a
			// single mkdir), set backupPath and delete any existing file at that path. Any
			// exception shows "Backup Failed!".
			if (sd.canWrite()) {

				File folderPath = new File(baseDir);
				if (!folderPath.exists()) {
					folderPath.mkdir();
				}
				backupPath =baseDir + "/" + backupFileName;
				File backupDB = new File(backupPath);                        //TARGET

				if (backupDB.exists()) {
					backupDB.delete();
				}
			} else {
				Toast.makeText(getApplicationContext(),
						"FAILED - Cannot Write to SD Card!",
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Backup Failed!",
					Toast.LENGTH_SHORT).show();
		}
	}


	}
