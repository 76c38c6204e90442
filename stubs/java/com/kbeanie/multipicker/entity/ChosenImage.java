package com.kbeanie.multipicker.entity;

/**
 * Stand-in for the image picker library (no registry serves it): one image the picker handed over.
 */
public class ChosenImage {
    private final String originalPath;

    public ChosenImage(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }
}
