/*
 * Robolectric tests that arm MainActivity on a USB camera and feed its frame handler uniform NV21
 * frames to check saved photos with an SMS, motion video with the alarm, pre-recording, archiving,
 * SMS and MMS answers, restart, the watchdog and the USB trial countdown. Each test builds the
 * activity through armedUsb after setUp has written the preferences it reads at start. Frames go
 * in through deliver, which waits for the background comparison to end before running the main
 * looper. tearDown resets static fields of MainActivity, HeadSetService and VideoRecorder so no
 * recorder or mode carries into the next test.
 */
package com.dorroto.phototrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsbTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Written into the "photoDir" preference, so every saved photo or video the tests count lands
     * here, and archives land in its "Archive" subfolder.
     */
    private File photoDir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        photoDir = new File(app.getFilesDir(), "photos");
        // commit rather than apply writes the values synchronously, so the activity built right
        // after already sees them; the 64 x 48 resolution is the size that frame() below builds
        // its byte arrays for.
        prefs.edit().putBoolean("console", false).putString("photoDir", photoDir.getAbsolutePath())
                .putString("usbCameras", "usb1").putString("usbcam_resolution", "64 x 48").commit();
    }

    @After
    public void tearDown() {
        // Statics outlive the activity objects in the same test process, so a recorder or cooldown
        // left here would change what the next test sees.
        MainActivity.currentMode = "stop";
        MainActivity.cameraStarted = false;
        MainActivity.captureFront = null;
        MainActivity.archiveCaptureFront = null;
        HeadSetService.cooldownTimer = null;
        VideoRecorder.isPrimaryFinishing = false;
    }

    private MainActivity armedUsb(String mode) {
        Intent intent = new Intent(app, MainActivity.class).putExtra("mode", mode).putExtra("usb", "1").putExtra("cam", "0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Running the main looper for 3 s of virtual time lets the delayed arming work finish
        // before any frame arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return main;
    }

    /** Hands a frame to the USB camera and waits for the motion check that it starts. */
    private static void deliver(MainActivity main, byte[] frame) throws InterruptedException {
        int count = main.errorCount;
        main.usbHandler.onFrame(frame);
        // Polls every 10 ms for at most 500 rounds (about 5 s) until errorCount has moved from its
        // value before the frame and gridReady is false; a check that never ends only costs the
        // wait, and the assertions that follow then fail.
        for (int i = 0; i < 500 && (main.errorCount == count || main.gridReady); i++) Thread.sleep(10);
        // Runs whatever the comparison posted to the main thread, such as saving a photo or
        // starting a recorder.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] frame(int luma) {
        // 64 * 48 * 3 / 2 = 4608 bytes, the NV21 size of one 64 x 48 frame; chroma bytes get the
        // same value as luma, so two frames differ only in brightness.
        byte[] frame = new byte[64 * 48 * 3 / 2];
        Arrays.fill(frame, (byte) luma);
        return frame;
    }

    @Test
    public void usbMotionSavesAndSendsAPhoto() throws Exception {
        prefs.edit().putBoolean("sms", true).putString("smsnumber", "+15550002").commit();
        MainActivity main = armedUsb("photo");
        for (int i = 0; i < 4; i++) deliver(main, frame(90));
        // After four identical frames the photo folder does not exist yet, because File.list()
        // returns null for a path that is not a directory.
        assertNull(photoDir.list());

        for (int i = 0; i < 3; i++) deliver(main, frame(90));
        // The jump from brightness 90 to 200 is the change that must trigger one saved photo and
        // the SMS.
        deliver(main, frame(200));
        assertEquals(1, photoDir.list().length);
        // The SMS goes out by starting the SMSsender service, so the test finds it among the
        // started services and reads its "number" extra.
        Intent sms = shadowOf(app).getAllStartedServices().stream().filter(i -> i.getComponent().getClassName().equals(SMSsender.class.getName())).findFirst().get();
        assertEquals("+15550002", sms.getStringExtra("number"));
    }

    @Test
    public void bothCamerasKeepTheirOwnFrameSizes() throws Exception {
        // With a camera registered in ShadowCamera and "cam" set to "1", the activity opens the
        // built-in camera as well as the USB one, which is why main.camera is usable below.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Intent intent = new Intent(app, MainActivity.class).putExtra("mode", "photo").putExtra("usb", "1").putExtra("cam", "1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(64, main.captureWidth);
        // The USB camera keeps the 64 wide preference size while the built-in camera runs at 640,
        // so each motion check must use its own width.
        assertEquals(640, main.camWidth);
        for (int i = 0; i < 3; i++) deliver(main, frame(90));
        deliver(main, frame(200));
        assertEquals(1, photoDir.list().length);

        // 640 * 480 * 3 / 2 = 460800 bytes of zeros; moved sets the first 640 * 40 = 25600 bytes,
        // the top 40 luma rows, to 200.
        byte[] still = new byte[640 * 480 * 3 / 2];
        byte[] moved = still.clone();
        Arrays.fill(moved, 0, 640 * 40, (byte) 200);
        shadowOf(main.camera).invokePreviewCallback(still);
        shadowOf(main.camera).invokePreviewCallback(moved);
        // The second built-in preview differs from the first, giving a second photo next to the
        // USB one.
        assertEquals(2, photoDir.list().length);
        // A built-in frame must not overwrite the USB capture width, or later USB frames would be
        // read with the wrong size.
        assertEquals(64, main.captureWidth);
    }

    @Test
    public void usbMotionInVideoModeRecordsAVideoWithTheAlarm() throws Exception {
        // The shadow encoder copies input to output, which gives the recorder a working
        // "video/avc" codec.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        prefs.edit().putBoolean("alarm", true).putInt("video_length", 5).commit();
        // Giving the beep resource media info with a 300 ms duration lets ShadowMediaPlayer
        // prepare it, so the alarm ringtone can be created.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.beep)), new ShadowMediaPlayer.MediaInfo(300, 0));
        MainActivity main = armedUsb("video");
        for (int i = 0; i < 3; i++) deliver(main, frame(90));
        deliver(main, frame(200));
        assertNotNull(MainActivity.captureFront);
        assertNotNull(MainActivity.alarmRingtone);
        // Ten frames of brightness 100 to 109 are handed over without waiting, giving the running
        // recorder frames to encode.
        for (int i = 0; i < 10; i++) main.usbHandler.onFrame(frame(100 + i));

        // Six seconds is past the 5 s video_length, so the recording must have ended, cleared
        // captureFront and left one non-empty .mp4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(MainActivity.captureFront);
        File[] videos = photoDir.listFiles();
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName().endsWith(".mp4"));
        assertTrue(videos[0].length() > 0);
    }

    @Test
    public void videoMotionChecksGoOnAfterAFrameThatIsNotCompared() throws Exception {
        MainActivity main = armedUsb("video");
        // With zero columns the frame is not compared; gridReady must still drop back to false, or
        // later frames would never be checked.
        main.columns = 0;
        main.usbHandler.onFrame(frame(90));
        Thread.sleep(300);
        assertFalse(main.gridReady);

        // Motion while the last video is still being finished starts no recording.
        main.columns = 8;
        VideoRecorder.isPrimaryFinishing = true;
        for (int i = 0; i < 3; i++) deliver(main, frame(90));
        main.usbHandler.onFrame(frame(200));
        Thread.sleep(300);
        assertNull(MainActivity.captureFront);
        assertFalse(main.gridReady);
    }

    @Test
    public void smsAndMmsGoOutAndAnswer() throws Exception {
        final List<String> answers = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction() + ":" + intent.getStringExtra("param"));
            }
        };
        IntentFilter filter = new IntentFilter("sms_sent");
        filter.addAction("sms_notsent");
        filter.addAction("mms sent");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        Robolectric.buildService(SMSsender.class, new Intent().putExtra("number", "+15550003").putExtra("text", "Motion").putExtra("param", "modePhoto")).create().startCommand(0, 1);
        assertEquals("+15550003", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        File photo = new File(app.getFilesDir(), "alarm.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The first two bytes are the JPEG start marker, enough for MmsSender to treat the
            // file as a picture.
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        }
        Robolectric.buildService(MmsSender.class, new Intent("sendmms").putExtra("to", "+15550004").putExtra("file", photo.getAbsolutePath()).putExtra("subject", "Motion")).create().startCommand(0, 2);
        assertNotNull(shadowOf(SmsManager.getDefault()).getLastSentMultimediaMessageParams().getContentUri());
        shadowOf(SmsManager.getDefault()).getLastSentMultimediaMessageParams().getSentIntent().send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        // The order in the list proves the SMS answer came before the MMS one; the MMS intent had
        // no "param" extra, hence "null".
        assertEquals(Arrays.asList("sms_sent:modePhoto", "mms sent:null"), answers);
    }

    @Test
    public void archiveButtonOnAnArmedUsbTrapArchivesItsFrames() throws Exception {
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        MainActivity main = armedUsb("photo");
        // The archive button starts a separate recorder held in archiveCaptureFront, which the 2 s
        // of looper time lets come up.
        main.findViewById(R.id.btnarchive).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(MainActivity.archiveCaptureFront);
        for (int i = 0; i < 5; i++) deliver(main, frame(90));
        // Stopping the trap must finish the archive recorder and leave its file, fed by the five
        // frames, in photoDir/Archive.
        main.stopButton.performClick();
        File[] videos = new File(photoDir, "Archive").listFiles();
        assertEquals(1, videos.length);
        assertTrue(videos[0].length() > 0);
    }

    @Test
    public void preRecordingKeepsTheFramesBeforeTheMotion() throws Exception {
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        prefs.edit().putBoolean("videoPreRecordingUsb", true).putInt("video_length", 2).commit();
        MainActivity main = armedUsb("video");
        // With USB pre-recording on, the first frame already starts a recorder, before any motion.
        deliver(main, frame(90));
        VideoRecorder preRecording = MainActivity.captureFront;
        assertNotNull(preRecording);
        for (int i = 0; i < 2; i++) deliver(main, frame(90));
        deliver(main, frame(200));
        // Motion must reuse the pre-recording recorder rather than start a new one, so the frames
        // before the motion end up in the same file.
        assertSame(preRecording, MainActivity.captureFront);

        // Two seconds match video_length 2, after which the recorder closes and its file is the
        // only one in the photo folder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(MainActivity.captureFront);
        assertEquals(preRecording.file, photoDir.listFiles()[0]);
        assertTrue(preRecording.file.length() > 0);
    }

    @Test
    public void restartComesBackOnUsb() {
        armedUsb("photo").stopButton.performClick();
        new serviceRestartReceiver().onReceive(app, new Intent("ActivityPhotoTrapYouWillNeverKillMe").putExtra("mode", "photo"));
        // The receiver starts MainActivity with its own intent, and building from that intent
        // checks it carries the USB choice: a USB handler comes back and no built-in camera is
        // opened.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(restarted.usbHandler);
        assertNull(restarted.camera);
    }

    @Test
    public void watchdogKeepsGuardingAfterAComparison() throws Exception {
        MainActivity main = armedUsb("photo");
        // The watchdog service runs alongside the armed trap; after 61 s of looper time it must
        // still have sent the restart broadcast, even though motion checks ran in between.
        Robolectric.buildService(HeadSetService.class).create().startCommand(0, 1);
        for (int i = 0; i < 4; i++) deliver(main, frame(90));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "ActivityPhotoTrapYouWillNeverKillMe".equals(i.getAction())));
    }

    @Test
    public void usbTrialTimeCarriesOverAStop() {
        MainActivity main = armedUsb("photo");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        main.stopButton.performClick();
        MainActivity again = armedUsb("photo");
        // The trial starts at 5 minutes (see the next test), so two used minutes leave 3 after
        // stopping and re-arming.
        assertEquals(app.getString(R.string.subtitleusb, 3), again.getSupportActionBar().getSubtitle().toString());
        // The remaining 3 minutes run out and the USB handler is dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertNull(again.usbHandler);
    }

    @Test
    public void usbTrialCountsDownAndStaysEnded() {
        MainActivity main = armedUsb("photo");
        assertEquals(app.getString(R.string.subtitleusb, 5), main.getSupportActionBar().getSubtitle().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(app.getString(R.string.subtitleusb, 4), main.getSupportActionBar().getSubtitle().toString());

        // After 6 minutes in all the trial has ended: the handler is gone, the USB camera counts
        // as not detected and the subtitle says so.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertNull(main.usbHandler);
        assertFalse(main.isUsbDetected);
        assertEquals(app.getString(R.string.trialended), main.getSupportActionBar().getSubtitle().toString());

        main.stopButton.performClick();
        // Re-arming after the trial ended must not bring the USB handler back.
        MainActivity again = armedUsb("photo");
        assertNull(again.usbHandler);
    }
}
