/*
 * Robolectric tests for the main menu, the licence splash screen and the maintenance screens, each
 * starting from a device that has already logged in and downloaded its data. The Before method
 * starts a ReplacementServer and then runs LoginTest.setUpDevice against it. It keeps a
 * JobsheetDatabase on the resulting activity so tests can change local rows and read them back.
 * Tests set state in the local database or on the server, build the screen under test, press its
 * buttons or call its click handlers with a null view, and then check the next started activity,
 * dialogs, toasts and table counts.
 */
package com.branerio.www.mobilejobsheet_;

import static com.branerio.www.mobilejobsheet_.AppTestSupport.await;
import static com.branerio.www.mobilejobsheet_.AppTestSupport.serverValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.db.JobsheetDatabase;
import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class MenuAndMaintenanceTest {
    private ReplacementServer server;
    private JobsheetDatabase db;

    @Before
    public void setUpDevice() throws Exception {
        // The server must be up before setUpDevice, which logs in and downloads from it.
        server = AppTestSupport.startServer();
        db = new JobsheetDatabase(LoginTest.setUpDevice());
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Pops the next started intent from the activity's shadow and returns its target class name.
     * If nothing was started, getComponent is called on null and the test fails with a
     * NullPointerException.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void refusedLicenceLeadsBackToTheLicenceScreenAfterEachCheckAndResetDeletesTheDatabase() {
        // An expiry of "0" makes showMainMenu redirect to showSplash. The value "asked" is a
        // marker the test watches so it can see the licence check overwrite it.
        db.execSqlStatement("update company set expiry = '0'");
        assertEquals(showSplash.class.getName(), next(Robolectric.buildActivity(showMainMenu.class).setup().get()));
        showSplash splash = Robolectric.buildActivity(showSplash.class).setup().get();
        db.execSqlStatement("update company set expiry = 'asked'");
        splash.findViewById(R.id.btnLogin).performClick();
        assertEquals(showMainMenu.class.getName(), next(splash));
        // The check ends with expiry back at "0", so the menu again redirects to the splash
        // screen.
        await("the licence check", () -> !db.queryString("select expiry from company").equals("asked"));
        assertEquals("0", db.queryString("select expiry from company"));
        assertEquals(showSplash.class.getName(), next(Robolectric.buildActivity(showMainMenu.class).setup().get()));

        showSplash reset = Robolectric.buildActivity(showSplash.class).setup().get();
        // The splash screen's continue button deletes the local database file and then opens
        // showMainMenu.
        reset.findViewById(R.id.btnContinue).performClick();
        assertFalse(reset.getDatabasePath("mobjobsheet_lite").exists());
        assertEquals(showMainMenu.class.getName(), next(reset));
    }

    @Test
    public void mainMenuShowsTheUserAndOpensEachScreen() {
        showMainMenu menu = Robolectric.buildActivity(showMainMenu.class).setup().get();
        assertEquals("  User:Alex Turner", ((TextView) menu.findViewById(R.id.mainmenu_myuser)).getText().toString());
        assertTrue(((TextView) menu.findViewById(R.id.mainmenu_mycompany)).getText().toString().contains("Kestrel Field Services"));
        // Handlers are called directly with a null view. Each call must start one activity, which
        // next pops before the following call.
        menu.onbtnShowMeAll_jobs(null);
        assertEquals(showAllJobs.class.getName(), next(menu));
        menu.onbtnStartNew_jobs(null);
        assertEquals(showNewJob.class.getName(), next(menu));
        menu.onbtnSynchronise_jobs(null);
        assertEquals(showSynchronise.class.getName(), next(menu));
        menu.onbtnMaintAndSupport(null);
        assertEquals(showMaintenance.class.getName(), next(menu));
        menu.onbtnGeta_jobs(null);
        // Geta_jobs and the calendar start for a result, so they are read from the for-result
        // queue and told apart by the isSource extra.
        assertEquals("site", shadowOf(menu).getNextStartedActivityForResult().intent.getStringExtra("isSource"));
        menu.onbtnViewCalendar(null);
        assertEquals("calendar", shadowOf(menu).getNextStartedActivityForResult().intent.getStringExtra("isSource"));
    }

    @Test
    public void databaseOverTheSizeLimitOffersTheSynchronisePage() {
        // 6 * 1024 * 1024 = 6,291,456 characters. One such row raises the first warning. A second
        // row, about 12 MiB in all, brings the stronger PLEASE SYNCHRONISE ASAP message.
        char[] filler = new char[6 * 1024 * 1024];
        java.util.Arrays.fill(filler, 'x');
        // Passed as a bound parameter, so the long string needs no quoting.
        db.getWritableDatabase().execSQL("insert into app_history (info) values (?)", new Object[]{new String(filler)});
        showMainMenu menu = Robolectric.buildActivity(showMainMenu.class).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("There are a lot of images saved!"));
        // The negative button leads to synchronising. Idling the main looper runs the click's work
        // before the checks.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Read from the application shadow because the start is checked there rather than on the
        // menu. The menu is also expected to finish.
        assertEquals(showSynchronise.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());

        db.getWritableDatabase().execSQL("insert into app_history (info) values (?)", new Object[]{new String(filler)});
        Robolectric.buildActivity(showMainMenu.class).setup();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("PLEASE SYNCHRONISE ASAP"));
    }

    @Test
    public void maintenanceUpdateReplacesTheConfigurationFromTheServer() {
        // Local data is made to differ from the server first, with no work types and an extra
        // customer. Only a full replace can then end with 4 work types and no customer '999'.
        db.execSqlStatement("delete from work_types");
        db.execSqlStatement("insert into customers (cid,companyname) values ('999','Gone Ltd')");
        showMaintenance maintenance = Robolectric.buildActivity(showMaintenance.class).setup().get();
        maintenance.onbtnUpdate(null);
        View progress = maintenance.findViewById(R.id.txt_maint_llprogressbar);
        // The progress layout is visible straight after the call, so the update runs in the
        // background. Its return to GONE marks the end.
        assertEquals(View.VISIBLE, progress.getVisibility());
        await("the eleven steps", () -> progress.getVisibility() == View.GONE);
        assertEquals(10, ((ProgressBar) maintenance.findViewById(R.id.txt_maint_progressBar)).getProgress());
        assertTrue(maintenance.getSupportActionBar().isShowing());
        assertEquals(4, db.queryInt("select count(*) from work_types"));
        assertEquals(0, db.queryInt("select count(*) from customers where cid = '999'"));
        assertEquals(3, db.queryInt("select count(*) from customers"));
        assertEquals(5, db.queryInt("select count(*) from site_addresses"));
    }

    @Test
    public void maintenanceSendsTheDatabaseToSupport() throws Exception {
        showMaintenance maintenance = Robolectric.buildActivity(showMaintenance.class).setup().get();
        maintenance.onbtnCopyDatabase(null);
        // Waits for the server to record an upload whose name joins cid7, SUPPORT and Userid_1
        // with the database name.
        await("the upload", () -> {
            try {
                return serverValue(server, "select name from uploads where name like 'cid7_%_SUPPORT_Userid_1_mobjobsheet_lite.db'") != null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(Integer.parseInt(serverValue(server, "select size from uploads")) > 0);
        File backups = new File(Environment.getExternalStorageDirectory(), "BraneRio");
        // After a successful send, the local copy with _SUPPORT_ in its name is removed from the
        // backups folder on external storage.
        await("the sent copy removed", () -> backups.list((d, name) -> name.contains("_SUPPORT_")).length == 0);

        // With the server stopped, the upload must fail: only the failure toast shows, and no
        // _SUPPORT_ copy is left behind.
        server.stop();
        // Clears earlier toasts so that showedToast looks only at this attempt.
        ShadowToast.reset();
        maintenance.onbtnCopyDatabase(null);
        await("the failed upload reported", () -> "Database Submission Failed!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowToast.showedToast("Database Successfully Submitted!"));
        assertEquals(0, backups.list((d, name) -> name.contains("_SUPPORT_")).length);
    }

    @Test
    public void deleteAJobRemovesItAndItsRowsAndResetGoesBackToLogIn() {
        // A job with eid 1001 plus one part and one component linked to it, so the delete has to
        // reach three tables.
        db.execSqlStatement("insert into jobs (eid,companyname) values ('1001','Acme')");
        db.execSqlStatement("insert into parts (eid,description,quantity,exported) values (1001,'Valve','1','N')");
        db.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values (1,1,1001,'N')");
        show_maint_delete_job delete = Robolectric.buildActivity(show_maint_delete_job.class).setup().get();
        // The handler opens a confirmation dialog. The positive button carries out the deletion,
        // and idling the looper lets it complete.
        delete.onbtnupdate(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, db.queryInt("select count(*) from jobs where eid = '1001'"));
        assertEquals(0, db.queryInt("select count(*) from parts where eid = 1001"));
        assertEquals(0, db.queryInt("select count(*) from jobsheet_components where jobid = 1001"));

        showMaintenance maintenance = Robolectric.buildActivity(showMaintenance.class).setup().get();
        // The import button is hidden on this device.
        assertEquals(View.GONE, maintenance.findViewById(R.id.btnImportDatabase).getVisibility());
        // After confirmation, the database file is removed and the app restarts at MainActivity.
        maintenance.onbtnDeleteDatabase(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(maintenance.getDatabasePath("mobjobsheet_lite").exists());
        assertEquals(MainActivity.class.getName(), next(maintenance));
    }
}
