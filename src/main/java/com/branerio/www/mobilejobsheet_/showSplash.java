/*
 * Splash screen with two actions: recheck the account's expiry against a server, or delete the
 * local database; both then open the main menu. The expiry check reads company id, user id and
 * host from the newest company row, fetches a JSON reply on a background task and writes '0' or
 * '1' into that row's expiry column.
 */
package com.branerio.www.mobilejobsheet_;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.db.JobsheetDatabase;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class showSplash extends AppCompatActivity {

    private Context context;

    Button loginButton;
    Button continueButton;
    String expiryStatus;
    String hostUrl="";
    JobsheetDatabase db = new JobsheetDatabase(this);

    /**
     * Opens an HTTP connection to urlStr and returns the whole response body; any exception is
     * logged and an empty string is returned.
     */
    public static String fetchUrlContent(String urlStr) {
        String response = "";
        try {
            URL url = new URL(urlStr);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            InputStream inStr = new BufferedInputStream(urlConnection.getInputStream());
            response = readStreamToString(inStr);
        } catch (Exception e) {
            Log.d("InputStream", e.getLocalizedMessage());
        }

        return response;
    }



    /**
     * Lines are joined with their line breaks dropped, so a body of "a", newline, "b" becomes
     * "ab".
     */
    private static String readStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

        String inputStr;
        String response = "";
        while ((inputStr = bufferedReader.readLine()) != null)
            response += inputStr;
        inputStream.close();

        return response;
    }

/**
 * doInBackground fetches off the UI thread; onPostExecute parses the reply as a JSON array and
 * reads "response" from its first object.
 */
private class ExpiryCheckTask extends AsyncTask<String, Void, String> {
    @Override protected void onPreExecute() {
    }
    @Override protected String doInBackground(String... uri) {
        return fetchUrlContent(uri[0]);
    }

    @Override protected void onPostExecute(String result) {
        try {

            JSONArray jObjA = new JSONArray(result);
            JSONObject jObjO = jObjA.getJSONObject(0);
            String sResponse = jObjO.getString("response");

            // Only the exact text FAIL sets expiry to '0' and any other value sets '1'; an empty
            // or non-JSON reply throws JSONException and leaves the row unchanged.
            if(sResponse.equals("FAIL")){
                db.execSqlStatement("update company set expiry = '0' where id=(select max(id) from company)");
            }else
            {   db.execSqlStatement("update company set expiry = '1' where id=(select max(id) from company)");
            }

            //update the expiry status here
            expiryStatus = db.queryString("select expiry from company where id=(select max(id) from company)");


        } catch (JSONException e) {
            e.printStackTrace();

        }

    }
}

    public void btn_recheck(View view) {



        String compId = db.queryString("Select companyid from company where id=(select max(id) from company)");
        String userid = db.queryString("Select userid from company where id=(select max(id) from company)");
        hostUrl = db.queryString("Select  host_url from company where id=(select max(id) from company)");
        // The check runs in the background while the main menu opens at once, so the expiry update
        // can land after this screen has finished.
        new ExpiryCheckTask().execute(hostUrl+"/sync_check_expiry_v1.aspx?compid="+compId+"&userid="+userid);


        Intent intent;

        intent=new Intent(context, showMainMenu.class);
        startActivity(intent);
        finish();

    }



    /**
     * Deletes the local database, confirms it by checking that its file is gone, then opens the
     * main menu.
     */
    public void btn_resetme(View view) {
        deleteDatabase("mobjobsheet_lite");
        String fullpath = getApplicationInfo().dataDir+"//databases//"+"mobjobsheet_lite";
        File file = new File(fullpath);
        Boolean fileStillExists = file.exists();
        if(!fileStillExists)
            Toast.makeText(getApplicationContext(), "Database deleted!", Toast.LENGTH_SHORT).show();

        Intent intent;

        intent=new Intent(context, showMainMenu.class);

        startActivity(intent);
        finish();


    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_splash);
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        FloatingActionButton fab = findViewById(R.id.fab);
        loginButton = findViewById(R.id.btnLogin);
        continueButton = findViewById(R.id.btnContinue);
        // Stored so the button handlers can build their intents.
        context = this;


    }
}
