/*
 * Tests GDriveHelper folder creation, uploads, cancellation and the storage-full notice against a
 * Drive client built on the library's MockHttpTransport. The transport records every request and
 * answers with JSON holding an id, or a quota error while driveFull is set. The uploads run off
 * the test thread, so requests is a CopyOnWriteArrayList, and waitFor polls while running the main
 * looper. Because hold can block each request, a test can act while an upload is still in flight.
 */
package com.dorroto.phototrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** What the stand-in server received, one entry per request: method, address and body. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Folder ids are handed out in order to non-upload requests: the first folder creation gets
     * "P1" and the second "A1". A third would find the list empty, and remove(0) would throw.
     */
    private final List<String> folderIds = new ArrayList<>(java.util.Arrays.asList("P1", "A1"));
    /**
     * While true, every request gets a 403 storageQuotaExceeded response.
     */
    private boolean driveFull;
    /** While set, the stand-in server holds each request until it is counted down. */
    private volatile CountDownLatch hold;
    private GDriveHelper helper;

    @Before
    public void setUp() {
        MainActivity.foregroundNotification = null;
        Robolectric.buildService(HeadSetService.class).create();
        // Signing in from an intent holding only an account name lets getLastSignedInAccount on
        // the next line return that account for the credential.
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("authAccount", "owner@example.com"));
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(app, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(GoogleSignIn.getLastSignedInAccount(app).getAccount());
        MockHttpTransport server = new MockHttpTransport() {
            @Override
            public LowLevelHttpRequest buildRequest(final String method, final String url) {
                return new MockLowLevelHttpRequest(url) {
                    @Override
                    public LowLevelHttpResponse execute() throws java.io.IOException {
                        // Each entry joins the method, URL, body and Authorization header with
                        // newlines, so tests can match any of them by substring.
                        requests.add(method + " " + url + "\n" + getContentAsString() + "\n" + getHeaderValues("Authorization"));
                        try {
                            // Blocks the uploader's thread, not the test thread, until the test
                            // counts the latch down.
                            if (hold != null) hold.await();
                        } catch (InterruptedException e) {
                            throw new java.io.IOException(e);
                        }
                        MockLowLevelHttpResponse response = new MockLowLevelHttpResponse().setContentType("application/json");
                        if (driveFull) {
                            return response.setStatusCode(403).setContent("{\"error\":{\"errors\":[{\"domain\":\"usageLimits\",\"reason\":\"storageQuotaExceeded\",\"message\":\"full\"}],\"code\":403,\"message\":\"full\"}}");
                        }
                        // URLs containing "upload" get id "U1"; every other request consumes the
                        // next folder id.
                        return response.setContent("{\"id\":\"" + (url.contains("upload") ? "U1" : folderIds.remove(0)) + "\"}");
                    }
                };
            }
        };
        Drive drive = new Drive.Builder(server, new GsonFactory(), credential).setApplicationName("PhotoTrap").build();
        helper = new GDriveHelper(app);
        // Both static uploaders share one Drive client, so their requests all go through this
        // transport and into the same list.
        GDriveHelper.phototrapDrive = new DriveUploader(drive, app);
        GDriveHelper.archiveDrive = new DriveUploader(drive, app);
    }

    @After
    public void stopTrapService() {
        // keepServiceRunning is static, so it is cleared after each test.
        MainActivity.keepServiceRunning = false;
    }

    /**
     * Polls up to 300 times at 10 ms, about three seconds, and runs main-looper tasks between
     * checks so posted preference writes and notifications happen. On timeout it returns quietly
     * and the following assert reports the failure.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private File photo() throws Exception {
        File photo = new File(app.getFilesDir(), "Alarm_1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The content "photo-bytes" is what the upload test looks for in the multipart body.
            out.write("photo-bytes".getBytes());
        }
        return photo;
    }

    @Test
    public void driveSignInFromTheTrapConnectsItsDrives() {
        // Clearing both drives and turning the console preference off means only the sign-in
        // result handled by MainActivity can set them again.
        GDriveHelper.phototrapDrive = null;
        GDriveHelper.archiveDrive = null;
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("console", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btngdrive).performClick();
        // The sign-in request is captured and answered with RESULT_OK and the same account name.
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(signIn, android.app.Activity.RESULT_OK, new Intent().putExtra("authAccount", "owner@example.com"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GDriveHelper.phototrapDrive != null && GDriveHelper.archiveDrive != null);
    }

    @Test
    public void folderCreationStoresTheFolderIds() throws Exception {
        // The first non-upload request receives "P1", which is stored under the key "Phototrap" in
        // the gdrivefolders preferences.
        helper.createPhototrapFolder("PhotoTrap", "root");
        waitFor(() -> app.getSharedPreferences("gdrivefolders", 0).contains("Phototrap"));
        assertEquals("P1", app.getSharedPreferences("gdrivefolders", 0).getString("Phototrap", ""));
        assertTrue(requests.get(0).contains("application/vnd.google-apps.folder") && requests.get(0).contains("\"root\""));
        // The Authorization header carries the bearer token that the credential obtained for the
        // selected account.
        assertTrue(requests.get(0).contains("Bearer token:owner@example.com"));

        helper.createArchiveFolder("Video archive", "root");
        waitFor(() -> app.getSharedPreferences("gdrivearchivefolders", 0).contains("VideoArchive"));
        assertEquals("A1", app.getSharedPreferences("gdrivearchivefolders", 0).getString("VideoArchive", ""));
    }

    @Test
    public void uploadsGoIntoTheirFolders() throws Exception {
        // With both folder ids already stored, no folder-creation requests are made, so exactly
        // two upload requests are expected.
        app.getSharedPreferences("gdrivefolders", 0).edit().putString("Phototrap", "P1").commit();
        app.getSharedPreferences("gdrivearchivefolders", 0).edit().putString("VideoArchive", "A1").commit();
        String path = photo().getAbsolutePath();
        helper.uploadToPhototrapFolder(path);
        helper.uploadToArchive(path);
        waitFor(() -> requests.size() == 2);
        assertTrue(requests.stream().anyMatch(r -> r.contains("uploadType=multipart") && r.contains("\"parents\":[\"P1\"]") && r.contains("photo-bytes")));
        assertTrue(requests.stream().anyMatch(r -> r.contains("\"parents\":[\"A1\"]") && r.contains("Alarm_1.jpg")));
    }

    @Test
    public void cancelActionDropsTheQueuedUploads() throws Exception {
        // With a one-count latch, the first upload blocks at the transport and the other two stay
        // queued behind it.
        hold = new CountDownLatch(1);
        String path = photo().getAbsolutePath();
        for (int i = 0; i < 3; i++) helper.uploadToPhototrapFolder(path);
        waitFor(() -> requests.size() == 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The "gdrive" notification with id 32 carries a cancel action at index 0. Sending its
        // PendingIntent removes the notification.
        shadowOf(notifications).getNotification("gdrive", 32).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification("gdrive", 32));

        // After the held request is released, the count stays at one, showing the two queued
        // uploads were dropped, and the notification is not posted again.
        hold.countDown();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, requests.size());
        assertNull(shadowOf(notifications).getNotification("gdrive", 32));
    }

    @Test
    public void fullDrivePostsTheQuotaNotification() throws Exception {
        driveFull = true;
        helper.uploadToPhototrapFolder(photo().getAbsolutePath());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String full = app.getString(R.string.gdrivefull, "owner@example.com");
        // Waits for the expected text, not just for the notification to exist, because uploads use
        // the same tag and id for their own notification.
        waitFor(() -> {
            Notification notification = shadowOf(notifications).getNotification("gdrive", 32);
            return notification != null && full.equals(String.valueOf(shadowOf(notification).getContentText()));
        });
        assertEquals(full, String.valueOf(shadowOf(shadowOf(notifications).getNotification("gdrive", 32)).getContentText()));
    }
}
