/*
 * Motion check for one USB preview frame, run on its own worker thread. While armedVideo is set,
 * errorCount counts frames through a cycle that keeps a reference frame and a later frame and
 * compares them with detectMotion once per cycle. On motion it takes the photo-mode or first-run
 * video action, then may start doorbell mode, an SMS and an MMS. gridReady is set at the start and
 * cleared on each return path, which lets PreviewResultListener start the next check; mmsFilePath
 * on that listener is shared by both.
 */
package com.dorroto.phototrap;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.CountDownTimer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Date;

class PreviewFrameProcessRunnable implements Runnable {
    final PreviewResultListener listener;
    final byte[] frame;

    PreviewFrameProcessRunnable(PreviewResultListener resultListener, byte[] frameData) {
        listener = resultListener;
        frame = frameData;
    }

    @Override
    public void run() {
        // Marks a check in progress; PreviewResultListener starts no new check thread while this
        // is true.
        listener.activity.gridReady = true;
        if (MainActivity.currentMode.equals("archive")) {
            // In archive mode each processed frame refreshes archiveBitmapFront, whether or not a
            // motion check follows.
            listener.activity.archiveBitmapFront = listener.activity.yuvToBitmap(frame, listener.activity.captureWidth, listener.activity.captureHeight, 100);
        }
        // The counting below takes effect only when armedVideo is set and errorCount is below 0 or
        // above 2 * frameCount, or columns and alarmCount are both nonzero; in any other case the
        // frame only clears the flags at the end.
        if (!MainActivity.armedVideo || listener.activity.errorCount < 0 || listener.activity.errorCount > listener.activity.frameCount * 2 || (listener.activity.columns != 0 && listener.activity.alarmCount != 0)) {
            if (MainActivity.armedVideo) {
                // the first frameCount frames fill the reference, the frame at 2 * frameCount - 1 is compared against it
                if (listener.activity.errorCount >= 0) {
                    // Worked example with frameCount 3: counts 0, 1 and 2 each overwrite
                    // firstFrame, so the reference is the frame at count 2; counts 3 and 4 only
                    // fill camFrameBuffer; at count 5 that frame is compared with the reference
                    // and the count returns to 0.
                    if (listener.activity.errorCount < listener.activity.frameCount) {
                        listener.activity.firstFrame = frame;
                        listener.activity.errorCount++;
                    } else if (listener.activity.errorCount <= listener.activity.frameCount * 2) {
                        listener.activity.camFrameBuffer = frame;
                        if (listener.activity.errorCount == (listener.activity.frameCount * 2) - 1) {
                            // Every comparison, whether or not motion is found, starts the
                            // HeadSetService cooldown again.
                            CountDownTimer timer = HeadSetService.cooldownTimer;
                            if (timer != null) {
                                timer.cancel();
                                timer.start();
                            }
                            // detectMotion compares the reference with the current frame using
                            // maskUsb; its result alone decides whether any alarm action below
                            // runs.
                            if (listener.activity.detectMotion(listener.activity.firstFrame, listener.activity.camFrameBuffer, listener.activity.maskUsb)) {
                                listener.activity.cancelFreezeAlarmUsb();
                                if (MainActivity.currentMode.equals("photo")) {
                                    listener.activity.isExposureActive = true;
                                    String date = new SimpleDateFormat("_yyyy-MM-dd_HH-mm-ss.SSS").format(new Date());
                                    // The log line goes to logStream when it is open, otherwise to
                                    // logFileStream; a write failure is only printed, so the
                                    // capture that follows still runs.
                                    try {
                                        if (listener.activity.logStream != null) {
                                            listener.activity.logStream.write(("\n\rUsb Motion preview taken " + date + "\n\r").getBytes());
                                        } else {
                                            listener.activity.logFileStream.write(("Usb Motion preview taken " + date + "\n\r").getBytes());
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    // The motion frame itself is saved as the photo, and its path
                                    // is kept in the listener's mmsFilePath so the MMS step below
                                    // and PreviewResultListener reuse it instead of saving
                                    // lastBitmap.
                                    listener.activity.archiveBitmapFront = listener.activity.yuvToBitmap(frame, listener.activity.captureWidth, listener.activity.captureHeight, 100);
                                    listener.mmsFilePath = listener.activity.savePhoto(listener.activity.archiveBitmapFront, true);
                                    listener.activity.isFirstRun2 = true;
                                    // Clearing isCameraPreviewing stops PreviewResultListener from
                                    // starting its own MMS send for later frames; the layout
                                    // change is posted to the UI thread.
                                    listener.activity.isCameraPreviewing = false;
                                    listener.activity.runOnUiThread(new PreviewViewToggleRunnable(this));
                                    // With cameraStarted false, PreviewResultListener drops frames
                                    // unless isUsbDetected is set.
                                    MainActivity.cameraStarted = false;
                                    listener.activity.scheduleUsbIntervalAlarm();
                                    listener.activity.sendMedia(false, listener.mmsFilePath, null);
                                } else if (MainActivity.currentMode.equals("video") && listener.activity.isFirstRun && !listener.activity.cameraRecording && !listener.activity.paused) {
                                    // Returning here skips the flag reset at the end, so it is
                                    // done first.
                                    if (VideoRecorder.isPrimaryFinishing) {
                                        listener.activity.gridReady = false;
                                        listener.activity.frameBusy = false;
                                        return;
                                    }
                                    // This branch is entered only while isFirstRun is true, so it
                                    // acts on the first detection and clears the flag at once;
                                    // later detections in video mode skip it while the flag stays
                                    // false.
                                    if (listener.activity.isFirstRun) {
                                        listener.activity.isFirstRun = false;
                                        // The car watchdog alarm is cancelled only when USB
                                        // pre-recording is on and isHistogramOn was still false,
                                        // so once, before the flag is set just below.
                                        if (listener.activity.prefs.getBoolean("videoPreRecordingUsb", false) && !listener.activity.isHistogramOn) {
                                            listener.activity.cancelCarWatchdogAlarm();
                                        }
                                        listener.activity.isHistogramOn = true;
                                        if (listener.activity.powerManager.isScreenOn()) {
                                            listener.activity.updateRecordingUi(true);
                                        }
                                        listener.activity.scheduleUsbRecordingAlarms();
                                        // The alarm tone and layout change go to the UI thread
                                        // through PreviewAlarmRunnable.
                                        listener.activity.runOnUiThread(new PreviewAlarmRunnable(this));
                                    }
                                    else if (listener.activity.videoLengthSeconds == 0) {
                                        listener.activity.active = true;
                                        listener.activity.gridReady = false;
                                        listener.activity.frameBusy = false;
                                        listener.activity.errorCount = 0;
                                        return;
                                    }
                                    String timeStamp = new SimpleDateFormat("_yyyy-MM-dd_HH-mm-ss.SSS").format(new Date());
                                    try {
                                        if (listener.activity.logStream != null) {
                                            listener.activity.logStream.write(("Usb Motion Video preview taken " + timeStamp + "\n\r").getBytes());
                                        } else {
                                            listener.activity.logFileStream.write(("Usb Motion Video preview taken " + timeStamp + "\n\r").getBytes());
                                        }
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                    listener.activity.isHdrEnabled = true;
                                }
                                // These follow-up actions run for every detection in any mode,
                                // unless a return above was taken.
                                if (listener.activity.prefs.getBoolean("doorbell", false)) {
                                    listener.activity.startDoorbellMode();
                                }
                                // An SMS is sent only with "alltime" triggering and SMS enabled;
                                // captureDoneReceiver is registered for "sms_sent" before
                                // SMSsender is started.
                                if (listener.activity.airplaneTriggerMode.equals("alltime") && listener.activity.smsEnabled) {
                                    IntentFilter filter = new IntentFilter();
                                    filter.addAction("sms_sent");
                                    LocalBroadcastManager.getInstance(listener.activity).registerReceiver(listener.activity.captureDoneReceiver, filter);
                                    listener.activity.startService(new Intent(listener.activity, SMSsender.class).putExtra("number", listener.activity.lastWarning).putExtra("text", listener.activity.getString(R.string.motiondetected)));
                                }
                                // The MMS needs photo mode or an API level below 21, "alltime"
                                // triggering, hasPreviewFrame and no send already under way.
                                if (((MainActivity.currentMode.equals("photo") || Build.VERSION.SDK_INT < 21) && listener.activity.airplaneTriggerMode.equals("alltime")) && listener.activity.hasPreviewFrame && !listener.activity.isMmsSending) {
                                    // With no kept path, lastBitmap is saved and sent instead.
                                    if (listener.mmsFilePath.equals("")) {
                                        listener.mmsFilePath = listener.activity.savePhoto(MainActivity.lastBitmap, true);
                                    }
                                    // While isMmsSending stays true, later detections and
                                    // PreviewResultListener skip starting another MMS.
                                    listener.activity.isMmsSending = true;
                                    listener.activity.isLongExposure = false;
                                    IntentFilter mmsSentFilter = new IntentFilter();
                                    mmsSentFilter.addAction("mms sent");
                                    // mmsSentReceiver is registered through the UI thread, then
                                    // MmsSender is started with the saved path and mmsTimer
                                    // begins.
                                    listener.activity.runOnUiThread(new PreviewReceiverRegisterRunnable(this, mmsSentFilter));
                                    listener.activity.startService(new Intent(listener.activity, MmsSender.class).setAction("sendmms").putExtra("to", listener.activity.mmsRecipient).putExtra("file", listener.mmsFilePath).putExtra("subject", listener.activity.getString(R.string.motiondetected)));
                                    listener.activity.mmsTimer.start();
                                }
                            }
                            // Resetting to 0 after each comparison starts a new reference cycle,
                            // whether motion was found or not.
                            listener.activity.errorCount = 0;
                        } else {
                            // Other counts in this range only keep the frame and advance by one.
                            listener.activity.errorCount++;
                        }
                    } else {
                        // A count above 2 * frameCount restarts the cycle at 0.
                        listener.activity.errorCount = 0;
                    }
                } else {
                    // A negative count is also reset to 0.
                    listener.activity.errorCount = 0;
                }
            }
        }
        // Clearing gridReady here lets PreviewResultListener start the next check thread.
        listener.activity.gridReady = false;
        listener.activity.frameBusy = false;
    }
}
