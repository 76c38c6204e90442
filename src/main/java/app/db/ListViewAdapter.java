/*
 * Adapts a list of maps to list_row views for a ListView. getView fills column1 to column4 from
 * the keys First to Fourth, matched by their position in two parallel arrays. Each item's id is
 * simply its list position.
 */
package app.db;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.branerio.www.mobilejobsheet_.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows rows of four values (keys First, Second, Third, Fourth) in the columns of list_row.
 */
public class ListViewAdapter extends BaseAdapter {
    private static final String[] KEYS = {"First", "Second", "Third", "Fourth"};
    /**
     * The entry at index i is the view that shows the value of KEYS[i].
     */
    private static final int[] COLUMNS = {R.id.column1, R.id.column2, R.id.column3, R.id.column4};
    private final Activity activity;
    /**
     * The adapter keeps the caller's own list, so any change the caller makes to it shows up here.
     */
    private final ArrayList<HashMap> rows;

    public ListViewAdapter(Activity activity, ArrayList<HashMap> rows) {
        this.activity = activity;
        this.rows = rows;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A view is inflated only when there is none to recycle. Passing false lets the
            // ListView attach the view itself.
            convertView = activity.getLayoutInflater().inflate(R.layout.list_row, parent, false);
        }
        for (int i = 0; i < KEYS.length; i++) {
            ((TextView) convertView.findViewById(COLUMNS[i])).setText(String.valueOf(rows.get(position).get(KEYS[i])));
        }
        return convertView;
    }
}
