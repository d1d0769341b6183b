/*
 * Delayed follow-up of a mode switch, run 1000 ms after capture starts, which calls
 * releaseResources on the activity.
 */
package com.dorroto.phototrap;

class ModeRefreshRunnable implements Runnable {
    final ModeSwitchRunnable switchTask;

    ModeRefreshRunnable(ModeSwitchRunnable task) {
        switchTask = task;
    }

    @Override
    public void run() {
        switchTask.armingTask.activity.releaseResources();
    }
}
