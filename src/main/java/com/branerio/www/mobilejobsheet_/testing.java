/*
 * Shows every row of the timesheets table in a ListView through ListViewAdapter and logs details
 * of tapped rows. onCreate must create the rows list before loadTimesheets fills it, and the
 * adapter is given that same list. Each row becomes a map of four string columns keyed First to
 * Fourth.
 */
package com.branerio.www.mobilejobsheet_;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.db.JobsheetDatabase;
import app.db.ListViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class testing extends AppCompatActivity {
    /**
     * Row maps in query order; the list is created in onCreate, so loadTimesheets must not run
     * before that.
     */
    private ArrayList<HashMap> rows;

    private void loadTimesheets(){
        JobsheetDatabase database = new JobsheetDatabase(this);
        Cursor cursor = database.query("Select * from timesheets ");
        //loop through and fill rows with data
        if (cursor.moveToFirst()) {
            // Columns 0, 2, 3 and 4 are copied by position and column 1 is skipped, so the mapping
            // depends on the timesheets column order; an empty table fails moveToFirst and leaves
            // rows empty.
            do {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("First", cursor.getString(0));
                map.put("Second", cursor.getString(2));
                map.put("Third", cursor.getString(3));
                map.put("Fourth", cursor.getString(4));
                rows.add(map);
            }
            while (cursor.moveToNext());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_testing);
        //Get reference to the ListView
        ListView lstView = findViewById(R.id.listview);
        rows = new ArrayList<HashMap>();
        //call DB to load data
        loadTimesheets();
        //Set the custom array adapter
        lstView.setAdapter(new ListViewAdapter(this, rows));
        //Set onItemClickLister
        lstView.setOnItemClickListener(new RowClickListener());
    }




    /**
     * Logs the tapped row's Fourth value with its position, then the adapter's row id; nothing
     * else reacts to the tap.
     */
    private class RowClickListener implements ListView.OnItemClickListener
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            //Get the string for fourth column
            Log.i("id number", "You clicked Item: " + ((HashMap) parent.getItemAtPosition(position)).get("Fourth") + " at position:" + position);
            //Get Id of the row clicked
            Log.i("HelloListView", "You clicked Item: " + id + " at position:" + position);
        }
    }
}
