/*
 * Captures the customer's signature for the job named by the "jobno" extra. On save, it stores the
 * signature as a PNG in Base64 in jobs.custsignature and registers the job's component through the
 * helper. It then hands the job number back to the caller as "jobno8". The pad's listener enables
 * Save and Clear while strokes are present. The menu leaves for the job list or the main menu.
 */
package com.branerio.www.mobilejobsheet_;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.gcacace.signaturepad.views.SignaturePad;

import app.db.JobsheetDatabase;

import java.io.ByteArrayOutputStream;

/**
 * The customer's signature: kept in jobs.custsignature as Base64 of a PNG, with a type 6
 * component for the job.
 */
public class Job8GetSignature extends AppCompatActivity {
    JobsheetDatabase dbHelper = new JobsheetDatabase(this);
    SignaturePad signaturePad;
    Button saveButton;
    Button clearButton;
    TextView jobNoView;
    String jobNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job8_get_signature);
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        // This job number is the key for both the custsignature update and the component row.
        jobNo = getIntent().getStringExtra("jobno");
        jobNoView = findViewById(R.id.txt_job8_jobno);
        jobNoView.setText(jobNo);
        saveButton = findViewById(R.id.btnSaveSignature);
        clearButton = findViewById(R.id.btnClearSignature);
        signaturePad = findViewById(R.id.signature_pad8);
        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
                // A finished stroke enables both buttons, and a cleared pad disables them again.
                saveButton.setEnabled(true);
                clearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                saveButton.setEnabled(false);
                clearButton.setEnabled(false);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent myIntent;

        int id = item.getItemId();

        // Exit closes only this screen.
        if (id == R.id.exit_the_app) {
            finish();
            return true;
        } else if (id == R.id.show_jobs) {
            myIntent = new Intent(this, showAllJobs.class);
        } else if (id == R.id.show_menu) {
            myIntent = new Intent(this, showMainMenu.class);
        } else {
            return super.onOptionsItemSelected(item);
        }
        // If the target screen is already on the back stack, CLEAR_TOP removes every screen above
        // it. This screen is then finished as well.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
        finish();
        return true;
    }

    public void onbtnPage8_Clear(View view) {
        signaturePad.clear();
    }

    public void onbtnPage8_Save(View view) {
        // This guard stops a blank bitmap from being stored when Save is pressed on an empty pad.
        if (signaturePad.isEmpty()) {
            Toast.makeText(this, "Please ask the customer to sign first", Toast.LENGTH_SHORT).show();
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        signaturePad.getSignatureBitmap().compress(Bitmap.CompressFormat.PNG, 100, baos);
        // Base64.DEFAULT inserts line breaks into long output, so the stored text spans several
        // lines.
        String signatureBase64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        // The Base64 text goes in as a bound argument, so it needs no quoting. Every jobs row with
        // this eid receives it.
        dbHelper.getWritableDatabase().execSQL("update jobs set custsignature = ? where eid = ?",
                new Object[]{signatureBase64, jobNo});
        dbHelper.updateJobComponent("add", "6", "0", jobNo, "N", "SIGNATURE");
        Toast.makeText(this, "Signature saved", Toast.LENGTH_SHORT).show();

        Intent returnIntent = new Intent(this, jobHomePage.class);

        returnIntent.putExtra("jobno8", jobNo);
        // setResult has to come before finish, or the caller never receives the job number.
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
