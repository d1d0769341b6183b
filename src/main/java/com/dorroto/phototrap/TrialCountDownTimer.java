package com.dorroto.phototrap;

import android.os.CountDownTimer;

/**
 * Counts down the USB trial. Each tick posts SubtitleUpdateRunnable, which shows the seconds
 * left in the action bar subtitle.
 */
class TrialCountDownTimer extends CountDownTimer {
    final TrialTask trialTask;
    int tickCount;

    /**
     * The USB trial of one connected camera: owner is the camera's frame listener.
     */
    static class TrialTask {
        final PreviewResultListener owner;

        TrialTask(PreviewResultListener listener) {
            owner = listener;
        }
    }

    TrialCountDownTimer(TrialTask task, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        trialTask = task;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        trialTask.owner.activity.prefsEditor.putLong("usbTrialLeft", millisUntilFinished).apply();
        trialTask.owner.activity.runOnUiThread(new SubtitleUpdateRunnable(this));
    }

    @Override
    public void onFinish() {
        trialTask.owner.activity.endUsbTrial();
    }
}
