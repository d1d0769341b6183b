package com.dorroto.phototrap;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

/**
 * Keeps the armed trap alive in the foreground.
 */
public class HeadSetService extends Service {
    static CountDownTimer cooldownTimer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
