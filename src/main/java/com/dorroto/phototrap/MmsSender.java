package com.dorroto.phototrap;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Sends a photo as an MMS (action "sendmms", extras "to", "file", "subject") and answers with the
 * local broadcast "mms sent".
 */
public class MmsSender extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
