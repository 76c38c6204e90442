/*
 * Runs the work-completed screen for one job, with a free-text note and the answers to a chosen
 * group of questions. onResume calls loadGroups, which fills the group spinner and preselects the
 * job's own group. onItemSelected first saves the answers on screen, then resolves the new group
 * id and lets loadFields build a label plus radio group or text box per question, restoring saved
 * answers. Answers go to ref_answers through saveRefAnswer, and the note goes to notes type '1'
 * through saveWorkNotes; both are saved on pause. The finish button then adds or removes the job's
 * type '4' component row, depending on whether the note and the mandatory answers are filled in.
 */
package com.branerio.www.mobilejobsheet_;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.db.JobsheetDatabase;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class job2WorkCompleted extends AppCompatActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener,View.OnFocusChangeListener {

    /**
     * A single helper serves the activity; every read and write below passes it SQL text built by
     * string concatenation.
     */
    JobsheetDatabase database = new JobsheetDatabase(job2WorkCompleted.this);
    TextView jobNumberView, groupTitleView, selectGroupView;
    String jobNo;
    Integer groupId;
    /**
     * Parallel to mandatoryFlags: the same index gives a field's refid here and its 'Y'/'N' flag
     * there; loadFields rebuilds both for each group shown.
     */
    List<String> refIds = new ArrayList<String>();                      // array bucket of fields
    List<String> mandatoryFlags = new ArrayList<String>();              // array bucket of fields
    /**
     * Stays 0 while loadGroups rebuilds the spinner and becomes 1 afterwards; saveFieldAnswers
     * saves nothing unless it is 1.
     */
    Integer spinnerReady = 0;                                           // flag to control fires on loading
    EditText workNotesEdit;
    private TextView workNotesView;
    String workNotes;
    Spinner groupSpinner;
    String selectedGroup;
    LinearLayout fieldContainer;


    // ROUTINES
    private static String sqlText(String value) {
        // Doubles each single quote so a value can sit inside a '...' SQL literal, e.g. O'Neil
        // becomes O''Neil; null passes through as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Counts mandatory question definitions across all type-0 groups, then counts this job's
     * non-empty mandatory type-0 answers, and returns 1 or 0. Example: 5 required and 5 answered
     * gives 1, 5 required and 4 answered gives 0, and 6 answered gives 1 through the second
     * branch.
     */
    private int getMandatoryStatus() {
        int val = 0;

        String str = "select count(*) as cnt from ref_field_names r, ref_groups g where r.onlinegroupid = g.onlinegroupid and mandatory = 'Y' and g.QuestionGroupType = 0";
        Integer mandLines = database.queryInt(str);

        str = "select count(*) as cnt from ref_answers where description !='' AND description IS NOT NULL "
                + "AND jobid = '" + sqlText(jobNo) + "' and mandatory = 'Y'  and QuestionGroupType = 0";
        Integer fieldLines = database.queryInt(str);

        if (mandLines == fieldLines) {
            val = 1;
        } else {
            if (mandLines < fieldLines) {
                val = 1;
            } else {
                val = 0;
            }
        }
        return val;     // flags back if all fields completed
    }

    /**
     * Scans every item and keeps the last one equal to myString. If nothing matches, including a
     * null myString, it returns 0, so the first entry is selected.
     */
    private int findSpinnerPosition(Spinner spinner, String myString){
        int index = 0;
        for (int i = 0; i < spinner.getCount(); i++){
            if (spinner.getItemAtPosition(i).equals(myString)){
                index = i;
            }
        }
        return index;
    }

    /**
     * One ref_answers row is kept per group, refid and job. The first save inserts it with yesno,
     * exported and questionGroupType set to 'N', 'N' and '0'. Later saves change only description,
     * so the mandatory flag stored at insert time is kept.
     */
    private void saveRefAnswer(String groupId, String refId, String description,
                                String job, String mandatory) {

        String sql="", dbString = "", finalString = "";

        dbString = "Select count(*) as iint from ref_answers r where " +
                " onlinegroupID = '" + sqlText(groupId) + "' and refid = '" + sqlText(refId) +
                "' AND JOBID = '" + sqlText(job) + "'";

        Integer cnt = database.queryInt(dbString);
        if(cnt ==0) {       // add new answer
            sql = "insert into ref_answers (onlinegroupID, refid, description," +
                    "jobid,mandatory,yesno,exported,questionGroupType) values ('" +
                    sqlText(groupId) + "','" + sqlText(refId) + "','" + sqlText(description) + "','" + sqlText(job) + "','" +
                    sqlText(mandatory) + "','N','N','0')";
            finalString = "Risk Answer INSERTED.... " + sql;
        } else {
            sql = "UPDATE ref_answers " +
                    "SET description = '" + sqlText(description) + "' " +
                    "WHERE onlinegroupID = '" + sqlText(groupId) + "' and refid = '" + sqlText(refId) +
                    "' AND JOBID = '" + sqlText(job) + "'";
            finalString = "Risk Answer UPDATED.... " + sql;
        }
        // The history entry is written before the statement runs, so it is logged even if
        // execution then fails.
        database.logHistory(finalString,"RISK ASSESSMENT");
        database.execSqlStatement(sql);
    }

    /**
     * Looks the view id up as text in refIds, skipping the leading "0" placeholders. A refid that
     * is absent gives index -1, so get throws; saveFieldAnswers catches that and shows it.
     */
    private String getMandatoryFlag(Integer refId) {
        Integer index = refIds.indexOf(refId.toString());
        return mandatoryFlags.get(index);
    }

    /**
     * Walks the controls that loadFields created and saves each answer under the current groupId.
     * It must run before groupId changes or the container is cleared, or the on-screen answers are
     * lost.
     */
    private void saveFieldAnswers() {

        try {
            if (spinnerReady != 1) {    // exit if spinners are off
                return;
            }
            // Only direct children are read; the question labels are plain TextViews and match
            // neither branch.
            int count = fieldContainer.getChildCount();
            for (int a = 0; a < count; a++) {
                final View child = fieldContainer.getChildAt(a);
                if(child instanceof EditText){
                    Integer id = child.getId();
                    String tempStr="", finalStr="";
                    tempStr = ((EditText) child).getText().toString();
                    finalStr = AppUtils.sanitize(tempStr);
                    // strip leading spaces
                    int leng = finalStr.length();
                    // Removes leading spaces one at a time, at most leng times, e.g. "  ab"
                    // becomes "ab". A string of only spaces becomes empty after its last pass, so
                    // charAt(0) is never reached on an empty string.
                    for ( int b = 0; b < leng; b++) {
                        int lng = finalStr.length();
                        char firstChar = finalStr.charAt(0);
                        if(firstChar == ' ') {
                            finalStr = finalStr.substring(1, finalStr.length());
                        } else { break; }
                    }
                    String mflag = getMandatoryFlag(id);
                    saveRefAnswer(groupId.toString(),id.toString(),finalStr,jobNo,mflag);
                }
                // A radio group's id is the question's refid, as set in loadFields, so it keys the
                // saved answer the same way an EditText's id does.
                if(child instanceof RadioGroup) {

                    RadioGroup radioGroup = (RadioGroup) child;
                    int rbId = radioGroup.getId();
                    Integer id = child.getId();
                    if(id == View.NO_ID){
                        Toast.makeText(job2WorkCompleted.this, "?????", Toast.LENGTH_LONG).show();
                        continue;
                    }
                    String mflag = getMandatoryFlag(id);

                    int cnt = radioGroup.getChildCount();
                    for ( int b = 0; b < cnt; b++ ) {

                        View rbChild = radioGroup.getChildAt(b);
                        if( rbChild instanceof  RadioButton) {

                            RadioButton radioButton = (RadioButton) rbChild;
                            int rbButId = rbChild.getId();
                            String choiceText = ((RadioButton) rbChild).getText().toString();

                            // Only the checked button's text is stored. If none is checked,
                            // nothing is written and any earlier answer stays as it was.
                            if(radioButton.isChecked()) {
                                saveRefAnswer(groupId.toString(),id.toString(),choiceText,jobNo,mflag);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any error ends the rest of the pass; answers saved before it stay saved.
            ex.printStackTrace();
            Toast.makeText(job2WorkCompleted.this, ex.toString(), Toast.LENGTH_LONG).show();
        } finally {

        }
    }

    /**
     * Keeps one notes row of type '1' per job: it inserts with exported 'N' and created 'x' when
     * none exists, and otherwise updates that row's text.
     */
    private void saveWorkNotes() {
        // routine to save details on exit
        String workNotesString = workNotesEdit.getText().toString();
        String escapedJobNo = sqlText(jobNo);

        // The text is sanitized first and quote-escaped last, so the escaping is not altered
        // afterwards.
        String noteText = sqlText(AppUtils.sanitize(workNotesString));
        String str = "select count(*) from notes where eid = '" + escapedJobNo + "' and notetype = '1'";
        Integer noteCount = database.queryInt(str);
        if (noteCount == 0 ) {
            str = "insert into notes (eid,note,exported,notetype,created) values(" +
                    "'" + escapedJobNo + 	"','" + noteText + "','" + "N" + "','" + "1" + "','x')";
        } else {
            str = "update notes set note='" + noteText + "' where eid = '"+escapedJobNo+"' and notetype='1'";
        }
        database.execSqlStatement(str);
        database.logHistory(str,"N");
    }

    /**
     * Fills the spinner with type-0 group names in name order. The spinnerReady flag is cleared
     * while the adapter and selection change, so any save attempt during the rebuild does nothing.
     */
    public void loadGroups() {
        // Populate Select Group using db details
        try {
            spinnerReady = 0;
            String sql = "Select onlineGroupID, groupname from ref_groups where questiongrouptype =0 order by groupname";
            List<String> gNames = database.queryList(sql,"no");
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, gNames);
            groupSpinner.setAdapter(dataAdapter);

            // default jobsheet into display
            String jobtype =  database.queryString("Select jobsheetid from jobs where eid  = '" + sqlText(jobNo) + "'");
            // The job's jobsheetid value is compared with the group names; if it matches none, the
            // first group is shown.
            groupSpinner.setSelection(findSpinnerPosition(groupSpinner, jobtype));
            groupSpinner.setOnItemSelectedListener(this);
            spinnerReady = 1;

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
        }
    }

    /**
     * Rebuilds fieldContainer for the current groupId: one label per question in refid order,
     * followed by a radio group or text box holding the saved answer.
     */
    public void loadFields() {

        // display selected fields
        LinearLayout.LayoutParams labelDisplay = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The 40 px top margin separates each question's label from the control above it.
        labelDisplay.setMargins(0,40,0,0);

        refIds.clear();             // reset array baskets
        mandatoryFlags.clear();
        try {
            fieldContainer.removeAllViews();
            String sql = "Select * from ref_field_names where onlineGroupID="+groupId+" ORDER BY refid";
            Cursor cursor = database.query(sql);

            // establish bucket

            Integer refCount = cursor.getCount();
            // Adds refCount+1 placeholder entries ("0" and "N"), and the loop below appends the
            // real refids and flags after them. For 3 questions both lists end with 7 entries, and
            // getMandatoryFlag finds the real ids past the placeholders.
            for(int i= 0;i<=refCount;i++) {
                refIds.add("0");
                mandatoryFlags.add("N");
            }

            Integer questionNumber = 0;

            if ( cursor.getCount() > 0 ){

                while ( cursor.moveToNext() ) {

                    questionNumber ++;

                    String referenceName = cursor.getString(cursor.getColumnIndex("referencename"));

                    // A reference name may hold pipe-separated parts, e.g.
                    // "Condition|Good|Fair|Poor" splits into four parts.
                    String[] array = referenceName.split("\\|");
                    Integer leng = array.length;

                    String mandatory = cursor.getString(cursor.getColumnIndex("mandatory"));
                    Integer iref = cursor.getInt(cursor.getColumnIndex("refid"));
                    String yesno = cursor.getString(cursor.getColumnIndex("yesno"));

                    // collate refIds & mandatory flags into arrays
                    refIds.add(iref.toString());
                    mandatoryFlags.add(mandatory);

                    // Reads this job's stored answer for the question so the control can be
                    // pre-filled or pre-checked.
                    sql = "Select description from ref_answers where refid = " + iref + " AND onlineGroupid = " + groupId + " AND jobid = '" + sqlText(jobNo) + "'";
                    final String savedAnswer = database.queryString(sql);

                    final TextView label = new TextView(this);
                    String labText="";
                    // Mandatory questions get white text on the activeButton colour and a " (*M)"
                    // suffix; the others get black text on gridAltColour.
                    if(mandatory.equals("Y")) {
                        label.setBackgroundResource(R.color.activeButton);
                        label.setTextColor(Color.parseColor("#FFFFFF"));
                        labText = questionNumber + ": " +  referenceName + " (*M)";
                    } else {
                        label.setBackgroundResource(R.color.gridAltColour);
                        label.setTextColor(Color.parseColor("#000000"));
                        labText = questionNumber + ": " + referenceName;
                    }
                    label.setText(labText);
                    label.setLayoutParams(labelDisplay);
                    fieldContainer.addView(label);

                    if ( yesno.equals("Y") ) {
                        // With several parts, part 0 replaces the numbered label text and each
                        // later part becomes a choice. "Condition|Good|Fair|Poor" gives the label
                        // "Condition" and three buttons with ids iref+2, iref+3 and iref+4; rb[0]
                        // is left empty.
                        if(leng > 1) {

                            final RadioButton[] rb = new RadioButton[leng];
                            RadioGroup rg = new RadioGroup(this); //creates a new Radio group
                            rg.setId(iref);

                            rg.setOrientation(RadioGroup.VERTICAL);

                            for(int i=0;i<leng;i++) {
                                if (i == 0) {
                                    label.setText(array[i]);
                                } else {


                                    rb[i] = new RadioButton(this);     //Creating a radiobutton
                                    rb[i].setText(array[i]);
                                    rb[i].setId(iref + i + 1);         //Giving id to RadioButton
                                    rg.addView(rb[i]);                 //Adding in RadioGroup
                                    // savedAnswer is compared directly, so it must be non-null here.
                                    // The saved answer is matched against each choice's text.
                                    if(savedAnswer.equals(array[i])) {
                                        rb[i].setChecked(true);
                                    }
                                    rb[i].setOnClickListener(this);
                                }
                            }

                            fieldContainer.addView(rg);          //adding the Radio group to the layout

                        } else {

                            // A yes/no question with a single part gets a fixed YES/NO pair laid
                            // out side by side. The later setId call wins, so the ids end as
                            // iref+1 and iref+2.
                            final RadioButton[] rb = new RadioButton[2];
                            RadioGroup rg = new RadioGroup(this); //creates a new Radio group
                            rg.setId(iref);
                            rg.setOrientation(RadioGroup.HORIZONTAL);

                            for(int i=0;i<2;i++) {

                                rb[i] = new RadioButton(this);
                                rb[i].setId(iref+i);        //Giving id to RadioButton
                                rb[i].setId(iref + i + 1);  //Giving id to RadioButton
                                rg.addView(rb[i]);          //Adding in RadioGroup

                                if(i==0) {
                                    rb[i].setText("YES");
                                    if(savedAnswer.equals("YES")) {
                                        rb[i].setChecked(true);
                                    }
                                } else {
                                    rb[i].setText("NO");
                                    if(savedAnswer.equals("NO")) {
                                        rb[i].setChecked(true);
                                    }
                                }
                                rb[i].setOnClickListener(this);
                            }

                            fieldContainer.addView(rg);          //adding the Radio group to the layout
                        }
                    } else {

                        // Free-text answers use an EditText of one to three lines. Its id is the
                        // refid, which saveFieldAnswers reads back as the key.
                        final EditText editText = new EditText(this);

                        editText.setMinLines(1);
                        editText.setMaxLines(3);
                        String hintText="";
                        if (mandatory.equals("Y")) {
                            hintText = "Enter Here....Mandatory Input";
                        } else {
                            hintText = "Enter Here....Optional Input";
                        }

                        editText.setHint(hintText);
                        editText.setTextSize(15);
                        editText.setId(iref);
                        editText.setText(savedAnswer);
                        editText.setOnFocusChangeListener(this);

                        fieldContainer.addView(editText);

                    }
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {

        }
    }

    /**
     * Attached only to the generated radio buttons, so the cast holds. It just shows the chosen
     * text; saving happens on pause, on a group change or from the finish button.
     */
    @Override
    public void onClick(View v) {
        try {
            String transAction = ((RadioButton) v).getText().toString();
            int id = v.getId();
            Toast.makeText(job2WorkCompleted.this, "This is: " + transAction, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

        }
    }

    /**
     * Binds the views, loads the job's work-completed note, hides group selection when no question
     * definitions exist, and attaches the dialog that edits the note.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job2_work_completed);

        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        groupTitleView = findViewById(R.id.txt_job2_groupTitle);
        selectGroupView = findViewById(R.id.txt_job2_selectGroup);

        jobNumberView = findViewById(R.id.txt_job2_jobno);
        workNotesEdit = findViewById(R.id.txt_job2_workNotesContent);
        // Both fields refer to the same view.
        workNotesView = findViewById(R.id.txt_job2_workNotesContent);

        fieldContainer = findViewById(R.id.linearLayout2);

        groupSpinner = findViewById(R.id.job2_spnrGroup);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        jobNo = getIntent().getStringExtra("jobno");
        String srec = "N";
        if (jobNo != null && !jobNo.equals("")) {
            if (jobNo.charAt(0) == 'N') {
                srec = "N";
            } else {
                srec = "";
            }
        }
        jobNumberView.setText(jobNo);               // set text into Id display

        // Display Work Completed Notes
        String notestring = database.queryString("select note from notes where eid = '" + sqlText(jobNo) + "' and notetype = '1' ");
        workNotesEdit.setText(notestring);
        notestring = database.queryString("select id from notes where eid = '" + sqlText(jobNo) + "' and notetype = '1' ");

        // Are forms in place
        int fieldCount = database.queryInt("select count(*) as CNT from ref_field_names");
        if(fieldCount ==0) {
            groupSpinner.setVisibility(View.INVISIBLE);
            groupTitleView.setVisibility(View.INVISIBLE);
            selectGroupView.setVisibility(View.INVISIBLE);
        }

        // Display Work Completed detail edit form
        workNotesEdit.setOnClickListener(new View.OnClickListener() {
            // Opens a full-screen dialog holding the note text. Save sanitizes it, shows it on the
            // screen and writes it at once; Cancel discards the edit.
            public void onClick(View view) {

                final String scopeHeader;
                scopeHeader = "PROBLEM / SCOPE:\n";

                final Dialog dialog = new Dialog(job2WorkCompleted.this);
                dialog.setContentView(R.layout.problemscope_layout);
                dialog.setTitle("Edit Scope / Problem");
                dialog.getWindow().setLayout(AppUtils.getScreenWidth(), AppUtils.getScreenHeight());
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                Button dialogButton = dialog.findViewById(R.id.btnScopeSelect);
                Button dialogCancel = dialog.findViewById(R.id.btnScopeCancel);
                TextView titleView = dialog.findViewById(R.id.txt_problemscope_title);
                EditText problemTitle = dialog.findViewById(R.id.txt_problemTitle_edit);
                problemTitle.setVisibility(View.GONE);
                titleView.setText("Write here details of work completed:");
                final EditText scopeEdit = dialog.findViewById(R.id.txt_problemscope_edit);
                // The edit box is fixed at 38% of the screen height, e.g. 2000 px gives 760 px.
                Integer editHeight = (Double.valueOf(AppUtils.getScreenHeight()*.38)).intValue();

                scopeEdit.setMaxHeight(editHeight);
                scopeEdit.setMinHeight(editHeight);

                workNotes = workNotesEdit.getText().toString();
                // The "PROBLEM / SCOPE:" header is stripped from the text before editing.
                workNotes = workNotes.replace(scopeHeader,"");
                scopeEdit.setText(workNotes);

                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        workNotes = scopeEdit.getText().toString();
                        workNotes = AppUtils.sanitize(workNotes);
                        workNotesEdit.setText(workNotes);
                        saveWorkNotes();

                        dialog.dismiss();
                    }
                });
                dialogCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        // Builds a client for the app-indexing API; onStart connects it and onStop disconnects it.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addApi(com.google.android.gms.appindexing.AppIndex.API);
        apiClient = builder.build();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Exit finishes only this screen. The jobs-list and main-menu items start their activity with
     * CLEAR_TOP and then finish this one.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        final AppCompatActivity activity = this;
        Intent intent;
        int id = item.getItemId();

        if (id == R.id.exit_the_app) {
            finish();
            return true;
        }
        if (id == R.id.show_jobs) {
            intent = new Intent(activity, showAllJobs.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        if (id == R.id.show_menu) {
            intent = new Intent(activity, showMainMenu.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaving the screen by any route saves both the question answers and the note.
     */
    @Override
    public void onPause(){
        super.onPause();

        saveFieldAnswers();
        saveWorkNotes();

    }

    /**
     * Reloading the groups here sets the spinner's selection and listener again each time the
     * screen returns. The note box then gets a height of at least 5 lines, or its line count plus
     * 2, e.g. 7 lines become 9.
     */
    @Override
    public void onResume(){
        loadGroups();       // load field components

        // establish work notes edit control display size - varies by screen and content size
        int lines = workNotesEdit.getLineCount();
        if (lines < 5){
            workNotesEdit.setLines(5);
        }
        else {
            workNotesEdit.setLines(lines+2);
        }
        super.onResume();
    }

    /**
     * No action is taken on focus changes; text answers are saved by saveFieldAnswers.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {

    }

    /**
     * The answers on screen are saved under the old groupId first. Only then are the new group's
     * id (looked up by name) and its questions loaded, since loadFields clears the container.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        saveFieldAnswers();
        groupSpinner.setSelection(position);
        selectedGroup = (String) groupSpinner.getSelectedItem();
        groupId = database.queryInt("Select onlineGroupID from ref_groups where groupname = '" + sqlText(selectedGroup) + "'");
        loadFields();  // loads the questions into display
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Created in onCreate and connected and disconnected in onStart and onStop.
     */
    private GoogleApiClient apiClient;

    /**
     * Connects the client and starts a view action for this page.
     */
    @Override
    public void onStart() {
        super.onStart();
        apiClient.connect();
        Uri uri = Uri.parse("http://host/path");
        com.google.android.gms.appindexing.Action viewAction = com.google.android.gms.appindexing.Action.newAction(
                "http://schema.org/ViewAction",
                "job2WorkCompleted Page",
                uri,
                Uri.parse("android-app://com.branerio.www.mobilejobsheet_/http/host/path")
        );
        com.google.android.gms.appindexing.AppIndex.AppIndexApi.start(apiClient, viewAction);
    }

    /**
     * Ends the view action started in onStart, then disconnects the client.
     */
    @Override
    public void onStop() {
        super.onStop();
        Uri uri = Uri.parse("http://host/path");
        com.google.android.gms.appindexing.Action viewAction = com.google.android.gms.appindexing.Action.newAction(
                "http://schema.org/ViewAction",
                "job2WorkCompleted Page",
                uri,
                Uri.parse("android-app://com.branerio.www.mobilejobsheet_/http/host/path")
        );
        com.google.android.gms.appindexing.AppIndex.AppIndexApi.end(apiClient, viewAction);
        apiClient.disconnect();
    }

    // BUTTONS

    public void onbtnWorkCompleted(View view) {

        // Saving first lets the note id and the mandatory check below see what is currently on
        // screen.
        saveFieldAnswers();
        saveWorkNotes();

        String notesText = workNotesEdit.getText().toString();
        String escapedJobNo = sqlText(jobNo);

        Integer id = database.queryInt("Select (id) from notes where eid = '" + escapedJobNo + "' and notetype='1'");
        String str;

        int mandatoryDone = getMandatoryStatus();
        // An empty note, or any required answer still missing, removes the job's type '4'
        // component row; otherwise the row is added with the note's id.
        if(notesText.equals("") || mandatoryDone ==0) {
            str = "delete from jobsheet_components where type ='4' AND jobid ='" + escapedJobNo + "'";
            database.execSqlStatement(str);

        } else {
            // The row is added only when the job has none yet, so repeated presses keep one row.
            database.updateJobComponent("add", "4", String.valueOf(id), escapedJobNo, "N", "WORK COMPLETED");
        }

        // Returns the job number to the caller under the "jobno2" key.
        Intent returnIntent = new Intent(this, jobHomePage.class);
        returnIntent.putExtra("jobno2", jobNo);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
