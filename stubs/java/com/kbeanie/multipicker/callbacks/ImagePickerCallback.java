package com.kbeanie.multipicker.callbacks;

import com.kbeanie.multipicker.entity.ChosenImage;

import java.util.List;

/**
 * Stand-in for the image picker library (no registry serves it): told the images chosen, or why none.
 */
public interface ImagePickerCallback {
    void onImagesChosen(List<ChosenImage> images);

    void onError(String message);
}
