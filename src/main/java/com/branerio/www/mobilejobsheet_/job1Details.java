/*
 * Shows one job sheet's details, lets the user edit the site address, reported problem and
 * internal notes through dialogs, and saves reference fields, work type and site contact back to
 * the local jobs table. onCreate reads the job row named by the "jobno" extra into fields and
 * views, then fills the reference titles and the work type spinner, which need views found in that
 * row loop. The site dialog's maps link, and the gotoMaps handler, lead to location permission,
 * one GPS fix, then openMaps, which opens a maps URL with the fix as start and the site post code
 * as destination. Either bottom button finishes with RESULT_OK and the job number under "jobno1".
 */
package com.branerio.www.mobilejobsheet_;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import app.db.JobsheetDatabase;

import java.util.List;

/**
 * The activity is its own LocationListener, so the GPS updates requested in startLocationUpdates
 * arrive in onLocationChanged on this class.
 */
public class job1Details extends AppCompatActivity implements LocationListener {

    /**
     * One database helper, built with this activity as context, serves every query and update in
     * the class.
     */
    JobsheetDatabase db = new JobsheetDatabase(this);
    TextView ref1Title, ref2Title, ref3Title, ref4Title, ref5Title, ref6Title, ref7Title, ref8Title;
    TextView jobNumberView;
    LinearLayout ref1Layout, ref2Layout, ref3Layout, ref4Layout, ref5Layout, ref6Layout, ref7Layout, ref8Layout;
    TextView reportedProblemView, reportedProblemEditButton, internalNotesView;
    TextView siteAddressView;
    TextView siteLineView;
    TextView siteMobileView;
    TextView sitePostCodeView;
    /**
     * jobNo holds the eid text from the launching intent, and jobId holds column 0 of the loaded
     * row. The dialog saves update the row by jobId, while onbtnJobDetails updates it by jobNo.
     */
    String jobNo;
    Integer jobId;
    String problemScope;
    EditText customerInput,ref1Input, ref2Input, ref3Input, ref4Input, ref5Input, ref6Input, ref7Input, ref8Input, siteContactInput;
    Button jobDetailsButton;
    TextView siteAddressButton;
    /**
     * Cached copies of the row's site values. The site dialog starts from them, Select overwrites
     * them from its inputs, and the call and maps handlers read them.
     */
    String  siteAddress1, siteAddress2, siteTown, siteCounty,sitePostCode, sitePhone, siteMobile, siteName, customerEmail, internalNotes, siteNotes;
    Spinner workTypeSpinner;
    /**
     * "N" when the job number starts with 'N', which enables editing of the reported problem and
     * internal notes; otherwise it is an empty string.
     */
    String editMode;
    String workType;
    LocationManager locationManager;
    ProgressDialog progressDialog;
    /**
     * Both stay null until onLocationChanged stores the first GPS fix; the site dialog's maps link
     * leaves the start point out while latitude is null.
     */
    Double latitude;
    Double longitude;
    /**
     * Request code passed with the permission request. onRequestPermissionsResult does not compare
     * against it and re-reads the permission state directly instead.
     */
    int locationPermissionRequestCode = 44;

    /**
     * True only when fine location is currently granted; openMaps and onClick_gotoMaps both branch
     * on this.
     */
    private boolean hasLocationPermission() {
        return androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Fills the spinner from the templates table and then selects the entry equal to the job's
     * stored work type, or the first entry when none matches.
     */
    private void populateWorkTypeSpinner(String selectedWorkType) {
        List<String> workTypeList = db.queryList("select id,templatename from jobsheet_templates", "no");

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, workTypeList);
        workTypeSpinner.setAdapter(spinnerAdapter);
        workTypeSpinner.setSelection(findWorkTypePosition(workTypeSpinner,selectedWorkType));
    }

    /**
     * Compares every item with equals and keeps the last match, so items ["A","B","A"] with item
     * "A" return 2. When nothing matches, or the spinner is empty, it returns 0.
     */
    private int findWorkTypePosition(Spinner spinner, String item) {
        int pos=0;
        for(int i=0; i<spinner.getCount();i++){
            if(spinner.getItemAtPosition(i).equals(item)){
                pos = i;
            }
        }
        return pos;
    }

    /**
     * The answer arrives asynchronously in onRequestPermissionsResult, which then starts updates
     * or falls back to a destination-only map.
     */
    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                locationPermissionRequestCode);
    }

    /**
     * Requests GPS fixes while showing a cancellable progress dialog; the SecurityException catch
     * covers the case where the permission was revoked between the check and the request.
     */
    @SuppressLint("MissingPermission")
    void startLocationUpdates () {
        try {
            // This dialog is dismissed in onLocationChanged once the first fix arrives. Back
            // cancels it while no fix comes, and the updates are stopped with it.
            progressDialog = ProgressDialog.show(job1Details.this, "Finding your current location", "Please wait...", true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    locationManager.removeUpdates(job1Details.this);
                }
            });
            locationManager=(LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Asks the GPS provider for fixes at most every 5000 ms and 5 metres apart; only the
            // first one is used, as onLocationChanged removes the updates.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, (float) 5.0,this);
        } catch  (SecurityException e) {
            e.printStackTrace();}
    }


    /**
     * Reads the configured titles for the eight reference fields, writes them into the title views
     * and hides each row whose title is "tbd".
     */
    public void loadReferenceFields() { //Load Site/Ref fields

        try
        {
            Cursor c = db.query("Select * from reference_field_titles");
            String title1 = "", title2 = "", title3 = "", title4 = "", title5 = "", title6 = "", title7 = "", title8 = "";
            // Every row overwrites the titles, so with several rows the last one wins; with no
            // rows all titles stay empty and all eight rows stay visible.
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    // A blank column gives an empty title; otherwise the stored text is used
                    // unchanged.
                    title1 = (c.getString(c.getColumnIndex("ref1")).isEmpty()) ? "" : c.getString(c.getColumnIndex("ref1"));
                    title2 = (c.getString(c.getColumnIndex("ref2")).isEmpty()) ? "" : c.getString(c.getColumnIndex("ref2"));
                    title3 = (c.getString(c.getColumnIndex("ref3")).isEmpty()) ? "" : c.getString(c.getColumnIndex("ref3"));
                    title4 = (c.getString(c.getColumnIndex("ref4")).isEmpty()) ? "" : c.getString(c.getColumnIndex("ref4"));
                    title5 = (c.getString(c.getColumnIndex("ref5")).isEmpty()) ? "" : c.getString(c.getColumnIndex("ref5"));
                    title6 = (c.getString(c.getColumnIndex("ref6")).isEmpty()) ? "" : c.getString(c.getColumnIndex("ref6"));
                    title7 = (c.getString(c.getColumnIndex("ref7")).isEmpty()) ? "" : c.getString(c.getColumnIndex("ref7"));
                    title8 = (c.getString(c.getColumnIndex("ref8")).isEmpty()) ? "" : c.getString(c.getColumnIndex("ref8"));
                }
            }

            this.ref1Title.setText(title1);
            this.ref2Title.setText(title2);
            this.ref3Title.setText(title3);
            this.ref4Title.setText(title4);
            this.ref5Title.setText(title5);
            this.ref6Title.setText(title6);
            this.ref7Title.setText(title7);
            this.ref8Title.setText(title8);

            // "tbd" is the marker for an unused reference field: a title such as "Order No" shows
            // its row, "tbd" hides it.
            if (title1.equals("tbd")) { ref1Layout.setVisibility(View.GONE); } else { ref1Layout.setVisibility(View.VISIBLE); }
            if (title2.equals("tbd")) { ref2Layout.setVisibility(View.GONE); } else { ref2Layout.setVisibility(View.VISIBLE); }
            if (title3.equals("tbd")) { ref3Layout.setVisibility(View.GONE); } else { ref3Layout.setVisibility(View.VISIBLE); }
            if (title4.equals("tbd")) { ref4Layout.setVisibility(View.GONE); } else { ref4Layout.setVisibility(View.VISIBLE); }
            if (title5.equals("tbd")) { ref5Layout.setVisibility(View.GONE); } else { ref5Layout.setVisibility(View.VISIBLE); }
            if (title6.equals("tbd")) { ref6Layout.setVisibility(View.GONE); } else { ref6Layout.setVisibility(View.VISIBLE); }
            if (title7.equals("tbd")) { ref7Layout.setVisibility(View.GONE); } else { ref7Layout.setVisibility(View.VISIBLE); }
            if (title8.equals("tbd")) { ref8Layout.setVisibility(View.GONE); } else { ref8Layout.setVisibility(View.VISIBLE); }

        }
        catch (SQLiteException e)
        {
            // A query failure only writes a history entry, leaving the titles and visibility as
            // they were in the layout.
            db.logHistory("Catch for getReferenceFields()", "CATCH ERROR");
        }

    }

    /**
     * Opens the map for the site post code, routing from the stored fix when location is granted
     * and showing only the destination when it is not.
     */
    public void openMaps() {
        if (hasLocationPermission()) {
            if (!sitePostCode.contentEquals("")) {
                // Latitude and longitude are concatenated as Double values, e.g. 51.5 and -0.12
                // give saddr=51.5,-0.12.
                String buildmapUrl = "http://maps.google.co.uk/maps?saddr=" + latitude + "," + longitude + "&daddr=" + sitePostCode;
                Intent maps = new Intent(Intent.ACTION_VIEW);
                maps.setData(Uri.parse(buildmapUrl));
                startActivity(maps);
            } else {
                Toast.makeText(this, "No Post Code! - Goto Edit Site Address", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (!sitePostCode.contentEquals("")) {
                Toast.makeText(this, "Location not allowed, will only show destination", Toast.LENGTH_SHORT).show();
                // Without permission the URL carries only a search for the post code, so no
                // position leaves the device.
                String buildmapUrl = "http://maps.google.co.uk/maps?q=" + sitePostCode;
                Intent maps = new Intent(Intent.ACTION_VIEW);
                maps.setData(Uri.parse(buildmapUrl));
                startActivity(maps);
            } else {
                Toast.makeText(this, "No Post Code! - Goto Edit Site Address", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Strips dashes, e.g. "555-0100" becomes "5550100", and opens the dialer with that number;
     * ACTION_DIAL only fills the dialer and the user still places the call. The stripped number is
     * stored back in sitePhone.
     */
    public void onClick_callLine(View v) {
        if (!sitePhone.contentEquals("")) {
            sitePhone = sitePhone.replaceAll("-", "");
            Intent callphone = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", this.sitePhone, null));
            startActivity(callphone);
        } else {
            Toast.makeText(this, "No Phone Number - Goto Edit Site Address", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as onClick_callLine but for the mobile number, which is likewise stored back without
     * dashes.
     */
    public void onClick_callMobile(View v) {
        if (!siteMobile.contentEquals("")) {
            siteMobile = siteMobile.replaceAll("-", "");
            Intent callmobile = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", this.siteMobile, null));
            startActivity(callmobile);
        } else {
            Toast.makeText(this, "No Phone Number - Goto Edit Site Address", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Entry point for directions: without permission it asks first, with permission it goes
     * straight to a GPS fix, and both paths end in openMaps.
     */
    public void onClick_gotoMaps(View v) {
        EditText postCodeInput = (EditText) findViewById(R.id.txt_siteedit_postcode);

        if (!hasLocationPermission()) {
            Log.i("dev note", "click, NO permission lat/long= " + latitude + " | " + longitude);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Information");
            builder.setMessage("For map directions, FieldDesk can send your current location to Google Maps, is that OK?");
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK leads to the system permission prompt, whose result is handled in
                    // onRequestPermissionsResult.
                    requestLocationPermission();
                }
            });
            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // NO skips the prompt; openMaps then takes its no-permission branch and shows
                    // only the destination.
                    openMaps();
                }
            });
            builder.show();
        } else {
            Log.i("dev note", "click, YES permission lat/long= " + latitude + " | " + longitude);
            // With permission granted the map opens only after the first fix arrives in
            // onLocationChanged.
            startLocationUpdates();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job1_details);
        // Keeps the keyboard hidden when the screen opens even though it contains text inputs.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        );

        Toolbar toolbar= findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(job1Details.this);

        jobNumberView = (TextView) findViewById(R.id.txt_job1_jobno);
        jobDetailsButton = (Button) findViewById(R.id.btnJobDetails);
        siteAddressButton = (TextView) findViewById(R.id.txtbtnEditSiteAddress);
        reportedProblemEditButton = (TextView) findViewById(R.id.txtbtn_job1_reportedProblemEdit);
        internalNotesView = (TextView) findViewById(R.id.txt_job1_internalnotes);

        ref1Layout= (LinearLayout) findViewById(R.id.txt_job1_linlayoutref1);
        ref2Layout= (LinearLayout) findViewById(R.id.txt_job1_linlayoutref2);
        ref3Layout= (LinearLayout) findViewById(R.id.txt_job1_linlayoutref3);
        ref4Layout= (LinearLayout) findViewById(R.id.txt_job1_linlayoutref4);
        ref5Layout= (LinearLayout) findViewById(R.id.txt_job1_linlayoutref5);
        ref6Layout= (LinearLayout) findViewById(R.id.txt_job1_linlayoutref6);
        ref7Layout= (LinearLayout) findViewById(R.id.txt_job1_linlayoutref7);
        ref8Layout= (LinearLayout) findViewById(R.id.txt_job1_linlayoutref8);

        // A job number starting with 'N' marks a job that may be edited; any other non-empty
        // number leaves editMode empty.
        jobNo = getIntent().getStringExtra("jobno");  //Get Job No , if new job, set edit mode flag
        if (jobNo != null && !jobNo.equals("")) {
            if (jobNo.charAt(0) == 'N') {editMode = "N";} else {editMode = "";}
        }
        jobNumberView.setText(jobNo);

        Cursor c;
        // Both branches run the same query; only the label of the problem button differs, "Edit"
        // for editable jobs and "View" otherwise.
        if (editMode.equals("N")) { //If its a new edit is allowed
            c = db.query("Select * from jobs where eid = " + DatabaseUtils.sqlEscapeString(jobNo));
            reportedProblemEditButton.setText("Edit");
        } else {
            c = db.query("Select * from jobs where eid = " + DatabaseUtils.sqlEscapeString(jobNo)); //Otherwise Edit disabled
            reportedProblemEditButton.setText("View");
        }
        // Column positions below are read by index, so they must match the jobs table layout; the
        // body runs once per matching row.
        if (c.moveToFirst()) { //Cursor should only return 1 job
            do {
                // This numeric id is what the dialog saves use in their where clauses.
                jobId = c.getInt(0);
                jobNumberView.setText(c.getString(2));//shows eid
                // The spinner and the reference title views are found inside this loop, and
                // loadReferenceFields and populateWorkTypeSpinner below use them, so those calls
                // must stay after the loop.
                workTypeSpinner = (Spinner)findViewById(R.id.sp_job1_workTypeContent);
                workType = c.getString(28);
                customerInput = (EditText)findViewById(R.id.txt_job1_customerContent);
                // The customer field shows column 4 and column 1 joined by a dash.
                customerInput.setText(c.getString(4) + "-" + c.getString(1));

                siteAddressView = (TextView)findViewById(R.id.txt_job1_siteaddressContent);
                siteContactInput = (EditText)findViewById(R.id.txt_job1_siteContactNameContent);
                c.getString(27);
                siteContactInput.setText(c.getString(27));

                siteAddress1 = c.getString(5);
                siteAddress2 = c.getString(6);
                siteTown = c.getString(7);
                siteCounty = c.getString(8);
                sitePostCode = c.getString(9);
                sitePhone = c.getString(10);
                siteMobile = c.getString(11);
                siteName = c.getString(26);
                customerEmail = c.getString(29);
                siteNotes = c.getString(34);

                siteAddressView.setText(siteName + " " + siteAddress1); //SiteName followed by Address lne 1

                sitePostCodeView = (TextView)findViewById(R.id.txt_job1_sitePCodeContent);
                sitePostCodeView.setText(sitePostCode);
                siteLineView = (TextView)findViewById(R.id.txt_job1_siteLineContent);
                siteLineView.setText(sitePhone);
                siteMobileView = (TextView)findViewById(R.id.txt_job1_siteMobileContent);
                siteMobileView.setText(siteMobile);
                ref1Input = (EditText)findViewById(R.id.txt_job1_ref1Content);
                ref1Input.setText(c.getString(12));

                ref2Input = (EditText)findViewById(R.id.txt_job1_ref2Content);
                ref2Input.setText(c.getString(13));
                ref3Input = (EditText)findViewById(R.id.txt_job1_ref3Content);
                ref3Input.setText(c.getString(14));
                ref4Input = (EditText)findViewById(R.id.txt_job1_ref4Content);
                ref4Input.setText(c.getString(15));
                ref5Input = (EditText)findViewById(R.id.txt_job1_ref5Content);
                ref5Input.setText(c.getString(16));
                ref6Input = (EditText)findViewById(R.id.txt_job1_ref6Content);
                ref6Input.setText(c.getString(17));
                ref7Input = (EditText)findViewById(R.id.txt_job1_ref7Content);
                ref7Input.setText(c.getString(18));
                ref8Input = (EditText)findViewById(R.id.txt_job1_ref8Content);
                ref8Input.setText(c.getString(19));



                reportedProblemView = (TextView) findViewById(R.id.txt_job1_reportedProblemContent);
                // Html.fromHtml turns the stored markup into styled text and toString keeps only
                // its plain characters, so tags do not appear in the view.
                Spanned s = Html.fromHtml(c.getString(21));
                String jobComm = s.toString();
                // The display prefix is stripped again when the problem dialog opens, so it is
                // never saved with the text.
                reportedProblemView.setText("PROBLEM / SCOPE:\n" + jobComm);

                s = Html.fromHtml(c.getString(22));
                // Kept as plain text; the internal notes dialog starts from this field.
                internalNotes = s.toString();

                ref1Title = (TextView) findViewById(R.id.txt_job1_ref1Title);
                ref2Title = (TextView) findViewById(R.id.txt_job1_ref2Title);
                ref3Title = (TextView) findViewById(R.id.txt_job1_ref3Title);
                ref4Title = (TextView) findViewById(R.id.txt_job1_ref4Title);
                ref5Title = (TextView) findViewById(R.id.txt_job1_ref5Title);
                ref6Title = (TextView) findViewById(R.id.txt_job1_ref6Title);
                ref7Title = (TextView) findViewById(R.id.txt_job1_ref7Title);
                ref8Title = (TextView) findViewById(R.id.txt_job1_ref8Title);

            } while (c.moveToNext());
        }

        // Runs after the loop, which has assigned the title views it writes to.
        loadReferenceFields();
        populateWorkTypeSpinner(workType);

        // Opens a full-screen dialog to view and edit the site address; Select writes all site
        // columns back, Cancel discards the typed changes.
        siteAddressButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog siteDialog = new Dialog(job1Details.this);
                siteDialog.setContentView(R.layout.siteaddress_layout);
                siteDialog.setTitle("Edit Site Address");

                int width = AppUtils.getScreenWidth();
                int height = AppUtils.getScreenHeight();
                // Sizes the dialog to the full screen width and height as reported by AppUtils.
                siteDialog.getWindow().setLayout(width, height);

                Button selectSite = (Button) siteDialog.findViewById(R.id.btnSiteSelect);
                Button cancelSite = (Button) siteDialog.findViewById(R.id.btnSiteCancel);
                final EditText siteNameInput = (EditText) siteDialog.findViewById(R.id.txt_siteedit_siteName);
                final EditText address1Input = (EditText) siteDialog.findViewById(R.id.txt_siteedit_address1);
                final EditText address2Input = (EditText) siteDialog.findViewById(R.id.txt_siteedit_address2);
                final EditText townInput = (EditText) siteDialog.findViewById(R.id.txt_siteedit_town);
                final EditText countyInput = (EditText) siteDialog.findViewById(R.id.txt_siteedit_county);
                final EditText postCodeInput = (EditText) siteDialog.findViewById(R.id.txt_siteedit_postcode);
                final EditText phoneInput = (EditText) siteDialog.findViewById(R.id.txt_siteedit_phone);
                final EditText mobileInput = (EditText) siteDialog.findViewById(R.id.txt_siteedit_mobile);
                final EditText emailInput = (EditText) siteDialog.findViewById(R.id.txt_siteedit_email);
                final EditText sitenotesInput = (EditText) siteDialog.findViewById(R.id.txt_sitenotes);
                final TextView callPhone = (TextView) siteDialog.findViewById(R.id.txtbtnCallPhone);
                final TextView callMobile = (TextView) siteDialog.findViewById(R.id.txtbtnCallMobile);
                final TextView openMaps = (TextView) siteDialog.findViewById(R.id.txtbtnMaps);


                siteNameInput.setText(siteName);
                address1Input.setText(siteAddress1);
                address2Input.setText(siteAddress2);
                townInput.setText(siteTown);
                countyInput.setText(siteCounty);
                postCodeInput.setText(sitePostCode);
                phoneInput.setText(sitePhone);
                mobileInput.setText(siteMobile);
                emailInput.setText(customerEmail);
                sitenotesInput.setText(siteNotes);
                // Site notes are shown read-only; Select writes the cached siteNotes value back
                // unchanged.
                sitenotesInput.setEnabled(false);

                callPhone.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dialing from the dialog uses the typed number and stores it, without
                        // dashes, in sitePhone even if the dialog is later cancelled.
                        sitePhone = phoneInput.getText().toString().replaceAll("-", "");
                        if (!sitePhone.contentEquals("")) {
                            sitePhone = phoneInput.getText().toString().replaceAll("-", "");
                            Intent callphone = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", sitePhone, null));
                            startActivity(callphone);
                        } else {
                            Toast.makeText(job1Details.this, "Please Enter a Phone Number", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                callMobile.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same as the phone handler, storing the typed mobile number without
                        // dashes in siteMobile.
                        siteMobile = mobileInput.getText().toString().replaceAll("-", "");
                        if (!siteMobile.contentEquals("")) {
                            siteMobile = mobileInput.getText().toString().replaceAll("-", "");
                            Intent callmobile = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", siteMobile, null));
                            startActivity(callmobile);
                        } else {
                            Toast.makeText(job1Details.this, "Please Enter a Phone Number", Toast.LENGTH_SHORT).show();
                        }
                    }
                });


                openMaps.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The empty check reads the saved post code field, while the URL uses the
                        // text currently in the input.
                        if (!sitePostCode.contentEquals("")) {
                            // The destination is the post code currently typed, with dashes
                            // removed. The start point is the last known fix; with no fix yet it
                            // is left out, so maps starts from where the device is.
                            String buildmapUrl = "http://maps.google.co.uk/maps?daddr=" + postCodeInput.getText().toString().replaceAll("-", "")
                                    + ((latitude == null) ? "" : "&saddr=" + latitude + "," + longitude);
                            Intent maps = new Intent(Intent.ACTION_VIEW);
                            maps.setData(Uri.parse(buildmapUrl));
                            startActivity(maps);
                        } else {
                            Toast.makeText(job1Details.this, "Please Enter a Post Code", Toast.LENGTH_SHORT).show();
                        }
                    }
                });


                selectSite.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        /*Update sqlLite database*/

                        siteAddress1 = address1Input.getText().toString();
                        siteAddress2 = address2Input.getText().toString();
                        siteTown = townInput.getText().toString();
                        siteCounty = countyInput.getText().toString();
                        sitePostCode = postCodeInput.getText().toString();
                        sitePhone = phoneInput.getText().toString();
                        siteMobile = mobileInput.getText().toString();
                        siteName = siteNameInput.getText().toString();
                        customerEmail = emailInput.getText().toString();

                        // Each value is escaped only inside the statement, and quotes are added
                        // around it. This update targets the row by its numeric id.
                        String sqlStatement ="update jobs set add1 = '" + AppUtils.escapeSql(siteAddress1) + "'"
                                + ",add2= '" + AppUtils.escapeSql(siteAddress2) + "'"
                                + ",town= '" + AppUtils.escapeSql(siteTown) + "'"
                                + ", county = '" + AppUtils.escapeSql(siteCounty) + "'"
                                + ", postcode = '" + AppUtils.escapeSql(sitePostCode) + "'"
                                + ",tel= '" + AppUtils.escapeSql(sitePhone) + "'"
                                + ", mobile= '" + AppUtils.escapeSql(siteMobile) + "'"
                                + ", custemail= '" + AppUtils.escapeSql(customerEmail) + "'"
                                + ", sitename= '" + AppUtils.escapeSql(siteName) + "'"
                                + ", sitenotes = '" + AppUtils.escapeSql(siteNotes) + "'"
                                + " where id = " + jobId;
                        // The change is written before the views are refreshed; the same statement
                        // is then logged with type "J".
                        db.execSqlStatement(sqlStatement);
                        sitePostCodeView.setText(sitePostCode);
                        siteLineView.setText(sitePhone);
                        siteMobileView.setText(siteMobile);
                        db.logHistory(sqlStatement,"J");
                        siteAddressView.setText(siteName + " " + siteAddress1);

                        siteDialog.dismiss();
                    }
                });

                cancelSite.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        siteDialog.dismiss();
                    }
                });
                siteDialog.show();
            }
        });

        // Opens the reported problem in a full-screen dialog; saving is offered only for editable
        // jobs.
        reportedProblemEditButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog scopeDialog = new Dialog(job1Details.this);
                scopeDialog.setContentView(R.layout.problemscope_layout);
                scopeDialog.setTitle("Edit Scope / Problem");

                int width = AppUtils.getScreenWidth();
                int height = AppUtils.getScreenHeight();
                scopeDialog.getWindow().setLayout(width, height);

                EditText problemTitle = (EditText) scopeDialog.findViewById(R.id.txt_problemTitle_edit);
                problemTitle.setVisibility(View.GONE);
                Button selectScope = (Button) scopeDialog.findViewById(R.id.btnScopeSelect);
                Button cancelScope = (Button) scopeDialog.findViewById(R.id.btnScopeCancel);
                TextView title = (TextView) scopeDialog.findViewById(R.id.txt_problemscope_title);
                title.setText("This is the original reported problem / scope:");

                final EditText problemScopeInput = (EditText) scopeDialog.findViewById(R.id.txt_problemscope_edit);
                problemScopeInput.setMinHeight(AppUtils.getScreenHeight());
                // The input height is 80% of the screen height, e.g. 2000 pixels gives 1600;
                // setting both max and min fixes it at that value, overriding the earlier min
                // height.
                Integer inputheight = Double.valueOf(AppUtils.getScreenHeight() * .8).intValue();
                problemScopeInput.setMaxHeight(inputheight);
                problemScopeInput.setMinHeight(inputheight);

                // The text comes from the view, not the database, so edits saved earlier in this
                // session are shown; the display prefix is removed first.
                problemScope = reportedProblemView.getText().toString();
                problemScope = problemScope.replace("PROBLEM / SCOPE:\n", "");
                problemScopeInput.setText(problemScope);

                // Save is visible only in edit mode "N", and only then is the input explicitly
                // enabled; otherwise the input keeps its layout state.
                selectScope.setVisibility((editMode.equals("N")) ? View.VISIBLE : View.GONE);
                if (editMode.equals("N")) { problemScopeInput.setEnabled(true); }

                selectScope.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        /*Update sqlLite database*/
                        problemScope = problemScopeInput.getText().toString();

                        // The statement is built from the text without the prefix, before the
                        // prefix is added back for display.
                        String sqlStatement ="update jobs set jobcomm = '" + AppUtils.escapeSql(problemScope) + "'"
                                + " where id = " + jobId;
                        // The view shows the text with the display prefix added back.
                        problemScope = "PROBLEM / SCOPE:\n" + problemScope;
                        reportedProblemView.setText(problemScope);
                        db.execSqlStatement(sqlStatement);
                        scopeDialog.dismiss();

                    }
                });

                cancelScope.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        scopeDialog.dismiss();
                    }
                });
                scopeDialog.show();

            }
        });

         // Opens the internal notes in the same dialog layout as the problem; whether they can be
         // edited depends on the config flag and the edit mode.
         internalNotesView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog notesDialog = new Dialog(job1Details.this);
                notesDialog.setContentView(R.layout.problemscope_layout);
                notesDialog.setTitle("Internal Notes");

                int width = AppUtils.getScreenWidth();
                int height = AppUtils.getScreenHeight();
                notesDialog.getWindow().setLayout(width, height);

                EditText problemTitle = (EditText) notesDialog.findViewById(R.id.txt_problemTitle_edit);
                problemTitle.setVisibility(View.GONE);
                Button selectNotes = (Button) notesDialog.findViewById(R.id.btnScopeSelect);
                Button cancelNotes = (Button) notesDialog.findViewById(R.id.btnScopeCancel);
                TextView title = (TextView) notesDialog.findViewById(R.id.txt_problemscope_title);

                final EditText internalNotesInput = (EditText) notesDialog.findViewById(R.id.txt_problemscope_edit);
                Integer inputheight = Double.valueOf(AppUtils.getScreenHeight() * .8).intValue();
                internalNotesInput.setMaxHeight(inputheight);
                internalNotesInput.setMinHeight(inputheight);
                internalNotesInput.setText(internalNotes);

                String dialogtitle = "Internal Notes";
                // Reads worktype_notes from the config row with the highest id. Editing is blocked
                // only when that flag is not "Y" and the job is not a new one; either condition
                // alone enables it.
                if (!db.queryString("Select worktype_notes from config_parameters where id=(select max(id) from config_parameters)").equals("Y") && !editMode.equals("N")){
                    dialogtitle = dialogtitle + " - Edit by the manager only";
                    internalNotesInput.setEnabled(false);
                    selectNotes.setVisibility(View.GONE);
                } else  {
                    internalNotesInput.setEnabled(true);
                }
                title.setText(dialogtitle);

                selectNotes.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        /*Update sqlLite database*/
                        problemScope = internalNotesInput.getText().toString();

                        String sqlStatement ="update jobs set internalnotes = '" + AppUtils.escapeSql(problemScope) + "'"
                                + " where id = " + jobId;
                        // The cached notes keep the text. That is what the dialog shows the next
                        // time it opens.
                        internalNotes = problemScope;
                        db.execSqlStatement(sqlStatement);
                        notesDialog.dismiss();
                    }
                });

                cancelNotes.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notesDialog.dismiss();
                    }
                });
                notesDialog.show();

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Handles the first GPS fix: closes the waiting dialog, stores the coordinates, stops further
     * updates and opens the map with them as the start point.
     */
    @Override
    public void onLocationChanged(Location location) {
        progressDialog.dismiss();

        latitude = location.getLatitude();
        longitude = location.getLongitude();
        // Stopping updates here means only one fix is taken per request, so the map opens once per
        // tap.
        locationManager.removeUpdates(this);

        openMaps();
    }

    /**
     * Toolbar menu: exit closes this screen, the other two open the job list or main menu as a
     * fresh task.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) { //Action Bar click
        int id = item.getItemId();
        switch (id) {
            case R.id.exit_the_app:
                finish();
                return true;

            case R.id.show_jobs:
                Intent jobsIntent = new Intent(this, showAllJobs.class);
                // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the new screen
                // does not return here.
                jobsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(jobsIntent);
                finish();
                return true;

            case R.id.show_menu:
                Intent menuIntent = new Intent(this, showMainMenu.class);
                menuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(menuIntent);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onProviderDisabled(String provider){
        // Shown when the GPS provider is switched off; no fix arrives until it is turned back on.
        Toast.makeText(this, "Please Enable GPS and Internet", Toast.LENGTH_SHORT).show();
    }
    @Override
    public void onProviderEnabled(String provider) {


    }

    /**
     * Starts the GPS fix if fine location is now granted, otherwise explains and opens a
     * destination-only map.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        boolean locationAccepted = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED;

        if (locationAccepted) {
            startLocationUpdates();
        } else {
            Toast.makeText(this, "Location Permission Not Allowed, Please turn on location services",
                    Toast.LENGTH_SHORT).show();

            openMaps();
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras){

    }

    /**
     * Saves the eight reference values, the work type and the site contact in one update, then
     * returns the job number to the caller.
     */
    public void onbtnJobDetails(View v) {//Save reference fields, work type and site contact, then return to Job home page


        String sqlStatement;
        String ref1 = ref1Input.getText().toString();
        String ref2 = ref2Input.getText().toString();
        String ref3 = ref3Input.getText().toString();
        String ref4 = ref4Input.getText().toString();
        String ref5 = ref5Input.getText().toString();
        String ref6 = ref6Input.getText().toString();
        String ref7 = ref7Input.getText().toString();
        String ref8 = ref8Input.getText().toString();
        // The selected spinner item's text is saved as the jobsheetid value.
        String selectedWorkType = workTypeSpinner.getSelectedItem().toString();
        String siteContact = siteContactInput.getText().toString();

        // Each text value is escaped before being placed between the quotes of the statement
        // below.
        ref1 = AppUtils.escapeSql(ref1);
        ref2 = AppUtils.escapeSql(ref2);
        ref3 = AppUtils.escapeSql(ref3);
        ref4 = AppUtils.escapeSql(ref4);
        ref5 = AppUtils.escapeSql(ref5);
        ref6 = AppUtils.escapeSql(ref6);
        ref7 = AppUtils.escapeSql(ref7);
        ref8 = AppUtils.escapeSql(ref8);
        siteContact = AppUtils.escapeSql(siteContact);

        sqlStatement ="update jobs set ref1 = '" + ref1 + "'"
                + ",ref2= '" + ref2 + "'"
                + ",ref3= '" + ref3 + "'"
                + ",ref4 = '" + ref4 + "'"
                + ",ref5 = '" + ref5 + "'"
                + ",ref6= '" + ref6 + "'"
                + ",ref7= '" + ref7 + "'"
                + ",ref8 = '" + ref8 + "'"
                + ",jobsheetid = " + DatabaseUtils.sqlEscapeString(selectedWorkType) + " "
                + ",sitecontact = '" + siteContact + "'"
                + " where eid = " + DatabaseUtils.sqlEscapeString(jobNo);

        db.execSqlStatement(sqlStatement);

        // The result intent carries the job number under "jobno1" for the calling job home page.
        Intent prev = new Intent(job1Details.this, jobHomePage.class);
        prev.putExtra("jobno1", jobNo);
        setResult(RESULT_OK, prev);
        finish();
    }


    /**
     * Leaves without saving the reference fields, but still returns RESULT_OK with the job number
     * so the caller can reload the same job.
     */
    public void onbtnpage1_cancel(View v) { //Pass Job number back to Job home page

        Intent prev = new Intent(job1Details.this, jobHomePage.class);
        prev.putExtra("jobno1", jobNo);
        setResult(RESULT_OK, prev);
        finish();
    }
}
