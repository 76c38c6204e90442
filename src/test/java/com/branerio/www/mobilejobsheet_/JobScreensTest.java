/*
 * Drives the job screens of a set-up device end to end under Robolectric: the job list, the
 * new-job form, the job home page with each section it opens, and the finish screen. Before each
 * test the replacement server starts, LoginTest sets up the device, and job 1001 is stored as the
 * synchronise screen stores it. A test opens the home page with openHome, taps a section with
 * section, and hands the section's result back with back. section pauses the home page and builds
 * the screen from the intent that was sent. back resumes the home page so it redraws its ticks.
 * Assertions read the database directly, mostly counting jobsheet_components rows by type.
 */
package com.branerio.www.mobilejobsheet_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.db.AppActivityHelper;
import app.db.JobRecord;
import app.db.JobsheetDatabase;
import stubserver.ReplacementServer;

/** The job screens on a set-up device (issue 6): list, new job, home page, its sections, finish. */
@RunWith(RobolectricTestRunner.class)
public class JobScreensTest {
    /**
     * Started before and stopped after every test; the mileage test also writes to its store
     * directly.
     */
    private ReplacementServer server;
    private Context ctx;
    private JobsheetDatabase db;
    /**
     * The current test's home page controller, kept so section and back can pause and resume it
     * around each section screen.
     */
    private ActivityController<jobHomePage> home;
    /**
     * The intent the last section tap sent; back replies to it and compares its jobno extra with
     * the home page.
     */
    private Intent sent;

    @Before
    public void setUpDevice() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // selections fire on layout, as on a device
        server = AppTestSupport.startServer();
        // The customers, sites, work types, question groups and user that the tests pick by name
        // are not inserted here, so they come from this device setup.
        LoginTest.setUpDevice();
        ctx = RuntimeEnvironment.getApplication();
        db = new JobsheetDatabase(ctx);
        // Job 1001, on server id 501, is present in every test.
        download("1001", "501");
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** A job (seed job 1001's values) as the synchronise screen stores it: its row, type 9 and 10 components. */
    private void download(String eid, String serverId) {
        // The positional JobRecord carries the job's company, address, phones, order reference,
        // problem text, notes, status, site and contact. serverId fills a later slot that the
        // tests read back as server_jobtable_id, which holds 'N' for a job made on the device.
        new AppActivityHelper(ctx).insertJob(new JobRecord("", eid, "7", "Northgate Housing", "12 Mill Lane",
                "Northgate", "Leeds", "West Yorkshire", "LS1 4AB", "0113-496-0001", "07700 900001", "PO-5521", "",
                "High", "", "", "", "", "", "", "Boiler losing pressure", "Tenant works nights", "Open",
                "2025-06-02 09:00", "Northgate House", "Jo Walsh", "Standard Jobsheet", "jo@northgate.example",
                serverId, "9001", "Keys at reception", "", ""));
        // The type 9 component's tableid is the eid and the type 10 component's tableid is the
        // server id; both belong to the job through jobid.
        sql("insert into jobsheet_components (type,tableid,jobid,exported) values (9,?,?,'N')", eid, eid);
        sql("insert into jobsheet_components (type,tableid,jobid,exported) values (10,?,?,'N')", serverId, eid);
    }

    private void sql(String statement, Object... args) {
        // Goes through the helper's writable database with bound arguments, so values such as eids
        // need no quoting in the statement text.
        db.getWritableDatabase().execSQL(statement, args);
    }

    private int count(String where) {
        // The argument is spliced in after from, so it can carry a where clause, e.g.
        // count("parts") or count("jobsheet_components where type = 4").
        return db.queryInt("select count(*) from " + where);
    }

    /** What job11 stores: every risk question (group type 1) answered, then the risk component synced. */
    private void riskDone() {
        // Answers refids 1 to 3 of group 302 with YES as risk answers (group type 1). The sync
        // then adds the risk component, which the home page needs before it shows the work
        // buttons.
        for (int refid = 1; refid <= 3; refid++) {
            sql("insert into ref_answers (onlineGroupid,refid,description,jobid,mandatory,yesno,exported,questionGroupType)"
                    + " values (302,?,'YES','1001','Y','Y','N',1)", refid);
        }
        db.syncRiskAssessment("1001");
    }

    /**
     * Runs what is queued on the main looper, such as messages posted by clicks and spinner
     * selection callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View byText(View view, String text) {
        // Depth-first search for the first TextView, buttons included, whose text equals the
        // string exactly; isShown also skips views inside hidden parents.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(Activity activity, String text) {
        // A text that no shown view has gives a NullPointerException, failing the test at the tap.
        byText(activity.getWindow().getDecorView(), text).performClick();
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void choose(Activity activity, int spinner, String item) {
        Spinner s = activity.findViewById(spinner);
        // Every matching position is selected, so with duplicate items the last wins; after the
        // idle the spinner must report the item, which proves the selection took.
        for (int i = 0; i < s.getCount(); i++) if (item.equals(s.getItemAtPosition(i))) s.setSelection(i);
        idle();
        assertEquals(item, s.getSelectedItem());
    }

    private jobHomePage openHome(String jobNo) {
        // Builds the home page through create, start and resume with the job number as the jobno
        // extra, replacing any controller from before.
        home = Robolectric.buildActivity(jobHomePage.class, new Intent(ctx, jobHomePage.class).putExtra("jobno", jobNo)).setup();
        return home.get();
    }

    /** Taps a home page section and starts the screen it asks for, as the system would. */
    private <T extends Activity> T section(String button, Class<T> screen) {
        // click idles after the tap, so the started intent is already recorded when it is read
        // back.
        click(home.get(), button);
        sent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(screen.getName(), sent.getComponent().getClassName());
        // The home page is paused before the section is built, as happens when a new screen covers
        // it; back resumes it later.
        home.pause();
        // The section is built from the very intent the home page sent, so it sees the same
        // extras.
        T opened = Robolectric.buildActivity(screen, sent).setup().get();
        idle();
        return opened;
    }

    /** The section's result goes back to the home page, which resumes. */
    private void back(Activity screen) {
        // The section must have called finish itself; its result code and result intent are then
        // passed to the home page.
        assertTrue(screen.isFinishing());
        shadowOf(home.get()).receiveResult(sent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        home.resume();
        // After handling the result the home page must still show the job the section was opened
        // for.
        assertEquals(sent.getStringExtra("jobno"), text(home.get(), R.id.txt_job_jobno));
    }

    private static int backgroundColour(View button) {
        // Reads the colour of the background's current state drawable, which has to be a
        // GradientDrawable for the cast to hold.
        return ((android.graphics.drawable.GradientDrawable) button.getBackground().getCurrent()).getColor().getDefaultColor();
    }

    private boolean shown(int image) {
        // True only for VISIBLE; GONE and INVISIBLE both count as not shown.
        return home.get().findViewById(image).getVisibility() == View.VISIBLE;
    }

    // 1. the job list
    @Test
    public void jobListShowsTheJobsOnTheDeviceAndATapOpensOne() {
        // A second job whose type 7 component makes the list show it as FINISHED.
        download("1002", "502");
        sql("insert into jobsheet_components (type,tableid,jobid,exported) values (7,0,'1002','N')");
        showAllJobs list = Robolectric.buildActivity(showAllJobs.class).setup().get();
        ListView jobs = list.findViewById(R.id.alljobs_list);
        // Two rows: job 1001 first and the finished 1002 second.
        assertEquals(2, jobs.getAdapter().getCount());
        assertTrue(jobs.getAdapter().getItem(0).toString().startsWith("Job 1001"));
        assertTrue(jobs.getAdapter().getItem(1).toString().endsWith("FINISHED"));
        // Tapping row 1 must open the home page with jobno 1002.
        shadowOf(jobs).performItemClick(1);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(jobHomePage.class.getName(), next.getComponent().getClassName());
        assertEquals("1002", next.getStringExtra("jobno"));
    }

    // 2. a new job for an existing customer and site
    @Test
    public void newJobForAFoundCustomerAndSiteTakesTheNextNumberAndOpensItsHomePage() {
        // The jobid of the type 100 component is the device's counter for new job numbers, and a
        // new job is named N followed by counter + 1, e.g. a counter of 7 gives N8.
        int counter = db.queryInt("select jobid from jobsheet_components where type = 100");
        showNewJob form = Robolectric.buildActivity(showNewJob.class).setup().get();
        ((TextView) form.findViewById(R.id.newJob_txtViewFuzzySearchContent)).setText("river");
        // The search text 'river' followed by Find fills the customer spinner with two items.
        form.findViewById(R.id.newJob_txtViewFindButton).performClick();
        assertEquals(2, ((Spinner) form.findViewById(R.id.newJob_SelectCustomer)).getCount());
        // choose idles after each pick, so each spinner's selection listener has run before the
        // next choice is made.
        choose(form, R.id.newJob_SelectCustomer, "Riverside Dental Practice");
        choose(form, R.id.newJob_SelectSite, "Riverside Surgery");
        choose(form, R.id.newJob_template, "Gas Safety Record");
        form.findViewById(R.id.newJob_btnStartJob).performClick();

        String jobNo = "N" + (counter + 1);
        // Starting the job moves the counter on by one.
        assertEquals(counter + 1, db.queryInt("select jobid from jobsheet_components where type = 100"));
        // The new job stores the chosen customer's id 102 and site id 203, and 'N' in
        // server_jobtable_id.
        assertEquals("Riverside Dental Practice|45 River Road|LS5 3EF|Riverside Surgery|Gas Safety Record|102|203|N",
                db.queryString("select companyname||'|'||add1||'|'||postcode||'|'||sitename||'|'||jobsheetid||'|'"
                        + "||appSelectedCustID||'|'||appSelectedSiteID||'|'||server_jobtable_id from jobs where eid = '" + jobNo + "'"));
        // After saving, the form starts the home page of the new job.
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(jobHomePage.class.getName(), next.getComponent().getClassName());
        assertEquals(jobNo, next.getStringExtra("jobno"));
    }

    // 2. (rules) each missing choice is refused with its message; a new customer and site need only names
    @Test
    public void newJobRefusesEachMissingChoiceThenStartsForANewCustomer() {
        // The counter is read first so the test can show the refused attempts did not move it.
        int counter = db.queryInt("select jobid from jobsheet_components where type = 100");
        showNewJob form = Robolectric.buildActivity(showNewJob.class).setup().get();
        View start = form.findViewById(R.id.newJob_btnStartJob);
        // Each press with a choice missing shows one toast: customer is checked before site, and
        // site before work type.
        start.performClick();
        assertEquals("Please enter a customer name", ShadowToast.getTextOfLatestToast());
        choose(form, R.id.newJob_SelectCustomer, "Hilltop School");
        start.performClick();
        assertEquals("Please enter a site name", ShadowToast.getTextOfLatestToast());
        choose(form, R.id.newJob_SelectSite, "Hilltop Sports Hall");
        start.performClick();
        assertEquals("Please select a work type", ShadowToast.getTextOfLatestToast());
        // After three refusals only job 1001 exists and the counter is unchanged.
        assertEquals(1, count("jobs"));
        assertEquals(counter, db.queryInt("select jobid from jobsheet_components where type = 100"));

        // The switch turns the form to typed names for a new customer and site, which need no ids;
        // both ids are then stored as 'N'.
        form.findViewById(R.id.newcustomer_switch1).performClick();
        ((TextView) form.findViewById(R.id.newJob_txtViewnewcust)).setText("Lakeside Cafe");
        ((TextView) form.findViewById(R.id.newJob_txtViewnewsite)).setText("Lakeside Kiosk");
        choose(form, R.id.newJob_template, "Standard Jobsheet");
        start.performClick();
        assertEquals("Lakeside Cafe|Lakeside Kiosk|N|N", db.queryString("select companyname||'|'||sitename||'|'"
                + "||appSelectedCustID||'|'||appSelectedSiteID from jobs where eid = 'N" + (counter + 1) + "'"));
        // Starting the job with a new customer also adds that customer to the customers table
        // once.
        assertEquals(1, count("customers where companyname = 'Lakeside Cafe'"));
    }

    // 3. the job home page: ticks, the risk hold, the start time, every section opens and returns
    @Test
    public void homePageHoldsWorkUntilTheRiskIsDoneThenShowsEachSectionsTick() {
        openHome("1001");
        assertEquals("Northgate Housing", text(home.get(), R.id.txt_job_comp));
        // Without the risk component the no-risk image shows and the Work Completed button stays
        // hidden.
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.imgRisk_no).getVisibility());
        assertEquals(View.GONE, home.get().findViewById(R.id.btnWorkCompleted).getVisibility());

        riskDone();
        // A type 1 component added by hand; the pause and resume then make the home page show the
        // risk and parts ticks from the database.
        sql("insert into jobsheet_components (type,tableid,jobid,exported) values (1,5,'1001','N')");
        home.pause().resume();
        assertTrue(shown(R.id.imgRisk_yes));
        assertTrue(shown(R.id.imgEnterParts_yes));
        assertTrue(shown(R.id.imgWorkCompleted_no));
        assertTrue(shown(R.id.imgGetSignature_no));
        assertEquals(View.GONE, home.get().findViewById(R.id.btnEnterMileage).getVisibility()); // showmileage 'N'

        // The first tap stores the start time in default shared preferences under the job number
        // plus '_datetime', e.g. '1001_datetime', and shows it on the button.
        home.get().findViewById(R.id.job_home_page_btnStartJob).performClick();
        String started = PreferenceManager.getDefaultSharedPreferences(ctx).getString("1001_datetime", "");
        assertEquals("Started: " + started, text(home.get(), R.id.job_home_page_btnStartJob));
        home.get().findViewById(R.id.job_home_page_btnStartJob).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog()); // asks before changing the start time

        // Buttons, screens and request codes are parallel arrays read by the same index.
        String[] buttons = {"Risk Assessment", "Upload Photos", "Work Completed", "Further Work", "Enter Times",
                "Enter Parts", "Get Signature", "Finish and Email"};
        Class<?>[] screens = {job11_riskAssessment.class, job10_uploadPhotos.class, job2WorkCompleted.class,
                job3FurtherWork.class, job4EnterTimes.class, job6EnterParts.class, Job8GetSignature.class, job9SendAndFinish.class};
        int[] codes = {11, 7, 2, 3, 4, 6, 8, 9};
        for (int i = 0; i < buttons.length; i++) {
            click(home.get(), buttons[i]);
            Intent asked = shadowOf(home.get()).getNextStartedActivity();
            assertEquals(screens[i].getName(), asked.getComponent().getClassName());
            assertEquals("1001", asked.getStringExtra("jobno"));
            // Results are fed straight back without building each screen; the result intent
            // carries the job number under 'jobno' plus the code, e.g. 'jobno11' for the risk
            // assessment.
            shadowOf(home.get()).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("jobno" + codes[i], "1001"));
            assertEquals("1001", text(home.get(), R.id.txt_job_jobno));
        }
    }

    // 3. (rules) the config flags: mileage shown, documents and risk off (work not held)
    @Test
    public void homePageFollowsTheConfigFlags() {
        // The flags are written before openHome, since the home page applies them when it is
        // built.
        sql("update config_parameters set showmileage = 'Y', docson = 'N', riskTurnedOn = 'N'");
        openHome("1001");
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.btnEnterMileage).getVisibility());
        // With risk turned off, the Work Completed button shows although there is no risk
        // component.
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.btnWorkCompleted).getVisibility());
        assertEquals(View.GONE, home.get().findViewById(R.id.btnEditDocs).getVisibility());
        assertEquals(View.GONE, home.get().findViewById(R.id.btnRisk).getVisibility());
        assertEquals(View.GONE, home.get().findViewById(R.id.imgRisk_no).getVisibility());
    }

    // 4. job details of a job started on the device
    @Test
    public void jobDetailsShowTheReferencesAndSaveEachEdit() {
        // A job made on the device: eid N1 and 'N' as its server id.
        download("N1", "N");
        openHome("N1");
        job1Details details = section("Job Details", job1Details.class);
        assertEquals("Order No", text(details, R.id.txt_job1_ref1Title));
        assertEquals(View.GONE, details.findViewById(R.id.txt_job1_linlayoutref8).getVisibility()); // 'tbd'
        assertEquals("PO-5521", text(details, R.id.txt_job1_ref1Content));
        assertEquals("Jo Walsh", text(details, R.id.txt_job1_siteContactNameContent));
        assertEquals("Standard Jobsheet", ((Spinner) details.findViewById(R.id.sp_job1_workTypeContent)).getSelectedItem());

        // Tapping the site phone starts a dial intent with the dashes stripped from the stored
        // landline number.
        details.findViewById(R.id.txt_job1_siteLineContent).performClick();
        assertEquals("tel:01134960001", shadowOf(details).getNextStartedActivity().getData().toString());
        // The postcode tap first shows an alert; its negative button leads to a maps intent that
        // searches for the postcode alone.
        details.findViewById(R.id.txt_job1_sitePCodeContent).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // no location
        idle();
        assertEquals("http://maps.google.co.uk/maps?q=LS1 4AB", shadowOf(details).getNextStartedActivity().getData().toString());
        // With fine location granted, the same tap shows a waiting dialog instead.
        shadowOf(details.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        details.findViewById(R.id.txt_job1_sitePCodeContent).performClick();
        Dialog finding = ShadowDialog.getLatestDialog();
        finding.onBackPressed(); // no fix comes: back gives up the wait
        idle();
        assertFalse(finding.isShowing());
        // Backing out of the wait must also remove every location listener registered for it.
        assertTrue(shadowOf((LocationManager) details.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());

        details.findViewById(R.id.txtbtnEditSiteAddress).performClick();
        Dialog site = ShadowDialog.getLatestDialog();
        site.findViewById(R.id.txtbtnMaps).performClick(); // no fix taken: maps starts where the device is
        assertEquals("http://maps.google.co.uk/maps?daddr=LS1 4AB", shadowOf(details).getNextStartedActivity().getData().toString());
        ((EditText) site.findViewById(R.id.txt_siteedit_siteName)).setText("St Anne's Wing");
        ((EditText) site.findViewById(R.id.txt_siteedit_postcode)).setText("LS1 9ZZ");
        // The address line then shows the new site name followed by the first address line; the
        // new postcode is not shown there but is saved with the job.
        site.findViewById(R.id.btnSiteSelect).performClick();
        assertEquals("St Anne's Wing 12 Mill Lane", text(details, R.id.txt_job1_siteaddressContent));
        // Reopening the dialog must show the edited name, so the edit is kept on screen before the
        // final save.
        details.findViewById(R.id.txtbtnEditSiteAddress).performClick();
        site = ShadowDialog.getLatestDialog();
        assertEquals("St Anne's Wing", ((EditText) site.findViewById(R.id.txt_siteedit_siteName)).getText().toString());
        site.findViewById(R.id.btnSiteSelect).performClick();
        details.findViewById(R.id.txtbtn_job1_reportedProblemEdit).performClick();
        Dialog problem = ShadowDialog.getLatestDialog();
        ((EditText) problem.findViewById(R.id.txt_problemscope_edit)).setText("Boiler in St Anne's lost pressure");
        problem.findViewById(R.id.btnScopeSelect).performClick();
        // The saved problem text is shown under the 'PROBLEM / SCOPE:' heading on its own line.
        assertEquals("PROBLEM / SCOPE:\nBoiler in St Anne's lost pressure", text(details, R.id.txt_job1_reportedProblemContent));
        details.findViewById(R.id.txt_job1_internalnotes).performClick();
        Dialog notes = ShadowDialog.getLatestDialog();
        ((EditText) notes.findViewById(R.id.txt_problemscope_edit)).setText("Call St Anne's first");
        notes.findViewById(R.id.btnScopeSelect).performClick();
        // The internal notes dialog must likewise reopen with the text just entered.
        details.findViewById(R.id.txt_job1_internalnotes).performClick();
        notes = ShadowDialog.getLatestDialog();
        assertEquals("Call St Anne's first", ((EditText) notes.findViewById(R.id.txt_problemscope_edit)).getText().toString());
        notes.findViewById(R.id.btnScopeSelect).performClick();

        ((EditText) details.findViewById(R.id.txt_job1_ref1Content)).setText("PO-6000");
        ((EditText) details.findViewById(R.id.txt_job1_siteContactNameContent)).setText("Sam Hill");
        choose(details, R.id.sp_job1_workTypeContent, "Gas Safety Record");
        // One save writes every edit made on the screen and in its dialogs to the jobs row,
        // checked here as one joined string.
        details.findViewById(R.id.btnJobDetails).performClick();
        assertEquals("St Anne's Wing|LS1 9ZZ|Boiler in St Anne's lost pressure|Call St Anne's first|PO-6000|Sam Hill|Gas Safety Record",
                db.queryString("select sitename||'|'||postcode||'|'||jobcomm||'|'||internalnotes||'|'||ref1||'|'||sitecontact||'|'||jobsheetid"
                        + " from jobs where eid = 'N1'"));
        // The details screen must have finished after the save.
        back(details);
    }

    // 5. work completed: notes and the answers of the chosen group, then its tick
    @Test
    public void workCompletedSavesNotesAndAnswersAndTicksWhenTheMandatoryOnesAreDone() {
        riskDone();
        openHome("1001");
        job2WorkCompleted work = section("Work Completed", job2WorkCompleted.class);
        // The group spinner starts on the Work Completed group, whose questions fill
        // linearLayout2.
        assertEquals("Work Completed Checks", ((Spinner) work.findViewById(R.id.job2_spnrGroup)).getSelectedItem());
        work.findViewById(R.id.txt_job2_workNotesContent).performClick();
        Dialog notes = ShadowDialog.getLatestDialog();
        ((EditText) notes.findViewById(R.id.txt_problemscope_edit)).setText("Replaced the valve");
        notes.findViewById(R.id.btnScopeSelect).performClick();
        // Children alternate label then answer, so index 1 is the first question's radio group and
        // index 3 the second question's text field.
        LinearLayout questions = work.findViewById(R.id.linearLayout2);
        assertEquals(6, questions.getChildCount()); // a label and an answer for each of the three questions
        ((RadioButton) ((RadioGroup) questions.getChildAt(1)).getChildAt(0)).setChecked(true);
        ((EditText) questions.getChildAt(3)).setText("1.5 bar");
        // Done saves the notes and answers, then finishes the screen.
        click(work, "Done");
        back(work);

        // Work notes are stored as notetype '1', apart from further work notes, which use '2'.
        assertEquals("Replaced the valve", db.queryString("select note from notes where eid = '1001' and notetype = '1'"));
        // These answers are stored with questionGroupType 0, unlike the risk answers' 1.
        assertEquals("YES|1.5 bar", db.queryString("select group_concat(description, '|') from ref_answers"
                + " where jobid = '1001' and questionGroupType = 0 order by refid"));
        assertTrue(shown(R.id.imgWorkCompleted_yes));
    }

    // 5. (rule) an open mandatory question or empty notes take the work completed component off
    @Test
    public void workCompletedIsNotTickedWhileAMandatoryQuestionIsOpenOrTheNotesAreEmpty() {
        riskDone();
        openHome("1001");
        job2WorkCompleted work = section("Work Completed", job2WorkCompleted.class);
        ((EditText) work.findViewById(R.id.txt_job2_workNotesContent)).setText("Replaced the valve");
        LinearLayout questions = work.findViewById(R.id.linearLayout2);
        ((RadioButton) ((RadioGroup) questions.getChildAt(1)).getChildAt(0)).setChecked(true);
        click(work, "Done"); // "Test readings" (mandatory) left open
        back(work);
        // An open mandatory question leaves no type 4 component.
        assertEquals(0, count("jobsheet_components where type = 4"));

        work = section("Work Completed", job2WorkCompleted.class);
        ((EditText) ((LinearLayout) work.findViewById(R.id.linearLayout2)).getChildAt(3)).setText("1.5 bar");
        click(work, "Done");
        back(work);
        // With both questions answered the type 4 component exists.
        assertEquals(1, count("jobsheet_components where type = 4"));
        work = section("Work Completed", job2WorkCompleted.class);
        click(work, "Done"); // pressed again for the completed work
        back(work);
        // A second Done on completed work must not add another type 4 row.
        assertEquals(1, count("jobsheet_components where type = 4"));
        work = section("Work Completed", job2WorkCompleted.class);
        ((EditText) work.findViewById(R.id.txt_job2_workNotesContent)).setText("");
        click(work, "Done");
        back(work);
        // Emptying the notes takes the type 4 component off again, and the home page goes back to
        // its no image.
        assertEquals(0, count("jobsheet_components where type = 4"));
        assertTrue(shown(R.id.imgWorkCompleted_no));
    }

    // 6. further work
    @Test
    public void furtherWorkSavesOneNoteWithOneComponent() {
        riskDone();
        openHome("1001");
        // Two saves in turn; the second replaces the first, so one type '2' note and one type 5
        // component remain.
        for (String note : new String[]{"Replace the expansion vessel", "Replace the vessel and the pump"}) {
            job3FurtherWork further = section("Further Work", job3FurtherWork.class);
            ((EditText) further.findViewById(R.id.txt_job3_FurtherWorkContent)).setText(note);
            click(further, "Done");
            back(further);
        }
        assertEquals("Replace the vessel and the pump", db.queryString("select note from notes where eid = '1001' and notetype = '2'"));
        assertEquals(1, count("jobsheet_components where type = 5 and jobid = '1001'"));
        assertTrue(shown(R.id.imgFurtherWork_yes));
    }

    /** Picks a value in the number dialog (job5, job6) opened by a tap on the view. */
    private static void pickNumber(Activity screen, int view, int whole) {
        // The picker takes whole numbers and the screens store them as reals, e.g. 12 is read back
        // as 12.0.
        screen.findViewById(view).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.NumberPicker) dialog.findViewById(R.id.numberPicker1)).setValue(whole);
        dialog.findViewById(R.id.btnNumberSelect).performClick();
    }

    /**
     * After one save a table has two children, so row 0 is not a saved row and the first saved row
     * is 1; the tap selects it for the delete buttons.
     */
    private static void tapRow(Activity screen, int table, int row) {
        ((TableLayout) screen.findViewById(table)).getChildAt(row).performClick();
    }

    // 6. mileage
    @Test
    public void mileageRowsAreAddedListedAndDeletedWithTheirComponents() throws Exception {
        // Mileage is turned on in the server's company row and reaches the device only through the
        // maintenance screen's update.
        try (java.sql.Statement st = server.store().createStatement()) {
            st.executeUpdate("update company set showmileage = 'Y'");
        }
        showMaintenance maintenance = Robolectric.buildActivity(showMaintenance.class).setup().get();
        // The view argument is null; the wait ends when the progress bar has gone, taken as the
        // sign the update has finished.
        maintenance.onbtnUpdate(null); // Update Company Data
        AppTestSupport.await("the company data", () -> maintenance.findViewById(R.id.txt_maint_llprogressbar).getVisibility() == View.GONE);
        riskDone();
        openHome("1001");
        job5EnterMileage mileage = section("Enter Mileage", job5EnterMileage.class);
        pickNumber(mileage, R.id.txt_job5_mileageContent, 12);
        pickNumber(mileage, R.id.txt_job5_traveltimeContent, 1);
        mileage.findViewById(R.id.btnSaveMileage).performClick();
        pickNumber(mileage, R.id.txt_job5_mileageContent, 30);
        pickNumber(mileage, R.id.txt_job5_traveltimeContent, 2);
        mileage.findViewById(R.id.btnSaveMileage).performClick();
        // Two saves give three rows: the first child and two saved rows.
        assertEquals(3, ((TableLayout) mileage.findViewById(R.id.job5_tablelayout)).getChildCount());
        // The first saved row holds the device user's name, 12.0 and 1.0.
        assertEquals("Alex Turner|12.0|1.0", db.queryString("select name||'|'||mileage||'|'||traveltime from mileage order by id limit 1"));
        tapRow(mileage, R.id.job5_tablelayout, 1);
        // Deleting row 1 removes the first entry, leaving the 30.0 row.
        mileage.findViewById(R.id.btnDeleteMileage).performClick();
        assertEquals(2, ((TableLayout) mileage.findViewById(R.id.job5_tablelayout)).getChildCount());
        assertEquals("30.0", db.queryString("select mileage from mileage where eid = '1001'"));
        // The remaining row's id must equal the tableid of the type 3 component, so each mileage
        // row has its own component.
        assertEquals(db.queryString("select id from mileage"), db.queryString("select tableid from jobsheet_components where type = 3"));
        click(mileage, "I'm Done");
        back(mileage);
        assertTrue(shown(R.id.imgEnterMileage_yes));

        // After SynchroniseTest.open runs, the reopened home page must still show the mileage
        // button.
        SynchroniseTest.open();
        openHome("1001");
        assertTrue(shown(R.id.btnEnterMileage));
    }

    // 6. parts
    @Test
    public void partsAreAddedListedAndDeletedWithTheirComponents() {
        riskDone();
        openHome("1001");
        job6EnterParts parts = section("Enter Parts", job6EnterParts.class);
        ((EditText) parts.findViewById(R.id.txt_job6_partDescriptionContent)).setText("Expansion vessel 8l");
        // Quantity 2 from the picker is stored as 2.0, and the table holds the first child plus
        // the part.
        pickNumber(parts, R.id.txt_job6_partQuantityContent, 2);
        parts.findViewById(R.id.btnSaveParts).performClick();
        assertEquals("Expansion vessel 8l|2.0", db.queryString("select description||'|'||quantity from parts where eid = '1001'"));
        assertEquals(2, ((TableLayout) parts.findViewById(R.id.job5_tablelayout)).getChildCount());
        click(parts, "I'm Done");
        back(parts);
        assertTrue(shown(R.id.imgEnterParts_yes));

        parts = section("Enter Parts", job6EnterParts.class);
        // Deleting the only part also removes its type 1 component, so the parts tick goes back to
        // no.
        tapRow(parts, R.id.job5_tablelayout, 1);
        parts.findViewById(R.id.btnDeleteParts).performClick();
        assertEquals(0, count("parts"));
        assertEquals(0, count("jobsheet_components where type = 1"));
        click(parts, "I'm Done");
        back(parts);
        assertTrue(shown(R.id.imgEnterParts_no));
    }

    // 6. times
    @Test
    public void timeSheetRowsAreAddedListedAndDeletedWithTheirComponents() {
        riskDone();
        openHome("1001");
        job4EnterTimes times = section("Enter Times", job4EnterTimes.class);
        // 09:15 to 10:45 is 90 minutes, stored as a duration of 1.5 hours.
        choose(times, R.id.j4spinFromHour, "09");
        choose(times, R.id.j4spinFromMin, "15");
        choose(times, R.id.j4spinToHour, "10");
        choose(times, R.id.j4spinToMin, "45");
        choose(times, R.id.j4spinWorkType, "Repair");
        times.findViewById(R.id.btnSaveTimes).performClick();
        assertEquals("Alex Turner|09:15|10:45|1.5|Repair", db.queryString(
                "select operative||'|'||timefrom||'|'||timeto||'|'||duration||'|'||worktype from timesheets where eid = '1001'"));
        assertEquals(2, ((TableLayout) times.findViewById(R.id.job4_tablelayout)).getChildCount());
        click(times, "Done");
        back(times);
        assertTrue(shown(R.id.imgEnterTimes_yes));

        times = section("Enter Times", job4EnterTimes.class);
        // Deleting the only time row also removes its type 2 component.
        tapRow(times, R.id.job4_tablelayout, 1);
        times.findViewById(R.id.btnDeleteTimes).performClick();
        assertEquals(0, count("timesheets"));
        assertEquals(0, count("jobsheet_components where type = 2"));
    }

    // 6. (rules) incomplete entries and a delete with no row chosen are refused
    @Test
    public void sectionsRefuseIncompleteEntries() {
        // The screens are built directly from a jobno intent, without the home page.
        Intent job = new Intent().putExtra("jobno", "1001");
        job5EnterMileage mileage = Robolectric.buildActivity(job5EnterMileage.class, job).setup().get();
        // Saving with no travel time picked shows the toast and writes no row.
        mileage.findViewById(R.id.btnSaveMileage).performClick();
        assertEquals("Please select Travel Time", ShadowToast.getTextOfLatestToast());
        // A delete with no row tapped is refused rather than removing anything.
        mileage.findViewById(R.id.btnDeleteMileage).performClick();
        assertEquals("Please select a row first", ShadowToast.getTextOfLatestToast());
        job6EnterParts parts = Robolectric.buildActivity(job6EnterParts.class, job).setup().get();
        parts.findViewById(R.id.btnSaveParts).performClick();
        assertEquals("Please enter a description", ShadowToast.getTextOfLatestToast());
        job4EnterTimes times = Robolectric.buildActivity(job4EnterTimes.class, job).setup().get();
        // A From hour of 10 with a To hour of 09 puts the end before the start.
        choose(times, R.id.j4spinFromHour, "10");
        choose(times, R.id.j4spinToHour, "09");
        times.findViewById(R.id.btnSaveTimes).performClick();
        assertEquals("The To time must be after the From time", ShadowToast.getTextOfLatestToast());
        // None of the refused actions wrote a row or a component.
        assertEquals(0, count("mileage") + count("parts") + count("timesheets"));
        assertEquals(0, count("jobsheet_components where type in (1, 2, 3)"));
    }

    // 7. the customer's signature
    @Test
    public void signatureIsSavedOnTheJobAndTicked() {
        riskDone();
        openHome("1001");
        Job8GetSignature signature = section("Get Signature", Job8GetSignature.class);
        View save = signature.findViewById(R.id.btnSaveSignature);
        assertEquals(ctx.getColor(R.color.buttonDisabled), backgroundColour(save)); // greyed until the customer signs
        View pad = signature.findViewById(R.id.signature_pad8);
        // One down, five moves each 15 px right and 8 px down with event times 10 ms apart, then
        // an up: enough of a stroke for the pad to count as signed.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i <= 5; i++) pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 10 + 15 * i, 10 + 8 * i, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 90, 50, 0));
        // Signing turns the save button blue.
        assertEquals(ctx.getColor(R.color.buttonBlue), backgroundColour(save));
        save.performClick();
        back(signature);
        // The signature is stored on the job row as a non-empty string.
        assertFalse(db.queryString("select custsignature from jobs where eid = '1001'").isEmpty());
        assertTrue(shown(R.id.imgGetSignature_yes));
    }

    // 8. finishing: held by an open mandatory question, then finished with its status, then cancelled
    @Test
    public void finishSendsToTheQuestionsThenMarksTheJobFinishedAndCancelTakesTheMarkOff() {
        riskDone();
        openHome("1001");
        job9SendAndFinish finish = section("Finish and Email", job9SendAndFinish.class);
        // With a mandatory work question open, the finish button shows this warning and sends the
        // user to the Work Completed screen instead of finishing.
        assertEquals("O/S MANDATORY QUESTIONS!", text(finish, R.id.btnEmailAndFinish));
        finish.findViewById(R.id.btnEmailAndFinish).performClick();
        Intent questions = shadowOf(finish).getNextStartedActivity();
        assertEquals(job2WorkCompleted.class.getName(), questions.getComponent().getClassName());
        assertEquals(0, count("jobsheet_components where type = 7"));
        // The questions screen is built from the intent the finish screen sent, answered and
        // saved; home.resume then returns to the home page as the system would.
        job2WorkCompleted work = Robolectric.buildActivity(job2WorkCompleted.class, questions).setup().get();
        idle();
        LinearLayout answers = work.findViewById(R.id.linearLayout2);
        ((RadioButton) ((RadioGroup) answers.getChildAt(1)).getChildAt(0)).setChecked(true);
        ((EditText) answers.getChildAt(3)).setText("1.5 bar");
        click(work, "Done");
        home.resume();
        finish = section("Finish and Email", job9SendAndFinish.class);
        // With every question answered the button shows READY TO UPLOAD.
        assertEquals("READY TO UPLOAD", text(finish, R.id.btnEmailAndFinish));
        choose(finish, R.id.sp_job9_statusContent, "Completed");
        // Finishing stores the chosen status, adds one type 7 component and starts a screen
        // carrying the job number.
        finish.findViewById(R.id.btnEmailAndFinish).performClick();
        assertEquals("Completed", db.queryString("select mystatus from jobs where eid = '1001'"));
        assertEquals(1, count("jobsheet_components where type = 7 and jobid = '1001'"));
        assertEquals("1001", shadowOf(finish).getNextStartedActivity().getStringExtra("jobno"));
        home.resume();

        finish = section("Finish and Email", job9SendAndFinish.class);
        // A finished job's finish button is disabled; cancel takes the type 7 component off, and
        // the no image returns.
        assertFalse(finish.findViewById(R.id.btnEmailAndFinish).isEnabled());
        finish.findViewById(R.id.btnCancelEmailAndFinish).performClick();
        back(finish);
        assertEquals(0, count("jobsheet_components where type = 7"));
        assertTrue(shown(R.id.imgFinishAndEmail_no));
    }

    // 9. the testing screen lists the time sheet rows
    @Test
    public void testingScreenListsTheTimeSheetRows() {
        // Two time rows for job 1001 inserted directly, without the times screen.
        sql("insert into timesheets (operative,timefrom,timeto,jobdate,eid,exported) values"
                + " ('Alex Turner','09:00','10:00','02/06/2025','1001','N'), ('Sam Price','11:00','12:30','03/06/2025','1001','N')");
        testing screen = Robolectric.buildActivity(testing.class).setup().get();
        ListView rows = screen.findViewById(R.id.listview);
        assertEquals(2, rows.getAdapter().getCount());
        // getView with a null convert view builds the second row fresh, with its from time in
        // column2 and its date in column4.
        View second = rows.getAdapter().getView(1, null, rows);
        assertEquals("11:00", ((TextView) second.findViewById(R.id.column2)).getText().toString());
        assertEquals("03/06/2025", ((TextView) second.findViewById(R.id.column4)).getText().toString());
    }
}
