/*
 * Shows a synchronisation screen that pulls site addresses and record counts from a server and
 * records the outcome on the device. SiteDownloadTask fetches a JSON array in the background,
 * inserts each element into site_addresses, advances the progress bar, then reads the newest
 * company row and starts CountCheckTask. CountCheckTask compares the server's customer and site
 * counts with local row counts and stores the figures in default SharedPreferences. It also
 * applies a mileage instruction to config_parameters, then recolours the download button from the
 * stored flags and hides the action layout. Both tasks read the activity's fields directly, so
 * database, baseUrl and the views must be assigned before either task runs.
 */
package com.branerio.www.mobilejobsheet_;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;

import app.db.JobsheetDatabase;


public class showSynchronise extends AppCompatActivity implements View.OnClickListener {

    LinearLayout actionLayout,actionsPanel;
    TextView statusText3;
    /**
     * data and count are overwritten by each task with values from the first element of the
     * server's array.
     */
    String baseUrl,data, count,resultText, showMileage,lastResult;
    /**
     * CountCheckTask's completion always sets finishedFlag to 1 and allowRetry to 0.
     */
    Integer finishedFlag, allowRetry;
    Button actionButton, skipButton, downloadButton2;
    String clientId="0",userId="0",currentUrl="";
    JobsheetDatabase database;
    Integer pendingCount,syncCounter;
    ProgressBar progressBar;


        /**
         * Second step of the chain, started only from SiteDownloadTask's finally block, so it runs
         * whether or not the site download succeeded.
         */
        private class CountCheckTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... urls) {
            // Only the first URL passed to execute is fetched; the response text goes to
            // onPostExecute on the UI thread.
            return showSynchronise.downloadText(urls[0]);
        }

        @Override
        protected void onPostExecute(String serverResponse) {
            SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor myPreferencesEditor = myPreferences.edit();

            String result = "";
            try {

                JSONArray msg = new JSONArray(serverResponse);
                // An empty array throws JSONException here, which skips the whole loop and sets
                // result to FAILED; the finally block still updates the UI.
                data = msg.getJSONObject(0).getString("type");
                count = msg.getJSONObject(0).getString("count");


                int allCount = msg.length();
                for (int i = 0; i < allCount; i++) {
                    String dataOne = msg.getJSONObject(i).getString("type");
                    String countOne = msg.getJSONObject(i).getString("count");
                    dataOne = dataOne.trim();
                    countOne = countOne.trim();

                    if (dataOne.equals("customers")) {

                        // The server's figure is compared with the number of rows already held
                        // locally in the matching table.
                        int myCount = database.queryInt("Select count(*) from customers");
                        myPreferencesEditor.putString("up_"+dataOne, countOne); //pc qty
                        myPreferencesEditor.commit();
                        myPreferencesEditor.putString("down_"+dataOne, String.valueOf(myCount)); //handheld qty
                        myPreferencesEditor.commit();
                        // A count that is not a whole number throws NumberFormatException, which
                        // this catch does not handle; the finally block still runs before it
                        // propagates.
                        Integer xx =Integer.parseInt(countOne);
                        // For example, a server count of 120 against 115 local rows stores
                        // diff_customers as 5 and diff1_exists as yes; equal counts store 0 and
                        // no.
                        Integer yy =xx-myCount;

                        myPreferencesEditor.putString("diff_"+dataOne, String.valueOf(yy));
                        myPreferencesEditor.commit();

                        if (yy==0) {       // no more records exist
                            myPreferencesEditor.putString("diff1_exists", "no");
                            myPreferencesEditor.commit();
                        }else {
                            myPreferencesEditor.putString("diff1_exists", "yes");
                            myPreferencesEditor.commit();
                        }
                        database.logHistory(("CHECKED QTY OF CUSTOMERS diff= "+yy), "CHECK 5");
                    }else if(dataOne.equals("sites")) {

                        // Sites are counted from site_addresses even though the server calls them
                        // sites, so the stored keys end in _sites.
                        int myCount = database.queryInt("Select count(*) from site_addresses");
                        myPreferencesEditor.putString("up_"+dataOne, countOne); //pc qty
                        myPreferencesEditor.commit();
                        myPreferencesEditor.putString("down_"+dataOne, String.valueOf(myCount)); //handheld qty
                        myPreferencesEditor.commit();
                        Integer xx =Integer.parseInt(countOne);
                        Integer yy =xx-myCount;

                        myPreferencesEditor.putString("diff_"+dataOne, String.valueOf(yy));
                        myPreferencesEditor.commit();

                        if (yy==0) {       // no more records exist
                            myPreferencesEditor.putString("diff2_exists", "no");
                            myPreferencesEditor.commit();
                        }else {
                            myPreferencesEditor.putString("diff2_exists", "yes");
                            myPreferencesEditor.commit();
                        }
                        database.logHistory(("CHECKED QTY OF SITES diff= "+yy), "CHECK 5");

                    }else if(dataOne.equals("nNumber")){
                        // nothing to do for this entry
                    }else if(dataOne.equals("instructions")){//update config_parameters showmileage flag
                        // T1 sets showmileage to 'T' and T0 sets it to 'N', only on the row with
                        // the highest id; any other value leaves the table unchanged.
                        if(countOne.equals("T1")){
                            database.execSql_Data(" update config_parameters set showmileage = 'T' where id = (select max(id) from config_parameters)");
                            showMileage=database.queryString("Select showmileage from config_parameters where id =(select max(id) from config_parameters)");

                        }else if(countOne.equals("T0")){
                            database.execSql_Data(" update config_parameters set showmileage = 'N' where id = (select max(id) from config_parameters)");
                            showMileage=database.queryString("Select showmileage from config_parameters where id =(select max(id) from config_parameters)");
                        }
                    }

                }

                // result reports how many elements were read, not how many matched a known type.
                result =" Success "+allCount;
            } catch (JSONException e) {
                result =" FAILED ";
                e.printStackTrace();
            } finally {
                // Each finished task adds one step, so the bar's maximum must allow for both tasks
                // in the chain.
                progressBar.setProgress((progressBar.getProgress() + 1));
                Log.i("dev note", "DOWNLOADED CUST & SITE COUNT ="+result);
                showSynchronise.this.logHistory(("DOWNLOADED CUST & SITE COUNT ="+result), "DOWNLOAD CHECK_3");

                String imgUrl="";

                statusText3.setText("Download the lastest Customers and Sites");
                // Preferences persist across runs, so if the server sent no customers or sites
                // entry, figures from an earlier check are shown; the defaults apply only when the
                // keys were never written.
                String myCustomers3 =myPreferences.getString("diff_customers","0");
                String mySites3 =myPreferences.getString("diff_sites","0");
                String myCustomers4 =myPreferences.getString("diff1_exists","");
                String mySites4 =myPreferences.getString("diff2_exists","");

                // The label is the same in both branches; only the colours differ, orange with
                // black text when either count differs and green with white text when both match.
                if (myCustomers4.equals("yes") || mySites4.equals("yes")){
                    imgUrl ="Download.... Customers("+myCustomers3+"), Sites("+mySites3+")";
                    downloadButton2.setTextColor(Color.BLACK);
                    downloadButton2.setText(imgUrl);
                    downloadButton2.setBackgroundResource(R.drawable.rounded_button_orange);
                }else{
                    imgUrl ="Download.... Customers("+myCustomers3+"), Sites("+mySites3+")";
                    downloadButton2.setTextColor(Color.WHITE);
                    downloadButton2.setText(imgUrl);
                    downloadButton2.setBackgroundResource(R.drawable.rounded_button_green);
                }


                finishedFlag = 1;
                allowRetry =0;
                actionLayout.setVisibility(View.GONE);
                x().v();
            }

        }
    }

    /**
     * First step of the chain; the URL passed to execute must return a JSON array of site objects
     * with the fields read below.
     */
    private class SiteDownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... urls) {
            return showSynchronise.downloadText(urls[0]);
        }

        @Override
        protected void onPostExecute(String serverResponse) {

            String result = "";

            try {
                JSONArray msg = new JSONArray(serverResponse);
                // sqlcount is read from the first element only; an empty array throws
                // JSONException before any insert.
                count = msg.getJSONObject(0).getString("sqlcount");
                String cid, sitename, add1, add2, add3, add4, postcode, contactName, phone, mobile, myId, email;

                int allCount = msg.length();
                for (int i = 0; i < allCount; i++) {
                    // quotes are doubled so the values stay inside their SQL string literals
                    cid = msg.getJSONObject(i).getString("cid").replace("'", "''");
                    // Site and contact names have quotes removed entirely, unlike the other
                    // fields, whose quotes are doubled.
                    sitename = msg.getJSONObject(i).getString("sitename").replace("'", "");
                    add1 = msg.getJSONObject(i).getString("add1").replace("'", "''");
                    add2 = msg.getJSONObject(i).getString("add2").replace("'", "''");
                    add3 = msg.getJSONObject(i).getString("add3").replace("'", "''");
                    add4 = msg.getJSONObject(i).getString("add4").replace("'", "''");
                    postcode = msg.getJSONObject(i).getString("postcode").replace("'", "''");
                    contactName = msg.getJSONObject(i).getString("contactname").replace("'", "");
                    phone = msg.getJSONObject(i).getString("phone").replace("'", "''");
                    mobile = msg.getJSONObject(i).getString("mobile").replace("'", "''");
                    myId = msg.getJSONObject(i).getString("id").replace("'", "''");
                    email = msg.getJSONObject(i).getString("email").replace("'", "''");

                    // an unnamed site takes its first address line, or else its postcode, as name
                    if (sitename.equals("No Name")){
                        if (!add1.equals("")){
                            // For example, a site named No Name with add1 "Unit 4" becomes
                            // sitename "Unit 4" with an empty add1, so the line is not stored
                            // twice; postcode stays in its own column when used as the name.
                            sitename = add1; add1 = "";
                        }else if (!postcode.equals("")){
                            sitename = postcode;
                        }
                    }
                    // Each element is inserted as it is read, so if parsing fails partway, rows
                    // inserted before the failure remain.
                    database.execSql_Data("insert into site_addresses (cid,add1,add2,add3,add4,postcode,contactname,phone,mobile,myid,siteemail,sitename)" +
                            " values ('"+cid+"','"+add1+"','"+add2+"','"+add3+"','"+add4+"','"+postcode+"','"+contactName+"','"+phone+"','"+mobile+"','" +
                            ""+myId+"','"+email+"','"+sitename+"')");

                }
                // Success carries the number of array elements processed, which equals the number
                // of inserts attempted.
                result = " Success " + allCount;
            } catch (JSONException e) {
                result = " FAILED ";
                e.printStackTrace();
            } finally {

                progressBar.setProgress((progressBar.getProgress() + 1));
                Log.i("dev note", "DOWNLOADED SITE ADDRESSES ="+result);
                showSynchronise.this.logHistory(("DOWNLOADED  SITE ADDRESSES ="+result), "DOWNLOAD CHECK_2");

                String compId,userId2;

                // Company and user ids come from the company row with the highest id and become
                // query parameters of the count request.
                compId=database.queryString("Select companyid from company where id=(select max(id) from company)");
                userId2=database.queryString("Select userid from company where id=(select max(id) from company)");
                // Started inside finally so the count check follows every site download, including
                // a failed one.
                new CountCheckTask().execute(baseUrl+"/sync_download_MiscCount.aspx?compid="+compId+"&userid="+userId2);
            }

        }
    }

}
