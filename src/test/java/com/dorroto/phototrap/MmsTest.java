/*
 * Tests the import of a camera's MMS photos by MmsPhotoActivity and the permission flow around it.
 * MmsStore stands in for the phone's MMS provider under the "mms" authority and answers queries
 * for messages, sender addresses and parts, and serves one image part. The tests check where the
 * image is saved and how its message id is recorded. They also check that the activity asks for
 * the SMS permission through PermissionDialog when the store cannot be read, and starts again once
 * the permission is granted. Background work is waited out by polling while the main looper runs.
 */
package com.dorroto.phototrap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.HashSet;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MmsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The phone's MMS store: message 3 from the camera's number, sent in November 2023, with its image in part 7. */
    public static class MmsStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Matching on the path suffix gives the same sender for any message's address query;
            // that number equals Gate's phone setting.
            if (uri.getPath().endsWith("/addr")) {
                MatrixCursor cursor = new MatrixCursor(new String[]{"address"});
                cursor.addRow(new Object[]{"+15550009"});
                return cursor;
            }
            if (uri.getPath().equals("/part")) {
                MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data"});
                // Part 6 has no data path, so only part 7 holds an image the importer can open.
                cursor.addRow(new Object[]{"6", null});
                cursor.addRow(new Object[]{"7", "/data/mms/part7"});
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "date"});
            // The date is in seconds; the saved name ending in -2023 in the first test depends on
            // it being read that way.
            cursor.addRow(new Object[]{"3", "1700000000"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Only part 7 can be opened; any other URI fails as a missing file.
            if (!uri.getPath().equals("/part/7")) throw new FileNotFoundException(uri.toString());
            try {
                File image = File.createTempFile("part", ".jpg");
                try (FileOutputStream out = new FileOutputStream(image)) {
                    // A real, if tiny, JPEG is written so the image can be decoded and saved.
                    Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Polls up to 200 times with 20 ms between tries, about 4 seconds, running the main looper
     * each time; it returns nothing, so callers assert afterwards.
     */
    private static void waitForBackground(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void cameraMmsImageLandsInTheCameraFolder() throws Exception {
        Robolectric.setupContentProvider(MmsStore.class, "mms");
        File consoleDir = new File(app.getFilesDir(), "Console");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("photoDirConsole", consoleDir.getAbsolutePath()).commit();
        // The phone number matches the address MmsStore returns, so message 3 counts as Gate's.
        app.getSharedPreferences("Gate", Context.MODE_PRIVATE).edit().putString("phone", "+15550009").commit();

        // Without its folder the image cannot be saved, and the message is tried again later.
        MmsPhotoActivity activity = Robolectric.buildActivity(MmsPhotoActivity.class, new Intent().putExtra("camname", "Gate")).setup().get();
        waitForBackground(activity::isFinishing);
        // The Gate folder does not exist yet, so the id "3" must stay out of mmsid and the message
        // be tried again.
        assertFalse(app.getSharedPreferences("Gate", Context.MODE_PRIVATE).getStringSet("mmsid", new HashSet<>()).contains("3"));

        File gate = new File(consoleDir, "Gate");
        gate.mkdirs();
        ShadowStatFs.registerStats(consoleDir, 100000, 100000, 100000);
        // An existing photo lets the test check that the import adds a file; after sorting,
        // Alarm_1.jpg comes before the MMS_ name, so the new file is saved[1].
        new File(gate, "Alarm_1.jpg").createNewFile();
        ActivityController<MmsPhotoActivity> controller = Robolectric.buildActivity(MmsPhotoActivity.class, new Intent().putExtra("camname", "Gate").putExtra("newcam", true)).setup();
        waitForBackground(controller.get()::isFinishing);
        // After destroy and a short wait, the preferences file is read from disk, so the check
        // below covers the id actually written, not only the value held in memory.
        controller.destroy();
        Thread.sleep(300);
        String[] saved = gate.list();
        java.util.Arrays.sort(saved);
        assertEquals(2, saved.length);
        assertTrue(saved[1].startsWith("MMS_3_") && saved[1].endsWith("-2023.jpg"));
        String stored = new String(java.nio.file.Files.readAllBytes(new File(app.getDataDir(), "shared_prefs/Gate.xml").toPath()));
        assertTrue(stored.contains("<string>3</string>"));
    }

    @Test
    public void unreadableMmsStoreAsksForTheSmsPermission() throws Exception {
        // No MmsStore is registered in this test, so reading the store fails and the activity must
        // request the readsms permission through an activity started for result.
        MmsPhotoActivity activity = Robolectric.buildActivity(MmsPhotoActivity.class, new Intent().putExtra("camname", "Gate")).setup().get();
        waitForBackground(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals("readsms", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("permission"));
    }

    @Test
    public void permissionDialogRequestsWhatItExplains() {
        // Each row pairs the permission extra with the system permissions it must request;
        // audiovideo requests two.
        String[][] cases = {{"readsms", Manifest.permission.READ_SMS}, {"sendsms", Manifest.permission.SEND_SMS},
                {"phonestate", Manifest.permission.READ_PHONE_STATE}, {"audiovideo", Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}};
        for (String[] value : cases) {
            PermissionDialog dialog = Robolectric.buildActivity(PermissionDialog.class, new Intent().putExtra("permission", value[0])).setup().get();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            String[] expected = java.util.Arrays.copyOfRange(value, 1, value.length);
            assertArrayEquals(expected, shadowOf(dialog).getLastRequestedPermission().requestedPermissions);
            // A fresh int array holds only zeros, which equals PERMISSION_GRANTED, so every
            // permission is reported as granted.
            dialog.onRequestPermissionsResult(shadowOf(dialog).getLastRequestedPermission().requestCode, expected, new int[expected.length]);
            assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
            assertTrue(dialog.isFinishing());
        }
    }

    @Test
    public void mmsImportStartsAgainOnceTheSmsPermissionIsGranted() throws Exception {
        ActivityController<MmsPhotoActivity> controller = Robolectric.buildActivity(MmsPhotoActivity.class, new Intent().putExtra("camname", "Gate")).setup();
        MmsPhotoActivity activity = controller.get();
        waitForBackground(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        PermissionDialog dialog = Robolectric.buildActivity(PermissionDialog.class, request.intent).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reports READ_SMS as granted to the dialog.
        dialog.onRequestPermissionsResult(94, new String[]{Manifest.permission.READ_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Passes the dialog's result back to the waiting MmsPhotoActivity.
        shadowOf(activity).receiveResult(request.intent, shadowOf(dialog).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        // The controller now holds a different instance than before, so the activity was recreated
        // to run the import again instead of finishing.
        assertNotSame(activity, controller.get());
    }
}
