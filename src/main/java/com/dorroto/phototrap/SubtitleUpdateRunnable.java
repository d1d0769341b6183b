/*
 * Sets the action bar subtitle to R.string.subtitleusb filled with 5 minus the parent's tickCount,
 * then counts one tick, so runs starting from tickCount 0 show 5, then 4, then 3.
 */
package com.dorroto.phototrap;

import androidx.appcompat.app.ActionBar;

class SubtitleUpdateRunnable implements Runnable {
    final TrialCountDownTimer parent;

    SubtitleUpdateRunnable(TrialCountDownTimer timer) {
        parent = timer;
    }

    @Override
    public void run() {
        ActionBar actionBar = parent.trialTask.owner.activity.getSupportActionBar();
        actionBar.setSubtitle(parent.trialTask.owner.activity.getString(R.string.subtitleusb, Integer.valueOf(5 - parent.tickCount)));
        parent.tickCount++;
    }
}
