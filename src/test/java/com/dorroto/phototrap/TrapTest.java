/*
 * Runs the trap screen end to end on Robolectric's camera, media codec and media player shadows.
 * It covers arming by intent, motion detection on preview frames fed to the camera, photo, video
 * and archive capture, masked cells, the choice of camera parameters, and storage cleanup. setUp
 * registers one back camera and points "photoDir" at a private folder. tearDown resets
 * MainActivity's static fields, which would otherwise carry the mode, the camera flag and the
 * capture objects into the next test. armed() opens MainActivity with a "mode" extra and lets
 * three seconds of main-looper time pass, so the camera is running before frames arrive.
 */
package com.dorroto.phototrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrapTest {
    private Application app;
    private SharedPreferences prefs;
    private File photoDir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        photoDir = new File(app.getFilesDir(), "photos");
        // "console" false keeps MainActivity from handing off to Console.
        prefs.edit().putBoolean("console", false).putString("photoDir", photoDir.getAbsolutePath()).commit();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void tearDown() {
        MainActivity.currentMode = "stop";
        MainActivity.cameraStarted = false;
        MainActivity.captureFront = null;
        MainActivity.archiveCaptureFront = null;
    }

    private MainActivity armed(String mode) {
        // "cam" "1" and "usb" "0" are expected to arm the built-in camera only, as the "armedCam"
        // and "armedUsb" flags show.
        Intent intent = new Intent(app, MainActivity.class).putExtra("mode", mode).putExtra("cam", "1").putExtra("usb", "0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // idleFor advances the paused main looper by three seconds, running arming steps that are
        // posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return main;
    }

    private static byte[] frame(int width, int height, int luma) {
        // Buffers are YUV 4:2:0 sized: width × height luma bytes plus half as many chroma bytes,
        // so 320 × 240 gives 115200 bytes; one fill value makes a flat image.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) luma);
        return frame;
    }

    @Test
    public void modeIntentArmsTheCameraAndStopReleasesIt() {
        MainActivity main = armed("photo");
        assertEquals("photo", MainActivity.currentMode);
        assertEquals("photo", prefs.getString("mode", ""));
        assertTrue(prefs.getBoolean("armedCam", false));
        assertFalse(prefs.getBoolean("armedUsb", true));
        // Arming also sets the "spinner" preference to "alarmgallery".
        assertEquals("alarmgallery", prefs.getString("spinner", ""));
        assertTrue(MainActivity.cameraStarted);

        // Stop must reset the static mode to "stop" and clear cameraStarted.
        main.stopButton.performClick();
        assertEquals("stop", MainActivity.currentMode);
        assertFalse(MainActivity.cameraStarted);
    }

    @Test
    public void carModeIsStoredAsVideo() {
        armed("car");
        assertEquals("video", prefs.getString("mode", ""));
        assertTrue(prefs.getBoolean("car", false));
    }

    @Test
    public void restartBroadcastReopensTheTrapWithItsMode() {
        new serviceRestartReceiver().onReceive(app, new Intent("ActivityPhotoTrapYouWillNeverKillMe").putExtra("mode", "video"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("video", started.getStringExtra("mode"));
    }

    @Test
    public void motionOnTheCameraSavesAndSendsAPhoto() {
        prefs.edit().putBoolean("sms", true).putString("smsnumber", "+15550001").commit();
        MainActivity main = armed("photo");
        ShadowCamera camera = shadowOf(main.camera);
        // Two identical frames give the detector a reference and no change, so nothing is saved;
        // list() returns null because the folder does not exist yet.
        camera.invokePreviewCallback(frame(main.camWidth, main.camHeight, 100));
        camera.invokePreviewCallback(frame(main.camWidth, main.camHeight, 100));
        assertNull(photoDir.list());

        byte[] moved = frame(main.camWidth, main.camHeight, 100);
        // Raising the first 20 rows (camWidth × 20 bytes) from 100 to 220 counts as motion: one
        // "Alarm" photo is saved and an SMS service is started for the configured number.
        Arrays.fill(moved, 0, main.camWidth * 20, (byte) 220);
        camera.invokePreviewCallback(moved);
        assertEquals(1, photoDir.list().length);
        assertTrue(photoDir.list()[0].startsWith("Alarm"));
        // The SMS intent is picked out of all started services by its component class rather than
        // taken as the next one.
        Intent sms = shadowOf(app).getAllStartedServices().stream().filter(i -> i.getComponent().getClassName().equals(SMSsender.class.getName())).findFirst().get();
        assertEquals("+15550001", sms.getStringExtra("number"));
    }

    private static byte[] moved(MainActivity main, int luma, int fromRow) {
        byte[] moved = frame(main.camWidth, main.camHeight, luma);
        // Same 20-row bright band as above, but starting at row fromRow, so the change can be
        // placed away from a masked cell.
        Arrays.fill(moved, main.camWidth * fromRow, main.camWidth * (fromRow + 20), (byte) 220);
        return moved;
    }

    @Test
    public void photoModeWaitsTheIntervalAfterAPhoto() {
        // After the first photo, the change back to a flat frame arrives within the 10-second
        // interval and is ignored; after 10 s of looper time, the next band is saved as a second
        // photo.
        prefs.edit().putInt("interval", 10).commit();
        MainActivity main = armed("photo");
        ShadowCamera camera = shadowOf(main.camera);
        camera.invokePreviewCallback(frame(main.camWidth, main.camHeight, 100));
        camera.invokePreviewCallback(moved(main, 100, 0));
        camera.invokePreviewCallback(frame(main.camWidth, main.camHeight, 100));
        assertEquals(1, photoDir.list().length);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        camera.invokePreviewCallback(moved(main, 100, 0));
        assertEquals(2, photoDir.list().length);
    }

    /**
     * The fixed screen size makes the mask grid's column count and cell views predictable.
     */
    @Test
    @Config(qualifiers = "w360dp-h780dp")
    public void maskedCellsAreLeftOutOfTheMotionCheck() {
        MainActivity main = armed("photo");
        GridView grid = main.findViewById(R.id.maskgrid);
        assertEquals(main.columns, grid.getNumColumns());
        assertEquals(main.maskUsb.length, grid.getAdapter().getCount());
        // Clicking the first cell sets maskUsb[0] and dims that cell to alpha 0.6.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(main.maskUsb[0]);
        assertEquals(0.6f, grid.getChildAt(0).getAlpha(), 0.01f);

        ShadowCamera camera = shadowOf(main.camera);
        camera.invokePreviewCallback(frame(main.camWidth, main.camHeight, 100));
        byte[] corner = frame(main.camWidth, main.camHeight, 100);
        // A 20 × 20 bright patch in the top-left corner lies in the masked cell and must not save
        // a photo; a band at camHeight / 2 lies outside it and does.
        for (int y = 0; y < 20; y++) Arrays.fill(corner, y * main.camWidth, y * main.camWidth + 20, (byte) 250);
        camera.invokePreviewCallback(corner);
        assertNull(photoDir.list());

        camera.invokePreviewCallback(moved(main, 100, main.camHeight / 2));
        assertEquals(1, photoDir.list().length);
    }

    @Test
    public void videoModeRecordsTheVideoLengthWithTheAlarm() {
        // An H.264 encoder shadow that copies input to output lets recording produce bytes without
        // a real codec.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        prefs.edit().putBoolean("alarm", true).putInt("video_length", 4).commit();
        // Registers media info for the beep resource (300 ms long, no preparation delay) so the
        // alarm sound can be prepared under the player shadow.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.beep)), new ShadowMediaPlayer.MediaInfo(300, 0));
        MainActivity main = armed("video");
        ShadowCamera camera = shadowOf(main.camera);
        camera.invokePreviewCallback(frame(main.camWidth, main.camHeight, 100));
        camera.invokePreviewCallback(moved(main, 100, 0));
        // Motion in video mode must start a capture and the alarm; ten more frames with slightly
        // changing luma are then recorded.
        assertNotNull(MainActivity.captureFront);
        assertNotNull(MainActivity.alarmRingtone);
        for (int i = 0; i < 10; i++) camera.invokePreviewCallback(frame(main.camWidth, main.camHeight, 100 + i));

        // After "video_length" (4 s) of looper time the capture ends: captureFront is cleared and
        // exactly one non-empty .mp4 remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(MainActivity.captureFront);
        File[] videos = photoDir.listFiles();
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName().endsWith(".mp4"));
        assertTrue(videos[0].length() > 0);
    }

    @Test
    public void archiveModeRecordsEveryFrameUntilStop() {
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        MainActivity main = armed("archive");
        // Archive mode starts recording at arming without waiting for motion; stop must finish one
        // non-empty file under photoDir/Archive.
        assertNotNull(MainActivity.archiveCaptureFront);
        for (int i = 0; i < 10; i++) shadowOf(main.camera).invokePreviewCallback(frame(main.camWidth, main.camHeight, 100));
        main.stopButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(MainActivity.archiveCaptureFront);
        File[] videos = new File(photoDir, "Archive").listFiles();
        assertEquals(1, videos.length);
        assertTrue(videos[0].length() > 0);
    }

    @Test
    public void cameraOpensWithItsStoredSettingsThatItSupports() {
        // The stored camera values are applied only where the camera supports them: 320 x 240
        // preview and flash "on" are kept, while the assertions expect focus "infinity" to fall
        // back to "auto" and zoom 3 to fall back to 0.
        prefs.edit().putString("camerasList", "0;").putString("preview_res", "320 x 240").putString("flash_picture_list", "on")
                .putString("focusModePhoto0", "infinity").putInt("zoom0", 3).commit();
        MainActivity main = armed("photo");
        Camera.Parameters parameters = main.camera.getParameters();
        assertEquals(320, parameters.getPreviewSize().width);
        assertEquals(320, main.camWidth);
        assertEquals("on", parameters.getFlashMode());
        assertEquals("auto", parameters.getFocusMode());
        assertEquals(0, parameters.getZoom());
    }

    @Test
    public void memoryControlKeepsTheNewestFiles() throws Exception {
        new File(photoDir, "Archive").mkdirs();
        // Fifteen empty Alarm files with increasing modification times, Alarm0 oldest; the Archive
        // folder is one more entry in photoDir.
        for (int i = 0; i < 15; i++) {
            File file = new File(photoDir, "Alarm" + i + ".jpg");
            file.createNewFile();
            file.setLastModified(1000000L * (i + 1));
        }
        MainActivity main = armed("stop");
        // Turning memory control on opens the warning dialog, where picker value 0 is expected to
        // store "keepfiles" 12; confirming the follow-up alert runs the cleanup on workerThread,
        // which the test joins before checking files.
        main.findViewById(R.id.btnstorage).performClick();
        ((CheckBox) main.storageDialog.findViewById(R.id.cbxmemcontrol)).setChecked(true);
        ((NumberPicker) main.warningDialog.findViewById(R.id.npMemory)).setValue(0);
        main.warningDialog.findViewById(R.id.btn_OK).performClick();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.workerThread.join();

        assertEquals(12, prefs.getInt("keepfiles", 0));
        assertTrue(prefs.getBoolean("memoryControl", false));
        // Keeping 12 files deletes the three oldest, Alarm0 to Alarm2, so the 12 remaining photos
        // plus the Archive folder give 13 entries.
        assertEquals(13, photoDir.list().length);
        assertFalse(new File(photoDir, "Alarm2.jpg").exists());
        assertTrue(new File(photoDir, "Alarm3.jpg").exists());
    }
}
