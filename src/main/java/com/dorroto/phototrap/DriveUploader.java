/*
 * Queues Google Drive folder creations and uploads on a single-thread executor, so Drive requests
 * run one at a time in the order they were submitted. upload() counts each file into queued, shows
 * the count in GDriveHelper's upload notification and tags the task with the current batch. When
 * the task finishes, it lowers the count and shows the failure, the new count or nothing. The
 * "cancelUpload" broadcast bumps batch and zeroes queued, so tasks tagged with an older batch skip
 * their request or their bookkeeping. queued and batch are read and changed only while holding the
 * DriveUploader monitor.
 */
package com.dorroto.phototrap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Creates folders and uploads files on one Google Drive, one request at a time. The upload
 * notification of GDriveHelper shows how many files are left, and the quota error when the Drive
 * is full. Its Cancel action drops the uploads still queued.
 */
class DriveUploader {
    final Drive drive;
    final Context context;
    /**
     * One thread, so createFolder and the uploads share a single FIFO queue, and a folder created
     * after some uploads waits behind them.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * The number of uploads accepted since the last cancel that have not finished yet; the
     * notification shows this count.
     */
    private int queued;
    // A cancel drops the uploads queued so far: they belong to an older batch.
    private int batch;

    DriveUploader(Drive drive, Context context) {
        this.drive = drive;
        this.context = context;
        // Every notification call below goes through GDriveHelper.instance, so it must exist
        // before the first upload or cancel.
        if (GDriveHelper.instance == null) {
            GDriveHelper.instance = new GDriveHelper(context);
        }
        BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Same monitor as upload(), so a cancel cannot interleave with an upload that is
                // being counted or finished.
                synchronized (DriveUploader.this) {
                    // Example: three uploads queued under batch 0, then a cancel arrives, so batch
                    // becomes 1 and queued becomes 0. Tasks still waiting return at their first
                    // check. A request already running completes but returns at the second check,
                    // so it leaves queued at 0.
                    batch++;
                    queued = 0;
                    GDriveHelper.instance.cancelDriveNotification();
                }
            }
        };
        // From API 33 a receiver registered at run time must state whether other apps may send to
        // it. The application context keeps the registration independent of the context that was
        // passed in.
        if (Build.VERSION.SDK_INT >= 33) {
            context.getApplicationContext().registerReceiver(cancelReceiver, new IntentFilter("cancelUpload"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(cancelReceiver, new IntentFilter("cancelUpload"));
        }
    }

    /**
     * Creates the folder under parentId; the task's result is the new folder's id.
     */
    Task<String> createFolder(final String name, final String parentId) {
        // setFields("id") limits the response to the id, which is the task's result; a failed
        // request fails the returned task.
        return Tasks.call(executor, () -> {
            File metadata = new File().setName(name).setMimeType("application/vnd.google-apps.folder").setParents(Collections.singletonList(parentId));
            return drive.files().create(metadata).setFields("id").execute().getId();
        });
    }

    void uploadFile(List<String> parents, String path) {
        java.io.File file = new java.io.File(path);
        // The MIME type is guessed from the file name's extension alone.
        upload(parents, file.getName(), new FileContent(URLConnection.guessContentTypeFromName(file.getName()), file));
    }

    void uploadFileFromUri(List<String> parents, String uri) {
        DocumentFile document = DocumentFile.fromSingleUri(context, Uri.parse(uri));
        try {
            // If the uri cannot be opened, the exception is printed and nothing is queued, so the
            // count and the notification stay unchanged.
            upload(parents, document.getName(), new InputStreamContent(document.getType(), context.getContentResolver().openInputStream(Uri.parse(uri))));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private synchronized void upload(final List<String> parents, final String name, final AbstractInputStreamContent content) {
        queued++;
        GDriveHelper.instance.updateUploadNotification(null, queued);
        // The batch at queue time; a later cancel makes it stale.
        final int uploadBatch = batch;
        executor.execute(() -> {
            synchronized (DriveUploader.this) {
                if (uploadBatch != batch) {
                    return;
                }
            }
            String failure = null;
            try {
                Drive.Files.Create create = drive.files().create(new File().setName(name).setParents(parents), content);
                // Direct upload sends the whole file in one request instead of resumable chunks.
                create.getMediaHttpUploader().setDirectUploadEnabled(true);
                create.setFields("id").execute();
            } catch (GoogleJsonResponseException e) {
                // Only a first error reason of "storageQuotaExceeded" gives the literal
                // "uploadfailedquota"; every other JSON error gives the localized failure text.
                failure = e.getDetails() != null && e.getDetails().getErrors() != null
                        && "storageQuotaExceeded".equals(e.getDetails().getErrors().get(0).getReason())
                        ? "uploadfailedquota" : context.getString(R.string.uploadfailed2);
            } catch (Exception e) {
                e.printStackTrace();
                failure = context.getString(R.string.uploadfailed2);
            }
            synchronized (DriveUploader.this) {
                // A cancel that came during the request has already reset queued, so this task
                // must not decrement it again.
                if (uploadBatch != batch) {
                    return;
                }
                queued--;
                // Example: two uploads queued and both succeed. After the first, queued is 1 and
                // the notification shows 1; after the second, queued is 0 and the notification is
                // removed.
                if (failure != null) {
                    GDriveHelper.instance.updateUploadNotification(failure, queued);
                } else if (queued > 0) {
                    GDriveHelper.instance.updateUploadNotification(null, queued);
                } else {
                    GDriveHelper.instance.cancelDriveNotification();
                }
            }
        });
    }
}
