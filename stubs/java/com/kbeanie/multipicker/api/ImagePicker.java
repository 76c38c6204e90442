/*
 * Starts the gallery and, in submit, copies each returned image into the picker's folder before
 * calling the callback, all on the calling thread, so the callback has run by the time submit
 * returns; the library does this work on a worker thread.
 */
package com.kbeanie.multipicker.api;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.kbeanie.multipicker.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.entity.ChosenImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import picker.prefs.PickerPreferences;

/**
 * Stand-in for the image picker library (no registry serves it). Asks the gallery for images
 * (request 3111) and, given its answer, copies each image into the picker's folder and hands the
 * copies' paths to the callback.
 */
public class ImagePicker {
    public static final int PICK_IMAGE = 3111;
    final Activity activity;
    ImagePickerCallback callback;
    private boolean multiple;

    public ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public void setImagePickerCallback(ImagePickerCallback callback) {
        this.callback = callback;
    }

    public void allowMultiple() {
        multiple = true;
    }

    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        activity.startActivityForResult(intent, PICK_IMAGE);
    }

    public void submit(Intent data) {
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data == null ? null : data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        } else if (data != null && data.getData() != null) {
            uris.add(data.getData());
        }
        try {
            List<ChosenImage> images = new ArrayList<>();
            for (Uri uri : uris) {
                File copy = new File(folder(activity), System.currentTimeMillis() + "_" + images.size() + ".jpg");
                try (InputStream in = activity.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(copy)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
                images.add(new ChosenImage(copy.getAbsolutePath()));
            }
            if (images.isEmpty()) callback.onError("No image chosen");
            else callback.onImagesChosen(images);
        } catch (Exception e) {
            callback.onError(e.toString());
        }
    }

    // The folder named in the picker's preferences, or the app's name, under external storage.
    static File folder(Activity activity) {
        String name = new PickerPreferences(activity).getFolderName();
        if (name == null) name = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        File folder = new File(Environment.getExternalStorageDirectory(), name);
        folder.mkdirs();
        return folder;
    }
}
