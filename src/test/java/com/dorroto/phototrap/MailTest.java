/*
 * Tests the mail path from camera to app against a GreenMail server that provides SMTP for sending
 * test mail and IMAPS for the app to read. setUp points a camera named Gate and the app's
 * receiving mailbox at that server. The tests then drive the EmailLogin screen, the
 * updatedbWithSmtp importer and the IMAPListener service through intents, and check the photos
 * that appear in the camera folder, the SEEN flags on the server and the posted notifications. The
 * app does its IMAP work off the main thread, so checks poll through waitFor, which also runs the
 * main looper.
 */
package com.dorroto.phototrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.google.firebase.provider.FirebaseInitProvider;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailTest {
    private GreenMail mailServer;
    private Application app;
    private File cameraDir;

    @Before
    public void setUp() {
        // IMAPListener keeps its store and inbox in static fields; clearing them stops a
        // connection from an earlier test being reused against this test's server.
        IMAPListener.store = null;
        IMAPListener.inbox = null;
        // GreenMail reads its TLS key from the keystore named by the mail.keystore property; the
        // store and the key both use the password "changeit".
        System.setProperty("greenmail.tls.keystore.file", System.getProperty("mail.keystore"));
        System.setProperty("greenmail.tls.keystore.password", "changeit");
        System.setProperty("greenmail.tls.key.password", "changeit");
        // Dynamic ports avoid clashes between runs; the IMAPS port actually chosen is written into
        // the app's settings below.
        mailServer = new GreenMail(new ServerSetup[]{ServerSetupTest.SMTP.dynamicPort(), ServerSetupTest.IMAPS.dynamicPort()});
        mailServer.start();
        // The login and password match the smtpToMail and smtpToPassword settings the app uses to
        // read this mailbox.
        mailServer.setUser("alarm@example.com", "alarm@example.com", "secret");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dorroto.phototrap.firebaseinitprovider");
        app = RuntimeEnvironment.getApplication();
        File consoleDir = new File(app.getFilesDir(), "Console");
        cameraDir = new File(consoleDir, "Gate");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // camNames is a ';'-separated list of cameras, and each camera's photos go to a folder
        // named after it under photoDirConsole, here Console/Gate.
        prefs.edit().putString("camNames", "Gate;").putString("photoDirConsole", consoleDir.getAbsolutePath()).commit();
        // Each camera's settings live in a preferences file named after the camera. sendingemail
        // is the address its mail comes from, and keepFilesNumber 1 lets the push test see the
        // newer photo replace the older one.
        app.getSharedPreferences("Gate", Context.MODE_PRIVATE).edit().putString("smtp", "enabled").putString("push", "enabled")
                .putString("notif", "enabled").putString("sendingemail", "gate@example.com").putInt("keepFilesNumber", 1).commit();
        // Registers free space for the console folder so the app's storage checks find room to
        // save photos.
        ShadowStatFs.registerStats(consoleDir, 100000, 100000, 100000);
        app.getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).edit().putString("smtpToMail", "alarm@example.com")
                .putString("smtpToPassword", "secret").putString("imapServer", "127.0.0.1")
                .putString("imapPort", String.valueOf(mailServer.getImaps().getPort())).putString("push", "enabled").commit();
    }

    @After
    public void tearDown() {
        mailServer.stop();
    }

    private void deliver(String subject, String attachment) throws Exception {
        deliver("gate@example.com", subject, attachment);
    }

    /** A camera's message: a text part and a JPEG attachment. */
    private void deliver(String from, String subject, String attachment) throws Exception {
        MimeMessage message = new MimeMessage(GreenMailUtil.getSession(mailServer.getSmtp().getServerSetup()));
        message.setFrom(new InternetAddress(from));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress("alarm@example.com"));
        message.setSubject(subject);
        MimeBodyPart text = new MimeBodyPart();
        text.setText("Motion");
        MimeBodyPart photo = new MimeBodyPart();
        // Four bytes are enough; the content is never decoded, and the file name decides the saved
        // name.
        photo.setContent(new byte[]{1, 2, 3, 4}, "image/jpeg");
        photo.setFileName(attachment);
        photo.setDisposition(Part.ATTACHMENT);
        // A third attachment with no file name; the import test's final count of three files shows
        // such parts are not saved.
        MimeBodyPart nameless = new MimeBodyPart();
        nameless.setContent(new byte[]{9}, "application/octet-stream");
        nameless.setDisposition(Part.ATTACHMENT);
        message.setContent(new MimeMultipart(text, photo, nameless));
        GreenMailUtil.sendMimeMessage(message);
    }

    /**
     * Index is the message's position in GreenMail's inbox; any failure, such as the message not
     * existing yet, counts as not seen so waitFor keeps polling.
     */
    private boolean seen(int index) {
        try {
            return mailServer.getManagers().getImapHostManager().getInbox(mailServer.getUserManager().getUser("alarm@example.com"))
                    .getMessages().get(index).isSet(Flags.Flag.SEEN);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Polls up to 300 times with 50 ms between tries, about 15 seconds. Each wait also runs the
     * main looper so callbacks posted by background threads take effect. The condition is checked
     * once more at the end, so a success on the last try still passes.
     */
    private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    @Test
    public void loginIsSavedAndRestartsTheListener() {
        // The recemailauth action opens the receiving-mailbox form, which is filled from the
        // receivingEmail settings.
        Intent intent = new Intent(app, EmailLogin.class).putExtra("action", "recemailauth");
        EmailLogin login = Robolectric.buildActivity(EmailLogin.class, intent).setup().get();
        assertEquals("alarm@example.com", ((EditText) login.findViewById(R.id.etSmtpTo)).getText().toString());
        assertEquals("secret", ((EditText) login.findViewById(R.id.etSmtpToPwd)).getText().toString());
        ((EditText) login.findViewById(R.id.edtxtimapPort)).setText("3993");
        login.findViewById(R.id.btnSendMode).performClick();

        SharedPreferences mailbox = app.getSharedPreferences("receivingEmail", Context.MODE_PRIVATE);
        assertEquals("secret", mailbox.getString("smtpToPassword", ""));
        assertEquals("3993", mailbox.getString("imapPort", ""));
        // Saving a changed login asks the service to start again with action "restart" so it
        // reconnects with the new details.
        assertEquals("restart", shadowOf(app).getNextStartedService().getStringExtra("action"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void importTakesAllCameraMailThenOnlyNewMail() throws Exception {
        // keepFilesNumber is 0 here, and all three photos are still present at the end.
        app.getSharedPreferences("Gate", Context.MODE_PRIVATE).edit().putInt("keepFilesNumber", 0).commit();
        deliver("Alarm", "Alarm_1.jpg");
        deliver("Alarm", "Alarm_2.jpg");
        // Same subject from a different sender; it must not be imported as Gate's mail.
        deliver("other@example.com", "Alarm", "Alarm_other.jpg");
        // The addcam action imports all of Gate's existing mail, and seen(1) checks that the
        // second message was marked read on the server.
        Robolectric.buildActivity(updatedbWithSmtp.class, new Intent().putExtra("camname", "Gate").putExtra("action", "addcam")).setup();
        assertTrue(waitFor(() -> new File(cameraDir, "Alarm_1.jpg").exists() && new File(cameraDir, "Alarm_2.jpg").exists() && seen(1)));

        deliver("Request", "Request_3.jpg");
        // Without addcam only mail not yet imported is fetched, so only Request_3.jpg is new.
        Robolectric.buildActivity(updatedbWithSmtp.class, new Intent().putExtra("camname", "Gate")).setup();
        assertTrue(waitFor(() -> new File(cameraDir, "Request_3.jpg").exists()));
        // Three files means Alarm_1, Alarm_2 and Request_3: the other sender's photo and the
        // nameless attachments were not saved, and nothing was fetched twice.
        assertEquals(3, cameraDir.list().length);
    }

    @Test
    public void pushedCameraMailIsSavedMarkedSeenAndNotified() throws Exception {
        deliver("Alarm", "Alarm_2026-12-16.jpg");
        // startidle starts the listener, and networkUp then makes it connect and begin reading.
        ServiceController<IMAPListener> listener = Robolectric.buildService(IMAPListener.class, new Intent().putExtra("action", "startidle")).create().startCommand(0, 1);
        listener.withIntent(new Intent().putExtra("action", "networkUp")).startCommand(0, 2);

        assertTrue(waitFor(() -> new File(cameraDir, "Alarm_2026-12-16.jpg").exists()));
        deliver("Request", "Request_2026-12-16.jpg");
        // With keepFilesNumber 1 from setUp, the newer Request photo arrives and the older Alarm
        // photo is removed.
        assertTrue(waitFor(() -> new File(cameraDir, "Request_2026-12-16.jpg").exists() && !new File(cameraDir, "Alarm_2026-12-16.jpg").exists()));
        assertTrue(waitFor(() -> seen(1)));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());

        // A plain text mail whose subject is the app's powerconnected string should be turned into
        // a notification, checked under id 0.
        GreenMailUtil.sendTextEmail("alarm@example.com", "gate@example.com", app.getString(R.string.powerconnected), "12 V", mailServer.getSmtp().getServerSetup());
        assertTrue(waitFor(() -> shadowOf(notifications).getNotification(0) != null));

        // Cancel, tapped once the download has finished, keeps the photo.
        listener.withIntent(new Intent().putExtra("action", "canceldownload")).startCommand(0, 3);
        assertTrue(new File(cameraDir, "Request_2026-12-16.jpg").exists());
        // stopidle ends the listener's IMAP work before tearDown stops the server.
        listener.withIntent(new Intent().putExtra("action", "stopidle")).startCommand(0, 4);
    }

    @Test
    public void aSecondWakeLockStartReleasesTheFirst() {
        // With the wakelock extra the listener takes a wake lock; a second such start must release
        // the first so only the newest lock is held.
        ServiceController<IMAPListener> listener = Robolectric.buildService(IMAPListener.class, new Intent().putExtra("action", "startidle").putExtra("wakelock", true)).create().startCommand(0, 1);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        listener.withIntent(new Intent().putExtra("action", "startidle").putExtra("wakelock", true)).startCommand(0, 2);
        assertFalse(first.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        listener.withIntent(new Intent().putExtra("action", "stopidle")).startCommand(0, 3);
    }

    @Test
    public void abortingAnImportLeavesTheListenersMailboxOpen() throws Exception {
        ServiceController<IMAPListener> listener = Robolectric.buildService(IMAPListener.class, new Intent().putExtra("action", "startidle")).create().startCommand(0, 1);
        listener.withIntent(new Intent().putExtra("action", "networkUp")).startCommand(0, 2);
        // The inbox is opened on a background thread, so the test waits until it is open before
        // starting an import alongside it.
        assertTrue(waitFor(() -> IMAPListener.inbox != null && IMAPListener.inbox.isOpen()));
        updatedbWithSmtp importer = Robolectric.buildActivity(updatedbWithSmtp.class, new Intent().putExtra("camname", "Gate")).setup().get();
        assertTrue(waitFor(importer::isFinishing));

        // The stop dialog is confirmed after the import has finished; the listener's static store
        // must still be connected, because an aborted import must not close the mailbox the
        // listener shares.
        importer.showStopDialog();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Gives background threads time to act on the abort before the connection is checked.
        Thread.sleep(500);
        assertTrue(IMAPListener.store.isConnected());
        listener.withIntent(new Intent().putExtra("action", "stopidle")).startCommand(0, 3);
    }

    @Test
    public void importFindsAWaitingMessageAfterOlderOnesAreExpunged() throws Exception {
        deliver("Alarm", "Alarm_1.jpg");
        deliver("Alarm", "Alarm_2.jpg");
        // Both were read on the server; the second still waits from an earlier import.
        MailFolder inbox = mailServer.getManagers().getImapHostManager().getInbox(mailServer.getUserManager().getUser("alarm@example.com"));
        // Both messages are marked read, then the first is deleted and expunged, so the waiting
        // message becomes the first and only one in the folder.
        inbox.getMessages().get(0).setFlag(Flags.Flag.SEEN, true);
        inbox.getMessages().get(1).setFlag(Flags.Flag.SEEN, true);
        inbox.getMessages().get(0).setFlag(Flags.Flag.DELETED, true);
        inbox.expunge();
        // messagesSmtp holds "2", matching the second delivered message, although after the
        // expunge that message sits first in the folder; the import must still find and save it.
        app.getSharedPreferences("Gate", Context.MODE_PRIVATE).edit().putInt("keepFilesNumber", 0)
                .putStringSet("messagesSmtp", java.util.Collections.singleton("2")).commit();

        Robolectric.buildActivity(updatedbWithSmtp.class, new Intent().putExtra("camname", "Gate")).setup();
        assertTrue(waitFor(() -> new File(cameraDir, "Alarm_2.jpg").exists()));
    }

    /** Starts the listener on a camera mail with a large photo and cancels its download midway. */
    private ServiceController<IMAPListener> cancelABigDownload() throws Exception {
        // One 8,000,000-byte attachment, large enough that its download is still running when the
        // cancel arrives.
        MimeMessage message = new MimeMessage(GreenMailUtil.getSession(mailServer.getSmtp().getServerSetup()));
        message.setFrom(new InternetAddress("gate@example.com"));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress("alarm@example.com"));
        message.setSubject("Alarm");
        MimeBodyPart photo = new MimeBodyPart();
        photo.setContent(new byte[8_000_000], "image/jpeg");
        photo.setFileName("Alarm_big.jpg");
        photo.setDisposition(Part.ATTACHMENT);
        message.setContent(new MimeMultipart(photo));
        GreenMailUtil.sendMimeMessage(message);
        ServiceController<IMAPListener> listener = Robolectric.buildService(IMAPListener.class, new Intent().putExtra("action", "startidle")).create().startCommand(0, 1);
        listener.withIntent(new Intent().putExtra("action", "networkUp")).startCommand(0, 2);
        // The download is written first to the cache folder under the attachment's name;
        // cancelling must delete this partial file.
        File partial = new File(app.getCacheDir(), "Alarm_big.jpg");
        assertTrue(waitFor(() -> partial.length() > 0));
        listener.withIntent(new Intent().putExtra("action", "canceldownload")).startCommand(0, 3);
        assertTrue(waitFor(() -> !partial.exists()));
        return listener;
    }

    @Test
    public void cancelledDownloadLeavesNoFileAndDownloadsCleanAgain() throws Exception {
        // keepFilesNumber 0 means pruning cannot hide a stray file, so the count of one below
        // shows the cancelled attempt left nothing in the camera folder.
        app.getSharedPreferences("Gate", Context.MODE_PRIVATE).edit().putInt("keepFilesNumber", 0).commit();
        ServiceController<IMAPListener> listener = cancelABigDownload();
        assertFalse(new File(cameraDir, "Alarm_big.jpg").exists());

        // downloadagain fetches the message anew; a length of exactly 8,000,000 shows the file was
        // rewritten from the start, not appended to the cancelled part.
        listener.withIntent(new Intent().putExtra("action", "downloadagain")).startCommand(0, 4);
        assertTrue(waitFor(() -> new File(cameraDir, "Alarm_big.jpg").length() == 8_000_000));
        assertEquals(1, cameraDir.list().length);
        listener.withIntent(new Intent().putExtra("action", "stopidle")).startCommand(0, 5);
    }

    @Test
    public void downloadAndRemoveDropsTheCancelledMessage() throws Exception {
        ServiceController<IMAPListener> listener = cancelABigDownload();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 3 offers actions after the cancel; its second action's saved
        // intent removes the message, which it names by messageId 1.
        Intent remove = shadowOf(shadowOf(notifications).getNotification(3).actions[1].actionIntent).getSavedIntent();
        assertEquals(1, remove.getIntExtra("messageId", 0));
        Thread.sleep(1000);
        listener.withIntent(remove).startCommand(0, 4);

        // A new mail wakes the listener; its photo is saved, while the removed big message is
        // never fetched again.
        deliver("Request", "Request_1.jpg");
        assertTrue(waitFor(() -> new File(cameraDir, "Request_1.jpg").exists()));
        Thread.sleep(500);
        assertFalse(new File(cameraDir, "Alarm_big.jpg").exists());
        listener.withIntent(new Intent().putExtra("action", "stopidle")).startCommand(0, 5);
    }
}
