/*
 * Runs the armed trap as a foreground service with one notification, which MainActivity caches and
 * reuses. Each start command cancels the static cooldownTimer and, outside stop mode with
 * "armedUsb" set, starts a new 60-second one. When it expires, it broadcasts
 * "ActivityPhotoTrapYouWillNeverKillMe" with the mode captured when it was scheduled. onDestroy
 * drops the timer, clears MainActivity.keepServiceRunning and, unless recordingActive is set or
 * the mode is "stop", broadcasts "PhotoTrapYouWillNeverKillMe".
 */
package com.dorroto.phototrap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

/**
 * Keeps the armed trap alive in the foreground under MainActivity.foregroundNotification. While a
 * USB camera is armed, cooldownTimer restarts the trap when no motion check starts it again within
 * a minute. When
 * the system ends the service, it asks serviceRestartReceiver to start it again, unless a forced
 * exit (MainActivity.recordingActive) ended it.
 */
public class HeadSetService extends Service {
    /**
     * Static, so a start command on any instance cancels the timer left by the previous one.
     */
    static CountDownTimer cooldownTimer;

    @Override
    public void onCreate() {
        super.onCreate();
        MainActivity.keepServiceRunning = true;
        if (MainActivity.foregroundNotification == null) {
            MainActivity.foregroundNotification = buildNotification(this);
        }
        // MainActivity.sendMedia reposts the notification under the same id -99, which replaces
        // this one.
        startForeground(-99, MainActivity.foregroundNotification);
    }

    static Notification buildNotification(Service service) {
        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 every notification needs a channel. The "trap" channel is also used by
            // MainActivity's motion notifications.
            service.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("trap", service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        PendingIntent open = PendingIntent.getActivity(service, 0, new Intent(service, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // The text is the mode at the time the notification is first built; cached copies keep
        // that text.
        return new NotificationCompat.Builder(service, "trap").setSmallIcon(R.drawable.photo_notif_icon)
                .setContentTitle(service.getString(R.string.app_name)).setContentText(MainActivity.currentMode)
                .setContentIntent(open).setOngoing(true).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Example: start commands at 0 s and at 40 s. The first timer is cancelled, so the
        // broadcast comes at 100 s, not at 60 s.
        if (cooldownTimer != null) {
            cooldownTimer.cancel();
        }
        if (!MainActivity.currentMode.equals("stop") && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("armedUsb", false)) {
            final String mode = MainActivity.currentMode;
            // The tick interval equals the duration, so the only event that matters is onFinish
            // after 60 s.
            cooldownTimer = new CountDownTimer(60000, 60000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    sendBroadcast(new Intent("ActivityPhotoTrapYouWillNeverKillMe").setPackage(getPackageName()).putExtra("mode", mode));
                }
            };
            cooldownTimer.start();
        }
        // START_STICKY asks the system to recreate the service after killing it; this method never
        // reads the intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cooldownTimer != null) {
            cooldownTimer.cancel();
            cooldownTimer = null;
        }
        MainActivity.keepServiceRunning = false;
        if (!MainActivity.recordingActive && !MainActivity.currentMode.equals("stop")) {
            sendBroadcast(new Intent("PhotoTrapYouWillNeverKillMe").setPackage(getPackageName()));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
