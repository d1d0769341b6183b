/*
 * UI-thread step after the first USB video detection: hides backPreviewLayout, shows usbIdleLayout
 * and plays the alarm tone, since views must be changed on the UI thread.
 */
package com.dorroto.phototrap;

import android.view.View;

class PreviewAlarmRunnable implements Runnable {
    final PreviewFrameProcessRunnable frameTask;

    PreviewAlarmRunnable(PreviewFrameProcessRunnable task) {
        frameTask = task;
    }

    @Override
    public void run() {
        MainActivity.backPreviewLayout.setVisibility(View.INVISIBLE);
        MainActivity.usbIdleLayout.setVisibility(View.VISIBLE);
        frameTask.listener.activity.playAlarmTone();
    }
}
