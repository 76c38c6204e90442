package com.branerio.www.mobilejobsheet_;

import java.io.FileInputStream;
import java.io.IOException;

import app.db.HttpFileUpload;

/**
 * Uploads a signature image as HttpFileUpload uploads the database, under the image's own file name.
 */
public class SignatureUploader extends HttpFileUpload {

    public SignatureUploader(String url, String title, String description, String fileName) {
        super(url, title, description);
        this.fileName = fileName;
    }

    public void upload(FileInputStream input) throws IOException {
        uploadFile(input);
    }
}
