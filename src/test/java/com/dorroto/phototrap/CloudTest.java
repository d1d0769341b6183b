package com.dorroto.phototrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.webkit.WebView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dorroto.phototrap.firebaseinitprovider");
        FirebaseManager.usersRef = null;
        FirebaseManager.connectedRef = null;
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void liveOffersThroughTheDatabaseTakesTheAnswerAndSavesSnapshots() throws Exception {
        File consoleDir = new File(app.getFilesDir(), "Console");
        new File(consoleDir, "Gate").mkdirs();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("photoDirConsole", consoleDir.getAbsolutePath()).commit();
        app.getSharedPreferences("Gate", Context.MODE_PRIVATE).edit().putString("cloudConsolelogin", "gate@example.com").putString("cloudConsolepwd", "secret").commit();
        Live live = Robolectric.buildActivity(Live.class, new Intent().putExtra("camname", "Gate")).setup().get();
        idle();
        WebView page = live.findViewById(R.id.webViewLive);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("file:///android_asset/webrtc/index.html?Caudio=false,video=true,"));

        Live.JavascriptBridge bridge = live.new JavascriptBridge(live);
        bridge.sendSDP("v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\n");
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseDatabase.getInstance().getReference("users").child(uid).child("messages").setValue("calleev=0\r\no=- 3 4 IN IP4 127.0.0.1\r\n");
        idle();
        assertEquals("javascript:gottenAnswer(\"v=0;o=- 3 4 IN IP4 127.0.0.1;\")", shadowOf(page).getLastLoadedUrl());

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        bridge.saveBlob("data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP), false);
        String[] saved = new File(consoleDir, "Gate").list();
        assertEquals(1, saved.length);
        assertTrue(saved[0].startsWith("LivePicture_"));
    }

    @Test
    public void remoteConfigAsksForAForcedUpdateWhenPlayCannotUpdate() throws Exception {
        Map<String, Object> config = new HashMap<>();
        config.put("phototrapGoogleUpdate", "immediate");
        config.put("phototrapGoogleManualUpdateAddress", "https://updates.example/phototrap.apk");
        config.put("phototrapGoogleManualUpdateVersion", "1000");
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(config);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showConsoleHint", false).commit();
        Console console = Robolectric.buildActivity(Console.class).setup().get();
        Intent update = null;
        for (int i = 0; i < 200 && update == null; i++) {
            idle();
            update = shadowOf(console).getNextStartedActivity();
            if (update != null && !forcedUpdate.class.getName().equals(update.getComponent().getClassName())) update = null;
        }
        assertNotNull(update);
        assertEquals("forced", update.getAction());

        Robolectric.buildActivity(forcedUpdate.class, update).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.forcedupdatetext), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void pushMessagePostsANotificationThatOpensTheApp() {
        MyFireBaseMessagingService service = Robolectric.buildService(MyFireBaseMessagingService.class).create().get();
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Gate");
        message.putString("gcm.n.body", "Motion detected");
        service.onMessageReceived(new RemoteMessage(message));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Gate", shadowOf(notification).getContentTitle().toString());
        assertEquals(PushOnClickActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        service.onNewToken("token-1");
        assertEquals("token-1", PreferenceManager.getDefaultSharedPreferences(app).getString("token", ""));
    }

    private Live openLive(String camName) throws InterruptedException {
        Live live = Robolectric.buildActivity(Live.class, new Intent().putExtra("camname", camName)).setup().get();
        idle();
        return live;
    }

    private static String chunk(byte[] bytes) {
        return "," + Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    @Test
    public void liveRecordingSavesTheChunksThePageHandsOn() throws Exception {
        File consoleDir = new File(app.getFilesDir(), "Console");
        new File(consoleDir, "Gate").mkdirs();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("photoDirConsole", consoleDir.getAbsolutePath()).commit();
        app.getSharedPreferences("Gate", Context.MODE_PRIVATE).edit().putString("cloudConsolelogin", "gate@example.com").putString("cloudConsolepwd", "secret").commit();
        Live live = openLive("Gate");
        live.findViewById(R.id.recordbtn).performClick();
        assertEquals(android.view.View.VISIBLE, live.findViewById(R.id.textView124).getVisibility());
        Live.JavascriptBridge bridge = live.new JavascriptBridge(live);
        bridge.saveBlob(chunk("first-".getBytes()), true);
        live.findViewById(R.id.recordbtn).performClick();
        assertEquals(android.view.View.INVISIBLE, live.findViewById(R.id.textView124).getVisibility());
        bridge.saveBlob(chunk("last".getBytes()), true);
        File[] videos = null;
        for (int i = 0; i < 100 && (videos == null || videos.length == 0); i++) {
            idle();
            videos = new File(consoleDir, "Gate").listFiles();
        }
        assertEquals("first-last", new String(java.nio.file.Files.readAllBytes(videos[0].toPath())));
    }

    /** Console's photo request to a camera signs the console in to that camera's account. */
    private void consoleRequestsAPhotoFrom(String camName) throws InterruptedException {
        Console console = Robolectric.buildActivity(Console.class).setup().get();
        idle();
        android.widget.ListView list = console.findViewById(R.id.listView3);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((android.widget.TextView) list.getChildAt(i).findViewById(R.id.textView26)).getText().toString().equals(camName)) {
                list.getChildAt(i).findViewById(R.id.button_photo).performClick();
            }
        }
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnSendMode).performClick();
        idle();
    }

    @Test
    public void liveAfterAConsoleRequestSignsInToItsOwnCameraAndLoadsThePage() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showConsoleHint", false).putString("camNames", "Gate;Shed;").commit();
        for (String camera : new String[]{"Gate", "Shed"}) {
            app.getSharedPreferences(camera, Context.MODE_PRIVATE).edit().putBoolean("cloudConsole", true)
                    .putString("cloudConsolelogin", camera.toLowerCase() + "@example.com").putString("cloudConsolepwd", "secret").commit();
        }
        consoleRequestsAPhotoFrom("Gate");
        assertEquals("gate@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        Live shed = openLive("Shed");
        assertEquals("shed@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertTrue(shadowOf((WebView) shed.findViewById(R.id.webViewLive)).getLastLoadedUrl().startsWith("file:///android_asset/webrtc/index.html?Caudio="));

        consoleRequestsAPhotoFrom("Gate");
        Live gate = openLive("Gate");
        assertTrue(shadowOf((WebView) gate.findViewById(R.id.webViewLive)).getLastLoadedUrl().startsWith("file:///android_asset/webrtc/index.html?Caudio="));
    }

    @Test
    public void pushBroadcastReachesTheMessagingServiceAndPostsItsNotification() throws Exception {
        MyFireBaseMessagingService service = Robolectric.buildService(MyFireBaseMessagingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyFireBaseMessagingService.class), service.onBind(new Intent("com.google.firebase.MESSAGING_EVENT")));
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("gcm.n.e", "1").putExtra("gcm.n.title", "Shed").putExtra("gcm.n.body", "Motion detected");
        app.sendOrderedBroadcast(push, null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 20 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) idle();
        assertEquals("Shed", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle().toString());
    }
}
