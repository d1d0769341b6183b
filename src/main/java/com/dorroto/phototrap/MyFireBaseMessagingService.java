/*
 * Receives push messages, turns notification-only messages into a system notification, and stores
 * each new registration token. onMessageReceived filters the message and passes its title, body
 * and image URL to showNotification. showNotification downloads the image if there is one and
 * builds a notification that opens PushOnClickActivity when tapped. Exceptions in either callback
 * are printed and reported to Crashlytics instead of being thrown.
 */
package com.dorroto.phototrap;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyFireBaseMessagingService extends FirebaseMessagingService {
	private void showNotification(String title, String message, Uri imgUrl) {
		PendingIntent pendingIntent;

		Intent intent = new Intent(this, PushOnClickActivity.class);

		// FLAG_IMMUTABLE exists only from API 23, so older devices get ONE_SHOT alone. ONE_SHOT
		// lets the tap intent be sent once.
		if (Build.VERSION.SDK_INT >= 23)
			pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
		else
			pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

		Bitmap bitmap = null;
		// The download blocks the calling thread. A null imgUrl throws on toString(), and that,
		// like a network or decode failure, ends in the catch with bitmap still null, so the
		// notification falls back to text only.
		try {
			URL url = new URL(imgUrl.toString());
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			try (InputStream input = connection.getInputStream()) {
				bitmap = BitmapFactory.decodeStream(input);
			} finally {
				// Runs even when reading fails; the try-with-resources block has already closed
				// the stream by this point.
				connection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "pushnotifchannel");
		notificationBuilder.setSmallIcon(R.drawable.bell);
		notificationBuilder.setContentTitle(title);
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.bigText(message);
		notificationBuilder.setStyle(style);
		notificationBuilder.setContentText(message);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setContentIntent(pendingIntent);
		// With an image, BigPictureStyle replaces the BigTextStyle set above, so the long message
		// no longer expands as text.
		if (bitmap != null) {
			notificationBuilder.setLargeIcon(bitmap);
			NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle();
			s.bigPicture(bitmap);
			notificationBuilder.setStyle(s);
		}
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = notificationBuilder.build();
		// The sound is set on the built Notification object and points at the raw resource beep in
		// this app's own package.
		notification.sound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/raw/beep");
		// The fixed id 0 makes each new push replace the notification still on screen rather than
		// adding another.
		notificationManager.notify(0, notification);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		try {
			// Only messages with an empty data payload and a notification part are shown; data
			// messages pass through with nothing done.
			if (remoteMessage.getData().size() <= 0 && remoteMessage.getNotification() != null) {
				System.out.println("FirebaseMessaging Notification message arrived :" + remoteMessage.getNotification().getBody());
				showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getImageUrl());
			}

		} catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().log("MyFireBaseMessagingService onMessageReceive Exception");
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	@Override
	public void onNewToken(String newToken) {
		super.onNewToken(newToken);
		System.out.println("FirebaseMessaging onNewToken :" + newToken);
		try {
			// apply() writes in the background and overwrites any earlier token stored under the
			// same key.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("token", newToken).apply();
		} catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().log("MyFireBaseMessagingService onNewToken Exception");
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

}
