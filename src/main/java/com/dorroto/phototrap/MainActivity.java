package com.dorroto.phototrap;

import android.app.Dialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.io.OutputStream;

/**
 * The camera trap. It arms a mode (photo, video, archive, car or stop), watches the built-in or a
 * USB camera for motion, and saves and sends what it catches. With the "console" preference on it
 * hands over to Console.
 */
public class MainActivity extends AppCompatActivity {
    static String currentMode = "stop";
    static String pendingMode = "";
    static boolean armedVideo;
    static boolean cameraStarted;
    static boolean keepServiceRunning;
    static boolean recordingActive;
    static Bitmap lastBitmap2;
    static Notification foregroundNotification;
    static View backPreviewLayout;
    static View usbIdleLayout;
    static Ringtone alarmRingtone;
    static VideoRecorder captureFront;
    static VideoRecorder archiveCaptureFront;
    static Settings settings = new Settings();

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Button stopButton;
    Dialog storageDialog;
    Dialog warningDialog;
    Thread workerThread;
    CountDownTimer recordTimer;
    CountDownTimer mmsTimer;
    BroadcastReceiver mmsSentReceiver;
    BroadcastReceiver captureDoneReceiver;
    PowerManager powerManager;
    OutputStream logStream;
    OutputStream logFileStream;
    Uri ringtoneUri;
    String mmsRecipient = "";
    String lastWarning = "";
    String airplaneTriggerMode = "";

    // Frame state of the USB motion check (PreviewResultListener, PreviewFrameProcessRunnable).
    volatile boolean gridReady;
    volatile boolean frameBusy;
    int errorCount;
    int frameCount;
    int columns;
    int alarmCount;
    byte[] firstFrame;
    byte[] camFrameBuffer;
    boolean[] maskUsb;
    int captureWidth;
    int captureHeight;
    Bitmap archiveBitmapFront;
    boolean isUsbDetected;
    boolean isFirstRun;
    boolean isFirstRun2;
    boolean isUsbSwitching;
    boolean hasUsbPreview;
    boolean isCameraPreviewing;
    boolean hasPreviewFrame;
    boolean isMmsSending;
    boolean isLongExposure;
    boolean isExposureActive;
    boolean isHistogramOn;
    boolean isHdrEnabled;
    boolean carMode;
    boolean destroyed;
    boolean paused;
    boolean active;
    boolean cameraRecording;
    boolean smsEnabled;
    boolean alertEnabled;
    int videoLengthSeconds;

    /**
     * Device facts read when the camera is opened.
     */
    static class Settings {
        String hevcReasonable = "false";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        setContentView(R.layout.activity_main);
        stopButton = findViewById(R.id.btnStop);
        if (prefs.getBoolean("console", true)) {
            startActivity(new Intent(this, Console.class));
            finish();
        }
    }

    void startCapture(boolean usb, boolean cam) {
    }

    void releaseResources() {
    }

    void pruneStorage(boolean all) {
    }

    void schedulePreRecording(boolean usb) {
    }

    String savePhoto(Bitmap bitmap, boolean usb) {
        return "";
    }

    Bitmap yuvToBitmap(byte[] frame, int width, int height, int quality) {
        return null;
    }

    boolean detectMotion(byte[] first, byte[] second, boolean[] mask) {
        return false;
    }

    void sendMedia(boolean video, String path, String mmsPath) {
    }

    void cancelFreezeAlarmUsb() {
    }

    void cancelCarWatchdogAlarm() {
    }

    void scheduleUsbIntervalAlarm() {
    }

    void scheduleUsbRecordingAlarms() {
    }

    void updateRecordingUi(boolean recording) {
    }

    void startDoorbellMode() {
    }
}
