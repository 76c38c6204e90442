/*
 * Robolectric tests for the risk assessment screen and the documents upload screen, each run
 * against a stub server started fresh for the test. The screen shows its questions as RadioGroups
 * and EditTexts inside one dynamic layout. Helpers answer those questions, read them back and draw
 * a signature on the pad. The tests then check local ref_answers, risk_signatures and component
 * rows, and the server's answers, files and jobs tables. unreachable sets http.proxyPort to 1
 * while a call runs and waits for the serial AsyncTask queue to empty before restoring it. tick
 * drives the upload screen's timer by advancing the main looper.
 */
package com.branerio.www.mobilejobsheet_;

import static com.branerio.www.mobilejobsheet_.AppTestSupport.await;
import static com.branerio.www.mobilejobsheet_.AppTestSupport.serverValue;
import static com.branerio.www.mobilejobsheet_.PhotosTest.find;
import static com.branerio.www.mobilejobsheet_.PhotosTest.labelled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import app.db.JobsheetDatabase;
import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class RiskTest {
    private ReplacementServer server;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private JobsheetDatabase db;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startServer();
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // a device's spinner, not one that re-enters its listener
        db = new JobsheetDatabase(ctx);
    }

    @After
    public void stop() {
        // Cleared after each test so the real spinner behaviour does not carry over into other
        // test classes.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        server.stop();
    }

    private String server(String sql) {
        try {
            return serverValue(server, sql);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private job11_riskAssessment risk(String eid) {
        job11_riskAssessment a = Robolectric.buildActivity(job11_riskAssessment.class,
                new Intent(ctx, job11_riskAssessment.class).putExtra("jobno", eid)).setup().get();
        LinearLayout questions = a.findViewById(R.id.dynamicLinearLayout11);
        // The questions are added after setup, so this waits until at least one text question
        // exists.
        await("the questions", () -> find(questions, v -> v instanceof EditText) != null);
        return a;
    }

    /** Answers every risk question: yes/no alternately YES and NO, text "Ladder needed for loft". */
    private void answer(job11_riskAssessment a) {
        ViewGroup questions = a.findViewById(R.id.dynamicLinearLayout11);
        for (int i = 0, n = 0; i < questions.getChildCount(); i++) {
            View q = questions.getChildAt(i);
            // n counts only radio groups, so text questions do not break the alternation. The
            // first group gets choice 0 (YES), the second choice 1 (NO), and so on.
            if (q instanceof RadioGroup) ((RadioGroup) q).getChildAt(n++ % 2).performClick();
            if (q instanceof EditText) ((EditText) q).setText("Ladder needed for loft");
        }
    }

    /** What the questions show: each yes/no's ticked choice ("-" for none) and each text, joined by '|'. */
    private static String shown(job11_riskAssessment a) {
        ViewGroup questions = a.findViewById(R.id.dynamicLinearLayout11);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < questions.getChildCount(); i++) {
            View q = questions.getChildAt(i);
            if (q instanceof RadioGroup) {
                String ticked = "-";
                for (int n = 0; n < ((RadioGroup) q).getChildCount(); n++) {
                    RadioButton choice = (RadioButton) ((RadioGroup) q).getChildAt(n);
                    // If more than one choice is checked, the last one wins. Every entry, the last
                    // included, ends with '|': two groups and one text give "YES|NO|Ladder needed
                    // for loft|".
                    if (choice.isChecked()) ticked = choice.getText().toString();
                }
                out.append(ticked).append('|');
            }
            if (q instanceof EditText) out.append(((EditText) q).getText()).append('|');
        }
        return out.toString();
    }

    private void sign(job11_riskAssessment a, String name) {
        // The label's text includes the closing parenthesis exactly, because labelled needs an
        // exact match.
        labelled(a, "ADD A NEW SIGNATURE)").performClick();
        // Lets the signature pad appear before touches are sent to it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View pad = a.findViewById(R.id.signature_pad);
        long t = SystemClock.uptimeMillis();
        // One stroke: down at (10,10), a move to (60,40) 20 ms later, then up at (120,30) at 40
        // ms, all sharing the same down time.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 120, 30, 0));
        ((EditText) a.findViewById(R.id.txt_job11_signatureName)).setText(name);
        a.findViewById(R.id.save_button).performClick();
    }

    /** Runs what with the server out of reach, as with no signal, until the requests it started have failed. */
    private static <T> T unreachable(Supplier<T> what) {
        // The previous port is kept and put back after the queued requests have finished, not just
        // after what returns.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        T result = what.get();
        AtomicBoolean ended = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> ended.set(true)); // the app's tasks run one at a time, so this one runs after them
        await("the requests", ended::get);
        System.setProperty("http.proxyPort", port);
        return result;
    }

    @Test
    public void riskAssessmentIsAnsweredSignedAndUploaded() {
        LoginTest.setUpDevice();
        PhotosTest.putJob(ctx, "1001", "501");
        job11_riskAssessment a = risk("1001");
        answer(a);
        sign(a, "Jo Walsh");
        // The three answers are stored under questionGroupType 1. The second yes/no question
        // (refid 2) got NO from answer.
        assertEquals(3, db.queryInt("select count(*) from ref_answers where jobid = '1001' and questionGroupType = 1"));
        assertEquals("NO", db.queryString("select description from ref_answers where jobid = '1001' and onlinegroupID = 302 and refid = 2"));
        assertEquals(1, db.queryInt("select count(*) from jobsheet_components where type = 11 and jobid = '1001'"));
        for (Object[] check : new Object[][]{{1, "NO"}, {2, "YES"}, {3, "Readings at 230V"}}) // then Work Completed (group 301)
            db.getWritableDatabase().execSQL("insert into ref_answers (onlinegroupID,refid,description,jobid,mandatory,yesno,exported,questionGroupType)"
                    + " values (301,?,?,'1001','Y','Y','N',0)", check);
        // Reopening must show only the risk group's saved answers. The 301 rows inserted above
        // must not appear.
        a = risk("1001");
        assertEquals("YES|NO|Ladder needed for loft|", shown(a));
        sign(a, "Pat Green");
        File sigs = new File(Environment.getExternalStorageDirectory(), "BraneRio/1001/risksig");
        // A second signature adds a second file and row, and the delete control with id 1001 then
        // removes one of each.
        assertEquals(2, sigs.list().length);
        assertEquals(2, db.queryInt("select count(*) from risk_signatures where eid = '1001'"));
        a.findViewById(1001).performClick();
        assertEquals(1, sigs.list().length);
        assertEquals(1, db.queryInt("select count(*) from risk_signatures where eid = '1001'"));

        labelled(a, "Upload Risk Assessment").performClick();
        // Only the remaining signature file is uploaded, and the three answers arrive in refid
        // order. Afterwards no type-13 component is left locally.
        await("the risk document", () -> "1".equals(server("select risk_made from jobs where id = 501")));
        assertEquals("1", server("select count(*) from files where jobid = 501 and kind = 'risksig'"));
        assertEquals("3", server("select count(*) from answers where jobid = 501 and groupid = 302"));
        assertEquals("YES|NO|Ladder needed for loft", server("select group_concat(description, '|') from (select description from answers where jobid = 501 and groupid = 302 order by refid)"));
        assertEquals(0, db.queryInt("select count(*) from jobsheet_components where type = 13"));
        assertEquals("1001", shadowOf(a).getResultIntent().getStringExtra("jobno11"));
    }

    @Test
    public void answersTheServerDidNotTakeAreSentOnTheNextUpload() {
        LoginTest.setUpDevice();
        PhotosTest.putJob(ctx, "1001", "501");
        job11_riskAssessment a = risk("1001");
        answer(a);
        // The first upload fails with no route to the server, so the server has no answers.
        unreachable(() -> labelled(a, "Upload Risk Assessment").performClick());
        assertEquals("0", server("select count(*) from answers"));
        // A fresh screen's upload still sends all three answers, so the failed attempt must have
        // left them pending on the device.
        labelled(risk("1001"), "Upload Risk Assessment").performClick();
        await("the answers", () -> "3".equals(server("select count(*) from answers where jobid = 501 and groupid = 302")));
    }

    @Test
    public void aChoiceWhoseIdIsADeleteButtonsKeepsTheSignature() throws Exception {
        // The field is added on the server before setUpDevice runs, so the screen shows a question
        // whose RadioGroup has view id 999.
        serverUpdate("insert into reffields values (409, 302, 999, 'Gas supply isolated', 'N', 'Y')");
        LoginTest.setUpDevice();
        PhotosTest.putJob(ctx, "1001", "501");
        job11_riskAssessment a = risk("1001");
        sign(a, "Jo Walsh");
        ((RadioGroup) a.findViewById(999)).getChildAt(0).performClick();
        // After its first choice is clicked, the one signature file and row must both still exist.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "BraneRio/1001/risksig").list().length);
        assertEquals(1, db.queryInt("select count(*) from risk_signatures where eid = '1001'"));
    }

    @Test
    public void aGroupAndAChoiceWithAQuoteAreShownAndTheChoiceSaved() {
        LoginTest.setUpDevice();
        // the reference data as a synchronise stores it
        db.execSqlStatement("update ref_groups set groupname = 'Tenant''s Risk Assessment' where onlineGroupid = 302");
        // The first part of the pipe-separated list is the question and the rest are its choices.
        // Choice 0 is therefore saved as "Tenant's key", with the doubled quote stored as one.
        db.execSqlStatement("insert into ref_field_names (onlineNameid,refid,onlineGroupid,referencename,mandatory,yesno) values (409,9,302,'Access arranged|Tenant''s key|Office key','N','Y')");
        PhotosTest.putJob(ctx, "1001", "501");
        job11_riskAssessment a = risk("1001");
        ((RadioGroup) a.findViewById(9)).getChildAt(0).performClick();
        // The answer is checked only after the add-signature label is clicked, and must be saved
        // by then.
        labelled(a, "ADD A NEW SIGNATURE)").performClick();
        assertEquals("Tenant's key", db.queryString("select description from ref_answers where jobid = '1001' and refid = 9"));
    }

    private void serverUpdate(String sql) throws Exception {
        // Runs the SQL directly on the stub server's store, outside any HTTP request.
        try (java.sql.Statement st = server.store().createStatement()) {
            st.executeUpdate(sql);
        }
    }

    /** Runs the upload screen's one-second ticks until the condition holds. */
    static void tick(String what, java.util.function.BooleanSupplier done) throws Exception {
        // Each round advances the main looper 500 ms and sleeps 50 ms of real time for background
        // threads. It fails after round 300, roughly 150 s of looper time and 15 s of real
        // waiting.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i > 300) org.junit.Assert.fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
    }

    @Test
    public void riskDocumentsUploadSendsTheDatabaseAndRekeysADeviceJob() throws Exception {
        serverUpdate("update company set showmileage = 'T'");
        LoginTest.setUpDevice();
        PhotosTest.putJob(ctx, "N5", null);
        job11_riskAssessment a = risk("N5");
        answer(a);
        sign(a, "Jo Walsh");
        labelled(a, "Upload Risk Assessment").performClick();
        // Uploading a device job queues a type-12 component and hands over to the documents upload
        // screen rather than sending directly.
        assertEquals(1, db.queryInt("select count(*) from jobsheet_components where type = 12 and jobid = 'N5'"));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(job7UploadDocuments.class.getName(), next.getComponent().getClassName());

        job7UploadDocuments up = Robolectric.buildActivity(job7UploadDocuments.class, next).setup().get();
        tick("the results", () -> labelled(up, "CLICK TO CONTINUE") != null);
        // The server assigns an eid to the job sent with localeid N5, and the rest of the test
        // checks against that eid.
        String eid = server("select eid from jobs where localeid = 'N5'");
        assertNotNull(eid);
        assertEquals("1", server("select risk_made from jobs where eid = " + eid));
        assertEquals("3", server("select count(*) from answers a join jobs j on j.id = a.jobid where j.eid = " + eid));
        assertEquals("1", server("select count(*) from uploads"));
        // The device job is re-keyed. No N5 job remains, its answers and signature move to the new
        // eid, and the job-table id matches the server's.
        assertEquals(0, db.queryInt("select count(*) from jobs where eid = 'N5'"));
        assertEquals(server("select id from jobs where eid = " + eid), db.queryString("select server_jobtable_id from jobs where eid = '" + eid + "'"));
        assertEquals(3, db.queryInt("select count(*) from ref_answers where jobid = '" + eid + "'"));
        // The old id N5 is kept in the exported column of a type-16 component for the new eid.
        assertEquals("N5", db.queryString("select exported from jobsheet_components where type = 16 and jobid = '" + eid + "'"));
        assertEquals(1, db.queryInt("select count(*) from risk_signatures where eid = '" + eid + "'"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "BraneRio/" + eid + "/risksig").isDirectory());
        assertEquals(0, db.queryInt("select count(*) from jobsheet_components where type = 13"));
        assertTrue(AppTestSupport.texts(up).contains("UPDATED TO " + eid));

        labelled(up, "CLICK TO CONTINUE").performClick();
        // Continuing clears the type-12 queue and opens the next screen with the new job number.
        assertEquals(0, db.queryInt("select count(*) from jobsheet_components where type = 12"));
        assertEquals(eid, shadowOf(up).getNextStartedActivity().getStringExtra("jobno"));
    }

    @Test
    public void deviceJobGetsServerIdsAndAFullBatchOfFiveAnswersStillAsksForTheDocument() throws Exception {
        serverUpdate("insert into reffields values (407, 302, 4, 'Working at height', 'Y', 'Y'), (408, 302, 5, 'Permit issued', 'N', 'Y')");
        LoginTest.setUpDevice();
        PhotosTest.putJob(ctx, "N6", null);
        job11_riskAssessment a = risk("N6");
        // Opening the screen for a device job fetches server ids. This waits for the type-10
        // component, then checks that the type-9 tableid and the sigid match the server.
        await("the server ids", () -> db.queryInt("select count(*) from jobsheet_components where type = 10 and jobid = 'N6'") == 1);
        String eid = server("select eid from jobs where localeid = 'N6'");
        assertEquals(eid, db.queryString("select tableid from jobsheet_components where type = 9 and jobid = 'N6'"));
        assertEquals(server("select sigid from jobs where localeid = 'N6'"), db.queryString("select sigid from jobs where eid = 'N6'"));
        answer(a);
        sign(a, "Jo Walsh");
        labelled(a, "Upload Risk Assessment").performClick();
        await("the risk document", () -> "1".equals(server("select risk_made from jobs where eid = " + eid)));
        // The two extra server fields bring the count to five answers, and the risk document is
        // still marked as made.
        assertEquals("5", server("select count(*) from answers a join jobs j on j.id = a.jobid where j.eid = " + eid));
        assertEquals("1", server("select count(*) from files f join jobs j on j.id = f.jobid where j.eid = " + eid + " and kind = 'risksig'"));
    }

    @Test
    public void uploadBeforeTheServerIdsSendsTheAnswersAndTheSignatureOnceWithThem() {
        LoginTest.setUpDevice();
        PhotosTest.putJob(ctx, "N6", null);
        job11_riskAssessment a = unreachable(() -> risk("N6"));
        // With the server unreachable while the screen opens, no server ids arrive and sigid stays
        // "0".
        assertEquals("0", db.queryString("select sigid from jobs where eid = 'N6'"));
        answer(a);
        sign(a, "Jo Walsh");
        labelled(a, "Upload Risk Assessment").performClick();
        await("the risk document", () -> "1".equals(server("select risk_made from jobs where localeid = 'N6'")));
        // The later upload still delivers three answers and a single signature file to the server
        // job matched by localeid.
        assertEquals("3", server("select count(*) from answers a join jobs j on j.id = a.jobid where j.localeid = 'N6'"));
        assertEquals("1", server("select count(*) from files f join jobs j on j.id = f.jobid where j.localeid = 'N6' and kind = 'risksig'"));
    }

    @Test
    public void riskIsCompleteOnlyWithEveryAnswerAndSignaturesAndUploadsNeedANameAndAConnection() {
        LoginTest.setUpDevice();
        PhotosTest.putJob(ctx, "1001", "501");
        job11_riskAssessment a = risk("1001");
        answer(a);
        labelled(a, "ADD A NEW SIGNATURE)").performClick();
        // With every question answered, the job has one type-11 component.
        assertEquals(1, db.queryInt("select count(*) from jobsheet_components where type = 11 and jobid = '1001'"));
        ((EditText) find(a.findViewById(R.id.dynamicLinearLayout11), v -> v instanceof EditText)).setText("");
        labelled(a, "ADD A NEW SIGNATURE)").performClick();
        // Blanking one text answer removes the type-11 component and adds a type-13 one for the
        // job.
        assertEquals(0, db.queryInt("select count(*) from jobsheet_components where type = 11"));
        assertEquals(1, db.queryInt("select count(*) from jobsheet_components where type = 13 and jobid = '1001'"));

        // An empty signer name is refused with a toast, and no signature row is saved.
        sign(a, "");
        assertEquals("PLEASE ENTER THE NAME OF THE PERSON SIGNING", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.queryInt("select count(*) from risk_signatures"));

        // With no active network the upload is refused before any request, and the screen stays
        // open.
        shadowOf((android.net.ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        labelled(a, "Upload Risk Assessment").performClick();
        assertEquals("No Internet Connection", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals("0", server("select count(*) from answers"));
    }

    @Test
    public void documentsUploadTicksEachJobTakenAndCrossesAJobTheServerLacks() throws Exception {
        serverUpdate("update company set showmileage = 'T'");
        LoginTest.setUpDevice();
        PhotosTest.putJob(ctx, "1001", "501");
        PhotosTest.putJob(ctx, "1999", "599");
        // Two jobs are queued as type 12. The second, with job-table id 599, is expected to be one
        // the server lacks.
        db.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values (12,0,'1001','N'), (12,0,'1999','N')");
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        job7UploadDocuments up = Robolectric.buildActivity(job7UploadDocuments.class,
                new Intent(ctx, job7UploadDocuments.class).putExtra("jobno", "1001")).setup().get();
        // The screen starts offline and shows the status label. Once the network is restored,
        // clicking that label retries the upload.
        tick("the status", () -> labelled(up, "NO INTERNET CONNECTION") != null);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        labelled(up, "NO INTERNET CONNECTION").performClick();
        tick("the results", () -> labelled(up, "CLICK TO CONTINUE") != null);
        assertEquals("1", server("select risk_made from jobs where id = 501"));
        String page = AppTestSupport.texts(up);
        assertTrue(page.contains("PREJOB QUESTIONS 1001 UPLOADED"));
        assertTrue(page.contains("PREJOB QUESTION 1999 HAD A PROBLEM\nData is uploaded, but please notify the office"));
        int[] marks = new int[2];
        // The predicate always returns false, so every view is visited. Each ImageView with a
        // drawable counts as a tick if it was made from img_yestick, and otherwise as the other
        // mark.
        find(up.getWindow().getDecorView(), v -> {
            if (v instanceof android.widget.ImageView && ((android.widget.ImageView) v).getDrawable() != null) {
                int res = shadowOf(((android.widget.ImageView) v).getDrawable()).getCreatedFromResId();
                marks[res == R.mipmap.img_yestick ? 0 : 1]++;
            }
            return false;
        });
        assertEquals(1, marks[0]);
        assertEquals(1, marks[1]);

        up.findViewById(R.id.btn_showsync_btnGotoJobs).performClick();
        // Continuing opens the job home page for the job the screen was started with, and
        // finishes.
        Intent home = shadowOf(up).getNextStartedActivity();
        assertEquals(jobHomePage.class.getName(), home.getComponent().getClassName());
        assertEquals("1001", home.getStringExtra("jobno"));
        assertTrue(up.isFinishing());
    }

    @Test
    public void documentsUploadRunsWhereTheDecimalSeparatorIsAComma() throws Exception {
        serverUpdate("update company set showmileage = 'T'");
        LoginTest.setUpDevice();
        PhotosTest.putJob(ctx, "1001", "501");
        Locale locale = Locale.getDefault();
        // Under a German default locale the decimal separator is a comma.
        Locale.setDefault(Locale.GERMANY);
        try {
            // the speed test's result is a whole number now and then: run until one shows a fraction
            for (int run = 0; db.queryInt("select count(*) from app_history where info like 'D/L SPEED TEST =%,%'") == 0; run++) {
                assertTrue(run < 20);
                job7UploadDocuments up = Robolectric.buildActivity(job7UploadDocuments.class,
                        new Intent(ctx, job7UploadDocuments.class).putExtra("jobno", "1001")).setup().get();
                tick("the results", () -> labelled(up, "CLICK TO CONTINUE") != null);
            }
        } finally {
            Locale.setDefault(locale);
        }
    }
}
