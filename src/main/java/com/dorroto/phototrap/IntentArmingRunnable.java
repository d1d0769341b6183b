/*
 * Arms a capture mode by deciding whether the USB camera and the built-in camera should run,
 * taking the choice from the launch intent or from the last saved choice. It stores both flags in
 * preferences and passes them to a ModeSwitchRunnable. Unless immediate is set, any running mode
 * is stopped first and the switch waits 2000 ms.
 */
package com.dorroto.phototrap;

import android.content.Intent;
import android.os.Handler;

class IntentArmingRunnable implements Runnable {
    final MainActivity activity;
    final String mode;
    final Intent launchIntent;
    final boolean immediate;

    IntentArmingRunnable(MainActivity mainActivity, String s, Intent intent, boolean z) {
        activity = mainActivity;
        mode = s;
        launchIntent = intent;
        immediate = z;
    }

    @Override
    public void run() {
        MainActivity.pendingMode = mode;
        boolean isUsbIntent = false;
        boolean isCamIntent = true;
        // With no intent, the flags saved by the previous arming are reused; with an intent, the
        // built-in camera defaults to on.
        if (launchIntent == null) {
            isUsbIntent = activity.prefs.getBoolean("armedUsb", false);
            isCamIntent = activity.prefs.getBoolean("armedCam", false);
        } else {
            if (launchIntent.getStringExtra("usb") != null) {
                isUsbIntent = launchIntent.getStringExtra("usb").equals("1") && !activity.prefs.getString("usbCameras", "").equals("");
            }
            if (!isUsbIntent) {
                // An immediate arming turns USB on whenever a usbCameras list is stored, even if
                // the intent did not ask for it.
                isUsbIntent = immediate && !activity.prefs.getString("usbCameras", "").equals("");
            }
            if (launchIntent.getStringExtra("cam") != null) {
                isCamIntent = launchIntent.getStringExtra("cam").equals("1");
            }
        }
        if (!immediate && !MainActivity.currentMode.equals("stop")) {
            activity.stopButton.performClick();
        }
        activity.prefsEditor.putBoolean("armedUsb", isUsbIntent).apply();
        activity.prefsEditor.putBoolean("armedCam", isCamIntent).apply();
        // The 2000 ms delay leaves time after the stop click before the new mode starts.
        new Handler().postDelayed(new ModeSwitchRunnable(this, isUsbIntent, isCamIntent), immediate ? 0L : 2000L);
    }
}
