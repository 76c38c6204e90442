/*
 * Shared helpers for the Robolectric tests. startServer brings up the replacement server on a
 * fresh temp data directory, routes the JVM's plain HTTP through it as a proxy, mounts storage and
 * grants the storage permissions. Tests call it before building any activity, so all of this is in
 * place when the app first needs it. await pumps the main looper until a condition holds,
 * serverValue reads one cell from the server's store, and texts walks a screen's view tree.
 */
package com.branerio.www.mobilejobsheet_;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.function.BooleanSupplier;

import stubserver.ReplacementServer;

/** Starts the replacement server for a test, points the app's http at it (on a device with
 * its storage mounted and allowed), and waits on the app. */
public class AppTestSupport {
    /**
     * Each call makes a new temp directory, so every test starts the server with its own data.
     */
    public static ReplacementServer startServer() throws Exception {
        File data = Files.createTempDirectory("server").toFile();
        // Port 0 is passed and the actual port is read back from server.port() below.
        ReplacementServer server = ReplacementServer.start(0, data);
        // http.proxyHost and http.proxyPort are the JVM properties HttpURLConnection reads, so any
        // plain http request from the app reaches the local server whatever host it names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // Mounted external storage and the two storage permissions are set for the app's files, in
        // the same call that starts the server.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return server;
    }

    /** Runs the main looper until the condition holds (AsyncTasks run on real threads). */
    public static void await(String what, BooleanSupplier condition) {
        // A deadline 30 seconds ahead; each pass that finds the condition false first checks the
        // deadline, then idles the main looper so posted callbacks run.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The 20 ms sleep gives the background threads time to progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle after the condition holds, so callbacks posted by the final step have run
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One value from the replacement server's store. */
    public static String serverValue(ReplacementServer server, String sql) throws Exception {
        // Both the statement and the result set are closed on return, including after an
        // exception.
        try (Statement st = server.store().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // Reads only the first column of the first row, and returns null when the query finds
            // no rows.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Every text the screen shows, one per line. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    /**
     * Depth-first, so texts come out in view-tree order.
     */
    private static void collect(View view, StringBuilder out) {
        // A view that is GONE or INVISIBLE is skipped together with its children, since it hides
        // them too.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextViews as well, so their texts count; empty texts are
        // left out, giving no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
