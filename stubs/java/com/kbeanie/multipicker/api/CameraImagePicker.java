package com.kbeanie.multipicker.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.kbeanie.multipicker.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.entity.ChosenImage;

import java.io.File;
import java.util.Collections;

/**
 * Stand-in for the image picker library (no registry serves it). Asks the camera for a photo
 * written to a file in the picker's folder (request 4222) and returns that file's path; created
 * again with that path, it hands the photo to the callback on submit.
 */
public class CameraImagePicker {
    public static final int PICK_CAMERA = 4222;
    private final Activity activity;
    private String path;
    private ImagePickerCallback callback;

    public CameraImagePicker(Activity activity) {
        this.activity = activity;
    }

    public CameraImagePicker(Activity activity, String path) {
        this(activity);
        this.path = path;
    }

    public void setImagePickerCallback(ImagePickerCallback callback) {
        this.callback = callback;
    }

    public String pickImage() {
        path = new File(ImagePicker.folder(activity), "camera_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
        activity.startActivityForResult(intent, PICK_CAMERA);
        return path;
    }

    public void submit(Intent data) {
        if (path != null && new File(path).length() > 0) {
            callback.onImagesChosen(Collections.singletonList(new ChosenImage(path)));
        } else {
            callback.onError("No photo taken");
        }
    }
}
