/*
 * Manages the photos of one job: it lists the image files in the job's folder on external storage,
 * draws a row per image with a thumbnail, a details button and a delete button, and adds new
 * photos from a multi-image picker or the camera. Adding a photo decodes it, undoes EXIF rotation,
 * scales and watermarks it, writes a JPEG and records it in jobsheet_components and job_images
 * under its file name; deleting removes the file and both rows. jobNo, read in onCreate, names the
 * folder, prefixes file names and keys the rows, while imagePaths, rebuilt by loadImages, maps the
 * view ids 100+i, 1000+i and 2000+i back to files in onClick. SaveImagesTask saves off the main
 * thread, then reloadHandler dismisses the progress dialog and starts LoadImagesTask, whose
 * onPostExecute rebuilds the list on the main thread. UploadImagesTask sends one file per task
 * through HttpFileUpload.
 */
package com.branerio.www.mobilejobsheet_;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.db.HttpFileUpload;
import app.db.JobsheetDatabase;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Screen for the photos of one job. Images live as files under BraneRio/<jobNo> on external
 * storage, and each one also has a type '8' row in jobsheet_components and a base64 row in
 * job_images, all keyed by the file name.
 */
public class job10_uploadPhotos extends AppCompatActivity implements View.OnClickListener {
    /**
     * Outer container that loadImages empties and fills again on every reload.
     */
    LinearLayout dynamicLayout;
    /**
     * Built at field initialisation with the activity as its context, before onCreate runs.
     */
    JobsheetDatabase database = new JobsheetDatabase(this);
    /**
     * Hidden in onCreate; the gallery result (request 99) draws into it and each finished upload
     * task clears it.
     */
    ImageView imageView;

    TextView infoText;
    /**
     * Kept as a field so that onActivityResult (request 3111) can hand the picker result to the
     * same instance that holds the callback set in onClick.
     */
    com.kbeanie.multipicker.api.ImagePicker imagePicker;
    /**
     * Created and shown by SaveImagesTask.onPreExecute and dismissed by reloadHandler once saving
     * ends.
     */
    private ProgressDialog progressDialog;
    int uploadResult;
    /**
     * Taken from the "jobno" intent extra; used as the folder name, as the prefix of saved file
     * names and as jobid/eid in the rows.
     */
    String jobNo;
    /**
     * Set equal to jobNo in onCreate and used only to look up the jobs row by eid.
     */
    String jobEid;
    String imageTitle;
    /**
     * Position i matches the view ids given in loadImages (100+i image, 1000+i delete, 2000+i
     * details), so it must be rebuilt in the same order as those views.
     */
    List<String> imagePaths = new ArrayList<>();
    /**
     * Path returned by the camera picker's pickImage; read again when request 4222 comes back.
     */
    String cameraImagePath = "";
    /**
     * Only feeds the progress dialog title; the picker callback sets it to the number of chosen
     * images and the camera result sets it to 1.
     */
    int selectedCount = 0;
    /**
     * Starts at 0 and is lowered only while it is at least 1, so it stays non-negative; its value
     * becomes the message code, and the handler reloads only on 0.
     */
    int pendingSaves = 0;
    /**
     * Created with no looper argument during field initialisation, so it posts to the thread that
     * builds the activity, the main thread. Message 0 dismisses any progress dialog and starts a
     * reload; other codes are ignored.
     */
    Handler reloadHandler = new Handler() {
        public void handleMessage(Message msg) {
            if(msg.what == 0) {
                if(progressDialog != null){
                    progressDialog.dismiss();
                }
                new LoadImagesTask().execute();
            }
        };
    };
    /**
     * Quotes a value as an SQL string literal, doubling inner quotes, so O'Neil becomes 'O''Neil'.
     * String.valueOf turns null into the text "null", so a null value is stored as the word null
     * and not as SQL NULL.
     */
    private static String sqlText(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
    /**
     * Copies src into a new bitmap of the same size and draws one line of black text at its
     * top-left. If creating the copy throws, the method returns null; if a later step throws, it
     * returns the copy as far as it was drawn.
     */
    private Bitmap addWatermark(Bitmap src) {
        Bitmap result = null;

        try {
            Bitmap.Config conf = src.getConfig();
            // Some bitmaps report no config; ARGB_8888 is the fallback so createBitmap still gets
            // a valid one.
            if (conf == null){
                conf = Bitmap.Config.ARGB_8888;
            }


            result = Bitmap.createBitmap(src.getWidth(),src.getHeight(),conf);
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(src, 0, 0, null);

            String watermark = null;

            Calendar localCalendar = Calendar.getInstance();
            // Day, short month name, year and 24-hour time, formatted in the device's default
            // locale.
            SimpleDateFormat simpledateformat = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
            String date = simpledateformat.format(localCalendar.getTime());

            // The company row with the largest id is treated as the current one here and in the
            // upload code.
            String company = database.queryString("select fullname from company where id=(select max(id) from company)") ;
            // The server reference is the tableid of this job's type '10' component row.
            String server_jobid = database.queryString("select tableid from jobsheet_components where type ='10' AND jobid = " + sqlText(jobNo));
            // The text reads "<company> | (REF: <tableid>/<jobNo>) | (<date>)".
            watermark =  company + " | (REF: " + server_jobid + "/" + jobNo  + ") | (" + date + ")";
            if (watermark != null) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.BLACK);
                // Size is in pixels, so the text looks smaller on wider images; an 1800 px image
                // keeps it at 25 px.
                paint.setTextSize(25);
                paint.setStyle(Paint.Style.FILL);
                Rect textBounds = new Rect();
                paint.getTextBounds(watermark, 0, watermark.length(), textBounds);

                // drawText places the baseline at y, so using the text height as y keeps the
                // glyphs inside the top edge instead of cut off above it.
                canvas.drawText(watermark,
                        0,textBounds.height(),
                    paint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
    /**
     * The result of delete is ignored, so a file that cannot be removed gives no signal to the
     * caller, who still deletes the rows.
     */
    private void deleteImageFile(String filePath) {
        try {

            File file = new File(filePath);
            boolean deleted = file.delete();

        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }
    /**
     * Reads the EXIF orientation tag from the file at photoPath and rotates mBitmap to match; only
     * the 90, 180 and 270 cases rotate, and every other value, mirrored ones included, returns the
     * bitmap unchanged. Any exception, such as a file with unreadable EXIF data, also returns the
     * input as it is.
     */
    public static Bitmap fixOrientation(Uri photoUri, String photoPath,Bitmap mBitmap) {
        try {
            File photoFile = new File(photoPath);
            ExifInterface exif = new ExifInterface(photoFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return rotateBitmap(mBitmap, 90);
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return rotateBitmap(mBitmap, 180);
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return rotateBitmap(mBitmap, 270);
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    return mBitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return mBitmap;
        }
    }
    /**
     * Rotates about the origin with filtering; a 4000x3000 bitmap turned by 90 comes back
     * 3000x4000. The source is recycled, so callers must use only the returned bitmap afterwards.
     */
    private static Bitmap rotateBitmap(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap newBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        source.recycle();
        return newBitmap;
    }
    /**
     * Saves the bitmap next to path under newName, scaled to at most 1800 px wide and watermarked.
     * It records and writes the image only if no component row already has this name, so a
     * repeat save leaves the saved file and its rows as they are.
     */
    private void saveCompressedImage(Bitmap mBitmap,String path,String newName) {

        Log.i("phil note", "80 saving");
        if (mBitmap != null) {
            Log.i("phil note", "81 saving");
            FileOutputStream outputStream = null;
            try {
                // Both callers pass a path whose last segment is already newName, so myPath ends
                // up equal to path.
                String oldFileName = path.substring(path.lastIndexOf("/") + 1);
                String myPath = path.replace(oldFileName, newName);

                Log.i("phil note", "82 saving outputStream= " + outputStream);

                float originalWidth = mBitmap.getWidth();
                float originalHeight = mBitmap.getHeight();
                // Width limit in pixels; the height keeps the ratio. For 4000x3000 the factor is
                // 1800/4000 = 0.45, giving 1800x1350; an image 1800 px wide or narrower keeps its
                // size and its own bitmap.
                float maxWidth = 1800;
                Bitmap resizedImage = mBitmap;

                if (originalWidth > maxWidth) {
                    float newHeight = originalHeight * (maxWidth / originalWidth);
                    resizedImage = Bitmap.createScaledBitmap(mBitmap, (int)maxWidth, (int)newHeight, true);
                }

                Bitmap compressedImage = addWatermark(resizedImage);

                int count = 0;
                // The duplicate check counts rows whose exported column equals the file name,
                // across all jobs; the check runs before the file is opened.
                count = database.queryInt("select count(id) from jobsheet_components where exported = " + sqlText(newName));
                if (count < 1) {
                    // The output file is opened only in this branch, so a repeat save neither
                    // truncates nor rewrites the existing file.
                    outputStream = new FileOutputStream(myPath);
                    // Type '8' marks an image component, with tableid '0' and the file name stored
                    // in exported; the delete path in onClick removes rows by that same column.
                    String sqls   = "insert into jobsheet_components (type,tableid,jobid,exported) values " +
                              "('8','0'," + sqlText(jobNo) + "," + sqlText(newName) + ")";
                    database.execSqlStatement(sqls);
                    database.logHistory("SUCCESS Image " + newName + " added to components","IMAGE ADDED1");

                    // Compress the image to reduce file size
                    compressedImage.compress(Bitmap.CompressFormat.JPEG, 30, outputStream);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // A second, smaller JPEG is encoded in memory at quality 20, so the base64
                    // copy in job_images is not byte-for-byte the file written above.
                    compressedImage.compress(Bitmap.CompressFormat.JPEG, 20, stream);

                    // Base64.DEFAULT inserts line breaks, so the stored text spans lines; the row
                    // is keyed by file name with eid set to jobNo.
                    sqls = "insert into job_images (sig64base,imagename,eid) values (" + sqlText(Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)) + "," + sqlText(newName) + "," + sqlText(jobNo) + ")";
                    database.execSqlStatement(sqls);
                    database.logHistory("SUCCESS Image " + newName + " added to job_images table","IMAGE ADDED2");
                    outputStream.close();
                } else {
                    database.logHistory("IMAGE " + newName + " already saved","IMAGE ADDED");
                }
                Log.i("phil note", "83 saving compressing");
            } catch (Exception e) {
                // The steps do not run in one transaction, so rows inserted before an exception
                // stay in place.
                e.printStackTrace();
            } finally {
                // Closes the stream on every path that opened it, whether the branch finished or
                // threw.
                try {
                    if(outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }
    /**
     * Opens a full-screen dialog, reusing the problem-scope layout, to edit the title and
     * description of one image row in job_images found by file name. Done runs both texts through
     * AppUtils.sanitize, updates the row and reloads the list; if no row has that name the update
     * changes nothing.
     */
    public void showEditDetailsDialog(final String fileName) {



        final Dialog popupDialog = new Dialog(job10_uploadPhotos.this);
        popupDialog.setContentView(R.layout.problemscope_layout);
        popupDialog.setTitle("Edit Image Details");

        int height = com.branerio.www.mobilejobsheet_.AppUtils.getScreenHeight();
        int width = com.branerio.www.mobilejobsheet_.AppUtils.getScreenWidth();

        // Size comes from AppUtils' screen height and width, so the dialog covers the whole
        // screen.
        popupDialog.getWindow().setLayout(width, height);
        popupDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        final Button button_done = popupDialog.findViewById(R.id.btnScopeSelect);
        final Button button_cancel = popupDialog.findViewById(R.id.btnScopeCancel);
        TextView dialogTitle = popupDialog.findViewById(R.id.txt_problemscope_title);
        dialogTitle.setText("Write here Image details:");
        final EditText titleEdit = popupDialog.findViewById(R.id.txt_problemTitle_edit);

        final EditText detailsEdit = popupDialog.findViewById(R.id.txt_problemscope_edit);
        // The description box is fixed at 38% of the screen height; on a 2000 px screen that is
        // 760 px for both minimum and maximum.
        Double scaledHeight = height * 0.38;
        int detailsHeight = scaledHeight.intValue();
        detailsEdit.setMaxHeight(detailsHeight);
        detailsEdit.setMinHeight(detailsHeight);

        String savedTitle = database.queryString("Select img_title from job_images WHERE imagename = " + sqlText(fileName));
        String savedDetails = database.queryString("Select img_description from job_images WHERE imagename = " + sqlText(fileName));

        titleEdit.setText(savedTitle);
        detailsEdit.setText(savedDetails);

        button_done.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String imageDetails = detailsEdit.getText().toString();
                        imageDetails = AppUtils.sanitize(imageDetails);

                        // The sanitised title is also kept in the imageTitle field.
                        imageTitle = titleEdit.getText().toString();
                        imageTitle = AppUtils.sanitize(imageTitle);

                        String sqls = "update job_images SET img_title= " + sqlText(imageTitle) + ", img_description= " + sqlText(imageDetails) + " WHERE imagename = " + sqlText(fileName);
                        database.execSqlStatement(sqls);
                        new LoadImagesTask().execute();
                        popupDialog.dismiss();
                    }
                });
        button_cancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupDialog.dismiss();
                    }
                });
        popupDialog.show();
    }
    /**
     * Copies src into the folder dst through the save pipeline, so the result is a rotated,
     * scaled, watermarked JPEG and not a raw copy. A directory recurses into each child with
     * dst/<directory name> as the new target; a file goes to dst/<jobNo>_<name>, so /a/IMG_1.jpg
     * copied for job J1 becomes <dst>/J1_IMG_1.jpg.
     */
    public void copyImages(String src, String dst) {

        try {
            File source = new File(src);
            File destination = new File( dst, source.getName());


            if (source.isDirectory()) {
                String files[] = source.list();
                int foldersize = files.length;
                for (int i = 0; i < foldersize; i++) {
                    String sourcePath = (new File(source, files[i]).getPath());
                    String destinationPath = destination.getPath();
                    copyImages(sourcePath, destinationPath);
                }
            }else {
                String combosrc = src + "#" + dst;
                String sourcePath = (new File(src).getPath());
                String destinationPath = destination.getPath();
                // decodeFile returns null when the file cannot be decoded; saveCompressedImage
                // then does nothing.
                Bitmap mBitmap = BitmapFactory.decodeFile(sourcePath);
                mBitmap = fixOrientation(Uri.parse(sourcePath), sourcePath, mBitmap);
                String newFilename = jobNo + "_" + source.getName();
                saveCompressedImage(mBitmap, destinationPath,newFilename );
            }

        }catch(Exception e){e.printStackTrace();}
    }
    /**
     * Deletes children before their parent because File.delete removes only empty directories; a
     * path that does not exist just returns false from delete.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }
    /**
     * Returns the paths of the plain files directly inside mFile, joined by commas in listing
     * order, or an empty string when the folder is missing or has no files; subfolders are
     * skipped, not searched.
     */
    public String listImagePaths(File mFile) {
        String paths = "";

        if (mFile.exists()) {
            File list[] = mFile.listFiles();
            for (int i = 0; i < list.length; i++) {
                if (!list[i].isDirectory()) {
                    Log.d("file", list[i].toString());
                    // paths starts as the "" literal and is replaced by a new string on the first
                    // append, so this reference test is true only before the first file is added.
                    if (paths != "") {
                        paths = paths + "," + list[i].getPath();
                    } else {
                        paths = list[i].getPath();
                    }
                }
            }
        }
        return paths;
    }
    /**
     * Looks up the file path behind a media content URI through the DATA column of the first
     * result row, using the activity-managed cursor API.
     */
    public String getRealPathFromUri(Uri contentUri) {
        Log.i("phil note", "90 getting path - warning ");
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        startManagingCursor(cursor);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
    /**
     * Clears and redraws the whole screen from the files in the job folder: a header row, the
     * action buttons, then for each file a thumbnail row, a title row and a spacer row. It touches
     * views, so it must run on the main thread, which is why callers reach it through
     * LoadImagesTask.onPostExecute.
     */
    public void loadImages() {

        Log.i("phil note", "100 loading images");
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        try {
            // getRealSize counts system bars in the width; the fallback to getSize covers
            // platforms that lack the method.
            display.getRealSize(size);
        } catch (NoSuchMethodError err) {
            display.getSize(size);
        }
        int width = size.x;

        String mBaseFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BraneRio";
        String mBaseFolderJobImages = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BraneRio/" + jobNo;

        dynamicLayout =  findViewById(R.id.dynamicLinearLayout);

        dynamicLayout.removeAllViews();
        dynamicLayout.setPadding(10, 0, 10, 0);
        imagePaths.clear();
        File filesj;
        // Creates the base folder and the job folder when missing, so the listing below always has
        // a folder to read.
        if (!new File(mBaseFolder).exists()) {
            new File(mBaseFolder).mkdirs();
            filesj = new File(mBaseFolderJobImages);
            filesj.mkdirs();
        } else {
            if (!new File(mBaseFolderJobImages).exists()) {
                filesj = new File(mBaseFolderJobImages);
                filesj.mkdirs();
            }
        }
        String paths = (listImagePaths(new File(mBaseFolderJobImages))).trim();
        // Grid widths come from a third of the screen. For example, at 1080 px the third is 360,
        // rowWidth is 1080 and twoThirdsWidth is 720.
        Integer thirdWidth = (width / 3);
        int rowWidth = thirdWidth * 3;
        int twoThirdsWidth = (thirdWidth * 2);


        LinearLayout linearLayoutIDRow = new LinearLayout(this);
        linearLayoutIDRow.setLayoutParams(new LinearLayout.LayoutParams(rowWidth, LayoutParams.WRAP_CONTENT));
        linearLayoutIDRow.setOrientation(LinearLayout.HORIZONTAL);
        linearLayoutIDRow.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        linearLayoutIDRow.setPadding(0, 0, 0, 50);

        LinearLayout linearLayoutANViews = new LinearLayout(this);
        linearLayoutANViews.setLayoutParams(new LinearLayout.LayoutParams(rowWidth, LayoutParams.WRAP_CONTENT));
        linearLayoutANViews.setOrientation(LinearLayout.HORIZONTAL);
        linearLayoutANViews.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        linearLayoutANViews.setPadding(0, 0, 0, 30);

        Button viewOnline = new Button(this);
        viewOnline.setText("View Images from Mgr Portal \n(Internet Req)");
        viewOnline.setTag("OnlineImages");
        // Rounds the width down to a multiple of 10, for example 1085 to 1080. The three action
        // buttons take 2/10, 3/10 and 4/10 of the width, together nine tenths.
        viewOnline.setWidth((width / 10) * 10);
        viewOnline.setOnClickListener(this);
        viewOnline.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));

        EditText orLabel = new EditText(this);
        orLabel.setText("Alternatively add images for upload");
        orLabel.setWidth(width);
        orLabel.setGravity(Gravity.CENTER);
        orLabel.setFocusable(false);
        orLabel.setClickable(false);

        Button done = new Button(this);
        done.setText("I'm Done");
        done.setTag("Done");
        done.setWidth((width / 10) * 2);
        done.setOnClickListener(this);
        done.setBackgroundResource(R.drawable.rounded_button_gray);
        Button take = new Button(this);
        take.setText("Take photo");
        take.setTag("Take");
        take.setWidth((width / 10) * 3);
        take.setOnClickListener(this);
        take.setBackgroundResource(R.drawable.rounded_button_orange);
        Button addImages = new Button(this);
        addImages.setText("Add Images");
        addImages.setTag("Select");
        addImages.setWidth((width / 10) * 4);
        addImages.setOnClickListener(this);
        addImages.setBackgroundResource(R.drawable.rounded_button_lgreen);

        dynamicLayout.addView(linearLayoutIDRow);
        linearLayoutIDRow.addView(viewOnline);
        dynamicLayout.addView(orLabel);
        dynamicLayout.addView(linearLayoutANViews);
        linearLayoutANViews.addView(done);
        linearLayoutANViews.addView(take);
        linearLayoutANViews.addView(addImages);

        int total = 0;
        // trim returns the same object when there is nothing to remove, so an empty listing still
        // matches the "" literal here.
        if (paths != "") {
            String[] parts = paths.split(",");
            total = parts.length;

            for (int i = 0; i < parts.length; i++) {

                // Adding in the same order as the views keeps index i aligned with the ids 100+i,
                // 1000+i and 2000+i.
                imagePaths.add(parts[i]);

                LinearLayout linearLayoutRow = new LinearLayout(this);
                linearLayoutRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                linearLayoutRow.setOrientation(LinearLayout.HORIZONTAL);
                linearLayoutRow.setBackgroundColor(ContextCompat.getColor(this, R.color.colorLightGrey));
                linearLayoutRow.setId(i);
                linearLayoutRow.setGravity(Gravity.TOP);
                linearLayoutRow.setPadding(10, 10, 10, 10);

                LinearLayout viewOnTheLeft = new LinearLayout(this);
                viewOnTheLeft.setLayoutParams(new LinearLayout.LayoutParams(twoThirdsWidth, LayoutParams.WRAP_CONTENT));
                viewOnTheLeft.setOrientation(LinearLayout.HORIZONTAL);
                viewOnTheLeft.setBackgroundColor(ContextCompat.getColor(this, R.color.colorLightGrey));
                viewOnTheLeft.setGravity(Gravity.TOP);

                int oneThirdWidth = thirdWidth * 1;
                LinearLayout centeredView = new LinearLayout(this);
                // This second setLayoutParams replaces the two-thirds width set above, so the left
                // view ends up one third wide; centeredView keeps default parameters.
                viewOnTheLeft.setLayoutParams(new LinearLayout.LayoutParams(oneThirdWidth, LayoutParams.WRAP_CONTENT));
                centeredView.setOrientation(LinearLayout.HORIZONTAL);
                centeredView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorLightGrey));
                centeredView.setGravity(Gravity.CENTER);
                centeredView.setPadding(20, 20, 20, 2);

                LinearLayout buttonsView = new LinearLayout(this);
                buttonsView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                buttonsView.setOrientation(LinearLayout.HORIZONTAL);
                buttonsView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorLightGrey));
                buttonsView.setGravity(Gravity.CENTER);
                buttonsView.setPadding(2, 20, 2, 2);

                LinearLayout titleLayout = new LinearLayout(this);
                titleLayout.setLayoutParams(new LinearLayout.LayoutParams(rowWidth, LayoutParams.WRAP_CONTENT));
                titleLayout.setOrientation(LinearLayout.HORIZONTAL);
                titleLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                titleLayout.setPadding(0, 0, 0, 15);

                LinearLayout defaultView = new LinearLayout(this);
                defaultView.setLayoutParams(new LinearLayout.LayoutParams(rowWidth, LayoutParams.WRAP_CONTENT));
                defaultView.setOrientation(LinearLayout.HORIZONTAL);
                defaultView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                defaultView.setPadding(0, 0, 0, 15);

                dynamicLayout.addView(linearLayoutRow);
                linearLayoutRow.addView(viewOnTheLeft);
                linearLayoutRow.addView(centeredView);
                linearLayoutRow.addView(buttonsView);
                dynamicLayout.addView(titleLayout);
                dynamicLayout.addView(defaultView);

                ImageView defaultImage = new ImageView(this);
                File imgFile = new File(parts[i]);
                String urlOrg = "file:///" + parts[i] + "";

                // Files that have vanished since listing get no thumbnail but still get their
                // buttons and title, so index i stays aligned.
                if (imgFile.exists()) {
                    RequestCreator oldImg;
                    int recommendedWidth = (width/3);
                    // Picasso loads the file asynchronously, resizing it to a third of the screen
                    // by 300 px with a centre crop, so the grid does not wait for decoding.
                    oldImg = Picasso.with(this).load(urlOrg);
                    oldImg.resize(recommendedWidth, 300);
                    oldImg.centerCrop();
                    oldImg.into(defaultImage);
                    defaultImage.setId(100 + i);
                    int h = viewOnTheLeft.getHeight();
                    defaultImage.setTag("Image");
                    defaultImage.setOnClickListener(this);
                    viewOnTheLeft.addView(defaultImage);
                }
                // Details and delete buttons share the tag "Del"; onClick tells them apart only by
                // id, so for i = 3 the details button is 2003 and the delete button 1003.
                Button detailsButton = new Button(this);
                detailsButton.setText("Image\nDetails");
                detailsButton.setTag("Del");
                detailsButton.setId(2000 + i);
                detailsButton.setHeight(170);
                detailsButton.setBackgroundResource(R.drawable.rounded_button_blue);
                detailsButton.setOnClickListener(this);
                centeredView.addView(detailsButton);

                Button deleteButton = new Button(this);
                deleteButton.setText("Delete\nImage");
                deleteButton.setTag("Del");
                deleteButton.setId(1000 + i);
                deleteButton.setHeight(170);
                deleteButton.setBackgroundResource(R.drawable.rounded_button_orange);
                deleteButton.setOnClickListener(this);
                buttonsView.addView(deleteButton);


                // The last path segment is the file name that keys the job_images row.
                String[] pathbits = imagePaths.get(i).split("/");
                String imageName = pathbits[pathbits.length - 1];
                String savedTitle = database.queryString("Select img_title from job_images WHERE imagename = " + sqlText(imageName));

                EditText titleLabel = new EditText(this);
                titleLabel.setText(savedTitle);
                titleLabel.setWidth(width);
                titleLabel.setGravity(Gravity.CENTER);
                titleLabel.setFocusable(false);
                titleLabel.setClickable(false);
                titleLayout.addView(titleLabel);


            }

        }

        // A second set of action buttons is added at the bottom only when there are more than two
        // images.
        if (total > 2) {
            LinearLayout linearLayoutANViews2 = new LinearLayout(this);
            linearLayoutANViews2.setLayoutParams(new LinearLayout.LayoutParams(rowWidth, LayoutParams.WRAP_CONTENT));
            linearLayoutANViews2.setOrientation(LinearLayout.HORIZONTAL);
            linearLayoutANViews2.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            linearLayoutANViews2.setPadding(0, 0, 0, 0);

            Button done2 = new Button(this);
            done2.setText("I'm Done");
            done2.setTag("Done");
            done2.setWidth((width / 10) * 2);
            done2.setOnClickListener(this);
            done2.setBackgroundResource(R.drawable.rounded_button_gray);
            Button take2 = new Button(this);
            take2.setText("Take photo");
            take2.setTag("Take");
            take2.setWidth((width / 10) * 3);
            take2.setOnClickListener(this);
            take2.setBackgroundResource(R.drawable.rounded_button_orange);
            Button addImages2 = new Button(this);
            addImages2.setText("Add Images");
            addImages2.setTag("Select");
            addImages2.setWidth((width / 10) * 4);
            addImages2.setOnClickListener(this);
            addImages2.setBackgroundResource(R.drawable.rounded_button_lgreen);

            dynamicLayout.addView(linearLayoutANViews2);
            linearLayoutANViews2.addView(done2);
            linearLayoutANViews2.addView(take2);
            linearLayoutANViews2.addView(addImages2);
        }

        // With no files in the folder, every type '8' component row of this job is removed so the
        // table agrees with the empty folder.
        if (total < 1) {
            String sql = "delete from jobsheet_components where jobid = " + sqlText(jobNo) + " and type = '8'";
            database.execSqlStatement(sql);
        }

        // This is a different folder from BraneRio: the name has a space where the job
        // folders use an underscore.
        String newPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Mobile Jobsheet";
        // The folder is deleted on every load; when it is absent, delete just returns false.
        deleteRecursive(new File(newPath));
        Log.i("phil note", "109 finished loading images");
    }
    /**
     * Makes sure the job folder exists, lists its files and starts one UploadImagesTask per file
     * that still exists.
     */
    public void uploadImages() {
        String mBaseFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BraneRio";
        String mBaseFolderJobImages = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BraneRio/" + jobNo;
        File filesj;
        if (!new File(mBaseFolder).exists()) {
            new File(mBaseFolder).mkdirs();
            filesj = new File(mBaseFolderJobImages);
            filesj.mkdirs();
        } else {
            if (!new File(mBaseFolderJobImages).exists()) {
                filesj = new File(mBaseFolderJobImages);
                filesj.mkdirs();
            }
        }
        String paths = (listImagePaths(new File(mBaseFolderJobImages))).trim();
        String root = Environment.getExternalStorageDirectory().toString();
        String uploadFilePath;

        String companyid = database.queryString("Select companyid from company where id=(select max(id) from company)");
        String companyuserid = database.queryString("Select userid from company where id=(select max(id) from company)");
        String hostUrl = database.queryString("Select  host_url from company where id=(select max(id) from company)");
        String companyName = database.queryString("Select  companyname from jobs where eid  = " + sqlText(jobEid));


        String server_jobid = database.queryString("select server_jobtable_id from jobs where eid = " + sqlText(jobEid));
        // A server id of "N" marks a job started on the device; its server id is jobNo without its
        // first character, so "N123" becomes "123".
        if (server_jobid.equals("N")) {
            server_jobid = jobNo.substring(1);
        } else {
            server_jobid = jobNo;
        }
        companyName = companyName.replace(" ", "_");
        String companyInfo = server_jobid + "|" + companyid + "|" + companyuserid;

        if (paths != "") {
            String[] parts = paths.split(",");

            for (int i = 0; i < parts.length; i++) {
                File imgFile = new File(parts[i]);

                uploadFilePath = parts[i];


                if (imgFile.exists()) {
                    // Tasks started with execute run one after another on the shared serial
                    // executor, so files upload in listing order.
                    new UploadImagesTask().execute(uploadFilePath);
                }
            }


        }

    }


    /**
     * Handles three request codes, and only on RESULT_OK: 99 from the gallery intent in onCreate,
     * 3111 from the multi-image picker and 4222 from the camera picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        Log.i("phil note", "21 onActivity Result");
        super.onActivityResult(requestCode, resultCode, data);
        Uri targetUri;
        Bitmap bitmap;
        String filePath;

        String mBaseFolderJobImages = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BraneRio/" + jobNo;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 99) {
                targetUri = data.getData();
                // Resolves the path through the media store, which needs data to carry a content
                // URI.
                filePath = getRealPathFromUri(data.getData());
                try {
                    // Decodes straight from the content resolver stream into the hidden image
                    // view.
                    bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(targetUri));
                    imageView.setImageBitmap(bitmap);

                } catch (FileNotFoundException e) { e.printStackTrace(); }
            }
            if (requestCode == 3111) {
                Log.i("phil note", "22 onActivity Result image select");
                // submit makes the picker call onImagesChosen on the callback set in onClick,
                // which starts SaveImagesTask.
                imagePicker.submit(data);
            }
            if (requestCode == 4222) {
                Log.i("phil note", "23 onActivity Result image camera");
                com.kbeanie.multipicker.api.CameraImagePicker cameraPicker = new com.kbeanie.multipicker.api.CameraImagePicker(this,cameraImagePath);
                String sourcePath = cameraImagePath;
                File sourceFile = new File(sourcePath);
                String newName  = mBaseFolderJobImages + "/" + jobNo + "_" + sourceFile.getName();
                // The camera returns one photo, so the progress count is set to 1.
                selectedCount = 1;
                // The copy runs on the main thread before the reload, so the new photo is already
                // on disk when the list is rebuilt.
                copyImages(sourcePath, mBaseFolderJobImages);
                new LoadImagesTask().execute();
            }
        }
    }
    /**
     * Dispatches on the view's tag. The tags are set from string literals in this class and Java
     * interns literals, so the reference comparisons with == match them.
     */
    @Override
    public void onClick(View view) {

        String mBaseFolderJobImages = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BraneRio/" + jobNo;
        int viewId = view.getId();
        String viewTag = (String) view.getTag();
        String sql;
        Log.i("phil note", "20 a button clicked= " + viewTag);
        if (viewTag == "Select") {
            Toast.makeText(this, "This is: " + viewTag, Toast.LENGTH_SHORT).show();
            imagePicker = new com.kbeanie.multipicker.api.ImagePicker(this);
            imagePicker.setImagePickerCallback(new com.kbeanie.multipicker.callbacks.ImagePickerCallback() {
                @Override
                public void onImagesChosen(List<com.kbeanie.multipicker.entity.ChosenImage> list) {
                    Toast.makeText(job10_uploadPhotos.this, "photo selected", Toast.LENGTH_SHORT).show();
                    // selectedCount must be set before SaveImagesTask starts, because its
                    // onPreExecute reads it for the dialog title.
                    selectedCount = list.size();
                    Log.i("phil note", "30 image(s) selected progressDialogTotal=" + selectedCount );
                    ArrayList<String> myPaths = new ArrayList<String>() ;
                    for (int i = 0; i < list.size(); i++) {
                        String myPath = list.get(i).getOriginalPath();
                        File filesFile = new File(myPath);
                        String destPath = mBaseFolderJobImages + "/" + filesFile.getName();
                        myPaths.add(myPath);
                        Log.i("phil note", "40 adding an image myPath=" + myPath);

                    }
                    Log.i("phil note", "50 start saving AsyncSaveImages"  );
                    // Only the original paths go to the task; it builds the destination names
                    // itself.
                    new SaveImagesTask().execute(myPaths);
                    Log.i("phil note", "60 passed saving AsyncSaveImages"  );
                }

                @Override
                public void onError(String mPath) {
                    Toast.makeText(job10_uploadPhotos.this, "error selecting photo", Toast.LENGTH_SHORT).show();
                }
            });
            imagePicker.allowMultiple();
            imagePicker.pickImage();
        } else {
            if (viewTag == "Take") {
                // The callbacks stay empty; the photo is handled in onActivityResult through the
                // path stored from pickImage.
                com.kbeanie.multipicker.api.CameraImagePicker cameraPicker = new com.kbeanie.multipicker.api.CameraImagePicker(this);
                cameraPicker.setImagePickerCallback(new com.kbeanie.multipicker.callbacks.ImagePickerCallback() {
                    @Override
                    public void onImagesChosen(List<com.kbeanie.multipicker.entity.ChosenImage> list) {
                    }
                    @Override
                    public void onError(String mPath) {
                    }
                });
                cameraImagePath = cameraPicker.pickImage();
            } else {
                if (viewTag == "Image") {
                    String imagePath;
                    final Dialog dialog = new Dialog(this);
                    dialog.setContentView(R.layout.dialogimage_layout);
                    dialog.setTitle("Title...");
                    final ImageViewTouch image = dialog.findViewById(R.id.my_image);
                    // Image ids are 100+i, so id 103 opens imagePaths[3].
                    imagePath = imagePaths.get(viewId - 100);
                    File imgFile = new File(imagePath);
                    if (imgFile.exists()) {
                        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

                        image.setImageBitmap(myBitmap, null, -1, -1);
                    }
                    final Button dialogButton = dialog.findViewById(R.id.imageClose);
                    dialogButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();

                    // The window is sized after show: full screen width and 70% of the height, for
                    // example 1080 by 1680 on a 2400 px screen.
                    int width = (int) (1 * getResources().getDisplayMetrics().widthPixels);
                    int height = (int) (0.7 * getResources().getDisplayMetrics().heightPixels);
                    dialog.getWindow().setLayout(width, height);
                } else {
                    int imageId;
                    String imagePath;
                    if (viewTag == "Done") {
                        // Finishing with RESULT_OK returns jobNo to the caller under the extra
                        // "jobno7".
                        Intent intent = new Intent(this, jobHomePage.class);
                        intent.putExtra("jobno7", jobNo);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        if (viewTag == "OnlineImages") {
                            String whichJob = jobNo;
                            if (whichJob == null || whichJob.equals("")) {
                                return;
                            }
                            String jobNoServer = "" + jobNo ;

                            // Jobs whose number starts with 'N' were created on the device, so
                            // there is no server history to show; the empty check above keeps
                            // charAt(0) in range.
                            if (jobNoServer.charAt(0) == 'N') {
                                Toast.makeText(this, "Not available on new jobs started from App", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Intent intent = new Intent(this, showJobHistory.class);
                            intent.putExtra("jobno", jobNo);
                            intent.putExtra("isSource", "images");
                            startActivityForResult(intent, 11);
                        } else {
                            // Ids of 2000 and above belong to details buttons and the rest to
                            // delete buttons, so 2003 and 1003 both map to index 3.
                            if (viewId >= 2000) {
                                imageId = viewId - 2000;

                            } else {
                                imageId = viewId - 1000;

                            }
                            imagePath = imagePaths.get(imageId);
                            String[] pathbits = imagePath.split("/");
                            String imgName = pathbits[pathbits.length - 1];
                            if (viewId >= 2000) {
                                showEditDetailsDialog(imgName);
                            } else {
                                // The file is removed first, then the component row and the
                                // job_images row by the same file name, and the list is redrawn.
                                deleteImageFile(imagePath);
                                sql = "DELETE FROM jobsheet_components WHERE exported = " + sqlText(imgName);
                                database.execSqlStatement(sql);
                                database.logHistory("IMAGE " + imgName + " deleted","IMAGE DELETED1");
                                sql = "DELETE FROM job_images WHERE imagename = " + sqlText(imgName);
                                database.execSqlStatement(sql);
                                database.logHistory("IMAGE " + imgName + " deleted","IMAGE DELETED2");
                                new LoadImagesTask().execute();
                                Toast.makeText(this, "Image has been deleted", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Does nothing in the background; its only job is to run loadImages on the main thread in
     * onPostExecute, after any task queued before it on the serial executor.
     */
    private class LoadImagesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... none) {

            return null;
        }

        @Override
        protected void onPostExecute(Void none) {

            loadImages();
        }

    }
    /**
     * Shows a progress dialog, then saves each chosen image into the job folder as <jobNo>_<name>
     * through decode, orientation fix and saveCompressedImage, all off the main thread including
     * the database writes.
     */
    private class SaveImagesTask extends AsyncTask<ArrayList<String>, Void, Void> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(job10_uploadPhotos.this);
            progressDialog.setTitle("SAVING " + selectedCount +  " IMAGE(S)");
            progressDialog.setMessage("Please wait while the image(s) are saved.....");
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(ArrayList<String>... myPaths) {
            String mBaseFolderJobImages = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BraneRio/" + jobNo;
            Log.i("phil note", "51 set path mBaseFolderJobImages= " + mBaseFolderJobImages );
            try {
                // Only the first list argument is read. The try wraps the whole loop, so an
                // exception on one image skips the rest of the list.
                for (String myPath : myPaths[0]) {
                    Log.i("phil note", "52 saving"  );
                    File sourceFile = new File(myPath);
                    File mDestinationFile = new File( mBaseFolderJobImages, jobNo + "_"  + sourceFile.getName());
                    Log.i("phil note", "53 saving"  );
                    String source = sourceFile.getPath();
                    String dest = mDestinationFile.getPath();
                    Log.i("phil note", "54 saving"  );

                    Bitmap mBitmap = BitmapFactory.decodeFile(source);
                    mBitmap = fixOrientation( Uri.parse(source), source, mBitmap);
                    Log.i("phil note", "55 saving"  );
                    Log.i("phil note", "56 saving"  );
                    String newFilename = jobNo + "_" + sourceFile.getName();
                    saveCompressedImage(mBitmap, dest,newFilename );
                    Log.i("phil note", "57 saving"  );
                }
            } catch (Exception e) {
                Log.i("phil note", "58 saving");
                e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void none) {

            // With pendingSaves at 0 the message sent is 0, which makes the handler dismiss the
            // dialog and reload.
            if(pendingSaves  >= 1) {
                pendingSaves = pendingSaves - 1;
            }
            reloadHandler.sendEmptyMessage(pendingSaves);

        }

    }
    /**
     * Loads the layout, reads jobNo, starts the first list load, wires the fixed buttons, checks
     * camera permission, then warns when the database has grown large.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job10_upload_photos);
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        Button loadImg = findViewById(R.id.loadimage);
        Button useImg = findViewById(R.id.useimage);
        Button doneImg = findViewById(R.id.pg10_done);
        imageView = findViewById(R.id.targetimage);
        infoText = findViewById(R.id.txt_job10_info);
        jobNo = getIntent().getStringExtra("jobno");
        infoText.setText("IMAGES FOR JOB: " + jobNo);
        imageView.setVisibility(View.GONE);
        loadImg.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        Log.i("phil note", "10 Configure the image page");
        // The task only posts to the main thread, so loadImages runs after onCreate returns, with
        // jobNo already set.
        new LoadImagesTask().execute();

        jobEid = jobNo;
        if ((jobNo == null) || (jobNo.equals(""))) {

        } else {
            String sg = "" + jobNo ;
            String partCount = "";
            if (sg.charAt(0) == 'N') {
                partCount = "";
            }
        }

        loadImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, 99);
            }
        });
        useImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                uploadImages();
            }
        });

        final Context self = this;
        doneImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(self, jobHomePage.class);
                intent.putExtra("jobno7", jobNo);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });


        // Without camera permission, the app either opens its permissions screen and closes this
        // one when a rationale should be shown, or asks for the permission with request code 112.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        boolean granted = (permissionCheck == PackageManager.PERMISSION_GRANTED);
        if (granted == false) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                Intent intent = new Intent(getApplicationContext(), show_permissions.class);
                startActivity(intent);
                finish();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 112);
            }
        }

        // Database size in KB is page_count times page_size divided by 1024; for 1500 pages of
        // 4096 bytes that is 6000 KB, which gives the milder warning, while above 10000 KB the
        // urgent text is used. A size that cannot be parsed as an int lands in the catch and only
        // writes a history entry.
        int databaseSizeKb = 0;
        try {
            String databaseSize = database.queryString("SELECT page_count * page_size as size FROM pragma_page_count(), pragma_page_size()");
            int totalJobsWithImages = database.queryInt("SELECT COUNT(DISTINCT(eid)) FROM job_images");
            int totalImages = database.queryInt("SELECT COUNT(*) FROM job_images ");
            int totalCompleteJobsWithImages = database.queryInt("SELECT COUNT(*) FROM jobsheet_components WHERE TYPE =7");
            if(totalCompleteJobsWithImages > 0){
                database.queryInt("SELECT COUNT(*) FROM job_images WHERE eid = (select jobid from jobsheet_components where TYPE =7)");
            }

            databaseSizeKb = Integer.parseInt(databaseSize) / 1024;
            if (databaseSizeKb>5000) {
                String message = ""  ;
                if(databaseSizeKb>10000){
                    message = "PLEASE SYNCHRONISE ASAP BEFORE ADDING MORE IMAGES.....\n"
                            + "There are a lot of images saved across all jobs!\n\n"
                            + "We recommend finishing as many jobs as you can and synchronising.\n\n"
                            + "This will improve upload efficiency\n\n"
                            +"   - Images Saved = " + totalImages + "\n"
                            +"   - Jobs with Images = " + totalJobsWithImages + "\n"
                            +"   - Finished Jobs = " + totalCompleteJobsWithImages;

                }else{
                    message = "There are a lot of images saved!\n"
                            + "We recommend finishing as many jobs as you can and synchronising.\n\n"
                            + "This will improve upload efficiency\n\n"
                            +"   - Images Saved = " + totalImages + "\n"
                            +"   - Jobs with Images = " + totalJobsWithImages + "\n"
                            +"   - Finished Jobs = " + totalCompleteJobsWithImages;
                }
                message = message + "";
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("User Action");
                builder.setMessage(message);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                // LATER only closes the dialog; the other button opens the synchronise screen and
                // closes this one.
                builder.setPositiveButton("LATER", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setNegativeButton("Go to Synchronise Page", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent upload = new Intent(getApplicationContext(),showSynchronise.class);
                        startActivity(upload);
                        finish();
                    }
                });
                builder.show();

            }
        }catch(Exception e) {
            database.logHistory("Images Page, sql error getting sqlite database file size","UNHANDLED EX");
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_none, menu);
        return true;
    }

    /**
     * Exit closes this screen; the jobs and main-menu items open their screens with
     * FLAG_ACTIVITY_CLEAR_TOP and then finish this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.exit_the_app) {
            finish();
            return true;
        }
        if (id == R.id.show_jobs) {
            Intent intent = new Intent(this, showAllJobs.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        if (id == R.id.show_menu) {
            Intent intent = new Intent(this, showMainMenu.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Uploads one file per task and returns "0" on success or null on any exception, and
     * onPostExecute shows a toast for each task.
     */
    private class UploadImagesTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... paths) {
            String filePath = paths[0];
            uploadResult = 0;

            String newFile = "0";
            try {

                String root = Environment.getExternalStorageDirectory().toString();

                // Company id, user id and host URL come from the company row with the largest id.
                String companyid = database.queryString("Select companyid from company where id=(select max(id) from company)");
                String companyuserid = database.queryString("Select userid from company where id=(select max(id) from company)");
                String hostUrl = database.queryString("Select  host_url from company where id=(select max(id) from company)");
                String companyName = database.queryString("Select  companyname from jobs where eid  = " + sqlText(jobEid));
                String serverTableId = database.queryString("select server_jobtable_id from jobs where eid = " + sqlText(jobEid));
                String server_jobid;

                // Jobs flagged "N" on the server side use jobNo without its first character as the
                // server id, as in uploadImages.
                if (serverTableId.equals("N")) {
                    server_jobid = jobNo.substring(1);
                } else {
                    server_jobid = jobNo;
                }
                companyName = companyName.replace(" ", "_");
                // Sent as "<server id>|<company id>|<user id>", with the underscored company name
                // appended for "N" jobs.
                String companyInfo = server_jobid + "|" + companyid + "|" + companyuserid;

                // build the request object
                FileInputStream fis = new FileInputStream(filePath);
                HttpFileUpload update;
                // The endpoint under hostUrl depends on whether the job exists on the server.
                if (serverTableId.equals("N")) {
                    companyInfo = companyInfo  + "|" + companyName;
                    update = new HttpFileUpload(hostUrl + "/fileup_images_new.aspx", companyInfo, "img-2.jpg");
                } else {
                    update = new HttpFileUpload(hostUrl + "/fileup_images.aspx", companyInfo, "img-211.jpg");
                }
                update.uploadFile(fis);
                Log.d("database comp", filePath);
                Log.d("database database", companyInfo);

            } catch (Exception e) {
                e.toString();
                return null;
            }
            return newFile;
        }

        @Override
        protected void onPostExecute(String result) {
            Toast.makeText(getBaseContext(),
                    result == null ? "Photos have not been uploaded" : "Photos have been uploaded",
                    Toast.LENGTH_LONG).show();
            // Clears the hidden preview after each upload so it holds no bitmap.
            imageView.setImageBitmap(null);
            imageView.destroyDrawingCache();
        }

    }
}
