/*
 * Registers the activity's mmsSentReceiver with LocalBroadcastManager for the given filter;
 * PreviewResultListener posts it with runOnUiThread right before starting the MMS service, so the
 * registration runs on the UI thread.
 */
package com.dorroto.phototrap;

import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class PreviewMmsReceiverRunnable implements Runnable {
    final PreviewResultListener listener;
    final IntentFilter filter;

    PreviewMmsReceiverRunnable(PreviewResultListener resultListener, IntentFilter intentFilter) {
        listener = resultListener;
        filter = intentFilter;
    }

    @Override
    public void run() {
        LocalBroadcastManager.getInstance(listener.activity).registerReceiver(listener.activity.mmsSentReceiver, filter);
    }
}
