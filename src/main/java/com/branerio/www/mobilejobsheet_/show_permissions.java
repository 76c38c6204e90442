/*
 * Gates the app on the external-storage write permission. The screen opens on a prompt with an
 * allow button and a close button; allowing calls the system permission request with request code
 * 1 and relabels the close button CONTINUE. The result callback switches to the permanently-denied
 * instructions when the user refuses and no rationale is due any more. The close button's label
 * acts as the state: CONTINUE moves on to MainActivity once AppUtils reports storage access, while
 * any other label ends the app's process.
 */
package com.branerio.www.mobilejobsheet_;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class show_permissions extends AppCompatActivity {


    TextView infoView;
    TextView info2View;
    TextView info3View;

    Button allowButton,closeButton;

    /*========================================= PERMISSION REQUEST===================*/

    private boolean requestStoragePermission() {

        // Only WRITE_EXTERNAL_STORAGE is checked, so the list holds zero or one entry; when the
        // permission is already granted no request is made and the screen is left as it is.
        int storagePermissionsState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List permissionsNeeded = new ArrayList();

        if (storagePermissionsState != PackageManager.PERMISSION_GRANTED)
            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (!permissionsNeeded.isEmpty()) {
            // Always asks: before the first ever request no rationale is due either, so a permanent
            // denial is only told from this request's result (request code 1, handled below).
            String[] permissionsArray = new String[permissionsNeeded.size()];
            permissionsArray = (String[]) permissionsNeeded.toArray(permissionsArray);
            ActivityCompat.requestPermissions(this, permissionsArray, 1);
            closeButton.setText("CONTINUE");
        }

        // Returns true in every case, whether or not a request was made.
        return true;
    }


    /**
     * Header-only layout: every detail text and both buttons are hidden.
     */
    public void showBaseState()
    {
        infoView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        infoView.setTextColor(ContextCompat.getColor(this, R.color.white));
        infoView.setText("PERMISSIONS NEEDED");
        info2View.setVisibility(View.GONE);
        info3View.setVisibility(View.GONE);
        allowButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
    }


    /**
     * The allow button is hidden because the user must now turn the permission on in Settings; the
     * close button, already labelled CONTINUE by the earlier request, stays so the user can come
     * back and move on.
     */
    public void showPermanentlyDeniedState()
    {
        allowButton.setVisibility(View.GONE);
        info2View.setText("Mobile Jobsheets needs to use your SD-Card for various functions e.g. during job synchronisation and signature capture. The system will not function effectively without this; \n\nYOU HAVE PERMANENTLY DENIED THIS PERMISION!:");
        info3View.setText("To allow, please do the following: Go to: Settings -> privacy and safety -> app permissions -> storage -> find Mobile Jobsheet entry -> and turn on\n\nThen click CONTINUE");
        info3View.setVisibility(View.VISIBLE);
    }



    /**
     * Restores the prompt from any state: it shows the explanation and both buttons and hides the
     * Settings instructions.
     */
    public void showAllowPrompt()
    {
        infoView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        infoView.setTextColor(ContextCompat.getColor(this, R.color.white));
        infoView.setText("PERMISSIONS NEEDED");
        info2View.setVisibility(View.VISIBLE);
       info3View.setVisibility(View.GONE);
        info2View.setText("Mobile Jobsheets needs to use your SD-Card and Location for various functions e.g. during job synchronisation and signature capture. The system will not function effectively without this; \n\n: PLEASE ALLOW");
        allowButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_permissions);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        infoView = findViewById(R.id.info);
        info2View = findViewById(R.id.info2);
        info3View = findViewById(R.id.info3);
        allowButton = findViewById(R.id.btnAllowPermissions);
        closeButton = findViewById(R.id.btnCloseProgram);

        // showAllowPrompt then overrides most of the base state, so the screen always opens on the
        // allow prompt with both buttons visible.
        showBaseState();

        showAllowPrompt();

        allowButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                requestStoragePermission();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The label set in requestStoragePermission decides the branch, and the text is
                // trimmed before the exact compare. If CONTINUE is pressed while storage access is
                // still missing, nothing happens.
                if(closeButton.getText().toString().trim().equals("CONTINUE"))
                {
                    boolean hasPermission  = AppUtils.hasStoragePermission(show_permissions.this);
                    if(hasPermission)
                    {
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                        finish();
                    }

                }
                else {
                    //close activity
                    moveTaskToBack(true);
                    // Ends the app outright: the task has gone to the background, then the process
                    // is killed and the VM exits with status 1.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Refused with no rationale due after the request: the user has permanently denied it.
        if (requestCode == 1 && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_DENIED)
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            showPermanentlyDeniedState();

        // Code 112 results leave this screen either way: a grant as the first result opens
        // MainActivity, while anything else, including an empty result array, reopens this screen
        // fresh.
        if (requestCode == 112) {
            Intent intent;
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }
            else {
                intent = new Intent(getApplicationContext(), show_permissions.class);
                startActivity(intent);
            }
            finish();
        }
    }
}
