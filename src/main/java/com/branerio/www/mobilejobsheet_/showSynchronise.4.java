/*
 * Backs up the app's SQLite database to external storage and records sync events as rows in the
 * app_history table. backupDatabase reads the latest company row to build a file name, copies the
 * database file through file channels, then calls logHistory. checkInternet parses the connection
 * description from NetworkUtils, logs the outcome through logHistory and stores OK or NC in
 * connectionResult. initSections fills two parallel lists of section labels and statuses. The
 * methods share the database helper, the syncMode used in log text and the fields they write for
 * later reads.
 */
package com.branerio.www.mobilejobsheet_;

import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import app.db.JobsheetDatabase;
import app.db.NetworkUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class showSynchronise extends AppCompatActivity implements View.OnClickListener {

    /** TextView Declarations */
    TextView statusText2;

    /* Button Attributes */
    Button actionButton;

    /* Creates today's calendar */
    Calendar calendar = Calendar.getInstance();

    /* Declare Stand Alone \ Internet Variables */
    String companyId; /* Company ID */
    /**
     * Stays empty until backupDatabase builds the name; that method's log line then reads it back.
     */
    String backupFileName = ""; /* Name of the backup file */
    /**
     * Full path of the latest copy: the BraneRio folder plus backupFileName.
     */
    String backupPath; /* file path of the backup file */

    /* LinearLayout Declarations */
    LinearLayout statusContainer;
    LinearLayout buttonLayout;
    LinearLayout footerLayout;
    LinearLayout actionsPanel;

    /* Jobsheet database */
    JobsheetDatabase database;

    /** Variables for the sync process */
    List<String> stepStatus;		/** Stores status of step */
    List<String> itemLabels;  /** Stores labels of the sections */
    /**
     * Only read here, as the MODE= prefix of log lines.
     */
    Integer syncMode; /** Mode of sync process, written to the log */
    /**
     * Written only by checkInternet, and only inside its non-empty-description branch; otherwise
     * it keeps its earlier value.
     */
    String connectionResult; /** OK if there is a connection and NC if there is no connection */
    Integer syncStep;

    /* Methods */

    /** This method backups up the SQLITE database to the correct Company number */
    public void backupDatabase(String fileTag) {
        try {
            Log.i("dev note", "OPEN SHOW SYNC 20 - ENTERING 'exportDB("+fileTag+"') FROM getting sigids MAIN"+this.backupFileName);
            /** Below get SD full path */
            File sd = Environment.getExternalStorageDirectory(); /** sd stands for SD Card :) */
            // Backup folder under the external storage root; it is created below if absent.
            String sdcardPath = Environment.getExternalStorageDirectory() + "/BraneRio"; /** sdcardPath is the folder for the copied SQLite file */
            /** End of getting SD full path */

            /** Below is the location of the SQLite file and the file name */
            Environment.getDataDirectory();
            String pathToDB = this.getApplicationInfo().dataDir + "//databases//mobjobsheet_lite";
            File currentDB = new File(pathToDB);

            // Only a toast is shown; execution goes on, and an absent file makes the
            // FileInputStream below throw, so the outer catch reports Backup Failed.
            if (!currentDB.exists()) { //if database does not exist
                Toast.makeText(getApplicationContext(), "Database does not exists!", Toast.LENGTH_SHORT).show();
            }

            // The copy happens only when the storage root is writable; otherwise no file name is
            // built and nothing is logged.
            if (sd.canWrite()) {

                File newDirSD = new File(sdcardPath); //creates the backup folder on the SD card
                if(!newDirSD.exists()) {
                    newDirSD.mkdir();
                }

                // A failed company id query is swallowed, so companyId keeps its previous value
                // (null the first time, which concatenates as the text null).
                try {
                    companyId = database.queryString("Select companyid from company where id=(select max(id) from company)");
                } catch (Exception ex) {}

                // Unlike the company id, a failure here is not caught locally and aborts the
                // backup through the outer catch.
                String userId = database.queryString("select userid from company where id=(select max(id) from company)");

                /** Below will calculate the Year, month, day, hours, minutes and seconds.  These are concatenated to */
                /** make up the 'timeStamp' */

                String timeStamp = calendar.get(Calendar.YEAR) + "_" + calendar.get(Calendar.MONTH) + "_" + calendar.get(Calendar.DAY_OF_MONTH) + "_" + calendar.get(Calendar.HOUR_OF_DAY) + "_" + calendar.get(Calendar.MINUTE) + "_" + calendar.get(Calendar.SECOND);

                /** Here is creates the name the SQLIte backup File */
                backupFileName = "cid" + companyId + "_" + timeStamp + "_" + fileTag + "_Userid_" + userId + "_mobjobsheet_lite.db";
                /** backupPath is full Path to SQLITE backup file */
                backupPath = sdcardPath+"/"+backupFileName;

                // The timestamp comes from the calendar field, captured when the activity object
                // was created, not at call time. Calendar.MONTH is zero-based and no part is
                // zero-padded, so 9:05:03 in January ends in _0_<day>_9_5_3. With companyId 12,
                // fileTag PRE and userId 7 the name is
                // cid12_<timestamp>_PRE_Userid_7_mobjobsheet_lite.db.
                File backupDB = new File(backupPath);

                /** Copy the SQLite File above (currentdb) to the newly created backupDB file */
                FileChannel cpy_db_src = new FileInputStream(currentDB).getChannel();
                // Opening the output stream creates or truncates the file; because the timestamp
                // is fixed, repeat calls with the same fileTag and ids reuse one name and
                // overwrite the earlier copy.
                FileChannel cpy_db_dst = new FileOutputStream(backupDB).getChannel();
                // Copies the source from position 0 for its current size into the destination
                // channel.
                cpy_db_dst.transferFrom(cpy_db_src, 0, cpy_db_src.size());
                /** close the file channels, which means that they are no longer connected to the file !!!!!! */
                cpy_db_src.close();
                cpy_db_dst.close();

                /** ADDING COMMENTS TO APP HISTORY */

                String logInfo = "MODE="+syncMode+": SQLITE FILE SAVED: database ="+this.backupFileName;
                // logHistory runs only after the copy, so an UPLOAD DB SAVED entry marks a
                // completed backup.
                Log.i("dev note", logInfo);
                /** LOGGING */
                logHistory(logInfo,"UPLOAD DB SAVED");

            } else {
                Toast.makeText(getApplicationContext(), "FAILED - Cannot Write to SD Card!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            // Any exception above, including a missing database file or a failing user id query,
            // ends here with only a toast and no history entry.
            Toast.makeText(getApplicationContext(), "Backup Failed!", Toast.LENGTH_SHORT).show();
        }

    } /** End of method backupDatabase*/

    /** Lists the paths of the files (not subdirectories) in a directory, comma separated.*/
    public String listFilePaths(File currentDir ){
        File[] files;
        String filePaths="";
        // A missing directory yields the empty string, the same result as a directory with no
        // files.
        if (!currentDir.exists()){ /** Just in case the directory does not exist.*/
            return filePaths;
        }else{
            // Entry order follows listFiles, which guarantees no particular ordering.
            files = currentDir.listFiles();
            for (int i = 0; i < files.length; i++){
                File file = files[i];
                if (file.isDirectory()) {
                    continue;
                }
                Log.d("file",file.toString());
                // The first path is stored bare and later ones are prefixed with a comma, so files
                // a and b give a,b with no trailing separator.
                if (filePaths!="")
                    filePaths=filePaths+","+file.getPath();
                else
                    filePaths=file.getPath();
            }
        }
        return filePaths;
    }

    /** Method to log important messages to the database - logging messages as strings to 'app_history' table */
    public void logHistory(String comments, String activity){

        Calendar calendar = Calendar.getInstance();
        Integer HOUR_OF_DAY = calendar.get(Calendar.HOUR_OF_DAY);
        Integer MINUTE = calendar.get(Calendar.MINUTE);
        Integer DATE = calendar.get(Calendar.DATE);
        Integer MONTH = calendar.get(Calendar.MONTH);
        Integer SECOND = 0; SECOND.intValue();
        Integer YEAR = calendar.get(Calendar.YEAR);

        String currDate = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss").format(calendar.getTime());

        // Single quotes become spaces because the text is spliced between quotes in the SQL
        // literal.
        comments = comments.replace("'"," ");

        // Each call inserts one row; identical messages are not merged and give identical rows.
        String query = "insert into app_history (date,type,info) values ('"+currDate+"','"+activity+"','"+comments+"')";
        try {
            database.execSqlStatement(query);
        } catch (Exception ex) {
            Log.d("InputStream", ex.toString());
            // The fallback row reuses the same date; this second call sits outside any try, so its
            // failure propagates to the caller.
            database.execSqlStatement("insert into app_history (date,type,info) values ('"+currDate+"','LOGGING ERROR','ERROR LOGGING COMMENTS')");
        }
    }

    /** Returns true if there is a connection to the Internet */
    public boolean checkInternet(Integer sync_interrupt_flag) {
        Calendar calendar = Calendar.getInstance();
        Integer HOUR_OF_DAY = calendar.get(Calendar.HOUR_OF_DAY);
        Integer MINUTE = calendar.get(Calendar.MINUTE);
        Integer DATE = calendar.get(Calendar.DATE);
        Integer MONTH = calendar.get(Calendar.MONTH);
        Integer SEC = 0;SEC.intValue();
        Integer YEAR = calendar.get(Calendar.YEAR);
        String currDate = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss").format(calendar.getTime());
        Integer InternetConnected = 0;

        // The expected form is a flag and a detail joined by one underscore: y_WIFI splits into y
        // and WIFI, while a detail holding another underscore gives more than two parts and counts
        // as no connection.
        String Nettypes_string = NetworkUtils.getConnectionDescription(this);
        String Nettypes_array[];
        String connectionInfo = "";
        String Log_Reason="NO CONNECTION";

        if(Nettypes_string!="") {
            Nettypes_array = Nettypes_string.split("_");
            /** checks if there is a connection - 'y_' + 'connectionInfo'*/
            if(Nettypes_array.length==2) {
                if(Nettypes_array[0].equals("y")) { /** checks to see if there is a connection */
                    InternetConnected = 1;           /** InternetConnected is set to TRUE */
                    connectionInfo = Nettypes_array[1];
                    /* LOGGING */
                    if (sync_interrupt_flag == 1) {
                        // Connected results are logged only when sync_interrupt_flag is 1; the
                        // failure branches below always log.
                        String logInfo = "MODE=" + syncMode + ":  " + connectionInfo;
                        logHistory(currDate + logInfo, "CHKING INTERNET 1");
                    }
                } else {

                    // Any first part other than y counts as not connected.
                    String logInfo = "MODE="+syncMode+" "+currDate+" "+Log_Reason;

                    logHistory(logInfo,"CHKING INTERNET 2");
                }
            }
            else {
                // Reached when the split does not give exactly two parts.
                String logInfo = "MODE="+syncMode+" "+currDate+" "+Log_Reason;
                logHistory(logInfo,"CHKING INTERNET 3");
            }

            // connectionResult is set only in this branch, so a call that skips it leaves the
            // earlier value in place.
            if(InternetConnected==1) { /** OK means that there is a connection to the Internet */
                connectionResult = "OK";
                return true;
            }
            /** NC means that there is NO connection to the Internet */
            connectionResult = "NC";
        } /* end of nettypes_string!=""*/
        // False covers both an unconnected description and a skipped branch above.
        return false;
    } /** End of checkInternet method */

    /** This initializes the list that holds the section data */
    public void initSections() {
        /* Init the label list and Status list*/
        itemLabels.clear();
        // Clearing first means repeated calls always leave exactly ten entries; both lists must
        // already exist or this throws.
        stepStatus.clear();
        /** All status items start as "L" */
        itemLabels.add("Job Data");	stepStatus.add("L");
        // Labels and statuses are added in pairs, so index i of itemLabels matches index i of
        // stepStatus; adding or reordering a section must change both lists together.
        itemLabels.add("NOTES");	stepStatus.add("L");
        itemLabels.add("FUTHER NOTES");	stepStatus.add("L");
        itemLabels.add("PARTS");	stepStatus.add("L");
        itemLabels.add("TIMES");	stepStatus.add("L");
        itemLabels.add("IMAGES");	stepStatus.add("L");
        itemLabels.add("QUESTIONS");	stepStatus.add("L");
        itemLabels.add("FUTURE USE");	stepStatus.add("L");
        itemLabels.add("SIGNATURE");	stepStatus.add("L");
        // PDF is the last section, at index 9.
        itemLabels.add("PDF");	stepStatus.add("L");

    } /** End of initSections */

}
