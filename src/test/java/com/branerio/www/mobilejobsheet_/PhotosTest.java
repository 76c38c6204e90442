/*
 * Robolectric tests for the job photos screen and the pages that show job history or a free job in
 * a web view, each run against a stub server started fresh for the test. Each test seeds a job
 * with putJob, builds the activity and feeds it fake gallery or camera results through the shadow
 * activity. It then checks the picture files in external storage, the local database rows and the
 * stub server's tables. The static helpers putJob, image, find and labelled are also used by
 * RiskTest. Setup registers a minimal media provider and grants the camera permission before any
 * activity is built.
 */
package com.branerio.www.mobilejobsheet_;

import static com.branerio.www.mobilejobsheet_.AppTestSupport.await;
import static com.branerio.www.mobilejobsheet_.AppTestSupport.serverValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import app.db.AppActivityHelper;
import app.db.JobRecord;
import app.db.JobsheetDatabase;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
    private ReplacementServer server;
    private Context ctx;
    /**
     * A database helper on the app's context, used only to read back and adjust the rows the
     * activities write.
     */
    private JobsheetDatabase db;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startServer();
        // The device is set up after the stub server is running. The media provider and the
        // permission are in place before any test builds an activity.
        LoginTest.setUpDevice();
        ctx = org.robolectric.RuntimeEnvironment.getApplication();
        // Registers MediaScanner under the MediaStore authority, so the app's calls to the media
        // provider reach the class below.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        shadowOf((android.app.Application) ctx).grantPermissions(android.Manifest.permission.CAMERA);
        db = new JobsheetDatabase(ctx);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The host's media provider, as far as a camera intent's file Uri needs it (targetSdk 29 has it scanned). */
    public static class MediaScanner extends android.content.ContentProvider {
        @Override public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        /**
         * The remaining operations do nothing: queries and inserts return null, and deletes and
         * updates report 0 rows.
         */
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** A downloaded job (server eid and job-table id), or one started on the device (eid "N.."). */
    static void putJob(Context ctx, String eid, String tableId) {
        // An eid that starts with "N" marks a device job. Its job-table column is set to "N" and
        // the following field to "0", so tableId is never read and may be null.
        boolean fromServer = !eid.startsWith("N");
        new AppActivityHelper(ctx).insertJob(new JobRecord("Jo Walsh", eid, "7", "Northgate Housing", "12 Mill Lane", "Northgate",
                "Leeds", "West Yorkshire", "LS1 4AB", "0113 496 0001", "", "", "", "", "", "", "", "", "", "",
                "Boiler losing pressure", "", "Open", "2025-06-02 09:00", "Northgate House", "Jo Walsh", "Standard Jobsheet", "",
                fromServer ? tableId : "N", fromServer ? "9001" : "0", "", "", ""));
        // Only server jobs get component rows: type 9 with the eid as tableid and type 10 with the
        // job-table id, both with exported 'N'.
        if (fromServer) {
            JobsheetDatabase db = new JobsheetDatabase(ctx);
            db.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('9','" + eid + "','" + eid + "','N')");
            db.execSqlStatement("insert into jobsheet_components (type,tableid,jobid,exported) values ('10','" + tableId + "','" + eid + "','N')");
        }
    }

    /**
     * Writes an all-black JPEG that is width wide and width*3/4 high, so 800 gives 800x600 and
     * 2400 gives 2400x1800. Parent folders are created first so the file can go into a new
     * directory.
     */
    static File image(File file, int width) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, width * 3 / 4, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /**
     * Matches by view tag, not id, anywhere in the activity's window.
     */
    private static View tagged(Activity a, String tag) {
        return a.getWindow().getDecorView().findViewWithTag(tag);
    }

    /**
     * Depth-first search that tests a parent before its children and returns the first match, or
     * null. A predicate that always returns false makes it visit every view, which RiskTest uses
     * for counting.
     */
    static View find(View v, java.util.function.Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        }
        return null;
    }

    static View labelled(Activity a, String text) {
        // The whole text must match exactly, including case.
        return find(a.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    private job10_uploadPhotos photos(String eid) {
        job10_uploadPhotos a = Robolectric.buildActivity(job10_uploadPhotos.class,
                new Intent(ctx, job10_uploadPhotos.class).putExtra("jobno", eid)).setup().get();
        // Returns only once the tagged Select control exists, so callers can click it straight
        // away.
        await("the list", () -> tagged(a, "Select") != null);
        return a;
    }

    /** "Take": the camera writes its 800x600 photo to the file the intent names, with its EXIF orientation. */
    private static void takePhoto(job10_uploadPhotos a, int orientation) throws Exception {
        tagged(a, "Take").performClick();
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo is written to the path named in EXTRA_OUTPUT, because the screen reads the
        // picture from that file. The result intent sent back is therefore empty.
        ExifInterface exif = new ExifInterface(image(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 800).getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent());
    }

    private String server(String sql) {
        try {
            return serverValue(server, sql);
        } catch (Exception e) {
            // Wraps the checked exception so this can be called inside await lambdas.
            throw new RuntimeException(e);
        }
    }

    static String loaded(Activity a, int webView) {
        // Returns the URL most recently passed to the WebView with the given id.
        return shadowOf((android.webkit.WebView) a.findViewById(webView)).getLastLoadedUrl();
    }

    private int count(String sql) {
        return db.queryInt(sql);
    }

    @Test
    public void photosAreChosenTakenListedDetailedDeletedAndUploaded() throws Exception {
        putJob(ctx, "1001", "501");
        job10_uploadPhotos a = photos("1001");
        // The folder where the screen is expected to keep this job's pictures.
        File folder = new File(Environment.getExternalStorageDirectory(), "BraneRio/1001");

        tagged(a, "Select").performClick();
        Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
        // Two picks arrive in one ClipData, one 2400 wide and one 640 wide. The wide one is there
        // to check the size limit asserted below.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(image(new File(ctx.getCacheDir(), "a.jpg"), 2400)));
        clip.addItem(new ClipData.Item(Uri.fromFile(image(new File(ctx.getCacheDir(), "b.jpg"), 640))));
        Intent chosen = new Intent();
        chosen.setClipData(clip);
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, chosen);
        // List rows get view ids from 100 upward, so 101 exists once two pictures are listed and
        // 102 once three are.
        await("two pictures listed", () -> a.findViewById(101) != null);

        takePhoto(a, ExifInterface.ORIENTATION_NORMAL);
        await("three pictures listed", () -> a.findViewById(102) != null);

        // Each picture gives exactly one file, one type-8 component and one job_images row.
        assertEquals(3, folder.list().length);
        assertEquals(3, count("select count(*) from jobsheet_components where type = 8 and jobid = '1001'"));
        assertEquals(3, count("select count(*) from job_images where eid = '1001'"));
        android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
        for (File f : folder.listFiles()) {
            assertTrue(f.getName().startsWith("1001_"));
            // decodeFile fills outWidth in the shared options on each call, so every stored file
            // is measured. The 2400-wide pick must have been scaled to 1800 or less.
            android.graphics.BitmapFactory.decodeFile(f.getPath(), size);
            assertTrue(size.outWidth <= 1800);
        }

        // View 2000 opens the details dialog for a picture. The title and description are saved
        // when btnScopeSelect is clicked, and the saved row is found by its new title.
        a.findViewById(2000).performClick();
        android.app.Dialog details = ShadowDialog.getLatestDialog();
        ((TextView) details.findViewById(R.id.txt_problemTitle_edit)).setText("Boiler plate");
        ((TextView) details.findViewById(R.id.txt_problemscope_edit)).setText("Pressure gauge at 0.5 bar");
        details.findViewById(R.id.btnScopeSelect).performClick();
        assertEquals("Pressure gauge at 0.5 bar", db.queryString("select img_description from job_images where img_title = 'Boiler plate'"));

        a.findViewById(100).performClick();
        // The zoom dialog's image is loaded only after the main looper has run its pending work.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(((ImageViewTouch) ShadowDialog.getLatestDialog().findViewById(R.id.my_image)).getDrawable());

        File goneFile = folder.listFiles()[1];
        String gone = goneFile.getName();
        // Clicking view 1001 must delete the chosen file and its job_images row and drop the
        // type-8 count from 3 to 2.
        a.findViewById(1001).performClick();
        assertFalse(goneFile.exists());
        assertEquals(0, count("select count(*) from job_images where imagename = '" + gone + "'"));
        assertEquals(2, count("select count(*) from jobsheet_components where type = 8 and jobid = '1001'"));

        a.findViewById(R.id.useimage).performClick();
        // The upload is sent against job-table id 501, so the server should hold only the two
        // pictures that remain.
        await("the server holds the photos", () -> "2".equals(server("select count(*) from files where jobid = 501 and kind = 'photo'")));

        tagged(a, "OnlineImages").performClick();
        Intent online = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(showJobHistory.class.getName(), online.getComponent().getClassName());
        // The activity is built from the started intent so its loaded URL can be checked. It
        // carries source=images and an empty siteid.
        assertEquals(db.queryString("select host_url from company") + "/app_jobhistory.aspx?compid=7&userid=1&jobno=1001&siteid=&source=images",
                loaded(Robolectric.buildActivity(showJobHistory.class, online).setup().get(), R.id.jobhistory_webview));

        // With the server stopped, the second upload fails and reports this through a toast.
        server.stop();
        a.findViewById(R.id.useimage).performClick();
        await("the failed upload reported", () -> "Photos have not been uploaded".equals(ShadowToast.getTextOfLatestToast()));

        a.findViewById(R.id.pg10_done).performClick();
        // The done button returns the job number under the key "jobno7" and finishes the screen.
        assertEquals("1001", shadowOf(a).getResultIntent().getStringExtra("jobno7"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void photosOfADeviceJobGoToTheNewJobUploadAndHaveNoOnlineImages() throws Exception {
        putJob(ctx, "N2", null);
        job10_uploadPhotos a = photos("N2");
        // A ROTATE_90 tag on an 800x600 capture must produce a stored file of 600x800.
        takePhoto(a, ExifInterface.ORIENTATION_ROTATE_90);
        await("the picture listed", () -> a.findViewById(100) != null);
        android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
        android.graphics.BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), "BraneRio/N2").listFiles()[0].getPath(), size);
        assertEquals(600, size.outWidth); // upright, as the camera was held
        assertEquals(800, size.outHeight);
        a.findViewById(R.id.useimage).performClick();
        // A device job has no job-table id on the device, so the upload is matched to the server
        // job by its localeid N2.
        await("the server holds it", () -> "1".equals(server("select count(*) from files f join jobs j on j.id = f.jobid where j.localeid = 'N2'")));
        assertEquals("2|7|1|Northgate_Housing", server("select title from files"));

        tagged(a, "OnlineImages").performClick();
        // For a device job no activity is started, and a toast explains why.
        assertEquals(null, shadowOf(a).getNextStartedActivityForResult());
        assertEquals("Not available on new jobs started from App", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyAndGetAJobLoadTheServerPagesForTheJobItsSiteAndTheUser() {
        String hostUrl = db.queryString("select host_url from company");
        putJob(ctx, "1001", "501");
        showJobHistory history = Robolectric.buildActivity(showJobHistory.class, new Intent(ctx, showJobHistory.class)
                .putExtra("jobno", "1001").putExtra("isSource", "site")).setup().get();
        // The isSource extra is passed through as source, and this server job has an empty siteid.
        assertEquals(hostUrl + "/app_jobhistory.aspx?compid=7&userid=1&jobno=1001&siteid=&source=site", loaded(history, R.id.jobhistory_webview));
        labelled(history, "Close").performClick();
        assertTrue(history.isFinishing());
        // Close returns the job number under "jobno11" and finishes.
        assertEquals("1001", shadowOf(history).getResultIntent().getStringExtra("jobno11"));

        putJob(ctx, "N3", null); // made on the device at Riverside Surgery, then at a new site
        db.execSqlStatement("update jobs set appSelectedSiteID = '203' where eid = 'N3'");
        jobHomePage home = Robolectric.buildActivity(jobHomePage.class, new Intent(ctx, jobHomePage.class).putExtra("jobno", "N3")).setup().get();
        labelled(home, "Site History").performClick();
        Intent sent = shadowOf(home).getNextStartedActivityForResult().intent;
        // For a device job, Site History sends the job's appSelectedSiteID (203 here) as siteid.
        assertEquals(hostUrl + "/app_jobhistory.aspx?compid=7&userid=1&jobno=N3&siteid=203&source=site",
                loaded(Robolectric.buildActivity(showJobHistory.class, sent).setup().get(), R.id.jobhistory_webview));
        db.execSqlStatement("update jobs set appSelectedSiteID = 'N' where eid = 'N3'");
        labelled(home, "Site History").performClick();
        // An appSelectedSiteID of 'N' blocks the page: no activity starts and a toast is shown.
        assertEquals(null, shadowOf(home).getNextStartedActivityForResult());
        assertEquals("Not available on new sites started from App", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        showGetaJob free = Robolectric.buildActivity(showGetaJob.class, new Intent(ctx, showGetaJob.class).putExtra("isSource", "site")).setup().get();
        // The get-a-job page has no job number; only compid, userid and the given source are sent.
        assertEquals(hostUrl + "/app_getajob.aspx?compid=7&userid=1&source=site", loaded(free, R.id.getajob_webview));
        showGetaJob mine = Robolectric.buildActivity(showGetaJob.class, new Intent(ctx, showGetaJob.class).putExtra("isSource", "calendar")).setup().get();
        assertEquals(hostUrl + "/app_getajob.aspx?compid=7&userid=1&source=calendar", loaded(mine, R.id.getajob_webview));
    }
}
