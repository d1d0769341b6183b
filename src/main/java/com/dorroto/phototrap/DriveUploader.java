package com.dorroto.phototrap;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.services.drive.Drive;

import java.util.List;

/**
 * Creates folders and uploads files on Google Drive.
 */
class DriveUploader {
    final Drive drive;
    final Context context;

    DriveUploader(Drive drive, Context context) {
        this.drive = drive;
        this.context = context;
    }

    Task<String> createFolder(String name, String parentId) {
        return Tasks.forException(new UnsupportedOperationException());
    }

    void uploadFile(List<String> parents, String path) {
    }

    void uploadFileFromUri(List<String> parents, String uri) {
    }
}
