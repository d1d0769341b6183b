/*
 * Receives each USB camera preview frame, passes it to whichever archive or video recorder is
 * active, and starts a PreviewFrameProcessRunnable thread for the motion check when none is marked
 * running. The activity's gridReady flag is the handshake: the check thread sets it and clears it
 * when it ends.
 */
package com.dorroto.phototrap;

import android.content.Intent;
import android.content.IntentFilter;

import com.serenegiant.usb.common.AbstractUVCCameraHandler;

class PreviewResultListener implements AbstractUVCCameraHandler.OnPreViewResultListener {
    final MainActivity activity;
    /**
     * Path of the photo to send by MMS, shared with the check thread; empty means no photo has
     * been saved yet.
     */
    String mmsFilePath;

    PreviewResultListener(MainActivity mainActivity) {
        activity = mainActivity;
        mmsFilePath = "";
    }

    @Override
    public void onPreviewResult(final byte[] frame) {
        // Frames are ignored until the camera is started or a USB device is detected.
        if (!MainActivity.cameraStarted && !activity.isUsbDetected) {
            return;
        }
        // Outside video mode, with no USB detected or on the first run, a frame is queued only to
        // the archive recorder, and only when archiving uses the preview.
        if (!MainActivity.currentMode.equals("video") && (!activity.isUsbDetected || activity.isFirstRun)) {
            if (MainActivity.currentMode.equals("archive") && activity.prefs.getString("archivevia", "preview").equals("preview")) {
                if (MainActivity.archiveCaptureFront != null && !activity.prefs.getBoolean("armedCamera", false) && !VideoRecorder.isStarting) {
                    MainActivity.archiveCaptureFront.queueFrame(true, frame, null, false, false);
                }
                activity.isUsbSwitching = false;
            }
        } else if (activity.prefs.getBoolean("videoPreRecordingUsb", false) && MainActivity.captureFront == null) {
            if (!activity.carMode && activity.prefs.getBoolean("videoPreRecordingUsb", false) && !MainActivity.currentMode.equals("stop") && !activity.destroyed && MainActivity.cameraStarted && !activity.isUsbDetected) {
                activity.schedulePreRecording(true);
            }
        } else if (!VideoRecorder.isStarting && (!activity.isFirstRun || activity.hasUsbPreview || activity.isUsbDetected)) {
            VideoRecorder recorder = MainActivity.captureFront;
            if (recorder != null) {
                recorder.queueFrame(true, frame, null, false, false);
            }
            // With a set video length and the first run over, the frame is only recorded and no
            // motion check starts.
            if (activity.videoLengthSeconds != 0 && !activity.isFirstRun) {
                return;
            }
        }
        if (!activity.gridReady && !MainActivity.currentMode.equals("stop")) {
            new Thread(new PreviewFrameProcessRunnable(this, frame)).start();
            // The MMS send here needs isCameraPreviewing; isMmsSending blocks repeats, and an
            // existing mmsFilePath is reused.
            if (activity.isCameraPreviewing && activity.airplaneTriggerMode.equals("alltime") && activity.hasPreviewFrame && !activity.isMmsSending) {
                if (mmsFilePath.equals("")) {
                    mmsFilePath = activity.savePhoto(MainActivity.lastBitmap, true);
                }
                activity.isMmsSending = true;
                activity.isLongExposure = false;
                IntentFilter mmsSentFilter = new IntentFilter();
                mmsSentFilter.addAction("mms sent");
                activity.runOnUiThread(new PreviewMmsReceiverRunnable(this, mmsSentFilter));
                activity.startService(new Intent(activity, MmsSender.class).setAction("sendmms").putExtra("to", activity.mmsRecipient).putExtra("file", mmsFilePath).putExtra("subject", activity.getString(R.string.motiondetected)));
                activity.mmsTimer.start();
            }
        }
    }
}
