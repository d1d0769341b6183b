package com.dorroto.phototrap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

/**
 * Restarts the app's activity or services from broadcasts whose action names which one to start.
 */
public class serviceRestartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action are ignored.
        if(intent.getAction()==null) {
        }else if (intent.getAction().equals("ActivityPhotoTrapYouWillNeverKillMe")) {
            // FLAG_ACTIVITY_NEW_TASK is required because the start comes from a receiver context;
            // the "mode" extra is passed through, with the sources that were armed.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            context.startActivity(new Intent(context, MainActivity.class).putExtra("mode",intent.getStringExtra("mode")).putExtra("usb", prefs.getBoolean("armedUsb", false) ? "1" : "0").putExtra("cam", prefs.getBoolean("armedCam", true) ? "1" : "0").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }else if (intent.getAction().equals("PhotoTrapYouWillNeverKillMe")) {
            if(!MainActivity.keepServiceRunning) {
                // From Android O, background starts must use startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, HeadSetService.class));
                }else{
                    context.startService(new Intent(context, HeadSetService.class));
                }
            }
        }else if (intent.getAction().equals("ImapPhototrapYouWillNeverKillMe")) {
            boolean imapKeepRunning= PreferenceManager.getDefaultSharedPreferences(context).getBoolean("console", false);
            //user allow to run listener
            if(imapKeepRunning){
                    // With the "foreground" preference off, a plain service start is used even on
                    // API 26 and later, where a start from the background is refused.
                    if(android.os.Build.VERSION.SDK_INT>=26 && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("foreground",true)){
                        ContextCompat.startForegroundService(context, new Intent(context, IMAPListener.class).putExtra("action", "startidle"));
                    }else{
                        try {
                            context.startService(new Intent(context, IMAPListener.class).putExtra("action", "startidle"));
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
            }
        }
    }
}
