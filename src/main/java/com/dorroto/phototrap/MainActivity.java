package com.dorroto.phototrap;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.serenegiant.usb.common.UVCCameraHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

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
    static Bitmap lastBitmap;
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
    // The built-in camera's own frame size, reference frame and wait after a photo.
    int camWidth;
    int camHeight;
    byte[] camFrame;
    boolean camWaiting;

    /**
     * Device facts: hevcReasonable is "true" when the device has an HEVC video encoder.
     */
    static class Settings {
        final String hevcReasonable;

        Settings() {
            boolean hevc = false;
            for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                hevc |= codec.isEncoder() && Arrays.asList(codec.getSupportedTypes()).contains(MediaFormat.MIMETYPE_VIDEO_HEVC);
            }
            hevcReasonable = String.valueOf(hevc);
        }
    }

    /**
     * The trap's settings screen.
     */
    public static class TrapSettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_trap);
        }
    }

    private static final int DRIVE_SIGN_IN = 31;
    Camera camera;
    UVCCameraHandler usbHandler;
    private TrialCountDownTimer trialTimer;
    private long trialLeft;
    private long trialStartedAt;
    private TextView modeLabel;
    private final Handler alarmHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        if (prefs.getBoolean("console", true)) {
            openConsole();
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        modeLabel = findViewById(R.id.txtmode);
        backPreviewLayout = findViewById(R.id.backpreview);
        usbIdleLayout = findViewById(R.id.usbidle);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        ringtoneUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.beep);
        try {
            logFileStream = new FileOutputStream(new File(getFilesDir(), "log.txt"), true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        captureDoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            }
        };
        mmsSentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                mmsTimer.cancel();
                isMmsSending = false;
            }
        };
        // An MMS that the radio has not confirmed within two minutes no longer blocks the next one.
        mmsTimer = new CountDownTimer(120000, 120000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                isMmsSending = false;
            }
        };
        stopButton = findViewById(R.id.btnStop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentMode = "stop";
                prefsEditor.putString("mode", "stop").apply();
                stopService(new Intent(MainActivity.this, HeadSetService.class));
                releaseResources();
                modeLabel.setText("stop");
            }
        });
        for (final String mode : new String[]{"photo", "video", "archive", "car"}) {
            findViewById(getResources().getIdentifier("btn" + mode, "id", getPackageName())).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new IntentArmingRunnable(MainActivity.this, mode, new Intent(), true).run();
                }
            });
        }
        findViewById(R.id.btnsettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction().replace(android.R.id.content, new TrapSettingsFragment()).addToBackStack(null).commit();
            }
        });
        if (prefs.getString("camerasList", "").isEmpty()) {
            readCameraFacts();
        }
        findViewById(R.id.btngdrive).setOnClickListener(v -> {
            GDriveHelper drive = new GDriveHelper(this);
            drive.initDriveSignIn();
            startActivityForResult(drive.getDriveSignInIntent(), DRIVE_SIGN_IN);
        });
        findViewById(R.id.btnconsole).setOnClickListener(v -> openConsole());
        findViewById(R.id.btnstorage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStorageDialog();
            }
        });
        armFromIntent(getIntent());
    }

    /**
     * The Google account chosen for Drive: photos go to its PhotoTrap folder, archive videos to
     * its video archive folder.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DRIVE_SIGN_IN && resultCode == RESULT_OK) {
            GoogleSignIn.getSignedInAccountFromIntent(data).addOnSuccessListener(account -> {
                GDriveHelper drive = new GDriveHelper(this);
                drive.initPhototrapDrive(account);
                drive.initArchiveDrive(account);
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        armFromIntent(intent);
    }

    /**
     * Stores what the settings screen shows of each built-in camera: ids by facing, angles, sizes,
     * flash, focus modes, zoom ratios and the current photo and preview sizes.
     */
    private void readCameraFacts() {
        StringBuilder all = new StringBuilder();
        StringBuilder back = new StringBuilder();
        StringBuilder front = new StringBuilder();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            String suffix = id == 0 ? "" : String.valueOf(id);
            all.append(id).append(';');
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                front.append(id).append(';');
                prefsEditor.putInt("frontCamId", id);
            } else {
                back.append(id).append(';');
                prefsEditor.putInt("backCamId", id);
            }
            prefsEditor.putFloat("angle" + id, info.orientation);
            Camera device = Camera.open(id);
            Camera.Parameters parameters = device.getParameters();
            device.release();
            List<Camera.Size> videoSizes = parameters.getSupportedVideoSizes();
            prefsEditor.putString("supportedpreviewsizes" + suffix, sizes(parameters.getSupportedPreviewSizes()))
                    .putString("supportedphotosizes" + suffix, sizes(parameters.getSupportedPictureSizes()))
                    .putString("supportedvideosizes" + suffix, sizes(videoSizes != null ? videoSizes : parameters.getSupportedPreviewSizes()))
                    .putBoolean("hasFlash" + suffix, parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_ON))
                    .putString("supportedFocusModes" + id, TextUtils.join(";", parameters.getSupportedFocusModes()))
                    .putString("zoomRatio" + id, parameters.isZoomSupported() ? TextUtils.join(",", parameters.getZoomRatios()) : "100")
                    .putString("photo_res" + suffix, parameters.getPictureSize().width + " x " + parameters.getPictureSize().height)
                    .putString("preview_res" + suffix, parameters.getPreviewSize().width + " x " + parameters.getPreviewSize().height);
        }
        prefsEditor.putString("camerasList", all.toString()).putString("backCamIds", back.toString()).putString("frontCamIds", front.toString()).apply();
    }

    private static String sizes(List<Camera.Size> sizes) {
        StringBuilder text = new StringBuilder();
        for (Camera.Size size : sizes) {
            text.append(size.width).append(" x ").append(size.height).append(';');
        }
        return text.toString();
    }

    /**
     * Hands over to the Console and keeps "console" on, so the launcher and the mail listener's
     * restarts go to the Console too.
     */
    private void openConsole() {
        prefsEditor.putBoolean("console", true).apply();
        startActivity(new Intent(this, Console.class));
    }

    private void armFromIntent(Intent intent) {
        if (intent.getStringExtra("mode") != null) {
            new Handler().post(new IntentArmingRunnable(this, intent.getStringExtra("mode"), intent, false));
        }
    }

    private void showStorageDialog() {
        storageDialog = new Dialog(this, R.style.DialogWithTitle);
        storageDialog.setContentView(R.layout.storagechooser);
        storageDialog.setTitle(R.string.memorycontrol);
        RadioButton folder = storageDialog.findViewById(R.id.rbInternal);
        folder.setText(photoDir().getAbsolutePath());
        folder.setChecked(true);
        storageDialog.findViewById(R.id.rbSD).setVisibility(View.GONE);
        CheckBox memoryControl = storageDialog.findViewById(R.id.cbxmemcontrol);
        memoryControl.setText(R.string.memorycontrol);
        memoryControl.setChecked(prefs.getBoolean("memoryControl", false));
        TextView label = storageDialog.findViewById(R.id.txtmemcontrol);
        label.setText(getString(R.string.maximum) + " " + prefs.getInt("keepfiles", 100) + " " + getString(R.string.images));
        label.setVisibility(memoryControl.isChecked() ? View.VISIBLE : View.GONE);
        memoryControl.setOnCheckedChangeListener(new MemoryControlCheckListener(this));
        storageDialog.findViewById(R.id.btnModeCancel).setVisibility(View.GONE);
        storageDialog.findViewById(R.id.btnSendMode).setOnClickListener(v -> storageDialog.dismiss());
        storageDialog.show();
    }

    File photoDir() {
        return new File(prefs.getString("photoDir", new File(getExternalFilesDir(null), "PhotoTrap").getAbsolutePath()));
    }

    /**
     * Arms the sources of the current mode. Stop mode arms nothing.
     */
    void startCapture(boolean usb, boolean cam) {
        modeLabel.setText(currentMode);
        if (currentMode.equals("stop")) {
            return;
        }
        smsEnabled = prefs.getBoolean("sms", false);
        lastWarning = prefs.getString("smsnumber", "");
        mmsRecipient = prefs.getString("mmsnumber", "");
        alertEnabled = prefs.getBoolean("alarm", false);
        airplaneTriggerMode = prefs.getString("airplaneTrigger", "motion");
        videoLengthSeconds = prefs.getInt("video_length", 5);
        columns = 8;
        alarmCount = 1;
        frameCount = 2;
        errorCount = 0;
        armedVideo = true;
        ContextCompat.startForegroundService(this, new Intent(this, HeadSetService.class));
        if (cam && camera == null) {
            camera = Camera.open(prefs.getInt("CurrentCamId", 0));
            Camera.Size size = applyCameraSettings(prefs.getInt("CurrentCamId", 0));
            camWidth = size.width;
            camHeight = size.height;
            try {
                camera.setPreviewTexture(new SurfaceTexture(0));
            } catch (IOException e) {
                e.printStackTrace();
            }
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    checkCameraFrame(data);
                }
            });
            camera.startPreview();
            cameraStarted = true;
        }
        // USB cameras are a trial feature: once the trial has run out they stay off until paid.
        if (usb && usbHandler == null && prefs.getBoolean("usbTrialEnded", false) && !Purchases.paid) {
            Toast.makeText(this, R.string.trialended, Toast.LENGTH_LONG).show();
            usb = false;
        }
        if (usb && usbHandler == null) {
            String[] size = prefs.getString("usbcam_resolution", "640 x 480").split(" x ");
            captureWidth = Integer.parseInt(size[0]);
            captureHeight = Integer.parseInt(size[1]);
        }
        // The USB camera feeds the archive when it is armed, else the built-in camera does.
        if (currentMode.equals("archive") && archiveCaptureFront == null && (cam || usb)) {
            archiveCaptureFront = usb ? newRecorder(new File(photoDir(), "Archive"), captureWidth, captureHeight) : newRecorder(new File(photoDir(), "Archive"), camWidth, camHeight);
        }
        showMaskGrid(cam ? camWidth : captureWidth, cam ? camHeight : captureHeight);
        if (usb && usbHandler == null) {
            PreviewResultListener listener = new PreviewResultListener(this);
            cameraStarted = true;
            hasUsbPreview = true;
            isFirstRun = true;
            isCameraPreviewing = true;
            usbHandler = UVCCameraHandler.createHandler(this, captureWidth, captureHeight);
            usbHandler.setOnPreViewResultListener(listener);
            if (!Purchases.paid) {
                // The trial's time left carries over from one arming to the next.
                trialLeft = prefs.getLong("usbTrialLeft", 5 * 60000L);
                trialStartedAt = SystemClock.elapsedRealtime();
                trialTimer = new TrialCountDownTimer(new TrialCountDownTimer.TrialTask(listener), trialLeft, 60000L);
                trialTimer.tickCount = (int) ((5 * 60000L - trialLeft) / 60000L);
                trialTimer.start();
            }
        }
    }

    /**
     * Ends the USB trial: the USB camera is let go and stays off until the app is paid.
     */
    void endUsbTrial() {
        prefsEditor.putBoolean("usbTrialEnded", true).apply();
        stopUsb();
        getSupportActionBar().setSubtitle(R.string.trialended);
    }

    private void stopUsb() {
        if (usbHandler != null) {
            usbHandler.close();
            usbHandler = null;
        }
        if (trialTimer != null) {
            trialTimer.cancel();
            trialTimer = null;
            prefsEditor.putLong("usbTrialLeft", trialLeft - (SystemClock.elapsedRealtime() - trialStartedAt)).apply();
        }
        isUsbDetected = false;
        hasUsbPreview = false;
    }

    /**
     * Alarm_<time><extension> in dir: the name the console sorts as an alarm.
     */
    private static File alarmFile(File dir, String extension) {
        return new File(dir, "Alarm" + new SimpleDateFormat("_yyyy-MM-dd_HH-mm-ss.SSS", Locale.US).format(new Date()) + extension);
    }

    private VideoRecorder newRecorder(File dir, int width, int height) {
        try {
            return new VideoRecorder(alarmFile(dir, ".mp4"), width, height);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Opens the built-in camera with its stored preview size, zoom, photo focus mode and flash,
     * each only where the camera supports it, and returns the preview size.
     */
    private Camera.Size applyCameraSettings(int id) {
        String suffix = id == 0 ? "" : String.valueOf(id);
        Camera.Parameters parameters = camera.getParameters();
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if ((size.width + " x " + size.height).equals(prefs.getString("preview_res" + suffix, ""))) {
                parameters.setPreviewSize(size.width, size.height);
            }
        }
        if (parameters.isZoomSupported() && prefs.getInt("zoom" + id, 0) <= parameters.getMaxZoom()) {
            parameters.setZoom(prefs.getInt("zoom" + id, 0));
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(prefs.getString("focusModePhoto" + id, "auto"))) {
            parameters.setFocusMode(prefs.getString("focusModePhoto" + id, "auto"));
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null && flashModes.contains(prefs.getString("flash_picture_list" + suffix, "off"))) {
            parameters.setFlashMode(prefs.getString("flash_picture_list" + suffix, "off"));
        }
        camera.setParameters(parameters);
        return camera.getParameters().getPreviewSize();
    }

    /**
     * The motion mask: a grid of translucent tiles, "columns" wide, one per cell that
     * detectMotion compares. A tap masks or unmasks a cell; masked tiles show darker.
     */
    private void showMaskGrid(int width, int height) {
        if (width == 0) {
            return;
        }
        int cells = columns * (height / Math.max(1, width / columns));
        if (maskUsb == null || maskUsb.length != cells) {
            maskUsb = new boolean[cells];
        }
        GridView grid = findViewById(R.id.maskgrid);
        grid.setNumColumns(columns);
        int tile = getResources().getDisplayMetrics().widthPixels / columns;
        grid.setAdapter(new ImageAdapter(this, R.drawable.masktile, cells, tile, tile));
        grid.setOnItemClickListener((parent, view, position, id) -> {
            maskUsb[position] = !maskUsb[position];
            view.setAlpha(maskUsb[position] ? 0.6f : 0.1f);
        });
    }

    /**
     * Built-in camera frames. In archive mode each frame goes to the archive recorder (unless a USB
     * camera feeds it), and while a
     * video records, to that video. Otherwise a frame that differs from the one before it in an
     * unmasked cell is motion: in photo mode the photo is saved and sent, and the check then
     * waits "interval" seconds; in video mode a video of "video_length" seconds starts with the
     * alarm tone.
     */
    private void checkCameraFrame(byte[] frame) {
        if (currentMode.equals("archive") || cameraRecording) {
            VideoRecorder recorder = cameraRecording ? captureFront : usbHandler == null ? archiveCaptureFront : null;
            if (recorder != null) {
                recorder.queueFrame(false, frame, null, false, false);
            }
            return;
        }
        if (!camWaiting && camFrame != null && detectMotion(camFrame, frame, maskUsb, camWidth, camHeight)) {
            if (currentMode.equals("photo")) {
                lastBitmap = yuvToBitmap(frame, camWidth, camHeight, 100);
                hasPreviewFrame = true;
                camWaiting = true;
                alarmHandler.postDelayed(() -> camWaiting = false, prefs.getInt("interval", 15) * 1000L);
                sendMedia(false, savePhoto(lastBitmap, false), null);
            } else if (currentMode.equals("video")) {
                scheduleRecordingAlarms(camWidth, camHeight);
                captureFront.queueFrame(false, frame, null, false, false);
                updateRecordingUi(true);
                playAlarmTone();
            }
        }
        camFrame = frame.clone();
    }

    /**
     * Frees what the current mode does not use: all sources once stopped, the archive recorder
     * outside archive mode.
     */
    void releaseResources() {
        if (currentMode.equals("stop")) {
            if (camera != null) {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            stopUsb();
            alarmHandler.removeCallbacksAndMessages(null);
            cameraStarted = false;
            armedVideo = false;
            firstFrame = null;
            camFrame = null;
            camWaiting = false;
            cameraRecording = false;
            if (captureFront != null) {
                captureFront.finish();
                captureFront = null;
            }
        }
        if (!currentMode.equals("archive") && archiveCaptureFront != null) {
            String video = archiveCaptureFront.finish();
            archiveCaptureFront = null;
            if (GDriveHelper.archiveDrive != null) {
                new GDriveHelper(this).uploadToArchive(video);
            }
        }
    }

    /**
     * Deletes the oldest files of the photo folder (or its archive folder) beyond "keepfiles".
     */
    void pruneStorage(boolean archive) {
        File[] files = (archive ? new File(photoDir(), "Archive") : photoDir()).listFiles(File::isFile);
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (int i = prefs.getInt("keepfiles", 100); i < files.length; i++) {
            if (files[i].isFile()) {
                files[i].delete();
            }
        }
    }

    /**
     * With pre-recording on, the recorder runs before any motion, so a video starts earlier.
     */
    void schedulePreRecording(boolean usb) {
        if (captureFront == null) {
            captureFront = newRecorder(photoDir(), captureWidth, captureHeight);
        }
    }

    /**
     * Saves the photo as Alarm_<time>.jpg in the photo folder and returns its path.
     */
    String savePhoto(Bitmap bitmap, boolean usb) {
        File dir = photoDir();
        dir.mkdirs();
        File file = alarmFile(dir, ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (prefs.getBoolean("memoryControl", false)) {
            pruneStorage(false);
        }
        return file.getAbsolutePath();
    }

    /**
     * Turns an NV21 preview frame into a bitmap through a JPEG of the given quality.
     */
    Bitmap yuvToBitmap(byte[] frame, int width, int height, int quality) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        new YuvImage(frame, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), quality, jpeg);
        return BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
    }

    /**
     * Compares the luma of two USB frames of captureWidth x captureHeight cell by cell, on a grid
     * "columns" cells wide. A cell changes when its mean difference passes the threshold that
     * "sense" (1 to 10, 10 the most sensitive) sets; masked cells are skipped. Motion is at least
     * alarmCount changed cells.
     */
    boolean detectMotion(byte[] first, byte[] second, boolean[] mask) {
        return detectMotion(first, second, mask, captureWidth, captureHeight);
    }

    private boolean detectMotion(byte[] first, byte[] second, boolean[] mask, int width, int height) {
        if (first == null || second == null || width == 0 || first.length < width * height || second.length < width * height) {
            return false;
        }
        int cellSize = Math.max(1, width / columns);
        int rows = Math.max(1, height / cellSize);
        int threshold = (11 - prefs.getInt("sense", 5)) * 4;
        int changed = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int cell = row * columns + col;
                if (mask != null && cell < mask.length && mask[cell]) {
                    continue;
                }
                long sum = 0;
                int count = 0;
                for (int y = row * cellSize; y < Math.min(height, (row + 1) * cellSize); y++) {
                    for (int x = col * cellSize; x < Math.min(width, (col + 1) * cellSize); x++) {
                        sum += Math.abs((first[y * width + x] & 0xFF) - (second[y * width + x] & 0xFF));
                        count++;
                    }
                }
                if (count > 0 && sum / count > threshold) {
                    changed++;
                }
            }
        }
        return changed >= Math.max(1, alarmCount);
    }

    /**
     * Hands a saved photo or video on: to Google Drive when it is connected and, unless the
     * motion path sends them itself ("alltime"), as an MMS and an SMS alert.
     */
    void sendMedia(boolean video, String path, String subject) {
        if (subject == null) {
            subject = getString(R.string.motiondetected);
        }
        NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifications.notify("motion", 31, new NotificationCompat.Builder(this, "trap").setSmallIcon(R.drawable.photo_notif_icon)
                .setContentTitle(subject).setContentText(new File(path).getName()).setAutoCancel(true).build());
        if (Build.VERSION.SDK_INT >= 24 && foregroundNotification != null) {
            notifications.notify(-99, foregroundNotification);
        }
        if (GDriveHelper.phototrapDrive != null) {
            new GDriveHelper(this).uploadToPhototrapFolder(path);
        }
        if (airplaneTriggerMode.equals("alltime")) {
            return;
        }
        if (!video && prefs.getBoolean("mms", false) && !mmsRecipient.isEmpty() && !isMmsSending) {
            isMmsSending = true;
            LocalBroadcastManager.getInstance(this).registerReceiver(mmsSentReceiver, new IntentFilter("mms sent"));
            startService(new Intent(this, MmsSender.class).setAction("sendmms").putExtra("to", mmsRecipient).putExtra("file", path).putExtra("subject", subject));
            mmsTimer.start();
        }
        if (smsEnabled && !lastWarning.isEmpty()) {
            LocalBroadcastManager.getInstance(this).registerReceiver(captureDoneReceiver, new IntentFilter("sms_sent"));
            startService(new Intent(this, SMSsender.class).putExtra("number", lastWarning).putExtra("text", subject));
        }
    }

    /**
     * No freeze alarm is scheduled for USB cameras here, so there is nothing to cancel.
     */
    void cancelFreezeAlarmUsb() {
    }

    /**
     * No car watchdog alarm is scheduled here, so there is nothing to cancel.
     */
    void cancelCarWatchdogAlarm() {
    }

    /**
     * Pauses the USB motion check for "interval" seconds after a photo, then shows the preview
     * again.
     */
    void scheduleUsbIntervalAlarm() {
        isFirstRun = false;
        alarmHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isFirstRun = true;
                cameraStarted = true;
                isCameraPreviewing = true;
                backPreviewLayout.setVisibility(View.VISIBLE);
                usbIdleLayout.setVisibility(View.GONE);
            }
        }, prefs.getInt("interval", 15) * 1000L);
    }

    /**
     * Starts a USB recording into the photo folder (or keeps the pre-recording going) and ends it
     * after "video_length" seconds, when the video is sent and the motion check is armed again.
     */
    void scheduleUsbRecordingAlarms() {
        scheduleRecordingAlarms(captureWidth, captureHeight);
    }

    private void scheduleRecordingAlarms(int width, int height) {
        if (captureFront == null) {
            captureFront = newRecorder(photoDir(), width, height);
        }
        cameraRecording = true;
        alarmHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                VideoRecorder recorder = captureFront;
                captureFront = null;
                cameraRecording = false;
                isFirstRun = true;
                updateRecordingUi(false);
                if (recorder != null) {
                    sendMedia(true, recorder.finish(), null);
                }
            }
        }, Math.max(1, videoLengthSeconds) * 1000L);
    }

    void updateRecordingUi(final boolean recording) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                modeLabel.setText(recording ? getString(R.string.alarmvideo) : currentMode);
            }
        });
    }

    /**
     * With alerts on, plays the alarm tone, unless it is playing already.
     */
    void playAlarmTone() {
        if (alertEnabled && (alarmRingtone == null || !alarmRingtone.isPlaying())) {
            alarmRingtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
            alarmRingtone.play();
        }
    }

    /**
     * Doorbell mode rings the alarm tone on every motion.
     */
    void startDoorbellMode() {
        Ringtone bell = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
        if (bell != null) {
            bell.play();
        }
    }
}
