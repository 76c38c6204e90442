/*
 * Tests JobsheetDatabase under Robolectric, one behaviour per test. The behaviours are the schema
 * of a new install, adding and deleting job components, the risk-assessment completion check,
 * pruning exported jobs, upgrading a version-30 file, a reference download that cannot connect,
 * and the connection description. Each test gets a new JobsheetDatabase from the before-method. It
 * seeds rows through execSqlStatement or AppActivityHelper.insertJob and reads them back with
 * queryInt or queryString. The upgrade test writes its old file only after that helper exists, so
 * it depends on the file being opened at the first query, not at construction.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.branerio.www.mobilejobsheet_.AppTestSupport;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class JobsheetDatabaseTest {
    /**
     * Replaced before every test; used both to seed rows with raw SQL and to read them back.
     */
    private JobsheetDatabase db;

    @Before
    public void openNewInstall() {
        Context context = RuntimeEnvironment.getApplication();
        // Constructing the helper is the whole setup; the upgrade test expects the file it writes
        // afterwards to be the one this helper then opens and upgrades.
        db = new JobsheetDatabase(context);
    }

    /**
     * The JobRecord constructor is positional, so the eid goes second, the status near the end and
     * the company and address between; every other slot is a blank or fixed value none of these
     * tests read.
     */
    private static JobRecord job(String eid, String status) {
        return new JobRecord("", eid, "7", "Acme", "1 Road", "", "Town", "County", "AB1 2CD", "", "",
                "", "", "", "", "", "", "", "", "", "", "", status, "2026-12-18", "Site", "",
                "", "", "N", "0", "", "", "");
    }

    @Test
    public void newInstallOpenedThroughJobsheetDatabaseHoldsTheSchema() {
        // The row goes in through a separate AppActivityHelper and is read through db, so both
        // must open the same database file.
        new AppActivityHelper(RuntimeEnvironment.getApplication()).insertJob(job("N1", "Open"));
        assertEquals("Acme", db.queryString("select companyname from jobs where eid = 'N1'"));
        // A parts row for the same eid shows the parts table exists on a new install without any
        // upgrade step.
        db.execSqlStatement("insert into parts (eid,description,quantity,exported) values ('N1','Valve','2','N')");
        assertEquals(1, db.queryInt("select count(*) from parts where eid = 'N1'"));
    }

    @Test
    public void updateJobComponentAddsOnceAndDeletes() {
        // Two identical adds must leave one type 6 row for N1, so add is expected to skip a type
        // and jobid pair that is already present.
        db.updateJobComponent("add", "6", "0", "N1", "N", "T");
        db.updateJobComponent("add", "6", "0", "N1", "N", "T");
        assertEquals(1, db.queryInt("select count(*) from jobsheet_components where type = 6 and jobid = 'N1'"));
        // A delete with the same type and jobid removes that row, leaving none.
        db.updateJobComponent("delete", "6", "0", "N1", "N", "T");
        assertEquals(0, db.queryInt("select count(*) from jobsheet_components where type = 6 and jobid = 'N1'"));
    }

    @Test
    public void riskAssessmentIsCompleteOnlyWhenEveryQuestionIsAnswered() {
        // Group 5 gets three questions: refids 1 and 2 are mandatory and refid 3 is not, so only
        // the first two need answers.
        db.execSqlStatement("insert into ref_groups (onlineGroupid,groupname,questionGroupType) values (5,'Risk',1)");
        db.execSqlStatement("insert into ref_field_names (onlineNameid,refid,onlineGroupid,referencename,mandatory,yesno) values (1,1,5,'Ladder safe','Y','Y')");
        db.execSqlStatement("insert into ref_field_names (onlineNameid,refid,onlineGroupid,referencename,mandatory,yesno) values (2,2,5,'Hazards','Y','N')");
        db.execSqlStatement("insert into ref_field_names (onlineNameid,refid,onlineGroupid,referencename,mandatory,yesno) values (3,3,5,'allowbypass','N','N')");
        db.execSqlStatement("insert into ref_answers (onlineGroupid,refid,description,jobid,exported,questionGroupType) values (5,1,'Yes','N1','N',1)");
        // Only refid 1 is answered, so the sync returns 0 and adds no type 11 component.
        assertEquals(0, db.syncRiskAssessment("N1"));
        assertEquals(0, db.queryInt("select count(*) from jobsheet_components where type = 11 and jobid = 'N1'"));
        db.execSqlStatement("insert into ref_answers (onlineGroupid,refid,description,jobid,exported,questionGroupType) values (5,2,'None','N1','N',1)");
        // With refids 1 and 2 answered and the non-mandatory refid 3 still open, the sync returns
        // 1 and adds exactly one type 11 row, so the open optional question does not hold
        // completion back.
        assertEquals(1, db.syncRiskAssessment("N1"));
        assertEquals(1, db.queryInt("select count(*) from jobsheet_components where type = 11 and jobid = 'N1'"));
    }

    @Test
    public void deleteExportedJobsKeepsJobsWhoseStatusStaysOnTheDevice() {
        AppActivityHelper helper = new AppActivityHelper(RuntimeEnvironment.getApplication());
        // shouldStayOnMobile is 0 for Complete and 1 for Return visit; the two jobs differ only by
        // which of these statuses they carry.
        db.execSqlStatement("insert into jobstatus (description,shouldStayOnMobile) values ('Complete',0)");
        db.execSqlStatement("insert into jobstatus (description,shouldStayOnMobile) values ('Return visit',1)");
        helper.insertJob(job("101", "Complete"));
        helper.insertJob(job("102", "Return visit"));
        // Both jobs are marked exported, so only the status flag decides which one
        // deleteExportedJobs removes.
        db.execSqlStatement("update jobs set exported_job = 'Y'");
        // This eid is written and later queried unquoted, so the check matches whatever type the
        // column stores it as.
        db.execSqlStatement("insert into parts (eid,description,quantity,exported) values (101,'Valve','2','Y')");
        db.execSqlStatement("insert into notes (eid,note,exported,notetype) values ('102','Call back','N','2')");
        // Expected to remove job 101 with its exported parts and to keep job 102, whose status
        // must stay on the device.
        db.deleteExportedJobs();
        assertEquals(0, db.queryInt("select count(*) from jobs where eid = '101'"));
        assertEquals(0, db.queryInt("select count(*) from parts where eid = 101"));
        // The kept job comes back with exported_job null and keeps its unexported note.
        assertEquals(1, db.queryInt("select count(*) from jobs where eid = '102' and exported_job is null"));
        assertEquals(1, db.queryInt("select count(*) from notes where eid = '102'"));
    }

    @Test
    public void installAtVersion30UpgradesKeepingItsJobsAndGainsTheNewTables() {
        Context context = RuntimeEnvironment.getApplication();
        // The databases directory may not exist yet, and openOrCreateDatabase cannot create the
        // file without it.
        context.getDatabasePath("mobjobsheet_lite").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("mobjobsheet_lite"), null);
        // A bare jobs table with four columns; every other table and column the inserts below use
        // must come from the upgrade.
        old.execSQL("CREATE TABLE jobs ( id INTEGER PRIMARY KEY AUTOINCREMENT, eid TEXT, companyname TEXT, mystatus TEXT )");
        old.execSQL("insert into jobs (eid,companyname,mystatus) values ('N1','Acme','Open')");
        // The stored version of 30 is what the open helper compares with its own version to decide
        // to run its upgrade.
        old.setVersion(30);
        // Closed so the helper opens the file afresh instead of sharing this handle.
        old.close();

        // The first query opens and upgrades the file, and the old job row must survive it.
        assertEquals("Acme", db.queryString("select companyname from jobs where eid = 'N1'"));
        // The questionGroupType column and the job_images, risk_signatures and timeclock_onoff
        // tables must all exist after upgrading from 30, or these inserts fail.
        db.execSqlStatement("insert into ref_field_names (onlineNameid,refid,onlineGroupid,referencename,mandatory,yesno,questionGroupType) values (1,1,5,'Ladder safe','Y','Y',1)");
        db.execSqlStatement("insert into job_images (eid,imagename) values ('N1','a.jpg')");
        db.execSqlStatement("insert into risk_signatures (eid,signame,exported) values ('N1','Engineer','N')");
        db.execSqlStatement("insert into timeclock_onoff (operative,eid,exported) values ('engineer1','N1','N')");
        // sqlite_master lists both names only if the upgrade created both tables.
        assertEquals(2, db.queryInt("select count(*) from sqlite_master where name in ('part_details','timeclock_types')"));
    }

    @Test
    public void failedReferenceDownloadKeepsUsersAndWorkTypes() throws Exception {
        // The server is started for what startServer sets up (proxy properties, storage,
        // permissions), then stopped at once so every download request fails to connect.
        ReplacementServer server = AppTestSupport.startServer();
        server.stop();
        // The company row gives the download a host URL; the proxy routes it to the stopped port.
        db.execSqlStatement("insert into company (companyid,userid,host_url) values ('7','1','http://server.test')");
        db.execSqlStatement("insert into users (username,password,companyid,fullname) values ('engineer1','-',1,'Engineer One')");
        db.execSqlStatement("insert into work_types (description) values ('Service')");
        db.downloadReferenceData();
        // An empty task queued after the downloads finishes only once the tasks queued before it
        // on the default serial executor have run, so its FINISHED status marks the end of those
        // downloads.
        AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... none) { return null; }
        }.execute();
        // await keeps idling the main looper, so the download tasks' main-thread callbacks run as
        // well.
        AppTestSupport.await("the downloads", () -> last.getStatus() == AsyncTask.Status.FINISHED);
        // The user and work type seeded before the failed download must still be there, so a
        // failed fetch must not clear them.
        assertEquals(1, db.queryInt("select count(*) from users where username = 'engineer1'"));
        assertEquals(1, db.queryInt("select count(*) from work_types where description = 'Service'"));
    }

    @Test
    public void mobileConnectionOfUnknownGenerationIsNotReportedAs2G() {
        Context context = RuntimeEnvironment.getApplication();
        // The active network is mobile with an UNKNOWN subtype, and the telephony service reports
        // the same type, so no generation can be read from either.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                        TelephonyManager.NETWORK_TYPE_UNKNOWN, true, NetworkInfo.State.CONNECTED));
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
        // The expected text names mobile data with no generation label.
        assertEquals("y_CONNECTED USING MOBILE DATA", NetworkUtils.getConnectionDescription(context));
    }
}
