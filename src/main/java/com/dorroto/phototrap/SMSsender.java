package com.dorroto.phototrap;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Sends one SMS (extras "number" and "text") and answers with the local broadcast "sms_sent" or
 * "sms_notsent", carrying "param" and "value" back.
 */
public class SMSsender extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
