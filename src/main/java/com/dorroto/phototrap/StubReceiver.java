/*
 * Broadcast receiver that accepts any intent and does nothing with it.
 */
package com.dorroto.phototrap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StubReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
