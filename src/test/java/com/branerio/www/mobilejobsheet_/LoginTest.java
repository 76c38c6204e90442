/*
 * Robolectric tests for the log-in screen, the storage permission screens and the first download
 * of configuration, each run against a ReplacementServer started before the test and stopped after
 * it. Tests build activities, type into views and click buttons, then use await on labels or
 * progress for the background steps before reading the device tables through JobsheetDatabase. The
 * static helpers logIn and setUpDevice are also used by MenuAndMaintenanceTest, which needs a
 * device that has finished its download. Some tests change the server's own store with SQL before
 * the app asks for data, to shape what it answers.
 */
package com.branerio.www.mobilejobsheet_;

import static com.branerio.www.mobilejobsheet_.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Statement;

import app.db.JobsheetDatabase;
import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private ReplacementServer server;

    @Before
    public void start() throws Exception {
        // The server has to be running before any activity is built, because logIn and setUpDevice
        // talk to it.
        server = AppTestSupport.startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Builds and sets up a fresh showLogin, fills the three fields and presses log-in, then
     * returns at once without waiting for a reply. Callers must await whatever outcome they check.
     */
    static showLogin logIn(String user, String password, String pin) {
        showLogin login = Robolectric.buildActivity(showLogin.class).setup().get();
        ((TextView) login.findViewById(R.id.editUsername)).setText(user);
        ((TextView) login.findViewById(R.id.editPass)).setText(password);
        ((TextView) login.findViewById(R.id.editPin)).setText(pin);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** Logs in as engineer1 and runs the ten download steps: a set-up device. */
    static showLogin setUpDevice() {
        showLogin login = logIn("engineer1", "pass1", "0");
        Button next = login.findViewById(R.id.btnContinue);
        // The continue button's label marks each phase: it reads Download once the log-in is
        // accepted, and BEGIN after every download step has finished, which the second await waits
        // for.
        await("the download step", () -> next.getText().toString().equals("Download"));
        next.performClick();
        await("READY", () -> next.getText().toString().equals("BEGIN"));
        return login;
    }

    @Test
    public void newInstallStartsOnTheLogInScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On an empty test database MainActivity is expected to open showLogin and finish itself.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(showLogin.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void refusedStoragePermissionIsExplainedAndAskedAgain() {
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // With the permission denied in the shadow application, showLogin asks for it on start
        // under request code 112.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        showLogin login = Robolectric.buildActivity(showLogin.class).setup().get();
        assertEquals(112, shadowOf(login).getLastRequestedPermission().requestCode);
        // Robolectric shows no system dialog, so the refusal is delivered by calling the callback
        // directly. showLogin must then open show_permissions.
        login.onRequestPermissionsResult(112, new String[]{storage}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(show_permissions.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // With the rationale flag set, the test expects the close button to read CONTINUE rather
        // than close the program.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        show_permissions permissions = Robolectric.buildActivity(show_permissions.class).setup().get();
        permissions.findViewById(R.id.btnAllowPermissions).performClick();
        assertEquals(storage, shadowOf(permissions).getLastRequestedPermission().requestedPermissions[0]);
        Button close = permissions.findViewById(R.id.btnCloseProgram);
        assertEquals("CONTINUE", close.getText().toString());
        while (shadowOf(permissions).getNextStartedActivity() != null) ; // the system's permission dialog
        // While storage is still denied, CONTINUE starts nothing. Once it is granted, the same
        // click opens MainActivity.
        close.performClick();
        assertEquals(null, shadowOf(permissions).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        close.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(permissions).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstAllowAsksForStorageAndOnlyARefusalForGoodIsExplainedAsSuch() {
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        show_permissions permissions = Robolectric.buildActivity(show_permissions.class).setup().get();
        permissions.findViewById(R.id.btnAllowPermissions).performClick();
        assertEquals(storage, shadowOf(permissions).getLastRequestedPermission().requestedPermissions[0]);
        // info3 is hidden on the first request and becomes visible only after a refusal comes back
        // through the callback, here with request code 1.
        assertEquals(View.GONE, permissions.findViewById(R.id.info3).getVisibility());
        permissions.onRequestPermissionsResult(1, new String[]{storage}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, permissions.findViewById(R.id.info3).getVisibility());
    }

    @Test
    public void logInAndDownloadFillEachTableFromTheServer() {
        showLogin login = setUpDevice();
        JobsheetDatabase db = new JobsheetDatabase(login);
        // Ten is the final value of the download progress bar, one step per download stage.
        assertEquals(10, ((ProgressBar) login.findViewById(R.id.txt_login_progressBar)).getProgress());
        // After download, expiry holds "1". MenuAndMaintenanceTest sets it to "0" to make the menu
        // send the user to the licence screen.
        assertEquals("1", db.queryString("select expiry from company"));
        assertEquals("Alex Turner", db.queryString("select fullname from company"));
        assertEquals(3, db.queryInt("select count(*) from customers"));
        assertEquals(5, db.queryInt("select count(*) from site_addresses"));
        assertEquals(4, db.queryInt("select count(*) from jobstatus"));
        assertEquals(4, db.queryInt("select count(*) from work_types"));
        assertTrue(db.queryInt("select count(*) from ref_field_names") > 0);
        assertTrue(db.queryInt("select count(*) from users") > 0);
        // Exactly one component row of type 100 comes from the download. Other types are not
        // checked.
        assertEquals(1, db.queryInt("select count(*) from jobsheet_components where type = 100"));
        login.findViewById(R.id.btnContinue).performClick();
        assertEquals(showSynchronise.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // a set-up device opens the job list on the next start
        showLogin again = Robolectric.buildActivity(showLogin.class).setup().get();
        assertEquals(showAllJobs.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void namesWithAnApostropheAreStoredAsTheServerSendsThem() throws Exception {
        // These updates reach the server's store before setUpDevice logs in, so the app downloads
        // text holding apostrophes. In SQL, two single quotes inside a literal stand for one.
        try (Statement st = server.store().createStatement()) {
            st.executeUpdate("update users set fullname = 'Alex O''Neill' where username = 'engineer1'");
            st.executeUpdate("update sites set add1 = '12 St John''s Lane' where id = 201");
            st.executeUpdate("update templates set templatename = 'Landlord''s Gas Record' where id = 12");
            st.executeUpdate("update worktypes set description = 'Landlord''s Check' where id = 4");
        }
        JobsheetDatabase db = new JobsheetDatabase(setUpDevice());
        // Each count expects exactly one row with a single apostrophe, so a value stored with
        // doubled or dropped quotes gives zero.
        assertEquals("Alex O'Neill", db.queryString("select fullname from company"));
        assertEquals(1, db.queryInt("select count(*) from users where fullname = 'Alex O''Neill'"));
        assertEquals(1, db.queryInt("select count(*) from site_addresses where add1 = '12 St John''s Lane'"));
        assertEquals(1, db.queryInt("select count(*) from jobsheet_templates where templatename = 'Landlord''s Gas Record'"));
        assertEquals(1, db.queryInt("select count(*) from work_types where description = 'Landlord''s Check'"));
    }

    @Test
    public void aDownloadStepThatFailsEndsInConfigurationFailedNotBegin() throws Exception {
        showLogin login = logIn("engineer1", "pass1", "0");
        Button next = login.findViewById(R.id.btnContinue);
        await("the download step", () -> next.getText().toString().equals("Download"));
        // The table is dropped after log-in has been accepted but before the download starts, so
        // only the work-type step fails. Progress still reaches 10, and info2 reports step 3 as
        // failed.
        try (Statement st = server.store().createStatement()) {
            st.executeUpdate("drop table worktypes"); // worktypes.aspx now answers with an error
        }
        next.performClick();
        ProgressBar progress = login.findViewById(R.id.txt_login_progressBar);
        await("the last step", () -> progress.getProgress() == 10);
        assertEquals("STEP 3...CONFIGURATION FAILED!", ((TextView) login.findViewById(R.id.info2)).getText().toString());
        // The continue button is not visible, so the user cannot move on to BEGIN.
        assertTrue(next.getVisibility() != View.VISIBLE);
    }

    @Test
    public void wrongPasswordFailsAndEmptyFieldsAskForThemselves() {
        showLogin login = logIn("engineer1", "wrong", "0");
        TextView status = login.findViewById(R.id.info_loginstatus);
        await("the refusal", () -> status.getText().toString().contains("Incorrect"));
        // A refused log-in must leave the company table empty.
        assertEquals(0, new JobsheetDatabase(login).queryInt("select count(*) from company"));
        // With all three fields blank, the username field's hint turns into a prompt.
        showLogin empty = logIn("", "", "");
        assertEquals("Please enter username", ((TextView) empty.findViewById(R.id.editUsername)).getHint().toString());
    }
}
