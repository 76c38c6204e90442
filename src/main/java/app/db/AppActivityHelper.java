package app.db;

import android.content.ContentValues;
import android.content.Context;

/**
 * Writes job rows for the screens. It is created in the screens' field initialisers, before they
 * have a context, so it only keeps the context and opens the database when a job is written.
 */
public class AppActivityHelper {
    private final Context context;

    public AppActivityHelper(Context context) {
        this.context = context;
    }

    // A job started on the device.
    public long saveJob(JobRecord job) {
        return insertJob(job);
    }

    // Inserts one jobs row and returns its id.
    public long insertJob(JobRecord job) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < JobRecord.COLUMNS.length; i++) {
            row.put(JobRecord.COLUMNS[i], job.values[i]);
        }
        JobsheetDatabase database = new JobsheetDatabase(context);
        return database.getWritableDatabase().insert("jobs", null, row);
    }
}
