/*
 * Robolectric tests that drive the sync screen, showSynchronise, against a replacement server that
 * each test starts fresh and stops afterwards. Each test sets up the device, opens the screen and
 * advances the main looper with tick until the screen's background work has shown its result. It
 * then checks four things: the local database, the app_history log, the server's own store
 * (through serverValue and onServer), and which activities were started. The helpers build on one
 * another: open waits for the checks before upload, downloadJobs opens the screen and fetches
 * jobs, finishJob1001 adds the rows that make job 1001 ready to upload, and upload clicks and
 * waits.
 */
package com.branerio.www.mobilejobsheet_;

import static com.branerio.www.mobilejobsheet_.AppTestSupport.serverValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db.JobsheetDatabase;
import stubserver.ReplacementServer;

/**
 * Under Robolectric the main looper does not run on its own, so the tests move it forward by hand
 * through tick.
 */
@RunWith(RobolectricTestRunner.class)
public class SynchroniseTest {
    /**
     * A new server for each test; stop() shuts it after every test, including the one that has
     * already stopped it itself.
     */
    private ReplacementServer server;
    private JobsheetDatabase db;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startServer();
        // Uses the same device set-up as the log-in tests, before any screen is opened.
        LoginTest.setUpDevice();
        // Opened on the application context; the assertions read through it the rows the screens
        // have written.
        db = new JobsheetDatabase(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Runs the main looper, moving its clock on a second about every half second, until the condition holds. */
    static void tick(String what, BooleanSupplier condition) {
        // The deadline is 60 seconds of real time. nextSecond starts at 0 so that the first pass
        // moves the looper clock at once.
        long end = System.currentTimeMillis() + 60000, nextSecond = 0;
        // The condition is checked first, so a condition that already holds returns without idling
        // the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // Moves the looper clock one second at most every half second of real time. Delayed
            // posts such as timers then fire, while real worker threads still get real time. A
            // full 60-second wait moves the clock by up to about 120 seconds.
            if (System.currentTimeMillis() > nextSecond) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                nextSecond = System.currentTimeMillis() + 500;
            }
            // Runs the tasks that are due now, such as results that worker threads posted back, on
            // every 20 ms pass.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked because the loop body is called from tests that declare no
                // InterruptedException.
                throw new RuntimeException(e);
            }
        }
    }

    private static String text(showSynchronise s, int id) {
        // Throws if the id is not a TextView in the screen's layout.
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    /** Opens the screen and waits for its checks before upload to end (the counts' button is the last). */
    static showSynchronise open() {
        // setup() takes the activity through create, start and resume, which starts the screen's
        // checks.
        showSynchronise s = Robolectric.buildActivity(showSynchronise.class).setup().get();
        // Waits on this button's label because, as the comment above says, it is the last of the
        // checks to finish.
        tick("the checks before upload", () -> text(s, R.id.txt_syncjobs_btnDownLoadCustAndSites).startsWith("Download...."));
        return s;
    }

    private int history(String like) {
        // Counts log rows whose info contains the text. Any '%' or '_' in the argument acts as a
        // wildcard. A count of 1 means exactly one matching entry.
        return (int) android.database.DatabaseUtils.longForQuery(db.getReadableDatabase(),
                "select count(*) from app_history where info like ?", new String[]{"%" + like + "%"});
    }

    /** Runs one statement with its values on the replacement server's store. */
    private void onServer(String sql, Object... values) throws Exception {
        // Runs as a JDBC prepared statement on the server's store. Parameters are 1-based, so
        // values[0] binds to index 1.
        try (PreparedStatement st = server.store().prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) st.setObject(i + 1, values[i]);
            st.executeUpdate();
        }
    }

    private static Intent nextNotSplash(android.app.Activity a) {
        Intent started;
        // Skips starts of the splash screen, which the sync screen can launch ahead of the screen
        // a test expects. An intent with no component, such as the store link, is returned as it
        // is, and null is returned once nothing is left.
        do started = shadowOf(a).getNextStartedActivity();
        while (started != null && started.getComponent() != null && started.getComponent().getClassName().equals(showSplash.class.getName()));
        return started;
    }

    @Test
    public void openingTheScreenRunsTheLicenceCheckTheSpeedTestAndTheChecksBeforeUpload() throws Exception {
        showSynchronise s = open();
        // Checks that the licence check has written an expiry of "0" to the local company row.
        assertEquals("0", db.queryString("select expiry from company"));
        // The first activity the screen starts is the splash screen.
        assertEquals(showSplash.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, history("QUALITY = OK"));
        // The pre-upload copy of the database reaches the server under a name that carries company
        // 7 and user 1.
        assertEquals("1", serverValue(server, "select count(*) from uploads where name like 'cid7_%_PRE_Userid_1_mobjobsheet_lite.db'"));
        assertEquals(1, history("UPLOAD VERIFICATION SUCCESS"));
        assertEquals(1, history("CHECKED SERVER FOR NEW VERSION =1.0"));
        assertEquals(1, history("ANY JOBS REASSIGNED"));
        assertEquals(1, history("CONFIGURATION CHANGES =NONE DETECTED"));
        // Each check before upload is logged once, in the order the screen runs them; the
        // customers-and-sites count comes last.
        assertEquals(1, history("CUST & SITE COUNT = Success 4"));
        // The server holds three jobs for this user and the device has none finished yet.
        assertEquals("3 JOBS TO DOWNLOAD", text(s, R.id.getJobs));
        assertEquals("NO JOBS TO UPLOAD", text(s, R.id.uploadJobs));
    }

    @Test
    public void theSpeedTestGradesTheConnectionOnADeviceWithADecimalComma() {
        Locale before = Locale.getDefault();
        // A German locale writes decimals with a comma. The speed test must still grade the
        // connection as OK there.
        Locale.setDefault(Locale.GERMANY);
        try {
            open();
            assertEquals(1, history("QUALITY = OK"));
        } finally {
            // Restored in finally so that later tests in the same JVM do not inherit the German
            // locale.
            Locale.setDefault(before);
        }
    }

    private static String statusPage(showSynchronise s) {
        // As the later assertions show, the screen's texts arrive joined by newlines in order, so
        // they can be matched as one string.
        return AppTestSupport.texts(s);
    }

    /** Downloads the user's jobs through the screen and returns it showing the continue button. */
    private showSynchronise downloadJobs() {
        // Opens a fresh screen on every call, so calling this twice downloads the jobs twice.
        showSynchronise s = open();
        s.findViewById(R.id.getJobs).performClick();
        tick("the jobs download", () -> statusPage(s).contains("JOBS DOWNLOADED - Click to Continue"));
        return s;
    }

    /** Finishes job 1001 on the device with six parts and one mileage row. */
    private void finishJob1001() {
        // A type 7 component with exported 'N' is what makes the screen count job 1001 as
        // finished, as the later "1 FINISHED JOBS TO UPLOAD" shows.
        db.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('7','0','1001','N')");
        // Six parts with quantities 1 to 6. The server is later expected to hold exactly six parts
        // for job 1001.
        for (int i = 1; i <= 6; i++)
            db.execSqlStatement("insert into parts (eid,description,quantity,exported) values ('1001','Valve " + i + "','" + i + "','N')");
        // One mileage row, which the server is later expected to hold once.
        db.execSqlStatement("insert into mileage (eid,mileage,exported,traveltime,name) values ('1001','12','N','30','Alex Turner')");
    }

    @Test
    public void downloadJobsBringsTheUsersJobsDownAndContinuesToTheMainMenu() {
        showSynchronise s = downloadJobs();
        assertEquals(3, db.queryInt("select count(*) from jobs where eid in ('1001','1002','1003')"));
        // Each downloaded job gets a type 9 component whose tableid equals its own job id.
        assertEquals(3, db.queryInt("select count(*) from jobsheet_components where type = 9 and tableid = jobid"));
        // The type 10 component holds the server's row id for the job, here 501.
        assertEquals("501", db.queryString("select tableid from jobsheet_components where type = 10 and jobid = '1001'"));
        assertEquals("Quote 180.00", db.queryString("select quotecomm from jobs where eid = '1002'"));
        Button next = null;
        for (android.view.View v : s.findViewById(R.id.dynamicLinearLayoutIndividualJobSyncStatus).getTouchables())
            if ("finished".equals(v.getTag())) next = (Button) v;
        next.performClick();
        assertEquals(showMainMenu.class.getName(), nextNotSplash(s).getComponent().getClassName());
    }

    @Test
    public void uploadSendsEachFinishedJobWithItsPartsAndMileage() throws Exception {
        downloadJobs();
        finishJob1001();
        // A three-byte photo in the job's folder under external storage, which the type 8 row
        // below names.
        File photo = new File(Environment.getExternalStorageDirectory(), "BraneRio/1001/img1.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // For a type 8 row the exported column holds the image's file name.
        db.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('8','0','1001','img1.jpg')");
        // Opened again so that the upload count is worked out from the rows just added.
        showSynchronise s = open();
        assertEquals("1 FINISHED JOBS TO UPLOAD", text(s, R.id.uploadJobs));
        s.findViewById(R.id.uploadJobs).performClick();
        // Stops on either outcome, so a failed upload ends the wait at once and the assertion
        // below then reports it.
        tick("the upload", () -> statusPage(s).contains("UPLOADING FINISHED") || statusPage(s).contains("Try Again"));
        assertTrue(statusPage(s).contains("UPLOADING FINISHED - Click to Continue"));
        assertEquals("Y", db.queryString("select exported_job from jobs where eid = '1001'"));
        assertEquals(0, db.queryInt("select count(*) from parts where exported != 'Y'"));
        assertEquals("6", serverValue(server, "select count(*) from parts p join jobs j on p.jobid = j.id where j.eid = 1001"));
        assertEquals("1", serverValue(server, "select count(*) from mileage m join jobs j on m.jobid = j.id where j.eid = 1001"));
        assertEquals("1", serverValue(server, "select jobsheet_made from jobs where eid = 1001"));
        // One sync_history row records the upload.
        assertEquals(1, db.queryInt("select count(*) from sync_history"));
        assertTrue(statusPage(s).contains("ALL JOBS UPLOADED"));
        assertEquals("1", serverValue(server, "select count(*) from files f join jobs j on f.jobid = j.id where j.eid = 1001 and f.kind = 'photo'"));
    }

    /** Runs the upload from the screen and waits for it to finish or to offer its choices. */
    private void upload(showSynchronise s) {
        s.findViewById(R.id.uploadJobs).performClick();
        // Also ends when the failure choices appear, so tests can click Try Again or Next Job.
        tick("the upload", () -> statusPage(s).contains("UPLOADING FINISHED") || statusPage(s).contains("Try Again"));
    }

    @Test
    public void aFailedStepOffersTryAgainNextJobAndCancel() throws Exception {
        downloadJobs();
        finishJob1001();
        // This image has no file on the device, so the upload of job 1001 cannot finish.
        db.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('8','0','1001','img2.jpg')"); // no such file
        // Makes job 1002 finished as well, so that Next Job has another job to move on to.
        db.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('7','0','1002','N')");
        showSynchronise s = open();
        upload(s);
        // The three choices come before the failure notice, in this order.
        assertTrue(statusPage(s).contains("Try Again\nNext Job\nCancel\nSome items have failed"));
        int checks = history("CUST & SITE COUNT");
        // Try Again runs the checks before upload once more, so both the count and the
        // verification log gain exactly one entry.
        s.getWindow().getDecorView().findViewWithTag("tryAgain").performClick();
        tick("the checks again", () -> history("CUST & SITE COUNT") == checks + 1);
        assertEquals(checks + 1, history("UPLOAD VERIFICATION SUCCESS"));
        // The second upload fails on job 1001 again; Next Job then leaves 1001 and uploads 1002.
        upload(s);
        s.getWindow().getDecorView().findViewWithTag("nextJob").performClick();
        tick("the next job", () -> statusPage(s).contains("UPLOADING FINISHED - Click to Continue"));
        assertEquals("Y", db.queryString("select exported_job from jobs where eid = '1002'"));
        assertEquals("1", serverValue(server, "select jobsheet_made from jobs where eid = 1002"));
        // Both of job 1001's rows, type 7 and type 8, stay unexported.
        assertEquals(2, db.queryInt("select count(*) from jobsheet_components where jobid = '1001' and type in (7, 8) and exported != 'Y'"));
    }

    @Test
    public void checksTheServerDoesNotAnswerAreShownAsFailed() throws Exception {
        downloadJobs();
        db.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('7','0','1001','N')");
        File signature = new File(Environment.getExternalStorageDirectory(), "BraneRio/1001/risksig/sig1.png");
        signature.getParentFile().mkdirs();
        Files.write(signature.toPath(), new byte[]{1, 2, 3});
        showSynchronise s = open();
        // Stopped after the checks have finished, so only the upload steps meet the silent server.
        server.stop();
        upload(s);
        assertTrue(statusPage(s).contains("FUTURE USE...FAIL!"));
        assertTrue(statusPage(s).contains("PDF...FAIL!"));
        assertTrue(statusPage(s).contains("Some items have failed"));
        // The job is left marked "N1", not "Y".
        assertEquals("N1", db.queryString("select exported_job from jobs where eid = '1001'"));
    }

    @Test
    public void aJobMadeOnTheDeviceLaterInTheQueueIsUploadedUnderTheServerIdsItIsGiven() throws Exception {
        downloadJobs();
        finishJob1001();
        // A job made on the device with eid "N1". It is queued after job 1001, so it is uploaded
        // second.
        new app.db.AppActivityHelper(RuntimeEnvironment.getApplication()).saveJob(new app.db.JobRecord("", "N1", "7", "Harbour Cafe",
                "1 Quay St", "", "Porthaven", "", "PH1 2QS", "", "", "", "", "", "", "", "", "", "", "", "", "", "Completed",
                "01-12-2026_10-00-00", "Harbour Cafe", "", "Service", "", "N", "0", "", "", ""));
        db.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('7','0','N1','N')");
        db.execSqlStatement("insert into parts (eid,description,quantity,exported) values ('N1','Fuse','2','N')");
        showSynchronise s = open();
        upload(s);
        assertTrue(statusPage(s).contains("UPLOADING FINISHED - Click to Continue"));
        // After upload, the type 9 row holds the eid the server gave the job and the type 10 row
        // holds the server's row id, both found through the server's localeid.
        assertEquals(serverValue(server, "select eid from jobs where localeid = 'N1'"), db.queryString("select tableid from jobsheet_components where type = 9 and jobid = 'N1'"));
        assertEquals(serverValue(server, "select id from jobs where localeid = 'N1'"), db.queryString("select tableid from jobsheet_components where type = 10 and jobid = 'N1'"));
        // The server row carries the customer name, jobsheet_made 1 and the single part.
        assertEquals("Harbour Cafe|1|1", serverValue(server, "select custname || '|' || jobsheet_made || '|' || (select count(*) from parts p where p.jobid = j.id) from jobs j where localeid = 'N1'"));
        assertEquals("Y", db.queryString("select exported_job from jobs where eid = 'N1'"));
    }

    @Test
    public void wholeDatabaseUploadAppliesAndListsEachJobTheServerTookFromIt() throws Exception {
        downloadJobs();
        finishJob1001();
        // Changes company 7's settings on the server; the next opening of the screen brings
        // showmileage 'T' down.
        onServer("update company set showmileage = ? where companyid = ?", "T", 7);
        showSynchronise s = open();
        // Confirms the setting reached config_parameters before the upload is clicked.
        assertEquals("T", db.queryString("select showmileage from config_parameters"));
        s.findViewById(R.id.uploadJobs).performClick();
        // This upload ends with an uppercase "CLICK TO CONTINUE" after a line for each job.
        tick("the job list", () -> statusPage(s).contains("CLICK TO CONTINUE"));
        assertTrue(statusPage(s).contains("Job 1001 UPLOADED OK"));
        assertEquals("Y", db.queryString("select exported_job from jobs where eid = '1001'"));
        // Every component of job 1001 is marked exported.
        assertEquals(0, db.queryInt("select count(*) from jobsheet_components where jobid = '1001' and exported != 'Y'"));
        assertEquals("1", serverValue(server, "select jobsheet_made from jobs where eid = 1001"));
        assertEquals("6", serverValue(server, "select count(*) from parts p join jobs j on p.jobid = j.id where j.eid = 1001"));
    }

    @Test
    public void customersAndSitesAreReplacedFromTheServerAndTheirCountsChecked() throws Exception {
        // A customer added on the server for company 7 must appear on the device after the
        // download.
        onServer("insert into customers (id, companyid, companyname, email) values (?, ?, ?, ?)", 104, 7, "Eastfield Garage", "desk@eastfield.example");
        showSynchronise s = open();
        s.findViewById(R.id.txt_syncjobs_btnDownLoadCustAndSites).performClick();
        // The download is taken as finished once the progress bar is no longer visible.
        tick("the customers and sites", () -> s.findViewById(R.id.txt_status_llprogressbar).getVisibility() != View.VISIBLE);
        assertEquals(4, db.queryInt("select count(*) from customers"));
        assertEquals(1, db.queryInt("select count(*) from customers where cid = '104' and companyname = 'Eastfield Garage'"));
        assertEquals(5, db.queryInt("select count(*) from site_addresses"));
        // This site comes down with an empty first address line.
        assertEquals(1, db.queryInt("select count(*) from site_addresses where sitename = '8 School Hill' and add1 = ''"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(s);
        // The stored counts show 4 customers uploaded and no difference for either customers or
        // sites, which the button text then repeats.
        assertEquals("4", prefs.getString("up_customers", ""));
        assertEquals("0", prefs.getString("diff_customers", ""));
        assertEquals("0", prefs.getString("diff_sites", ""));
        assertEquals("Download.... Customers(0), Sites(0)", text(s, R.id.txt_syncjobs_btnDownLoadCustAndSites));
    }

    @Test
    public void checkInternetRechecksAndANewerServerVersionLeadsToTheStore() throws Exception {
        showSynchronise s = open();
        // Called directly with its button, as the layout's click would call it.
        s.onBtnCheckInternet(s.findViewById(R.id.btn_showsync_btnCheckInternet));
        assertEquals("All Done...", text(s, R.id.txt_syncjobs_status));

        // Version 7.0 is above the app's 1.0, so the reopened screen offers the update on the same
        // button.
        onServer("update company set currentversion = ? where companyid = ?", "7.0", 7);
        showSynchronise updated = open();
        Button update = updated.findViewById(R.id.btn_showsync_btnCheckInternet);
        assertEquals(View.VISIBLE, update.getVisibility());
        assertEquals("V7.0 UPDATE AVAILABLE", update.getText().toString());
        update.performClick();
        Intent store = nextNotSplash(updated);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The click opens the store page for this app's package.
        assertTrue(store.getDataString().contains("details?id=com.branerio.www.mobilejobsheet_"));

        showMainMenu menu = Robolectric.buildActivity(showMainMenu.class).setup().get();
        // Once an update is known, the main menu marks the company item with a trailing " *".
        assertTrue(((TextView) menu.findViewById(R.id.mainmenu_mycompany)).getText().toString().endsWith(" *"));

        updated.findViewById(R.id.btn_showsync_btnGotoJobs).performClick();
        assertEquals(showAllJobs.class.getName(), nextNotSplash(updated).getComponent().getClassName());
    }

    @Test
    public void aServerVersionThatIsNotAPlainNumberOffersNoUpdateAndTheChecksGoOn() throws Exception {
        // "1.2.3" is not a plain number, so the check logs version 0.0, offers no update and the
        // checks carry on.
        onServer("update company set currentversion = ? where companyid = ?", "1.2.3", 7);
        showSynchronise s = open();
        assertEquals(1, history("CHECKED SERVER FOR NEW VERSION =0.0"));
        assertEquals(1, history("CUST & SITE COUNT = Success 4"));
        assertFalse(text(s, R.id.btn_showsync_btnCheckInternet).contains("UPDATE AVAILABLE"));
    }

    @Test
    public void aJobDownloadedAgainIsUpdatedNotDoubled() throws Exception {
        downloadJobs();
        // Changes a field on the server so the second download must overwrite the job already on
        // the device.
        onServer("update jobs set custcontact = ? where eid = ?", "Kim Shaw", 1001);
        downloadJobs();
        // Still three jobs and one type 10 row for job 1001, so the job is updated rather than
        // added again.
        assertEquals(3, db.queryInt("select count(*) from jobs"));
        assertEquals("Kim Shaw", db.queryString("select custcontact from jobs where eid = '1001'"));
        assertEquals(1, db.queryInt("select count(*) from jobsheet_components where type = 10 and jobid = '1001'"));
    }
}
