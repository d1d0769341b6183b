package com.dorroto.phototrap;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.telephony.SmsManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Sends one SMS (extras "number" and "text") and answers with the local broadcast "sms_sent" or
 * "sms_notsent", carrying "param" and "value" back.
 */
public class SMSsender extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Intent answer = new Intent().putExtra("param", intent.getStringExtra("param")).putExtra("value", intent.getStringExtra("value"));
        String action = getPackageName() + ".SMS_SENT." + startId;
        BroadcastReceiver sentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                unregisterReceiver(this);
                LocalBroadcastManager.getInstance(context).sendBroadcast(answer.setAction(getResultCode() == Activity.RESULT_OK ? "sms_sent" : "sms_notsent"));
                stopSelf(startId);
            }
        };
        listenForSent(this, sentReceiver, action);
        PendingIntent sent = PendingIntent.getBroadcast(this, startId, new Intent(action).setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        try {
            SmsManager.getDefault().sendTextMessage(intent.getStringExtra("number"), null, intent.getStringExtra("text"), sent, null);
        } catch (Exception e) {
            e.printStackTrace();
            unregisterReceiver(sentReceiver);
            LocalBroadcastManager.getInstance(this).sendBroadcast(answer.setAction("sms_notsent"));
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * Registers the receiver of the radio's answer to one message, sent only to this app.
     */
    static void listenForSent(Context context, BroadcastReceiver receiver, String action) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter(action));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
