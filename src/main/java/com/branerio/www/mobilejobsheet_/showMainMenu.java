/*
 * Main menu screen: on creation it reads the newest company row from the local jobsheet database
 * to label company and user, compares a stored server version with 6.09 to mark the label, sends
 * the user to the splash screen when expiry is "0", and warns with a dialog when the SQLite file
 * grows large. The options menu and the button handlers then open other screens, and most of them
 * close this one.
 */
package com.branerio.www.mobilejobsheet_;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class showMainMenu extends AppCompatActivity {

    /**
     * Both labels are looked up and filled once in onCreate.
     */
    TextView userLabel;
    TextView companyLabel;

    SharedPreferences prefs;
    /**
     * Starts empty and is always replaced in onCreate, either from preferences or by the seeded
     * "6.09".
     */
    String serverVersion = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_main_menu);
        Toolbar myToolbar = findViewById(R.id.app_bar);
        setSupportActionBar(myToolbar);
        // This one helper instance serves every query and the error log in onCreate.
        app.db.JobsheetDatabase myDB= new app.db.JobsheetDatabase(this);

        // Each company query uses max(id), so the most recently inserted company row supplies
        // expiry, company name and user name alike.
        String expiry=myDB.queryString("select expiry from company where id=(select max(id) from company)");
        userLabel = findViewById(R.id.mainmenu_myuser);
        companyLabel= findViewById(R.id.mainmenu_mycompany);
        String companyname=myDB.queryString("select companyname from company where id=(select max(id) from company)");
        String fullName=myDB.queryString("select fullname from company where id=(select max(id) from company)");
        companyLabel.setText("  Company:" + companyname + " (ver:6.09)");
        userLabel.setText("  User:" + fullName);

        // When the key is absent, 6.09 is seeded with a synchronous commit, so a first run always
        // matches and never gets the star.
        prefs = getSharedPreferences("mypref", MODE_PRIVATE);
        if(prefs.contains("serverversion")) {

            serverVersion = prefs.getString("serverversion","");
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("serverversion", "6.09");
            editor.commit();
            serverVersion = "6.09";
        }
        // Mark the company label when the server version differs from this app's version
        if (Double.parseDouble(serverVersion) > 0) {
            // This compares text, not numbers, so only the exact string "6.09" leaves the label
            // unmarked.
            if (!"6.09".equals(serverVersion)) {
                companyLabel.setText(companyLabel.getText() + " *");

            }
        }





        // An expiry of "0" opens the splash screen and finishes this activity.
        if(expiry.equals("0")){
            startActivity(new Intent(this, showSplash.class));
            this.finish();
        }
        // Any exception from the size checks is caught and logged, so the menu still shows, just
        // without the warning dialog.
        try {
            String q = "SELECT page_count * page_size as size FROM pragma_page_count(), pragma_page_size()";
            String dbfilesize =   myDB.queryString(q);
            int jobsImage = myDB.queryInt("SELECT COUNT(DISTINCT(eid)) FROM job_images");
            int imageSaved = myDB.queryInt("SELECT COUNT(*) FROM job_images ");
            // Rows of TYPE 7 are counted as finished jobs, and that count is shown in the dialog.
            int finishedJobs = myDB.queryInt("SELECT COUNT(*) FROM jobsheet_components WHERE TYPE =7");
            int finishedJobsImages=0;
            if(finishedJobs>0){
                // Only queried when at least one TYPE 7 row exists.
                finishedJobsImages =myDB.queryInt("SELECT COUNT(*) FROM job_images WHERE eid = (select jobid from jobsheet_components where TYPE =7)");
            }
            // database file size in KB
            long kb =  (Integer.parseInt(dbfilesize)/1024);



            // No dialog is shown at or below 5000. The 5000 to 10000 band gets the milder text,
            // and only sizes above 10000 get the "ASAP" wording.
            if( kb>5000){
                String message = "";
                if(kb<=10000){
                    message = "There are a lot of images saved!\n" +
                            "We recommend finishing as many jobs as you can and synchronising.\n" +
                            "\n"+
                            "This will improve upload efficiency\n"+
                            "\n"+
                            "   - "+"Images Saved = "+imageSaved+"\n"+
                            "   - "+"Jobs with Images = "+jobsImage+"\n"+
                            "   - "+"Finished Jobs = "+finishedJobs+
                            "";


                } else{
                    message = "PLEASE SYNCHRONISE ASAP.....\nThere are a lot of images saved!\n" +
                            "We recommend finishing as many jobs as you can and synchronising.\n" +
                            "\n"+
                            "This will improve upload efficiency\n"+
                            "\n"+
                            "   - "+"Images Saved = "+imageSaved+"\n"+
                            "   - "+"Jobs with Images = "+jobsImage+"\n"+
                            "   - "+"Finished Jobs = "+finishedJobs+
                            "";
                }
                // LATER only dismisses the dialog; the other button leaves for the synchronise
                // screen and closes the menu.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("User Action");
                alert.setMessage(message);
                alert.setIcon(android.R.drawable.ic_dialog_alert);
                alert.setPositiveButton("LATER", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.setNegativeButton("Go to Synchronise Page",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getApplicationContext(), showSynchronise.class);
                        startActivity(intent);
                        showMainMenu.this.finish();
                    }
                });
                alert.show();
            }

        } catch (Exception ex) {
            myDB.logHistory( "Main menu Page, sql error getting sqlite database file size",  "UNHANDLED EX");
        }


    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;
        // The exit item closes this screen without starting another.
        if (id == R.id.exit_the_app) {
            this.finish();
            return true;
        }

        if (id == R.id.show_jobs) {
            intent = new Intent(this, showAllJobs.class);
        } else if (id == R.id.show_menu) {
            // Restarting this same class reruns every onCreate check, including the size warning.
            intent = new Intent(this, showMainMenu.class);
        } else {
            // Ids not handled here go to the superclass.
            return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        this.finish(); // close current screen
        return true;
    }

    public void onbtnExit(View v){
        this.finish();
    }


    /**
     * Calendar and site lookups share request code 11 and are told apart only by the "isSource"
     * extra; this screen stays open behind them.
     */
    public void onbtnViewCalendar(View v){
        Intent intent = new Intent(this, showGetaJob.class);
        intent.putExtra("isSource", "calendar");
        startActivityForResult(intent, 11);

    }


    public void onbtnGeta_jobs(View v){
        Intent intent = new Intent(this, showGetaJob.class);
        intent.putExtra("isSource", "site");
        startActivityForResult(intent, 11);
    }

    /**
     * This handler and the three below start their screen and then finish this one, so back
     * navigation will not return here.
     */
    public void onbtnShowMeAll_jobs(View v){
        startActivity(new Intent(this, showAllJobs.class));
        this.finish();
    }

    public void onbtnStartNew_jobs(View v){
        startActivity(new Intent(this, showNewJob.class));
        this.finish();
    }

    public void onbtnSynchronise_jobs(View v){
        startActivity(new Intent(this, showSynchronise.class));
        this.finish();
    }


    public void onbtnMaintAndSupport(View v){
        startActivity(new Intent(this, showMaintenance.class));
        this.finish();
    }




}
