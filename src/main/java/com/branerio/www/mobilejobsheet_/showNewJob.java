/*
 * Lets the user pick or enter a customer, a site and a work template, then creates a new job and
 * opens it on the job home page. onCreate clears exported jobs, fills the customer and template
 * spinners from the local database and wires the listeners. Choosing a customer fills the site
 * spinner and the parallel siteIds list through loadSitesForCustomer. The two switches decide
 * which inputs the start button reads: new customer text, an existing customer with a new site
 * name, or an existing customer and site whose address is copied from site_addresses. Starting a
 * job checks customer, site and template in that order, bumps the stored job counter, saves a
 * JobRecord, inserts the new customer when needed and passes the job number to jobHomePage.
 */
package com.branerio.www.mobilejobsheet_;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.db.AppActivityHelper;
import app.db.JobRecord;
import app.db.JobsheetDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class showNewJob extends AppCompatActivity {



    /**
     * Does nothing; the search for the find button runs in the click listener set in onCreate.
     */
    public void newJob_txtViewFindButton(View view) {
    }

    LinearLayout existingCustomerLayout;
    LinearLayout newCustomerLayout;
    Button startJobButton;
    LinearLayout existingCustNewSiteLayout;
    LinearLayout existingCustExistingSiteLayout;
    Switch newSiteSwitch;
    Switch newCustomerSwitch;
    TextView newCustomerInput;
    TextView newCustomerLabel;
    TextView newSiteInput;
    TextView newSiteLabel;
    Spinner customerSpinner;
    Spinner templateSpinner;
    TextView existingCustNewSiteInput ;
    TextView customerLabel ;
    /**
     * Database access shared by onCreate, the listeners and loadSitesForCustomer; both helpers are
     * built with this activity when the object is constructed, before onCreate runs.
     */
    JobsheetDatabase db = new JobsheetDatabase(this);
    AppActivityHelper jobSaver = new AppActivityHelper(this);
    TextView fuzzySearchText;
    /**
     * Customer ids in the same order as the customer spinner's entries, so a spinner position
     * indexes straight into it; each search rebuilds it.
     */
    List <String> customerIds;
    private Context context;
    Spinner siteSpinner;
    Button findButton;
    /**
     * Site details default to empty strings and are only overwritten when an existing customer and
     * an existing site are chosen; nothing here writes the extraDetail values, so they go into the
     * job record as they stand.
     */
    String siteAddress1 = "";
    String siteAddress2 = "";
    String siteAddress3 = "";
    String siteAddress4 = "";
    String siteAddress5 = "";
    String sitePhone = "";
    String siteContact = "";
    String extraDetail1 = "";
    String extraDetail2 = "";
    String extraDetail3 = "";
    String extraDetail4 = "";
    String extraDetail5 = "";
    String extraDetail6 = "";
    String extraDetail7 = "";
    String extraDetail8 = "";
    String extraDetail9 = "";
    String extraDetail10 = "";
    String extraDetail11 = "";
    String extraDetail12 = "";
    String siteName = "";
    String siteRegion = "";
    String workType = "";
    String siteNotes = "";
    /**
     * Every new JobRecord is built with export flag "N" and status "0".
     */
    String exportedFlag ="N";
    String statusCode ="0";
    /**
     * Company id from the company row with the highest id, read in onCreate and stored on each
     * job.
     */
    String companyId;
    /**
     * The letter N followed by the job counter, for example N5; it is passed to jobHomePage as the
     * "jobno" extra.
     */
    String jobNo;
    /**
     * Site ids parallel to the site spinner's entries, filled by loadSitesForCustomer; null until
     * a customer has been chosen.
     */
    List<String> siteIds;

    /**
     * Refills the site spinner for one customer and rebuilds siteIds from the same rows, filter
     * and order with the columns swapped, so a site spinner position maps to its site id. The
     * customer id goes straight into the SQL text, and the spinner starts on the placeholder
     * entry.
     */
    private void loadSitesForCustomer(String customerId) {
        List<String> list = db.queryList("select myid,sitename from site_addresses where cid = " + customerId + " order by sitename, id", "add");
        siteIds = db.queryList("select sitename, myid from site_addresses where cid = "+ customerId + " order by sitename, id" , "add");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        siteSpinner.setAdapter(adapter);
        siteSpinner.setSelection(list.indexOf("-- Please Select --"));

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_new_job);
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);


        // Exported jobs are removed each time this screen opens, before any list is loaded.
        db.deleteExportedJobs() ;
        companyId = db.queryString(
                "select companyid from company where id=(select max(id) from company)");
        context = this;
        customerSpinner = findViewById(R.id.newJob_SelectCustomer);
        siteSpinner = findViewById(R.id.newJob_SelectSite);
        templateSpinner = findViewById((R.id.newJob_template));

        List<String> list = db.queryList("select cid,companyname from customers order by companyname", "add");

        // Same rows and order as list with the columns swapped, giving the id for each spinner
        // position.
        customerIds = db.queryList("select companyname,cid from customers order by companyname", "add");


        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        customerSpinner.setAdapter(adapter);
        customerSpinner.setSelection(list.indexOf("-- Please Select --"));


        List<String> templateList = db.queryList("select id,templatename from jobsheet_templates order by templatename", "add");

        ArrayAdapter<String> templateAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, templateList);
        templateSpinner.setAdapter(templateAdapter);
        int intTemplateCount = db.queryInt("select count(*) from jobsheet_templates");


        if (intTemplateCount == 1 ) {
            //there is only one template so the selection should be the first of the list
            templateSpinner.setSelection(1);}
            else
            {templateSpinner.setSelection(templateList.indexOf("-- Please Select --"));}


        fuzzySearchText = findViewById(R.id.newJob_txtViewFuzzySearchContent);
        newCustomerInput = findViewById(R.id.newJob_txtViewnewcust);
        newCustomerLabel = findViewById(R.id.newJob_txtnewcust);
        newSiteInput = findViewById(R.id.newJob_txtViewnewsite);
        newSiteLabel = findViewById(R.id.newJob_txtnewsite);


        existingCustomerLayout = findViewById(R.id.newjob_existingcustomer_layout);
        newCustomerLayout=findViewById(R.id.newjob_newcustomer_layout);
        // At first only the existing-customer and existing-site panels show; the switch handlers
        // swap them.
        newCustomerLayout.setVisibility(View.GONE);
        existingCustNewSiteLayout=findViewById(R.id.ExistingCustNewSite_layout);
        existingCustNewSiteLayout.setVisibility(View.GONE);
        existingCustExistingSiteLayout=findViewById(R.id.ExistingCustExistingSite_layout);
        newCustomerSwitch= findViewById(R.id.newcustomer_switch1);
        newSiteSwitch= findViewById(R.id.newsite_switch2);
        customerLabel = findViewById(R.id.newJob_txtSpace);
        existingCustNewSiteInput = findViewById(R.id.newJob_txtViewnewsiteExistingCust);


        findButton = findViewById(R.id.newJob_txtViewFindButton);
        startJobButton = findViewById(R.id.newJob_btnStartJob);


        findButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int intCount;
                String sqlExecLoadCusts;
                // Quotes are doubled so the search text stays inside the SQL literal
                String fuzzyText = "%" + fuzzySearchText.getText().toString().replace("'", "''") + "%";
                // Load the Spinner with a customer group restriction
                sqlExecLoadCusts = "select cid,companyname from customers where companyname like '" + fuzzyText +"' order by companyname";
                // Example: typing O'Neil searches for %O''Neil%, so any company name containing
                // that text matches.
                List<String> list = db.queryList(sqlExecLoadCusts, "add");


                // customerIds is rebuilt with the same filter and order as list, which keeps
                // spinner positions aligned with ids after a search.
                customerIds.clear();
                // Customer ids in the same order as the spinner entries
                sqlExecLoadCusts = "select companyname,cid from customers where companyname like '" + fuzzyText +"' order by companyname";
                customerIds = db.queryList(sqlExecLoadCusts, "add") ;
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, list);
                customerSpinner.setAdapter(adapter);
                //Show a toast message with the number of matches
                sqlExecLoadCusts = "select count(*) from customers where companyname like '" + fuzzyText +"' order by companyname";
                // The count uses the same filter, so it is the number of matching customers, and
                // it decides between the two messages.
                intCount = db.queryInt(sqlExecLoadCusts);
                Toast toast;
                if (intCount > 0){
                    toast = Toast.makeText(getBaseContext(), "Found (" + intCount + " Matches) Select a customer",Toast.LENGTH_SHORT);
                    toast.show();
                }
                else{
                       toast = Toast.makeText(getBaseContext(), "No Matches were found",Toast.LENGTH_LONG);
                       toast.show();
               }
            }
        });

        startJobButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The single row with type 100 holds the last job number issued; it is read here
                // but only changed once every check passes, so a rejected attempt does not use up
                // a number.
                Integer intJobId = db.queryInt("select jobid from jobsheet_components where type =100");

                String newCompanyname;
                // siteId stays "0" when an existing site is expected but no site list has been
                // loaded; "N" marks a new site, and selectedCustomerId "N" marks a new customer.
                String siteId = "0";
                String selectedCustomerId;
                Calendar calendar = Calendar.getInstance();
                Integer customerPosition;

                //Does the user have new customer toggle switch
                if(newCustomerSwitch.isChecked()== true){
                    newCompanyname = newCustomerInput.getText().toString();
                    siteName = newSiteInput.getText().toString();
                    siteId="N";
                    selectedCustomerId="N";
}
                else {
                    //Assuming they have not selected a new customer lets get the selected customer Id
                    newCompanyname =customerSpinner.getSelectedItem().toString();
                    customerPosition= customerSpinner.getSelectedItemPosition();
                    // Position 0 counts as no real customer and gives id "0"; higher positions
                    // index customerIds.
                    if (customerPosition >0)
                        selectedCustomerId=customerIds.get(customerPosition);
                    else
                        selectedCustomerId = "0";

                    //Does the user have selected a new site........
                        if(newSiteSwitch.isChecked()==true)
                        {
                            //new site selected
                            siteName = existingCustNewSiteInput.getText().toString();
                            siteId="N";
                        }
                        else
                        {
                            //user has selected an existing site
                            // Get the site name

                            if(siteSpinner!=null && siteSpinner.getSelectedItem() !=null) {

                                siteName = siteSpinner.getSelectedItem().toString();
                            }else {
                                siteName = "";
                            }
                            //Get the siteId
                            if(siteIds != null && siteSpinner.getSelectedItem() !=null ) {
                                // The site spinner position indexes the parallel siteIds list
                                // built in loadSitesForCustomer.
                                siteId = siteIds.get(siteSpinner.getSelectedItemPosition());
                            }

                        }
                }

                //Get Template details

                String templateId;
                // The template's display text is used both for the check below and as the job's
                // work type.
                templateId =templateSpinner.getSelectedItem().toString();

//Lets start off by some validation....
                if((newCompanyname.equals("-- Please Select --")) || (newCompanyname.equals(""))){
                    // A placeholder or empty customer name highlights whichever input the
                    // new-customer switch says is in use, and the handler stops here.
                    if(newCustomerSwitch.isChecked()== true) {
                        newCustomerInput.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    }
                    else {
                        customerSpinner.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    }
                    Toast toast = Toast.makeText(getBaseContext(),"Please enter a customer name", Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }


                // The site is only checked after the customer passes, so the customer field is set
                // back to the accent colour before the site input in use is highlighted.
                if((siteName.equals("-- Please Select --")) || (siteName.equals(""))){
                    newCustomerInput.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    if(newCustomerSwitch.isChecked() == true){
                        newSiteInput.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    }
                    else {
                        if (newSiteSwitch.isChecked()== false){
                            siteSpinner.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                        }
                        else{
                            existingCustNewSiteInput.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                        }
                    }
                    Toast toast = Toast.makeText(getBaseContext(),"Please enter a site name", Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                // Checked last; reaching here means customer and site passed, so their inputs are
                // set back to the accent colour.
                if((templateId.equals("-- Please Select --")) || (templateId.equals(""))){
                    newCustomerInput.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    newSiteInput.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    existingCustNewSiteInput.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    templateSpinner.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    Toast toast = Toast.makeText(getBaseContext(),"Please select a work type", Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                //lets add template to the job class
                workType=templateSpinner.getSelectedItem().toString();



//Lets check the job id and increment
                if (intJobId==0) {
                        // if the Id from component table is zero then lets insert the
                        // base row
                        db.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('100','0','1','N')");
                        // When the counter reads 0 a base row is inserted and the first job gets
                        // number 1.
                        intJobId=1;
                }else {
                    // Otherwise the stored number goes up by one, for example 4 becomes 5 and the
                    // job number becomes N5.
                    intJobId=intJobId+1;
                    db.execSqlStatement(" update jobsheet_components set jobid = '"+ intJobId + "' where type = 100");
                }
                    //value has been incremented
                Integer mday = calendar.get(Calendar.DAY_OF_MONTH);
                Integer month = calendar.get(Calendar.MONTH);
                Integer year = calendar.get(Calendar.YEAR);
                Integer intPos =0;
                Integer hour = calendar.get(Calendar.HOUR_OF_DAY);
                Integer minute = calendar.get(Calendar.MINUTE);

                // Creation stamp: two-digit day and month and four-digit year, then 24-hour time,
                // with dashes between parts and an underscore between date and time.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
                String dateNTime = sdf.format(calendar.getTime());
                jobNo="N" + intJobId.toString();

                //If they user is using existing customer and existing site lets get the details
                if (newCustomerSwitch.isChecked()== false)
                {
                    if (newSiteSwitch.isChecked()== false){
                        //   OK - this is an existing customer and existing site
                        //The site id was taken from siteIds above
                        Cursor cursor  = db.query("Select * from site_addresses where myid = '"+ siteId + "'");
                        // Columns are read by position, so this depends on the column order of
                        // site_addresses; if several rows share the id the last one's values are
                        // kept, and with no matching row the fields keep their current values.
                        if (cursor.moveToFirst() )
                        {
                            do {
                                siteAddress1=cursor.getString(2);
                                siteAddress2=cursor.getString(3);
                                siteAddress3=cursor.getString(4);
                                siteAddress4=cursor.getString(5);
                                siteAddress5=cursor.getString(6);
                                siteRegion = cursor.getString(7);
                                sitePhone = cursor.getString(8);
                                siteContact =cursor.getString(9);
                                siteNotes = cursor.getString(11);
                                // The stored site name replaces the text taken from the spinner.
                                siteName= cursor.getString(12);

                            }
                            while (cursor.moveToNext());
                        }

                    }
                }
                Intent intent;

                JobRecord j = new JobRecord("",jobNo,companyId,newCompanyname,siteAddress1,siteAddress2,siteAddress3,siteAddress4,siteAddress5,
                        sitePhone,siteContact,extraDetail1,extraDetail2,extraDetail3,extraDetail4,extraDetail5,extraDetail6,extraDetail7,
                        extraDetail8,extraDetail9,extraDetail10,extraDetail11,extraDetail12,dateNTime,siteName,siteRegion,workType,siteNotes,
                        exportedFlag,statusCode,"",selectedCustomerId,siteId);

            // The job is saved before the new customer row is inserted; for a new customer its
            // customer and site ids stay "N".
            jobSaver.saveJob(j);



                // The next customer id is the cid of the row with the highest id plus one, for
                // example 41 gives 42; it is only used when the new-customer switch is on, and
                // single quotes in the name are doubled to keep it inside the SQL literal.
                Integer intCustomerId = db.queryInt("select  cid  from customers order by id desc limit 1") + 1;
                String newCustomerId = intCustomerId.toString();

//Add the new customer if they added a new customer
                if (newCustomerSwitch.isChecked()== true){db.execSqlStatement("insert into customers (cid,companyname) values ('" + newCustomerId + "','" + newCompanyname.replace("'", "''") +"')");}

                //Lets launch the homepage based on the jobNo
                intent=new Intent(context, jobHomePage.class);
                // jobHomePage gets the job number under the "jobno" key; finishing removes this
                // screen, so going back does not return to the form.
                intent.putExtra("jobno",jobNo);
                startActivity(intent);
                finish();

            }});


 // Choosing a real customer loads that customer's sites and marks the spinner valid; the
 // placeholder or position 0 marks it for attention.
 customerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
     @Override
     public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

         // Logs the spinner id, the selected text and the selected row id for debugging.
         Log.i("dev note", "SITE 1 =" +customerSpinner.getId() );
         Log.i("dev note", "SITE 2 =" +customerSpinner.getSelectedItem() );
         Log.i("dev note", "SITE 3 =" +customerSpinner.getSelectedItemId() );



         if((customerSpinner.getSelectedItem().toString()).equals("-- Please Select --") ){
             customerSpinner.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
         }else {
             int customerPosition = customerSpinner.getSelectedItemPosition();

             // the spinner position is mapped to the customer id through customerIds
             if (customerPosition > 0 ) {
                 String customerId = customerIds.get(customerPosition);

                 loadSitesForCustomer(customerId);
                 customerSpinner.setBackgroundColor(getResources().getColor(R.color.colorAccent));
             }else{
                 customerSpinner.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));


             }
         }
     }

     @Override
     public void onNothingSelected(AdapterView<?> parent) {

     }
 });

        // Looks up the chosen site's id in siteIds at the same position and colours the site
        // spinner.
        siteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int sitePosition = siteSpinner.getSelectedItemPosition();
                String selectedSiteId = siteIds.get(sitePosition);
                String siteName =siteSpinner.getSelectedItem().toString();
                // Want to get selected customerId
                int intPos = customerSpinner.getSelectedItemPosition();

                if(!siteIds.equals("-- Please Select --") && !templateSpinner.equals("")){
                    siteSpinner.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                }else {
                    Toast.makeText(context, "Please Select a Customer First", Toast.LENGTH_SHORT).show();
                    siteSpinner.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {


            }
        });
templateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
if(templateSpinner.equals("-- Please Select --") || templateSpinner.equals("") ){
            templateSpinner.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        }else {
    templateSpinner.setBackgroundColor(getResources().getColor(R.color.colorAccent));
}
    }

    @Override
public void onNothingSelected(AdapterView<?> parent) {

        }
        });



            }





/**
 * Fills the action bar from menu_main; returning true shows the menu.
 */
@Override
//This is the menu bar at the top
public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
        }


    /**
     * Each handled item finishes this screen, after starting showAllJobs or showMainMenu where
     * chosen, and returns true; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        Intent intent;
        if (id == R.id.exit_the_app) {
            finish();
            return true;
        }
        if (id == R.id.show_jobs) {
            intent = new Intent(this, showAllJobs.class);
            startActivity(intent);
            finish();
            return true;
        }
        if (id == R.id.show_menu) {
            intent = new Intent(this, showMainMenu.class);
            startActivity(intent);
            finish();
            return true;
        }


        return super.onOptionsItemSelected(item);
        }


/**
 * Swaps between the new-customer inputs and the existing-customer panel and relabels the heading;
 * the start button reads the same switch to decide which inputs to use.
 */
public void onSwitch_newcustomer(View view) {

    if(newCustomerSwitch.isChecked()== true){
        newCustomerLayout.setVisibility(View.VISIBLE);
        existingCustomerLayout.setVisibility(View.GONE);
        customerLabel.setText("ENTER A NEW CUSTOMER:");

    }
    else {
        newCustomerLayout.setVisibility(View.GONE);
        existingCustomerLayout.setVisibility(View.VISIBLE);
        customerLabel.setText("SELECT AN EXISTING CUSTOMER:");


    }
    return;

}

    /**
     * Swaps between the new-site input and the existing-site spinner for an existing customer; the
     * start button checks this switch only when the new-customer switch is off.
     */
    public void onSwitch_newsiteExistingCustomer(View view) {
        if(newSiteSwitch.isChecked()== true){
            existingCustNewSiteLayout.setVisibility(View.VISIBLE);
            existingCustExistingSiteLayout.setVisibility(View.GONE);

        }
        else {
            existingCustNewSiteLayout.setVisibility(View.GONE);
            existingCustExistingSiteLayout.setVisibility(View.VISIBLE);


        }
    }

        /**
         * Returns to the main menu and closes this screen without creating a job.
         */
        public void onbtn_newJob_btnImDone(View view) {

            Intent intent = new Intent(this, showMainMenu.class);
            startActivity(intent);
            finish();

        }



        /**
         * Does nothing; jobs are started by the listener set on startJobButton in onCreate.
         */
        public void onbtn_newJob_btnStartJob(View view) {

        }
    }
