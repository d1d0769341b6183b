/*
 * Performs the same registration of mmsSentReceiver for the given filter as
 * PreviewMmsReceiverRunnable, but is created by PreviewFrameProcessRunnable, whose worker thread
 * posts it to the UI thread and then starts MmsSender.
 */
package com.dorroto.phototrap;

import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class PreviewReceiverRegisterRunnable implements Runnable {
    final PreviewFrameProcessRunnable frameTask;
    final IntentFilter filter;

    PreviewReceiverRegisterRunnable(PreviewFrameProcessRunnable task, IntentFilter intentFilter) {
        frameTask = task;
        filter = intentFilter;
    }

    @Override
    public void run() {
        LocalBroadcastManager.getInstance(frameTask.listener.activity).registerReceiver(frameTask.listener.activity.mmsSentReceiver, filter);
    }
}
