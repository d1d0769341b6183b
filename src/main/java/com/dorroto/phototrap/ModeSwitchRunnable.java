/*
 * Second step of arming: writes the chosen mode to the static current mode and to preferences,
 * starts capture with the USB and camera flags, and 1000 ms later posts a ModeRefreshRunnable. In
 * outdoor motion mode with photo or video, it ends any running record timer at once.
 */
package com.dorroto.phototrap;

import android.os.Handler;

class ModeSwitchRunnable implements Runnable {
    final IntentArmingRunnable armingTask;
    final boolean usbArmed;
    final boolean camArmed;

    ModeSwitchRunnable(IntentArmingRunnable task, boolean usbFlag, boolean camFlag) {
        armingTask = task;
        usbArmed = usbFlag;
        camArmed = camFlag;
    }

    @Override
    public void run() {
        // "car" is not a capture mode of its own: it records as "video", and car mode is kept
        // separately in the car preference and carMode.
        if (armingTask.mode.equals("car")) {
            MainActivity.currentMode = "video";
            armingTask.activity.prefsEditor.putString("mode", "video").apply();
        } else {
            MainActivity.currentMode = armingTask.mode;
            armingTask.activity.prefsEditor.putString("mode", MainActivity.currentMode).apply();
        }
        armingTask.activity.prefs.edit().putBoolean("archivegallery", armingTask.mode.equals("archive")).apply();
        armingTask.activity.prefs.edit().putString("spinner", armingTask.mode.equals("archive") ? "archivegallery" : "alarmgallery").apply();
        armingTask.activity.prefs.edit().putBoolean("car", armingTask.mode.equals("car")).apply();
        armingTask.activity.carMode = armingTask.mode.equals("car");
        armingTask.activity.startCapture(usbArmed, camArmed);
        armingTask.activity.destroyed = false;
        if ((MainActivity.currentMode.equals("photo") || MainActivity.currentMode.equals("video")) && armingTask.activity.prefs.getString("motionMode", "indoor").equals("outdoor") && armingTask.activity.recordTimer != null) {
            // Cancelling and then calling onFinish runs the timer's finish work now instead of
            // waiting out the countdown.
            armingTask.activity.recordTimer.cancel();
            armingTask.activity.recordTimer.onFinish();
        }
        new Handler().postDelayed(new ModeRefreshRunnable(this), 1000L);
    }
}
