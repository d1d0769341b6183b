/*
 * Keeps an IMAP connection open in the background, waits for new unread mail from configured
 * cameras, saves their photo and video attachments into a per-camera folder and reports each
 * download through notifications. onStartCommand dispatches on an "action" extra, and connection
 * attempts run connectAndIdle on a worker thread. connectAndIdle connects with an OAuth token or a
 * password, opens the inbox and loops in IMAP IDLE. New mail reaches fetchNewMessages, which
 * matches senders to cameras and hands each message to parseMessages for saving, while a progress
 * timer drives updateNotification. Pending message numbers persist in the "Messages" preferences
 * and unread counts in the notif.ser file, and stopListening plus onDestroy decide whether the
 * service restarts.
 */
package com.dorroto.phototrap;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.system.Os;
import android.system.StructStatVfs;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sun.mail.imap.IMAPFolder;

import org.jsoup.Jsoup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ScheduledExecutorService;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.event.MessageCountEvent;
import javax.mail.event.MessageCountListener;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.search.FlagTerm;

/**
 * Every field is shared without locking between the main thread, the IMAP idle thread, the worker
 * threads started for connecting, checking and closing, and the timers. Many methods assume
 * onCreate has already set the preferences, wake locks and timers before onStartCommand runs.
 */
public class IMAPListener extends Service {


    /**
     * Account settings: password, alwaysOn and pushSetting are reread from the "receivingEmail"
     * preferences in onCreate and on each start command, while imapHost and imapPort are set only
     * by the "startidle" and "startidleboot" actions.
     */
    String password, alwaysOn, alwaysOnMode, imapHost, imapPort, pushSetting;
    Handler handler;
    CountDownTimer progressTimer;
    /**
     * Static, so the connection is shared beyond a single instance's fields; connectAndIdle
     * assigns it, and the closer thread in stopListening closes it and sets it to null.
     */
    static Store store;
    static IMAPFolder inbox;
    MessageCountListener messageCountListener;
    String userEmail;
    /**
     * Notification id of the camera being processed: fetchNewMessages sets it to 3 plus the
     * camera's index in getCameraNames order, and updateNotification and the "downloadremove"
     * action subtract 3 to map it back to a camera name.
     */
    int notificationId;
    /**
     * The last "action" extra received; onDestroy treats any value other than "stopidle" or null
     * as a request to restart, and onStartCommand only stops the service once it is "stopidle".
     */
    String pendingAction;
    private String gmailToken;
    CountingFileOutputStream cacheStream;
    /**
     * IMAP message numbers still to be processed; fetchNewMessages merges in the numbers saved
     * under "messages" and removes each one once handled, and saveMessageIds writes the list back.
     */
    ArrayList<Integer>messageIds;
    Thread idleStartThread=null, checkThread=null;
    /**
     * Expected decoded size of the attachment being saved, used by progressTimer as the divisor of
     * the progress percentage.
     */
    double fileSizeEstimate;
    private boolean connectivityLost;
    private ScheduledExecutorService executor;
    private Runnable keepAliveRunnable;
    Runnable idleRunnable, checkRunnable;
    private Thread authThread, wakeThread;
    private Thread closeThread, idleThread;
    private Timer timer;
    private long alarmInterval;
    int restartCount = 0, checkCount=0;
    /**
     * downloading is true only while a save loop copies bytes, downloadCancelled stops that loop
     * at its next byte, connectionAlive is set by checkRunnable and read by keepAliveRunnable, and
     * stopIdle ends the loop in connectAndIdle.
     */
    private boolean downloading, downloadCancelled, connectionAlive, stopIdle;
    private BroadcastReceiver screenReceiver, connectivityReceiver, deviceIdleReceiver;
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    /**
     * When true, the next progressTimer tick cancels the timer and runs its onFinish, which
     * reports a failed download.
     */
    boolean stopRequested;
    /**
     * bytesWritten counts bytes copied by the current save; lastProgress is the last percentage
     * shown, so the notification is updated only when the value grows.
     */
    private double bytesWritten;
    private int lastProgress;
    PowerManager powerManager;
    /**
     * wakeLock may be held without timeout in "always on" mode or replaced by the "startidle"
     * action; pollWakeLock is taken for one second per start command.
     */
    PowerManager.WakeLock wakeLock, pollWakeLock, downloadWakeLock;
    private boolean screenOn;
    NotificationManager notificationManager;
    androidx.core.app.NotificationCompat.Builder messageNotification, foregroundNotification;
    androidx.core.app.NotificationCompat.Builder downloadNotification;
    /**
     * True while fetchNewMessages runs; a new-mail event arriving during that time restarts the
     * service instead of starting a second fetch.
     */
    private boolean processing;
    private CountDownTimer retryTimer;
    private String notificationText;
    /**
     * Message number carried by the remove action of failed or cancelled download notifications.
     */
    private int failedMessageId;
    /**
     * Prefix counter for renaming saved files whose name already exists; reset to 0 at the start
     * of each fetchNewMessages.
     */
    int fileCounter;
    private String cameraName;
    private boolean webLoginRequired;
    String photoDir;
    private String downloadedPath;
    /**
     * parsedMessages holds the result of the last parseMessages call, attachmentNames the saved
     * paths or " " placeholders of the last parsed message, and unreadCounts the per-camera unread
     * counts read from and written to notif.ser.
     */
    LinkedList<ParsedMessage> parsedMessages;
    ArrayList<String> attachmentNames;
    Map<String,Integer> unreadCounts;
    SharedPreferences defaultPrefs,messagesPrefs;
    /**
     * notifyCameras gets a camera once per fetch when its push setting is enabled and once per
     * message otherwise, so its occurrence count feeds the unread counter; allCameras records
     * every camera matched during a fetch.
     */
    ArrayList<String> notifyCameras = new ArrayList<>();
    ArrayList<String> allCameras = new ArrayList<>();
    private boolean receiverRegistered;
    private ConnectivityManager.NetworkCallback networkCallback;
    ConnectivityManager connectivityManager;
    NetworkInfo activeNetwork;
    /**
     * Set by the connectivity receiver; while true, a failed connection attempt is not retried by
     * retryTimer and waits for the "networkUp" action instead.
     */
    private boolean networkDown;
    private StubReceiver wapPushReceiver;
    private int processedCount;

    /**
     * hasNewMail is set when a matched camera has notifications enabled and cleared once a
     * download completes; parseMessages raises a download notification only while it is set.
     */
    boolean hasNewMail, checking;

    /**
     * Posts a low-storage warning under the fixed id 32, so repeated warnings replace each other;
     * the channel is created on API 26 and later, where a notification needs one. storageType
     * "phone" picks the phone title and any other value the SD card title.
     */
    private void showLowMemoryNotification(String storageType) {

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel mChannel = new NotificationChannel("lowMemChan", getString(R.string.lowmemnotifname), NotificationManager.IMPORTANCE_LOW);

            notificationManager.createNotificationChannel(mChannel);

        }

        androidx.core.app.NotificationCompat.Builder notificationBuilder =
                new  androidx.core.app.NotificationCompat.Builder(this, "lowMemChan");
        notificationBuilder.setSmallIcon(R.drawable.voskl);
        notificationBuilder.setContentTitle(this.getString(storageType.equals("phone")?R.string.lowstoragephone:R.string.lowstoragesd));
        notificationBuilder.setContentText(this.getString(R.string.replacingoldest));
        notificationBuilder.setAutoCancel(true);

        notificationManager.notify(32, notificationBuilder.build());
    }

    /**
     * Returns true when some posted notification has an id other than the given one, the
     * foreground notification (1) and the group summary (-100). Below API 24 the active list is
     * not queried and the result is always false, so callers then always cancel the summary.
     */
    private boolean hasOtherNotifications(int notificationId) {

        // checking other notifications
        boolean result = false;
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.N) {
            for (StatusBarNotification notification:notificationManager.getActiveNotifications()) {
                if(notification.getId()!=notificationId && notification.getId()!=1 && notification.getId()!=-100) {
                    result=true;
                    break;
                }
            }
        }

        return result;

    }

    /**
     * Persists messageIds as strings under "messages". With checkCache false the list is merged
     * into what is saved: saved {"5","7"} and list [7, 9] give {"5","7","9"}, and an empty list
     * leaves the saved set unchanged. With checkCache true the saved set is replaced: the same
     * input gives {"7","9"}, and an empty list removes the key. A null list writes nothing.
     */
    private void saveMessageIds(boolean checkCache) {

        SharedPreferences.Editor messagesPrefsEditor = messagesPrefs.edit();

        if (messageIds!=null) {
            if(!checkCache) {
                Set<String> savedIds = messagesPrefs.getStringSet("messages", null);
                if (messageIds.size()>0) {
                    // The set returned by getStringSet must not be modified, so it is copied
                    // before the new ids are added.
                    if (savedIds != null) {

                        // if there are ids in cache, add new
                        savedIds = new HashSet<>(savedIds);
                        for (int i = 0; i < messageIds.size(); i++)
                            savedIds.add(String.valueOf(messageIds.get(i)));
                        messagesPrefsEditor.putStringSet("messages", savedIds).apply();
                    } else {
                        Set<String> messages = new HashSet<>();
                        for (int i = 0; i < messageIds.size(); i++) {
                            messages.add(String.valueOf(messageIds.get(i)));
                        }
                        messagesPrefsEditor.putStringSet("messages", messages).apply();
                    }
                }
            } else {

                // overwrite the saved ids with the current list

                if (messageIds.size() == 0) {
                    // Putting a null set is documented to remove the key, so a later getStringSet
                    // returns its default.
                    messagesPrefsEditor.putStringSet("messages", null).apply();
                } else {
                    Set<String> messages = new HashSet<>();
                    for (int i = 0; i < messageIds.size(); i++) {
                        messages.add(String.valueOf(messageIds.get(i)));
                    }
                    messagesPrefsEditor.putStringSet("messages", messages).apply();
                }

            }
        }
    }

    /**
     * Sets stopIdle so the IDLE loop in connectAndIdle ends after its current call, then closes
     * the inbox and store on a helper thread. The outer thread waits at most 15 seconds for the
     * close, interrupts the helper and stops the service whatever happened; onDestroy then chooses
     * between restart and shutdown from pendingAction.
     */
    private void stopListening() {

        stopIdle = true;
        closeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // closing store in a separate thread, waiting at most 15 s
                Thread storeCloser = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The listener is removed before the folder is force-closed; if inbox
                            // is already null this throws, and the catch below still closes the
                            // store.
                            inbox.removeMessageCountListener(messageCountListener);
                            inbox.forceClose();
                            inbox = null;
                            store.close();
                            store = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any failure while closing the folder still tries to close the store
                            // and always clears the static reference, so the next connection
                            // starts from a new store.
                            try {
                                store.close();
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                            store = null;

                        }
                    }
                });
                storeCloser.start();
                try {
                    // join returns after 15000 ms even if closing blocks; interrupt is only a
                    // request to the helper, and the service is stopped either way.
                    storeCloser.join(15000);
                    storeCloser.interrupt();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // stopForeground(true) also removes the foreground notification before the service
                // stops itself.
                stopForeground(true);
                stopSelf();
            }
        });
        closeThread.start();
    }


    /**
     * Opens an IMAP store over SSL that may authenticate only with XOAUTH2, because LOGIN and
     * PLAIN are disabled; passwordOrToken must therefore be an OAuth access token. A new Session
     * is created on every call, and debug_mode turns on the session's protocol trace.
     */
    public static Store connectStore(String server_host,
                                     int server_port,
                                     String email_address,
                                     String passwordOrToken,
                                     boolean debug_mode)
            throws NoSuchProviderException, MessagingException
    {
        Properties props = new Properties();

        String store_type = "imap";

        props.put("mail." + store_type + ".ssl.enable", "true");
        props.put("mail." + store_type + ".auth.mechanisms", "XOAUTH2");
        props.put("mail." + store_type + ".auth.login.disable", "true");
        props.put("mail." + store_type + ".auth.plain.disable", "true");
        props.setProperty("mail.imaps.partialfetch", "false");

        Session session = Session.getInstance(props);
        session.setDebug(debug_mode);
        Store store = session.getStore(store_type);
        // always connects to Gmail; the host and port arguments are not used
        store.connect("imap.gmail.com", email_address, passwordOrToken);
        return store;
    }

    /**
     * Reads the ';'-separated "camNames" preference into an ordered set: "Cam1;Cam2;Cam1" yields
     * [Cam1, Cam2]. The order defines notification ids (3 plus index), so callers rely on it
     * staying stable. Returns null when the preference is missing, since splitting null throws.
     */
    private Set<String> getCameraNames() {
        Set<String> names = new LinkedHashSet<String>();
        try {
            String[] sArray = (PreferenceManager.getDefaultSharedPreferences(this).getString("camNames", null)).split(";");
            for (String s : sArray)
                names.add(s);

            return names;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Turns messages into ParsedMessage objects and, as a side effect, saves qualifying
     * attachments and raises download notifications. attachmentNames is cleared at the start of
     * each message and then receives one entry per named non-text part, a saved path or " ", so
     * afterwards it describes only the last message; fetchNewMessages passes one message at a time
     * and treats an empty list as a message without attachments.
     */
    private LinkedList<ParsedMessage> parseMessages(Message[] messages, ArrayList<String> attachmentNames) throws IOException, MessagingException {
        LinkedList<ParsedMessage> list = new LinkedList<>();

        for (int i = 0; i < messages.length; i++) {
            attachmentNames.clear();

            if (messages[i].isMimeType("text/plain")) {

                // A plain-text message keeps its subject, empty instead of null, and its content
                // as body, with id 0.
                list.add(new ParsedMessage(0, messages[i].getSubject() == null ? "" : messages[i].getSubject(), null, null, null, messages[i].getContent().toString(), false, null));
            }
            else if (messages[i].isMimeType("multipart/*") || messages[i].getContentType().contains("multipart")) {
                // A message counts as multipart when either the MIME check matches or its content
                // type text merely contains "multipart".
                Multipart multipart;
                try {
                    multipart = (Multipart) messages[i].getContent();
                } catch(Exception e){
                    e.printStackTrace();
                    // break ends the loop over all remaining messages, not just this one, and this
                    // message is not added to the result.
                    break;
                }
                int messageNo = messages[i].getMessageNumber();
                String subject = "", from = "", date = "";
                try {
                    subject = messages[i].getSubject();
                    if(subject==null)subject="";
                } catch(Exception e) {
                    e.printStackTrace();

                }

                try {
                    from = messages[i].getFrom()[0].toString();
                } catch(Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Sent date as seconds since the epoch in decimal text; a missing date leaves
                    // "" because the exception is caught.
                    date = String.valueOf((messages[i].getSentDate().getTime()/1000L));
                } catch(Exception e) {
                    e.printStackTrace();
                }

                // полный список частей сообщения

                ParsedMessage newMessage = new ParsedMessage(messageNo, subject, from, null, date, null, false, null);
                for (int j = 0; j < multipart.getCount(); j++) {
                    Part bodyPart = multipart.getBodyPart(j);

                    // Scales the part's reported size: a part of 1,000,000 bytes gives an estimate
                    // of 725,000, so 362,500 written bytes show as 50 percent. It is recomputed
                    // for every part, just before that part may be saved.
                    fileSizeEstimate = 0.725D* bodyPart.getSize();

                    // Holds the part's file name; a null name means the part is neither saved nor
                    // counted.
                    String disposition = bodyPart.getFileName();

                    try {
                        // Extracts the text of the whole message on each pass over its parts; a
                        // failure leaves the body as it was.
                        String text = getTextFromMultipart((MimeMultipart)messages[i].getContent());
                        newMessage.setBody(text);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    if (disposition != null) {
                        // An empty file name falls back to what follows "name=" in the part's
                        // content type, so "image/jpeg; name=Alarm_01.jpg" gives "Alarm_01.jpg".
                        if (disposition.equals(""))
                        try {
                            disposition = bodyPart.getContentType().split("name=")[1];
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (disposition != null && !disposition.equals("") && !bodyPart.isMimeType("text/*")) {

                        // Download notifications are shown only while hasNewMail is set and never
                        // for messages whose subject names a video archive.
                        if (hasNewMail && !subject.contains(getString(R.string.videoarchive))) {

                            // processedCount is incremented per message in fetchNewMessages; when
                            // it is 1 the earlier notification with this camera's id is cancelled
                            // before a new one is built.
                            if (processedCount==1) notificationManager.cancel(notificationId);
                            String camNameNotif = getString(R.string.notif_title)+" "+cameraName.replace("_"," ");
                            // Preview files get no notification. Otherwise the title depends on
                            // extension and keyword: "Alarm_12.jpg" gets the alarm photo title,
                            // "Lapse_3.mp4" the time-lapse video title, and any other name the
                            // general title, each followed by the camera name with underscores
                            // shown as spaces.
                            if (!disposition.contains("Preview")) {
                                try {
                                    if (disposition.contains(".jpg")) {
                                        if (disposition.contains("Alarm")) {
                                            camNameNotif =  getString(R.string.alarmphoto)+" "+cameraName.replace("_"," ");
                                        } else if (disposition.contains("Request")) {
                                            camNameNotif =  getString(R.string.requestphoto)+" "+cameraName.replace("_"," ");
                                        } else if (disposition.contains("Lapse")) {
                                            camNameNotif =  getString(R.string.lapsephoto)+" "+cameraName.replace("_"," ");
                                        }
                                    } else if (disposition.contains(".mp4")) {
                                        if (disposition.contains("Alarm")) {
                                            camNameNotif =  getString(R.string.alarmvideo)+" "+cameraName.replace("_"," ");
                                        } else if (disposition.contains("Request")) {
                                            camNameNotif =  getString(R.string.requestvideo)+" "+cameraName.replace("_"," ");
                                        } else if (disposition.contains("Lapse")) {
                                            camNameNotif =  getString(R.string.lapsevideo)+" "+cameraName.replace("_"," ");
                                        }
                                    }
                                    // The third argument is true when more than one message number
                                    // is pending.
                                    showDownloadNotification(cameraName,
                                            pushSetting.equals("enabled"),
                                            messageIds.size()>1,
                                            camNameNotif);
                                }
                                catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // A part is saved when push is enabled and its name contains "Alarm",
                        // "Request" or "Lapse", or when the camera's "downloadarchive" option is
                        // on and the subject names a video archive; that same subject check
                        // becomes the save flag, which suppresses the progress timer.
                        if (pushSetting.equals("enabled") && (disposition.contains("Alarm") ||
                                disposition.contains("Request") ||
                                disposition.contains("Lapse"))
                    || (getSharedPreferences(cameraName, Context.MODE_PRIVATE).getBoolean("downloadarchive", false) &&
                                        subject.contains(getString(R.string.videoarchive)))
                            ) {
                            // A "content" URI as photo directory means a document tree chosen
                            // through the storage access framework; any other value is a file
                            // system path. File names are MIME-decoded first, so an encoded-word
                            // name becomes plain text.
                            if (defaultPrefs.getString("photoDirConsole", "").startsWith("content")) {
                                attachmentNames.add(saveAttachmentToDocument(MimeUtility.decodeText(disposition), bodyPart.getInputStream(), subject.contains(getString(R.string.videoarchive))));
                            } else {
                                attachmentNames.add(saveAttachmentToFile(MimeUtility.decodeText(disposition), bodyPart.getInputStream(), subject.contains(getString(R.string.videoarchive))));
                            }
                            // Storage cleanup runs on its own thread after each saved attachment;
                            // it reads downloadedPath, which the next save may already have
                            // changed.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    cleanupOldFiles(cameraName);
                                }
                            }).start();
                        }
                        else  {
                            // A part that is not saved still gets a single-space entry, so the
                            // message is not treated as attachment-free and no "no attachment"
                            // notification follows.
                            attachmentNames.add(" ");
                        }

                    }
                }

                // store filenames in the message object
                newMessage.setAttachments(attachmentNames);
                list.add(newMessage);
            }

        }

        return list;
    }

    /**
     * Collects readable text from a multipart tree in part order: the first text/plain part at a
     * level is appended and ends that level, HTML parts are reduced to their visible text with
     * Jsoup, and nested multiparts are searched recursively. Each text piece is prefixed with a
     * newline, so parts [html "Hi", plain "Ok"] yield "\nHi\nOk"; other part types are skipped.
     */
    private String getTextFromMultipart(MimeMultipart mimeMultipart)  throws IOException, MessagingException {
        String result = "";
        int count = mimeMultipart.getCount();
        for (int i = 0; i < count; i++) {
            Part bodyPart = mimeMultipart.getBodyPart(i);
            if (bodyPart.isMimeType("text/plain")) {
                result = result + "\n" + bodyPart.getContent();
                break;
            } else if (bodyPart.isMimeType("text/html")) {
                String html = (String) bodyPart.getContent();
                result = result + "\n" + Jsoup.parse(html).text();
            } else if (bodyPart.getContent() instanceof MimeMultipart){
                result = result + getTextFromMultipart((MimeMultipart)bodyPart.getContent());
            }
        }
        return result;
    }


    /**
     * settings holds {email, password, host, port}. Connects with the stored OAuth token when one
     * exists, else with the password, and on success opens the inbox and repeats IMAP IDLE until
     * stopIdle is set. The method blocks for the whole session, so callers run it on authThread;
     * failures end in a 30 second retry, an error notification or a service stop through
     * stopListening.
     */
    void connectAndIdle(String[] settings){

        // A new attempt cancels a pending retry, so one failure does not lead to a second
        // connection thread.
        if (retryTimer!=null) retryTimer.cancel();
        if(!gmailToken.equals("")) {
            try {

                // подключение через OAUTH токен для Gmail
                store = connectStore(imapHost,
                        Integer.parseInt(imapPort),
                        userEmail,
                        gmailToken,
                        false
                );
            }
            catch (Exception e){
                e.printStackTrace();
                // On a token failure a new token is requested only when the last Google account
                // signed in on the device has the same address as userEmail; otherwise the attempt
                // ends with no connected store.
                if (GoogleSignIn.getLastSignedInAccount(this).getEmail().equals(userEmail)) {
                    try {
                        // получение нового OAUTH токена для Gmail
                        gmailToken = GoogleAuthUtil.getToken(this,
                                GoogleSignIn.getLastSignedInAccount(this).getAccount(),
                                "oauth2:https://www.googleapis.com/auth/gmail.readonly");

                        // запись токена
                        getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).edit().putString("gmailtoken", gmailToken).commit();
                        // повторный запуск
                        stopListening();

                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }

            }

        } else {
            try {
                //Создаем сеанс чтения почты:
                Properties props = new Properties();
                props.setProperty("mail.store.protocol", "imaps");
                // Makes the provider read message content in pieces of 1,024,000 bytes per fetch.
                props.setProperty("mail.imaps.fetchsize", "1024000");
                Session session = Session.getInstance(props, null);
                store = session.getStore();

                int port = 993;

                if (settings[2] == null|| settings[2].equals("")) {
                    String host = settings[0].contains("@outlook.com")?"outlook.office365.com":("imap." + settings[0].substring(settings[0].indexOf("@") + 1));
                    // A store fresh from getStore is not connected, so connect always runs here.
                    if (!store.isConnected()) {store.connect(host, 993, settings[0], settings[1]);}
                } else {
                    if (!settings[3].isEmpty()) port = Integer.valueOf(settings[3]);
                    if (!store.isConnected()) {store.connect(settings[2],
                            port, settings[0], settings[1]);}
                }
            } catch (Exception e) {

                e.printStackTrace();
                // The error text decides the reaction: "AUTHENTICAT", "uthentication" (matching
                // either case of the first letter) or the app-specific password message mark a
                // failed login, and "log in via your web browser" marks a login the server blocks
                // until confirmed in a browser. The checks use non-short-circuit |, so all three
                // are evaluated.
                boolean authFailed = false;

                if (e.getMessage() != null) {
                    authFailed = e.getMessage().contains("AUTHENTICAT") |
                                    e.getMessage().contains("uthentication")|
                            e.getMessage().contains("Application-specific password required");
                    if (e.getMessage().contains("log in via your web browser")) {
                        webLoginRequired = true;
                    } else webLoginRequired = false;
                } else webLoginRequired = false;
                NetworkInfo activeNetwork = this.activeNetwork;
                if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                    boolean wasNetworkDown = networkDown;
                }

                // The foreground notification switches to the connection-lost icon and a text
                // matching the failure; an auth failure makes a tap open EmailLogin with action
                // "recemailauth".
                if (foregroundNotification != null) {
                    foregroundNotification.setSmallIcon(R.drawable.emaillost);
                    foregroundNotification.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                            R.drawable.appicon512));

                    if (authFailed) {
                        // Token users get the Google-specific sign-in message; everyone else gets
                        // the generic one.
                        if (userEmail.contains("@gmail.com") && !gmailToken.equals("")) {
                            foregroundNotification.setStyle(new  androidx.core.app.NotificationCompat.BigTextStyle()
                                    .bigText(this.getString(R.string.receivingauthfailedgoogle)));
                            foregroundNotification.setContentText(this.getString(R.string.receivingauthfailedgoogle));
                        } else {
                            foregroundNotification.setStyle(new  androidx.core.app.NotificationCompat.BigTextStyle()
                                    .bigText(this.getString(R.string.receivingauthfailed)));
                            foregroundNotification.setContentText(this.getString(R.string.receivingauthfailed));
                        }
                        PendingIntent pendIntent = PendingIntent.getActivity(this, 0,
                                new Intent(this, EmailLogin.class).putExtra("action","recemailauth"),
                                (Build.VERSION.SDK_INT>=23?PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT:PendingIntent.FLAG_UPDATE_CURRENT));
                        foregroundNotification.setContentIntent(pendIntent);
                    } else if (webLoginRequired) {
                        foregroundNotification.setContentTitle(this.getString(R.string.connlost));
                        foregroundNotification.setStyle(new  androidx.core.app.NotificationCompat.BigTextStyle()
                                .bigText(this.getString(R.string.recemailblocked)));
                        foregroundNotification.setContentText(this.getString(R.string.recemailblocked));
                    } else{
                        foregroundNotification.setContentTitle(this.getString(R.string.connlost));
                    }
                    // Login problems are posted even when the foreground notification is turned
                    // off; a plain connection loss is shown only in foreground mode.
                    if (defaultPrefs.getBoolean("foreground", true)|authFailed|webLoginRequired)
                        notificationManager.notify(1, foregroundNotification.build());
                }
                // Login problems are not retried, because the same credentials would be sent
                // again; the user has to sign in anew through the notification.
                if (authFailed | webLoginRequired) return;

                // если сеть не падала, то пытаемся ещё раз через 30 с
                if (!networkDown) {
                    retryTimer.start();
                    return;
                }

            }
        }

        // Reached after a successful connect, after a token failure that left no store, or after a
        // failure while the network is down; a null store ends the attempt.
        if (store == null) return;

        try {
            // IMAP treats the INBOX name case-insensitively; a failure here stops listening.
            inbox = (IMAPFolder) store.getFolder("Inbox");
        } catch (Exception e) {
            e.printStackTrace();
            stopIdle= true;
            stopListening();
        }

        // Делаем бесконечный цикл
        while (!stopIdle) {
            //Входим в режим ожидания получения новых писем

            try {

                // Runs only while the folder is closed, in practice on the first pass: the folder
                // is opened read-write because fetchNewMessages sets the SEEN flag, and mail
                // already waiting is fetched before the listener is added.
                if (inbox!=null && !inbox.isOpen()) {
                    try {
                        inbox.open(Folder.READ_WRITE);

                        // The connected state is shown only in foreground mode, with the network
                        // up and no stop pending.
                        if (defaultPrefs.getBoolean("foreground", true)&&!networkDown&&!pendingAction.equals("stopidle")) {
                            foregroundNotification.setSmallIcon(R.drawable.email);
                            foregroundNotification.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                    R.drawable.appicon512));
                            foregroundNotification.setContentTitle(this.getString(R.string.emailconnected));
                            foregroundNotification.setContentText(this.getString(R.string.notifclick));
                            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                                    new Intent(this, EmailLogin.class),
                                    (Build.VERSION.SDK_INT>=23?PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT:PendingIntent.FLAG_UPDATE_CURRENT));
                            foregroundNotification.setContentIntent(pendingIntent);
                            notificationManager.notify(1, foregroundNotification.build());
                        }
                    } catch (Exception e) {}

                    fetchNewMessages();

                    // A new listener is made each time the folder is opened. When mail arrives and
                    // no fetch is running, fetchNewMessages runs directly inside the callback;
                    // during a fetch the listener removes itself and restarts the service on a new
                    // thread, and the pending numbers survive through saveMessageIds in onDestroy.
                    messageCountListener = new MessageCountListener() {
                        @Override
                        public void messagesAdded(MessageCountEvent e) {

                            if (!processing) {

                                fetchNewMessages();

                            } else {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            inbox.removeMessageCountListener(messageCountListener);
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }
                                        stopListening();
                                    }
                                }).start();


                            }

                        }

                        @Override
                        public void messagesRemoved(MessageCountEvent e) {
                        }
                    };

                    inbox.addMessageCountListener(messageCountListener);
                }

                // idle blocks until the server reports a change or the connection fails; the loop
                // then calls it again, and an exception stops the service through stopListening,
                // which also sets stopIdle so the loop ends.
                inbox.idle();


            } catch (Exception e) {
                e.printStackTrace();
                stopListening();
            }
        }

    }


    /**
     * Called from progressTimer with a percentage, 100 or 101. Updates the notification, then,
     * unless alwaysOnMode is "off", releases downloadWakeLock once no message numbers are pending
     * and, with the "timer" preference set and wakeLock not held, asks the service to stop with
     * "stopidle". Any exception still releases downloadWakeLock.
     */
    void releaseIdleLocks(int progress) {
        // update the download notification, then release locks if nothing is left to download

        updateNotification(progress);
        try {
            if (!alwaysOnMode.equals("off") && messageIds.size() == 0) {
                if (downloadWakeLock != null && downloadWakeLock.isHeld()) downloadWakeLock.release();
                if (defaultPrefs.getBoolean("timer", false) && !wakeLock.isHeld())
                    startService(new Intent(this, IMAPListener.class).putExtra("action", "stopidle"));
            }
        } catch (Exception e2) {
            if (downloadWakeLock != null && downloadWakeLock.isHeld()) downloadWakeLock.release();
        }
    }

    /**
     * Replaces the connectivity receiver and records the current network. The receiver reacts to
     * CONNECTIVITY_ACTION: on a usable network it clears the down flags and sends "networkUp" to
     * this service, whose handler starts connectAndIdle; otherwise it marks the network down and
     * shows the no-internet state on the foreground notification.
     */
    protected void registerConnectivityReceiver() {

        unregisterConnectivityReceiver();

            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            this.activeNetwork =connectivityManager.getActiveNetworkInfo();
            connectivityReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(final Context context, final Intent intent)
                {
                    ConnectivityManager cm =
                            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    boolean isConnected = activeNetwork != null &&
                            activeNetwork.isConnectedOrConnecting();

                    if (isConnected) {
                        networkDown = false;
                        // From API 26 a service started while the app may be in the background has
                        // to be started as a foreground service, so that call is used whenever the
                        // foreground notification is enabled.
                        if (defaultPrefs.getBoolean("foreground", true) && Build.VERSION.SDK_INT >= 26) {
                            ContextCompat.startForegroundService(getApplicationContext(),
                                    new Intent(getApplicationContext(), IMAPListener.class).putExtra("action","networkUp"));
                        } else {
                            getApplicationContext().startService(new Intent(getApplicationContext(), IMAPListener.class).putExtra("action","networkUp"));
                        }
                        connectivityLost = false;
                    }else {
                        connectivityLost = true;
                        networkDown = true;
                        if (foregroundNotification != null &&
                                defaultPrefs.getBoolean("foreground", true)) {
                            foregroundNotification.setSmallIcon(R.drawable.emaillost);
                            foregroundNotification.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                    R.drawable.appicon512));
                            foregroundNotification.setContentTitle(getString(R.string.connlost));
                            foregroundNotification.setContentText(getString(R.string.nointernet));
                            notificationManager.notify(1, foregroundNotification.build());
                        }
                    }
                }
            };

            //if there is an old one
            try {

                this.unregisterReceiver(connectivityReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            //register new
            this.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Lets onStartCommand register the receiver only once until it is unregistered again.
        this.receiverRegistered = true;
    }

    /**
     * Saves one attachment stream under photoDir/cameraName and returns the final path. The stream
     * is first copied byte by byte into a cache file of the same name, counting bytesWritten for
     * progressTimer and checking downloadCancelled before every byte; the cache file is then
     * copied to the destination and deleted. save is true for video archives, whose download shows
     * no progress.
     */
    public String saveAttachmentToFile(String fileName, InputStream
            inputStream, boolean save) throws IOException {

        photoDir = defaultPrefs.getString("photoDirConsole", "");
        // getName drops any directory part, so "x/../Alarm.jpg" becomes "Alarm.jpg" and the file
        // lands in the camera folder.
        fileName = new File(fileName).getName();

        File recDir = new File(photoDir, cameraName);
        recDir.mkdirs();
        // checking existing filenames
        File[] files = recDir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // A name already in the folder gets the counter as a prefix. For example, with
                // "Alarm.jpg" present and the counter at 0, the file becomes "1-Alarm.jpg".
                // Checking starts over with the new name, and the counter carries over until
                // fetchNewMessages resets it.
                if (files[i].getName().equals(fileName)) {
                    fileCounter++;
                    fileName = (String.valueOf(fileCounter) + "-" + fileName);
                    i = -1;
                }

            }
        }

        // Set before copying, so a cancel or failure notification can delete the file at this
        // path.
        downloadedPath = recDir.getAbsolutePath() + "/" + fileName;

        File cacheFile = null; try{cacheFile = new File(getBaseContext().getCacheDir().getPath(), fileName);}
        catch(Exception e) {e.printStackTrace(); return null;};

        cacheStream = new CountingFileOutputStream(cacheFile.getAbsolutePath());
        BufferedOutputStream bos = new BufferedOutputStream(cacheStream);

        BufferedInputStream in = new BufferedInputStream(inputStream);
        int buf;

        downloading = true;
        lastProgress = 0;
        bytesWritten= 0;
        downloadCancelled = false;
        // The timer polls progress every 250 ms; preview files and archives are saved without it.
        if (!fileName.contains("Preview") && !save) progressTimer.start();
        // Single-byte reads go through the BufferedInputStream, so the mail stream is not read per
        // byte; a cancel takes effect at the next byte.
        while (!downloadCancelled && (buf = in.read()) != -1) {
            bos.write(buf);
            bytesWritten++;
        }
        bos.flush();
        bos.close();
        in.close();
        downloading = false;
        // A cancelled download leaves no file behind: its partial cache copy is deleted.
        if (downloadCancelled) {
            cacheFile.delete();
            return downloadedPath;
        }
        File outFile = new File(recDir.getAbsolutePath(), fileName);
        try {

            FileInputStream inStream = new FileInputStream(new File(getBaseContext().getCacheDir().getPath(), fileName));
            FileOutputStream outStream = new FileOutputStream(outFile);
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            // downloadedPath points at this copy, and the failed notification (101) deletes it.
            inChannel.transferTo(0, inChannel.size(), outChannel);
            inStream.close();
            outStream.close();
            // удалим кеш
            cacheFile.delete();

        } catch(Exception e) {e.printStackTrace(); throw e;}

        return downloadedPath;


    }

    /**
     * Document-tree variant of saveAttachmentToFile: finds or creates the camera's subfolder in
     * the tree stored in "photoDirConsole", writes straight into a new document without a cache
     * copy and returns the document URI as text. A cancel during the copy leaves the partial
     * document, which the cancelled notification deletes through downloadedPath.
     */
    String saveAttachmentToDocument(String fileName, InputStream
            inputStream, boolean save) throws IOException{

        androidx.documentfile.provider.DocumentFile recDir;

        recDir = androidx.documentfile.provider.DocumentFile.fromTreeUri(this, Uri.parse(defaultPrefs.getString("photoDirConsole", ""))).findFile(cameraName);
        if (recDir == null) recDir = androidx.documentfile.provider.DocumentFile.fromTreeUri(this, Uri.parse(defaultPrefs.getString("photoDirConsole", ""))).createDirectory(cameraName);


        // checking existing filenames
        androidx.documentfile.provider.DocumentFile[] files = recDir.listFiles();
        // Existing names are compared in a single pass: with "Alarm.jpg" present and the counter
        // at 0 the new document is named "1-Alarm.jpg", and the counter carries over as in
        // saveAttachmentToFile.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].exists()){
                    if (files[i].getName().equals(fileName)) {
                    fileCounter++;
                    fileName = (String.valueOf(fileCounter) + "-" + fileName);
                    }
                }
            }
        }

        androidx.documentfile.provider.DocumentFile thisFile  = recDir.createFile("*/*", fileName);
        downloadedPath = thisFile.getUri().toString();
        OutputStream outputStream = getContentResolver().openOutputStream(thisFile.getUri());

        BufferedOutputStream bos = new BufferedOutputStream(outputStream);
        BufferedInputStream in = new BufferedInputStream(inputStream);
        int buf;

        downloading = true;
        lastProgress = 0;
        bytesWritten= 0;
        downloadCancelled = false;
        // Same rules as the file variant: preview files and archives get no progress timer.
        if (!fileName.contains("Preview") && !save) progressTimer.start();
        while (!downloadCancelled && (buf = in.read()) != -1) {
            bos.write(buf);
            bytesWritten++;
        }
        bos.flush();
        bos.close();
        in.close();
        outputStream.close();
        downloading = false;
        return downloadedPath;


    }

    /**
     * Used when the foreground notification is turned off: creates both channels on API 26 and
     * later, a foreground builder that is not posted here, and on API 24 and later the "messages"
     * group summary builder.
     */
    protected void initNotifications() {

         notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel mChannel = new NotificationChannel("Email_listener", "Connection to Email", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);
            mChannel = new NotificationChannel("Messages", getString(R.string.newemailmessagesnotifchan), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(mChannel);
        }

        foregroundNotification = new  androidx.core.app.NotificationCompat.Builder(this, "Email_listener")
                .setContentTitle(getString(R.string.connectingemail))
                .setContentText(this.getString(R.string.notifclick))
                .setSmallIcon(R.drawable.email)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.appicon512))
                .setOnlyAlertOnce(true)
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_LOW);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1,
                new Intent(this, EmailLogin.class),
                (Build.VERSION.SDK_INT>=23?PendingIntent.FLAG_IMMUTABLE:0));
        foregroundNotification.setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= 24) {
            messageNotification = new  androidx.core.app.NotificationCompat.Builder(this)
                    .setContentTitle(this.getString(R.string.emailconnected))
                    .setContentInfo("Messages from cameras")
                    .setSmallIcon(R.drawable.photo_notif_icon)
                    .setGroup("messages")
                    .setGroupSummary(true)
                    .setAutoCancel(true)
                    .setDefaults(0);

        }
    }

    /**
     * Builds the foreground and group summary notifications on the "Email_listener" and "Messages"
     * channels; onStartCommand calls it just before startForeground, which posts id 1 again after
     * the cancel at the end.
     */
    protected void initForegroundNotifications() {

        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel mChannel = new NotificationChannel("Email_listener", "Connection to Email", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);
            mChannel = new NotificationChannel("Messages", getString(R.string.newemailmessagesnotifchan), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(mChannel);

        }

        foregroundNotification = new  androidx.core.app.NotificationCompat.Builder(this, "Email_listener")
                .setContentTitle(getString(R.string.connectingemail))
                .setContentText(this.getString(R.string.notifclick))
                .setSmallIcon(R.drawable.email)
                .setOnlyAlertOnce(true);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1,
                new Intent(this, EmailLogin.class),
                (Build.VERSION.SDK_INT>=23?PendingIntent.FLAG_IMMUTABLE:0));
        foregroundNotification.setContentIntent(pendingIntent);

        messageNotification= new  androidx.core.app.NotificationCompat.Builder(this, "Messages")
                .setContentTitle(getString(R.string.emailconnected))
                .setContentInfo("Messages from cameras")
                .setSmallIcon(R.drawable.photo_notif_icon)
                .setGroup("messages")
                .setGroupSummary(true)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= 26) {
            // 2 is GROUP_ALERT_CHILDREN: the summary stays silent and only the child notifications
            // alert.
            messageNotification.setGroupAlertBehavior(2);
        }

        notificationManager.cancel(1);
    }

    /**
     * Unregisters whichever connectivity hook exists, the network callback when one is set and
     * otherwise the broadcast receiver; errors are only logged, and receiverRegistered is cleared
     * so the next start command registers again.
     */
    protected void unregisterConnectivityReceiver() {
        ConnectivityManager.NetworkCallback callback;
        if (Build.VERSION.SDK_INT >= 21 && (callback = this.networkCallback) != null) {
            try {
                connectivityManager.unregisterNetworkCallback(callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (connectivityReceiver != null) {
            try {
                unregisterReceiver(connectivityReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.receiverRegistered = false;
    }

    /**
     * The service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Prepares the service: installs a process-wide crash handler, reads account settings, creates
     * the wake locks, the retry and progress timers, the notification builders and the screen or
     * idle receivers, and arms the keep-alive alarm. Without push enabled, an address and a
     * password or token, it marks itself "stopidle" and stops.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The handler replaces the default for every thread of the process, so any uncaught
        // exception is reported to Crashlytics and stops the service with pendingAction "restart",
        // which makes onDestroy ask for a restart.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);

                pendingAction = "restart";
                // restart if connection lost or any
                if (defaultPrefs.getBoolean("foreground", true)) stopForeground(true);
                stopSelf();
            }
        });


        // 570000 ms is nine and a half minutes between keep-alive alarms.
        alarmInterval = 570000;
        stopRequested = false;
        lastProgress = 0;

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Partial wake locks keep the CPU running with the screen off; the tags only name them in
        // system diagnostics.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PhotoTrap:IMAPlistenerWakelock");

        pollWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PhotoTrap:IMAPlistenerPollWakelock");

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        messagesPrefs = getSharedPreferences("Messages", Context.MODE_PRIVATE);

        hasNewMail = false;
        pushSetting = getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("push", "disabled");
        userEmail=getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("smtpToMail","");
        password = getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("smtpToPassword","");
        alwaysOn=getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("alwaysOn","off");
        gmailToken=getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("gmailtoken","");

        // Fires once, 30 s after start(); the tick interval is longer than the whole countdown and
        // onTick does nothing. onFinish retries connectAndIdle on a new authThread with the
        // current settings.
        retryTimer = new  CountDownTimer(30000, 31000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                authThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        connectAndIdle(new String[]{userEmail,
                                password, imapHost, imapPort});

                    }
                });
                authThread.start();
            }
        };

        Set<String> cameraList = getCameraNames();

        // One WAP push receiver is registered if any camera has "mms" on and a phone number set;
        // break stops after the first match, so it is never registered twice.
        if(cameraList != null) {
            for (String name : new ArrayList<>(cameraList)) {

                if (getSharedPreferences(name, Context.MODE_PRIVATE).getBoolean("mms", false) &&
                        !getSharedPreferences(name, Context.MODE_PRIVATE).getString("phone", "").equals("")) {
                    wapPushReceiver = new StubReceiver();
                    IntentFilter intentFilter = new IntentFilter(
                            "android.provider.Telephony.WAP_PUSH_RECEIVED");
                    registerReceiver(wapPushReceiver, intentFilter);
                    break;
                }
            }
        }
            // API 26 and later need both channels before the builders use them;
            // messageNotification is built twice, and the second, grouped summary is the one kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = this.getSystemService(
                    NotificationManager.class);
                // from SDK26 foreground service needs an active notification
                NotificationChannel mChannel = new NotificationChannel("Email_listener", "Connection to Email", NotificationManager.IMPORTANCE_LOW);
                NotificationChannel messagesChannel = new NotificationChannel("Messages", getString(R.string.newemailmessagesnotifchan), NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(mChannel);
                notificationManager.createNotificationChannel(messagesChannel);

                foregroundNotification = new  androidx.core.app.NotificationCompat.Builder(this, "Email_listener")
                        .setContentTitle(this.getString(R.string.connectingemail))
                        .setContentText(this.getString(R.string.notifclick))
                        .setSmallIcon(R.drawable.email)
                        .setOnlyAlertOnce(true);

                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                        new Intent(this, EmailLogin.class),
                        (Build.VERSION.SDK_INT>=23?PendingIntent.FLAG_IMMUTABLE:0));
                foregroundNotification.setContentIntent(pendingIntent);

                messageNotification = new  androidx.core.app.NotificationCompat.Builder(this, "Messages")
                        .setContentTitle(this.getString(R.string.emailconnected))
                        .setSmallIcon(R.drawable.email);

                messageNotification = new  androidx.core.app.NotificationCompat.Builder(this, "Messages")
                        .setContentTitle(this.getString(R.string.emailconnected))
                        .setContentInfo("Messages from cameras")
                        .setSmallIcon(R.drawable.photo_notif_icon)
                        .setGroup("messages")
                        .setGroupSummary(true)
                        .setGroupAlertBehavior(2)
                        .setAutoCancel(true);
            }
         else {
            // Below API 26 the channel id passed to the builder is ignored, so no channel is
            // created here.
            notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

            foregroundNotification = new  androidx.core.app.NotificationCompat.Builder(this, "Email_listener")
                    .setContentTitle(this.getString(R.string.connectingemail))
                    .setContentText(this.getString(R.string.notifclick))
                    .setSmallIcon(R.drawable.email)
                    .setOnlyAlertOnce(true);


            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, EmailLogin.class),
                    (Build.VERSION.SDK_INT>=23?PendingIntent.FLAG_IMMUTABLE:0));
            foregroundNotification.setContentIntent(pendingIntent);

            if (Build.VERSION.SDK_INT >= 24) {
                messageNotification = new  androidx.core.app.NotificationCompat.Builder(this)
                        .setContentTitle("Phototrap")
                        .setContentInfo("Messages from cameras")
                        .setSmallIcon(R.drawable.photo_notif_icon)
                        .setGroup("messages")
                        .setGroupSummary(true)
                        .setAutoCancel(true)
                        .setDefaults(0);
            }
        }

        // Starts empty; fetchNewMessages fills it from preferences and the inbox.
        messageIds = new ArrayList<>();
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
            // On API 23 and later leaving doze mode, and on older versions turning the screen on,
            // interrupts any running keep-alive thread and starts a fresh check of the connection.
            deviceIdleReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
                    if (!powerManager.isDeviceIdleMode()) {
                        screenOn = true;
                        if (wakeThread != null) wakeThread.interrupt();
                        wakeThread = null;
                        wakeThread = new Thread(keepAliveRunnable);
                        wakeThread.start();
                    } else {
                        screenOn = false;
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
            registerReceiver(deviceIdleReceiver, filter);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            screenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                        screenOn = true;

                        if (wakeThread != null) wakeThread.interrupt();
                        wakeThread = null;
                        wakeThread = new Thread(keepAliveRunnable);
                        wakeThread.start();

                    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

                        screenOn = false;

                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenReceiver, filter);
        }


        // The connection counts as alive only if getMessageCount returns; an exception or a hang
        // leaves connectionAlive false. checking stays true while the call is in progress.
        checkRunnable = new Runnable() {
            @Override
            public void run() {
                checking = true;

                try {
                    int msgCnt = inbox.getMessageCount();
                    checking = false;
                    ++checkCount;
                    connectionAlive = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Runs the check on its own thread and waits at most 15 s; if it did not finish in time or
        // failed, the service is restarted through stopListening. A dead socket that blocks
        // getMessageCount, for example, leads to a stop 15 s later.
        keepAliveRunnable = new Runnable() {
            @Override
            public void run() {
                // запускаем поток проверки соединения, который с таймаутом пытается получить количество писем в ящике

                connectionAlive = false;
                checkThread = new Thread(checkRunnable);
                checkThread.start();
                try {
                    checkThread.join(15000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                checkThread.interrupt();
                if(!connectionAlive) {
                    stopIdle = true;
                    stopListening();
                }
            }
        };
        // Created but not started; the receivers and the "noop" action replace it with a started
        // thread.
        wakeThread = new Thread(keepAliveRunnable);

        // The alarm is armed only when push is not "disabled", an address is set and at least one
        // of password and token is present; `&` evaluates both sides and gives the same result as
        // `&&` here.
        if (!pushSetting.equals("disabled") &&
                !userEmail.equals("") &&
                !(password.equals("")&gmailToken.equals(""))) {
            // The alarm restarts this service with action "noop" through request code 2; onDestroy
            // rebuilds the same PendingIntent to cancel it, so intent, code and flags must stay
            // identical in both places.
            Intent alarmInt = new Intent(getApplicationContext(), IMAPListener.class).putExtra("action","noop");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && defaultPrefs.getBoolean("foreground", true)) {
                alarmIntent =
                        PendingIntent.getForegroundService(getApplicationContext(), 2,

                                alarmInt, (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT :PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                alarmIntent =
                        PendingIntent.getService(getApplicationContext(), 2,

                                alarmInt
                                ,
                                (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT :PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT));
            }
            alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // From API 23 a one-shot exact alarm that also fires in doze, re-armed by the "noop"
            // handler each time; older versions use a repeating alarm with the same interval.
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmInterval, alarmIntent);
            else alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmInterval, alarmInterval, alarmIntent);

            if (progressTimer == null)
                progressTimer = new CountDownTimer(900000, 250) {
                    public void onTick(long millisUntilFinished) {

                        // A stop request cancels the timer through the main looper and reports
                        // failure through onFinish.
                        if (stopRequested) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    progressTimer.cancel();
                                    progressTimer.onFinish();
                                }
                            });
                        } else {
                            // Progress is bytesWritten over fileSizeEstimate, so 362,500 of
                            // 725,000 gives 50. The notification changes only when the value
                            // rises, so there are at most 99 progress updates per file.
                            if (millisUntilFinished != 0 &&
                                    (int) (100.0D * bytesWritten / fileSizeEstimate) < 100 &&
                                    downloading) {
                                try {
                                    int progress = (int) (100.0D * bytesWritten / fileSizeEstimate);
                                    if (downloadNotification != null && progress > lastProgress) {
                                        lastProgress = progress;
                                        releaseIdleLocks(progress);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else if (downloadNotification == null || downloadCancelled){
                                // Once the copy has ended or reached the estimate, a missing
                                // notification or a cancel just stops the timer; otherwise
                                // completion is reported with 100.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressTimer.cancel();

                                    }
                                });

                            } else {
                                // message downloaded
                                releaseIdleLocks(100);
                            }
                        }
                    }

                    // Runs when the countdown expires after fifteen minutes or on a stop request,
                    // and reports failure (101) when a download notification exists.
                    public void onFinish() {
                       if (downloadNotification != null) {
                           releaseIdleLocks(101);
                       }
                    }
                };


            // Clears any old connectivity hook; onStartCommand registers a new one.
            unregisterConnectivityReceiver();
        } else {
            // Nothing to listen with, so the service marks itself stopped for good and onDestroy
            // will not restart it.
            pendingAction = "stopidle";
            if (defaultPrefs.getBoolean("foreground", true)) {
                stopForeground(true);
            }


            stopSelf();
        }
    }

    /**
     * Tears down handlers, receivers, threads, timers, the keep-alive alarm and wake locks, saves
     * pending message numbers, then either asks for a restart or clears the stored state,
     * depending on pendingAction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(handler != null) handler.removeCallbacksAndMessages(null);

        // wakeLock is set to null after release, so the later check skips it.
        if (wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;

        }

        unregisterConnectivityReceiver();
        try {
            this.unregisterReceiver(deviceIdleReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.unregisterReceiver(screenReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            this.unregisterReceiver(wapPushReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(timer != null)
            timer.cancel();

        if(idleThread != null)
            idleThread.interrupt();

        if(closeThread != null)
            closeThread.interrupt();

        if(checkThread != null)
            checkThread.interrupt();

        if(wakeThread != null)
            wakeThread.interrupt();

        if(authThread != null)
            authThread.interrupt();

        if(checkThread != null)
            checkThread.interrupt();

        if(executor != null) executor.shutdown();

        AlarmManager alarmManager2 = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent alarmInt = new Intent(getApplicationContext(), IMAPListener.class).putExtra("action", "noop");

        // A PendingIntent equal to the one made in onCreate in type, request code and intent is
        // needed for the alarm to be cancelled; cancelling the PendingIntent afterwards also
        // invalidates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && defaultPrefs.getBoolean("foreground", true)) {
            PendingIntent alarmIntent2 =
                    PendingIntent.getForegroundService(getApplicationContext(), 2,
                            alarmInt, (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            alarmManager2.cancel(alarmIntent2);
            alarmIntent2.cancel();

        } else {
            PendingIntent alarmIntent2 = PendingIntent.getService(getApplicationContext(), 2,
                    alarmInt,
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            alarmManager2.cancel(alarmIntent2);
            alarmIntent2.cancel();
        }

        // progressTimer is cancelled both through the main looper and directly from this thread.
        if (progressTimer != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    progressTimer.cancel();
                }
            });}

        if (progressTimer != null)progressTimer.cancel();
        if (retryTimer != null)retryTimer.cancel();

        if (wakeLock!= null && wakeLock.isHeld()) wakeLock.release();
        if (pollWakeLock!= null && pollWakeLock.isHeld()) pollWakeLock.release();
        if (downloadWakeLock!= null && downloadWakeLock.isHeld()) downloadWakeLock.release();

        // Merges rather than overwrites, so numbers already saved are kept for the next start.
        saveMessageIds(false);
        // очистить номер последнего письма для нового цикла проверки писем
        messagesPrefs.edit().putInt("previousMessageNumber",0).commit();
        // Any action other than "stopidle" leads to a restart; a null pendingAction, as after a
        // start with action "authWithToken" only, is treated like "stopidle".
        if (pendingAction != null && !pendingAction.equals("stopidle")) {

            // On API 31 and later without a battery optimization exemption, and with the
            // foreground notification enabled, the user gets a warning whose tap opens the
            // matching settings screen instead of a restart.
            if (Build.VERSION.SDK_INT >= 31 && !((PowerManager)getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName())) {
                if (defaultPrefs.getBoolean("foreground", true)) {
                    foregroundNotification.setSmallIcon(R.drawable.voskl);
                    foregroundNotification.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                            R.drawable.appicon512));
                    foregroundNotification.setContentTitle(this.getString(R.string.warning));
                    foregroundNotification.setStyle(new androidx.core.app.NotificationCompat.BigTextStyle()
                            .bigText(this.getString(R.string.batteryoptimizationrequired)));
                    foregroundNotification.setContentText(this.getString(R.string.batteryoptimizationrequired));
                    Intent settingsIntent = new Intent();
                    // A package name containing "phototrapsms" gets the direct exemption request;
                    // any other package gets the app details screen.
                    if (getPackageName().contains("phototrapsms")) {
                        settingsIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                    } else {
                        settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                    }
                    PendingIntent pendingIntent2 = PendingIntent.getActivity(this, 0,
                            settingsIntent,
                            (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                    foregroundNotification.setContentIntent(pendingIntent2);
                    notificationManager.notify(1, foregroundNotification.build());
                }
            } else  {
                // The restart itself is left to serviceRestartReceiver, addressed explicitly by
                // class.
                sendBroadcast(new Intent(this, serviceRestartReceiver.class).setAction("ImapPhototrapYouWillNeverKillMe"));
            }

        }
        else {
            // A final stop forgets all pending message numbers and the stored unread counts.
            if (messageIds!=null) messageIds.clear();
            saveMessageIds(true);
            // clear notification cache
            File file= new File(getApplicationInfo().dataDir + "/files/", "notif.ser");
            file.delete();
        }
    }


    /**
     * Handles each start: enters or leaves foreground mode, reloads account settings, then
     * dispatches on the intent action ("authWithToken") or, for an intent without one, on its
     * "action" extra. Any exception during that dispatch stops the service. START_NOT_STICKY means
     * the system does not recreate the service after killing it; restarts come from the alarm and
     * from onDestroy.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        if (defaultPrefs.getBoolean("foreground", true)) {
            if (foregroundNotification == null) initForegroundNotifications();
            // From API 26 startForeground must follow a foreground start quickly, so it runs first
            // on every command.
            startForeground(1, foregroundNotification.build());
        }
        else {
            if (foregroundNotification != null) {
                notificationManager.cancel(1);
            } else initNotifications();
        }

        // The one-second timeout lets the lock release itself.
        pollWakeLock.acquire(1000);
        pushSetting = getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("push", "disabled");
        userEmail=getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("smtpToMail","");
        password = getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("smtpToPassword","");
        alwaysOn=getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("alwaysOn","off");
        gmailToken=getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("gmailtoken","");
        // The intent action is checked before the extra; an intent with an action never reads the
        // "action" extra and skips receiver registration.
        if (intent.getAction() != null) {
            if (intent.getAction().equals("authWithToken")) {
                authThread= new Thread(new Runnable() {
                    @Override
                    public void run() {
                        connectAndIdle(new String[]{userEmail, "",imapHost, imapPort});

                    }
                });
                authThread.start();
            }
        } else {
            try {

            // Once "stopidle" was received, later commands only stop the service.
            if (pendingAction != null && pendingAction.equals("stopidle")) {
                stopSelf();
                return START_NOT_STICKY;
            }
            pendingAction = intent.getStringExtra("action");
            if (pendingAction == null) {

                pendingAction = "";
            } else if (pendingAction.equals("noop")) {

                // Re-arms the exact alarm for the next interval, since on API 23 and later it
                // fires only once.
                if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmInterval, alarmIntent);

                // Starts a fresh connection check, interrupting the previous keep-alive thread.
                if (wakeThread != null) wakeThread.interrupt();
                wakeThread = null;
                wakeThread = new Thread(keepAliveRunnable);
                wakeThread.start();

            } else if (pendingAction.equals("restart")) {
            // restartCount only counts restart requests.
            restartCount++;

                foregroundNotification.setSmallIcon(R.drawable.email);
                foregroundNotification.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.appicon512));
                foregroundNotification.setContentTitle(this.getString(R.string.emailreconnecting));
                foregroundNotification.setContentText(null);

                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                        new Intent(this, EmailLogin.class),
                        (Build.VERSION.SDK_INT>=23?PendingIntent.FLAG_IMMUTABLE:0));
                foregroundNotification.setContentIntent(pendingIntent);
                notificationManager.notify(1, foregroundNotification.build());
                // The restart itself happens in onDestroy, because pendingAction is "restart".
                stopListening();
            } else if (pendingAction.equals("stopidle")) {
                // With pendingAction "stopidle", onDestroy clears the pending numbers and does not
                // restart.
                stopIdle=true;
                if (defaultPrefs.getBoolean("foreground", true)){
                    stopForeground(true);
                }
                stopListening();

            } else if (pendingAction.equals("canceldownload")) {
                // The save loop stops at its next byte; while a save is running downloadedPath is
                // kept, so 102 below deletes the partial file.
                downloadCancelled = true;
                // A download that has already finished keeps its file.
                if (!downloading) downloadedPath = null;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressTimer.cancel();
                        }
                    });

                // 102 shows the cancelled notification with "download again" and "remove" actions.
                updateNotification(102);
            } else if (pendingAction.equals("downloadagain")) {

                // mActions is the builder's action list; clearing it removes the old buttons
                // before the notification is rebuilt.
                if (downloadNotification!=null) downloadNotification.mActions.clear();
                showDownloadNotification(
                        cameraName,
                        pushSetting.equals("enabled"),
                        messageIds.size() > 1,
                        getString(R.string.notif_title)+" "+cameraName.replace("_", " ")
                        );
                // With downloadCancelled still true, fetchNewMessages processes the cancelled
                // message even though it was the last number handled.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            fetchNewMessages();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else if (pendingAction.equals("downloadremove")) {
                String unreadCamera = "";
                int notifId = intent.getIntExtra("notifId",0);
                try {
                    // Integer.valueOf selects remove(Object), so the message number itself is
                    // removed rather than the element at that index; 0 is used when the extra is
                    // missing.
                    messageIds.remove(Integer.valueOf(intent.getIntExtra("messageId",0)));
                    saveMessageIds(true);
                } catch(Exception e) {
                    e.printStackTrace();
                }

                try {
                    FileInputStream fis = openFileInput("notif.ser");
                    ObjectInputStream is = new ObjectInputStream(fis);
                    unreadCounts = (HashMap<String, Integer>) is.readObject();
                    is.close();
                    fis.close();
                    // Notification ids start at 3 for the first camera, so notifId 4 refers to the
                    // second name in getCameraNames order.
                    unreadCamera = new ArrayList<>(getCameraNames()).get(notifId - 3);
                    if (unreadCounts.get(unreadCamera) != null && unreadCounts.get(unreadCamera) > 0)
                        unreadCounts.put(unreadCamera, unreadCounts.get(unreadCamera) - 1);

                    FileOutputStream fos = openFileOutput("notif.ser", Context.MODE_PRIVATE);
                    ObjectOutputStream os = new ObjectOutputStream(fos);
                    os.writeObject(unreadCounts);
                    os.flush();
                    os.close();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If the camera still has unread items the notification is redrawn as complete;
                // otherwise it is removed, and the group summary too when no notification other
                // than the foreground one and the summary remains.
                if (unreadCounts.get(unreadCamera) != null && unreadCounts.get(unreadCamera) > 0) {
                    if (downloadNotification!=null) downloadNotification.mActions.clear();
                    updateNotification(100);
                } else {

                        try {  notificationManager.cancel(notifId);}
                        catch (Exception e) {e.printStackTrace();}

                    // если это последнее уведомление, убираем групповое
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        boolean initializeNotification = false;
                        for (StatusBarNotification n : notificationManager.getActiveNotifications()) {
                            if (n.getId() != -100 &&  n.getId() != 1) {
                                initializeNotification = true;
                                break;
                            }
                        }
                        if (!initializeNotification) {
                            notificationManager.cancel(-100);

                        }
                    }
                    }

            } else if (pendingAction.equals("networkUp")) {
                // Clears stopIdle so the IDLE loop of the new connection can run, then connects on
                // authThread.
                stopIdle = false;
                authThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        connectAndIdle(new String[]{userEmail,
                                password, imapHost, imapPort});

                    }
                });
                authThread.start();
            } else if (pendingAction.equals("startidleboot")) {
                // onBootCalled

                userEmail = intent.getStringExtra("smtpToMail");
                password = intent.getStringExtra("smtpToPwd");
                // Credentials come from the extras only when both are present, otherwise from
                // preferences.
                if (userEmail == null || password == null) {
                    userEmail=getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("smtpToMail","");
                    password = getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("smtpToPassword","");
                }

                // Host and port always come from preferences, the port defaulting to "993".
                imapHost = getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("imapServer","");
                imapPort = getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("imapPort","993");
                if (pushSetting.equals("enabled")) {

                    // In "always on" mode wakeLock is held without timeout until onDestroy
                    // releases it.
                    if (alwaysOn.equals("on") && !wakeLock.isHeld()) wakeLock.acquire();

                    if (idleStartThread != null) idleStartThread = null;
                    idleStartThread = new Thread(idleRunnable);
                    if (timer != null)
                        timer.cancel();
                }
            } else if (pendingAction.equals("startidle")) {
                userEmail = intent.getStringExtra("smtpToMail");
                password = intent.getStringExtra("smtpToPwd");
                if (userEmail == null || password == null) {
                    userEmail=getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("smtpToMail","");
                    password = getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("smtpToPassword","");
                }
                imapHost = getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("imapServer","");
                imapPort = getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("imapPort","993");
                try {

                    // With the "wakelock" extra a new wake lock replaces the held one.
                    if (intent.getBooleanExtra("wakelock", false)) {
                        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PhotoTrap:IMAPlistenerTimerWakelock");
                        wakeLock.acquire();
                    }
                } catch (Exception e) {
                }
                try {

                    if (connectivityManager == null) connectivityManager =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    // Throws when there is no active network; the result is only logged.
                    connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Registration happens once until the receiver is unregistered; its "networkUp" action
            // is what starts a connection.
            if (!pendingAction.equals("stopidle")&&!receiverRegistered) registerConnectivityReceiver();}
            catch (Exception e) {
                e.printStackTrace();
                if (defaultPrefs.getBoolean("foreground", true)) {
                    stopForeground(true);
                }
                stopSelf();
            }
        }

        return START_NOT_STICKY;

    }

    /**
     * After each saved attachment, checks free space in the photo folder and, when it is low or
     * the camera has a file limit, deletes the single oldest entry of the camera folder. Low means
     * under 100 MB for phone storage, and under 50 MB (document tree) or 100 MB (file path) for an
     * SD card, in decimal megabytes.
     */
    void cleanupOldFiles(String cameraName) {
        boolean lowMemory = false;


        String photoDir = defaultPrefs.getString("photoDirConsole", "");
        String storage = defaultPrefs.getString("storageConsole", "internal");

        if (photoDir.startsWith("content")) {
            // For a document tree, free space comes from the file system holding the last
            // downloaded document; fstatvfs needs a file descriptor, so that document is opened
            // read-only.
            try (android.os.ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(Uri.parse(downloadedPath),"r")) {
                final StructStatVfs stats =
                        Os.fstatvfs(descriptor.getFileDescriptor());

                if (storage.equals("private") || storage.equals("internal")) {
                    // Example: 20,000 free blocks of 4,096 bytes are 81.92 MB, under 100, so
                    // storage counts as low.
                    lowMemory = stats.f_bavail*stats.f_bsize/1000.0F/1000.0F < 100;
                    if (lowMemory) showLowMemoryNotification("phone");

                } else if (storage.equals("sd")) {
                    lowMemory = stats.f_bavail*stats.f_bsize/1000.0F/1000.0F < 50;
                    if (lowMemory) showLowMemoryNotification("sd");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                StatFs stats = new StatFs(photoDir);

                if (storage.equals("private") || storage.equals("internal")) {
                    // Before API 18 available bytes are block size times free blocks, cast to long
                    // first so the product cannot overflow int.
                    lowMemory = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                            stats.getAvailableBytes() / 1000.0F / 1000.0F < 100 :
                            (long)stats.getBlockSize() * stats.getAvailableBlocks() / 1000 / 1000 < 100;
                    if (lowMemory) showLowMemoryNotification("phone");

                } else if (storage.equals("sd")) {
                    lowMemory = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                            stats.getAvailableBytes() / 1000.0F / 1000.0F < 100 :
                            (long)stats.getBlockSize() * stats.getAvailableBlocks() / 1000 / 1000 < 100;
                    if (lowMemory) showLowMemoryNotification("sd");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // keepFilesNumber 0 means no limit; then only low storage triggers a deletion.
        int keepFiles = getSharedPreferences(cameraName, Context.MODE_PRIVATE).getInt("keepFilesNumber",0);

        if (keepFiles > 0 | lowMemory) {
            // removing the oldest file
            if (photoDir.startsWith("content")) {
                androidx.documentfile.provider.DocumentFile cameraDir = androidx.documentfile.provider.DocumentFile.fromTreeUri(this, Uri.parse(defaultPrefs.getString("photoDirConsole", ""))).findFile(cameraName);

                androidx.documentfile.provider.DocumentFile[] dirFiles = cameraDir.listFiles();
                if (dirFiles!=null) {
                    // filesOnly is a local copy, so removing from it and trimming it leave the
                    // folder unchanged.
                    ArrayList<androidx.documentfile.provider.DocumentFile> filesOnly = new ArrayList<>(Arrays.asList(dirFiles));
                    // At most one item goes per call: with a limit of 3 and 4 files, the oldest by
                    // lastModified is deleted. If the oldest entry is a directory nothing is
                    // deleted, and on equal times the first one found is chosen.
                    if (lowMemory | (filesOnly.size() > keepFiles)) {
                        long minDate = filesOnly.get(0).lastModified();
                        int fileNumber = 0;
                        for (int j = 0; j < filesOnly.size(); j++) {
                            if (filesOnly.get(j).lastModified() < minDate) {
                                minDate = filesOnly.get(j).lastModified();
                                fileNumber = j;
                            }
                        }
                        if (filesOnly.get(fileNumber).isDirectory() || filesOnly.get(fileNumber).delete()) {
                            filesOnly.remove(fileNumber);
                        }
                        filesOnly.trimToSize();
                    }
                }

            }
            else {
                // mkdirs creates the camera folder if needed before it is listed.
                File recDir = new File(defaultPrefs.getString("photoDirConsole", "")+"/"+cameraName);
                recDir.mkdirs();

                File[] dirFiles = recDir.listFiles();
                if (dirFiles!=null) {
                    ArrayList<File> filesOnly = new ArrayList<>(Arrays.asList(dirFiles));
                    if (lowMemory | (filesOnly.size() > keepFiles)) {
                        long minDate = filesOnly.get(0).lastModified();
                        int fileNumber = 0;
                        for (int j = 0; j < filesOnly.size(); j++) {
                            if (filesOnly.get(j).lastModified() < minDate) {
                                minDate = filesOnly.get(j).lastModified();
                                fileNumber = j;
                            }
                        }
                        if (filesOnly.get(fileNumber).isDirectory() || filesOnly.get(fileNumber).delete()) {
                            filesOnly.remove(fileNumber);
                        }
                        filesOnly.trimToSize();
                    }
                }


            }

        }

    }

    /**
     * Recomputes the camera's unread count, saves it to notif.ser and posts the camera's
     * notification under notificationId. With showNotif (push enabled) it shows an empty progress
     * bar and a cancel action; otherwise it plays the default sound and a tap opens the gallery.
     * Returns at once when no camera of the current fetch wants notifications.
     */
    protected void showDownloadNotification(String camName, boolean showNotif, boolean ack, String notifTitle) {

        if (notifyCameras == null | notifyCameras.size() < 1) return;
        // записываем список количеств писем по камерам, чтоб в уведомлении показать сколько непрочитанных
        try {

            unreadCounts = new HashMap<>();
            FileInputStream fis = openFileInput("notif.ser");
            ObjectInputStream is = new ObjectInputStream(fis);
            unreadCounts = (HashMap<String, Integer>) is.readObject();
            is.close();
            fis.close();

        } catch (Exception ex) {
            unreadCounts = new HashMap<>();
        }
        // An empty or unreadable file starts the count map with the first notify camera at 0.
        if (unreadCounts.size()==0) try {

            unreadCounts.put(notifyCameras.get(0), 0);

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Photo download failed", Toast.LENGTH_LONG).show();
        }
        if (showNotif) {

            // With push the new count adds this fetch's occurrences to the stored count, so stored
            // Cam1=2 and notifyCameras [Cam1] give 3. A missing stored count throws when unboxed
            // and is taken as 0.
            int currentCounter = 0;
            try {
                currentCounter = unreadCounts.get(camName);
            } catch (Exception e) {
                e.printStackTrace();
            };

            for (int i = 0; i < notifyCameras.size(); i++) {

                if (notifyCameras.get(i).equals(camName)) currentCounter++;
            }
            unreadCounts.put(camName, currentCounter);
        } else {
            // Without push the stored count is dropped and the camera's occurrences in this fetch
            // become the count, so [Cam1, Cam1, Cam2] gives Cam1=2.
            int currentCounter = 0;
            for (int i = 0; i < notifyCameras.size(); i++)
                if (notifyCameras.get(i).equals(camName)) currentCounter++;


            unreadCounts.put(camName, currentCounter);
        }
        FileOutputStream fos = null;

        try {
            fos = openFileOutput("notif.ser", Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(unreadCounts);
            os.flush();
            os.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        final long when = System.currentTimeMillis();
        downloadNotification = new  androidx.core.app.NotificationCompat.Builder(this, "Messages")
                .setTicker(getString(R.string.notif_ticker))
                .setSmallIcon(R.drawable.photo_notif_icon)
                .setWhen(when);

        downloadNotification.mActions.clear();
        if (showNotif) {

            downloadNotification.setProgress(100, 0, false);
            // Request code 56 keeps the cancel action apart from the other service actions, so
            // FLAG_UPDATE_CURRENT only replaces an earlier cancel action.
            downloadNotification
                    .setStyle(new  androidx.core.app.NotificationCompat.BigTextStyle()
                    .bigText(getString(R.string.keepactive)))
                    .setAutoCancel(false)
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                            getString(R.string.canceldownload),
                            PendingIntent.getService(this, 56,
                                    new Intent(this, IMAPListener.class).putExtra("action", "canceldownload"),
                                    (Build.VERSION.SDK_INT >=23?PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT:PendingIntent.FLAG_UPDATE_CURRENT))
                            );

        } else {
            // Below API 26 the notification is dismissed on tap.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) downloadNotification.setAutoCancel(true);
            downloadNotification.setDefaults(androidx.core.app.NotificationCompat.DEFAULT_SOUND);
        }

        if (unreadCounts.containsKey(camName)){
            unreadCounts.get(camName);
        }

        try {
            downloadNotification.setContentTitle(notifTitle);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (notificationId != -1) {

            if (!showNotif) {
                Intent webBrowserIntent = new Intent(this.getApplicationContext(), PhotogalleryView.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                if (notificationId != 0) {
                    webBrowserIntent.putExtra("camname", camName);
                    if (!defaultPrefs.getString("photoDirConsole", "").startsWith("content")) {
                        webBrowserIntent.putExtra("path", defaultPrefs.getString("photoDirConsole", "") + "/" + camName);
                    }
                    webBrowserIntent.putExtra("fromnotif", true);
                }

                downloadNotification.setContentText(getString(R.string.clicktodownload));

                // The task stack puts the gallery's declared parent activities behind it, so back
                // navigation from the notification stays in the app; the request code is the
                // notification id, so each camera keeps its own intent.
                if (Build.VERSION.SDK_INT > 15) {
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.getApplicationContext());
                    stackBuilder.addParentStack(PhotogalleryView.class);
                    stackBuilder.addNextIntent(webBrowserIntent);
                    PendingIntent pendingIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
                    downloadNotification.setContentIntent(pendingIntent);

                } else {
                    PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0,
                            webBrowserIntent, (Build.VERSION.SDK_INT >= 23?PendingIntent.FLAG_IMMUTABLE:0));
                    downloadNotification.setContentIntent(pendingIntent);
                }

                // On API 24 and later the summary is posted under -100 and this notification joins
                // the "messages" group.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    notificationManager.notify(-100, messageNotification.build());
                    downloadNotification.setGroup("messages");
                }
            }

            // убираем групповое уведомление, если других нет
            if (!hasOtherNotifications(notificationId)) notificationManager.cancel(-100);

            try {


                // setOnlyAlertOnce keeps updates of an already shown notification with this id
                // silent.
                if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O)
                    downloadNotification.setOnlyAlertOnce(true);
                notificationManager.notify(notificationId, downloadNotification.build());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }



    /**
     * Serializable inner class that keeps only the subject and body of a parsed message; the other
     * constructor arguments are accepted but not stored.
     */
    public class ParsedMessage implements Serializable  {
        private String subject, body;

        public ParsedMessage(int id, String subject, String from,
                             String receivedDate, String sentDate,
                             String body, boolean read, ArrayList<String> attachments) {
            this.subject = subject;
            this.body = body;


        }

        public String getBody() {
            return body;
        }

        public String getSubject() {
            return subject;
        }


        public void setAttachments(ArrayList<String> filenames){

            // copies the list; the copy is not kept
            new ArrayList<String>(filenames);

        }

        /**
         * Set by parseMessages after extracting the text of a multipart message.
         */
        public void setBody(String s) {
            this.body = s;
        }

    }

    /**
     * Processes all pending unread messages: merges saved message numbers with the inbox's unseen
     * ones, then for each number finds the camera whose sender matches, parses and saves its
     * attachments and updates notifications. processing stays true for the whole run. A handled
     * message leaves messageIds and the list is saved; a failed download leaves it pending and
     * ends the run; any other exception stops listening.
     */
    protected void fetchNewMessages() {

        processing = true;

        parsedMessages = new LinkedList<>();
        fileCounter = 0;
        try {

            Set<String> messages = messagesPrefs.getStringSet("messages", null);
            // fill messageIds with ids saved in preferences
            if (messages != null && messages.toArray().length > 0) {

                for (int i = 0; i < messages.toArray().length; i++) {

                    // Saved strings are parsed back to ints, and numbers already in the list are
                    // skipped.
                    int newId = Integer.valueOf(String.valueOf(messages.toArray()[i]));
                    if (!messageIds.contains(newId)) messageIds.add(newId);

                }
            }

            // Searches for messages without the SEEN flag; the fetch profile loads envelope,
            // flags, content information and the X-mailer header for all of them in one batch
            // instead of one message at a time.
            Message[] unreadMessages = inbox.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false));
            FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.Item.ENVELOPE);
            fp.add(FetchProfile.Item.FLAGS);
            fp.add(FetchProfile.Item.CONTENT_INFO);
            fp.add("X-mailer");

            inbox.fetch(unreadMessages,fp);
            // Numbers are IMAP message sequence numbers from getMessageNumber, each entered once.
            for (int i = 0; i < unreadMessages.length; i++) {

                if (!messageIds.contains(unreadMessages[i].getMessageNumber()))

                    messageIds.add(unreadMessages[i].getMessageNumber());

            }

            attachmentNames = new ArrayList<>();
            //empty list for new fetch request
            Iterator<Integer> i = messageIds.iterator();
            // Cleared per run, so notification counts reflect this run only.
            notifyCameras.clear();
            allCameras.clear();
            while (i.hasNext()) {
                // processedCount grows with every message handled and is read by parseMessages.
                processedCount++;
                int currentMsgId = i.next();

                Message msg;
                try {
                msg = inbox.getMessage(currentMsgId);
                } catch (Exception e) {
                    e.printStackTrace();
                    // clear all message ids if a message could not be fetched
                    messagesPrefs.edit().putStringSet("messages", null).apply();
                    messageIds.clear();
                    processing = false;
                    return;
                }

                String from;
                // A number equal to the one stored in "previousMessageNumber" is dropped and
                // triggers a restart below, unless a cancel set downloadCancelled, which lets
                // "download again" process it. onDestroy resets the stored number to 0.
                if ((currentMsgId != messagesPrefs.getInt("previousMessageNumber", 0)) | downloadCancelled) {

                    if (messages == null || !messages.contains(currentMsgId)) {
                        // commit writes synchronously, so the number is stored before the download
                        // starts.
                        messagesPrefs.edit().putInt("previousMessageNumber", msg.getMessageNumber()).commit();
                    }

                    from = msg.getFrom()[0].toString();
                    String fromaddress;
                    try {
                        fromaddress = from.substring(from.indexOf("<") + 1, from.indexOf(">"));
                    } catch (Exception e) {
                        fromaddress = from;
                    }

                    // Starting at 2 and adding one per checked camera gives the first camera id 3,
                    // the second 4 and so on, matching the "- 3" used elsewhere.
                    notificationId = 2;

                    cameraName = "";

                    ArrayList<String> cameraNames = new ArrayList<>(getCameraNames());
                    for (String name : cameraNames) {
                        notificationId++;
                        // A camera with an empty "sendingemail" accepts any sender, so the first
                        // such camera catches all mail not claimed by an earlier camera. A match
                        // also needs "smtp" enabled and either notifications or push on.
                        boolean senderMatches = getSharedPreferences(name, Context.MODE_PRIVATE).getString("sendingemail", "").equalsIgnoreCase(fromaddress) |
                                getSharedPreferences(name, Context.MODE_PRIVATE).getString("sendingemail", "").equals("");
                        if (getSharedPreferences(name, Context.MODE_PRIVATE).getString("smtp", "disabled").equals(
                                "enabled") & senderMatches &
                                (getSharedPreferences(name, Context.MODE_PRIVATE).getString("notif", "enabled").equals(
                                        "enabled")
                                        | getSharedPreferences(name, Context.MODE_PRIVATE).getString("push",
                                        "enabled").equals("enabled"))) {
                            cameraName = name;
                            break;
                        }
                    }

                    if (!cameraName.equals("")) {
                        allCameras.add(cameraName);

                        boolean smtpRefresh = false;
                        String notification = getSharedPreferences(cameraName, Context.MODE_PRIVATE).getString("notif", "enabled");

                        pushSetting = getSharedPreferences(cameraName, Context.MODE_PRIVATE).getString("push", "enabled");

                        smtpRefresh = getSharedPreferences(cameraName, Context.MODE_PRIVATE).getString("smtprefresh", "disabled").equals("enabled");


                        // With notifications on, a push camera is listed once per run, and a
                        // camera without push once per message, which its unread count relies on.
                        if (notification.equals("enabled")) {
                            hasNewMail = true;
                            if (pushSetting.equals("enabled")) {
                                if (!notifyCameras.contains(cameraName))
                                    notifyCameras.add(cameraName);
                            } else {
                                notifyCameras.add(cameraName);
                            }
                        }
                        try {
                            // Each message starts uncancelled with no saved path, so a failure
                            // notification never deletes a file of an earlier message.
                            downloadCancelled = false;
                            // The message being fetched, which the remove action of the failed or
                            // cancelled notification names.
                            failedMessageId = currentMsgId;
                            downloadedPath = null;
                            parsedMessages = parseMessages(new Message[]{msg}, attachmentNames);
                            // Only with push enabled is the message marked seen on the server;
                            // otherwise it stays unseen there.
                            if (pushSetting.equals("enabled"))
                                inbox.setFlags(new Message[]{msg}, new Flags(Flags.Flag.SEEN), true);

                            // A message with notifications on and no named attachment part gets a
                            // text notification with its subject (111).
                            if (notification.equals("enabled") &&
                                    attachmentNames.size() == 0) {
                                notificationText = parsedMessages.get(0).getSubject();
                                downloadNotification = new androidx.core.app.NotificationCompat.Builder(this, "Messages")
                                        .setTicker(cameraName.replace("_", " "))
                                        .setSmallIcon(R.drawable.photo_notif_icon)
                                        .setWhen(System.currentTimeMillis())
                                ;

                                downloadNotification.setContentTitle(getString(R.string.newmessagefrom) + " " + cameraName.replace("_", " "));
                                updateNotification(111);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failure other than a cancel shows the failed state with a remove
                            // action and ends the run; the number stays in messageIds for a later
                            // attempt.
                            if (!downloadCancelled) {
                                failedMessageId = currentMsgId;
                                if (downloadNotification != null) {
                                    updateNotification(101, notificationId);
                                }
                                processing = false;
                                return;
                            }
                        }
                    } else {
                        // Mail from no configured camera is marked seen, so the unseen search does
                        // not return it again; only bounces from Google's mailer daemon produce a
                        // notification.
                        inbox.setFlags(new Message[]{msg}, new Flags(Flags.Flag.SEEN), true);
                        // если mailer-daemon
                        if (from.contains("mailer-daemon@googlemail.com")) {
                            parsedMessages = parseMessages(new Message[]{msg}, attachmentNames);
                            notificationText = parsedMessages.get(0).getSubject();
                            String text = parsedMessages.get(0).getBody();
                            // A bounce whose body mentions "quota" is shown with the app's
                            // over-quota text instead of its body.
                            if (text != null && text.contains("quota")) {

                                text = getString(R.string.overquota);

                            }
                            downloadNotification = new androidx.core.app.NotificationCompat.Builder(this, "Messages")
                                    .setTicker(cameraName.replace("_", " "))
                                    .setSmallIcon(R.drawable.photo_notif_icon)
                                    .setWhen(System.currentTimeMillis())
                                    .setContentTitle(getString(R.string.warningtitle))
                                    .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle()
                                            .bigText(text));
                            Intent returnIntent = null;
                            if (userEmail.contains("@gmail.com")) {
                                returnIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://accounts.google.com/AccountChooser?service=lso&continue=https%3A%2F%2Fone.google.com%2Fstorage%2Fmanagement"));
                            } else if (userEmail.contains("@outlook.com") || userEmail.contains("@hotmail.com")) {
                                returnIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://outlook.live.com/mail/" + userEmail + "/inbox"));
                            } else if (userEmail.contains("@yandex.ru")) {
                                returnIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://mail.yandex.ru/u2709/?dpda=yes&uid=" + userEmail + "#inbox"));
                            }

                            PendingIntent pendingIntent2 = PendingIntent.getActivity(this, 22,
                                    returnIntent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
                            downloadNotification.setContentIntent(pendingIntent2)
                                    .setAutoCancel(true)
                                    .setDefaults(androidx.core.app.NotificationCompat.DEFAULT_SOUND)
                            ;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                notificationManager.notify(-100, messageNotification.build());
                                downloadNotification.setGroup("messages");
                            }
                            // Posted under id 0, apart from the per-camera ids.
                            notificationManager.notify(0, downloadNotification.build());

                        }
                    }
                    // A message that was not cancelled leaves the list and the saved set is
                    // overwritten to match; a cancelled one stays pending for "download again".
                    if (!downloadCancelled) {
                        i.remove();
                        saveMessageIds(true);
                    } else failedMessageId = currentMsgId;

                } else {
                    // The repeated number is dropped, then the listener is removed and the service
                    // restarted on another thread.
                    i.remove();
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                inbox.removeMessageCountListener(messageCountListener);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            stopListening();
                        }
                    }).start();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            // Ends the IDLE loop and stops the service; onDestroy restarts it unless pendingAction
            // is "stopidle".
            stopIdle = true;
            stopListening();

        }
        processing = false;
    }

    /**
     * Draws the current camera's notification from a state code in values[0]: under 100 is a
     * progress percentage, 100 a finished download, 111 a message without attachments, and any
     * other value (101 failed, 102 cancelled) an end state with action buttons. Only values[0] is
     * read.
     */
    public void updateNotification(Integer... values) {
        if (values[0]<100) {
            // Each progress call replaces the bar and keeps the "keep active" text, under the
            // camera's notificationId.
            downloadNotification.setProgress(100, values[0], false);

            downloadNotification
                    .setStyle(new  androidx.core.app.NotificationCompat.BigTextStyle()
                            .bigText(this.getString(R.string.keepactive)))
                    .setContentText(this.getString(R.string.keepactive))

            ;
            notificationManager.notify(notificationId, downloadNotification.build());

        } else if (values[0] == 100) {
            // progressTimer is cancelled through the main looper before the completed state is
            // drawn.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    progressTimer.cancel();
                }
            });

            // Clearing hasNewMail stops parseMessages from raising further download notifications
            // until fetchNewMessages sets it again.
            hasNewMail=false;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent webBrowserIntent = new Intent(IMAPListener.this, PhotogalleryView.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // An "unseen" line is added only when the camera's count is above 1: Cam1=3
                    // adds a line with 3, while Cam1=1 shows only the completion text.
                    downloadNotification.setStyle(new  androidx.core.app.NotificationCompat.BigTextStyle()
                            .bigText(getString(R.string.downloadcomplete)
                                    + (unreadCounts!=null&&cameraName!=null&& unreadCounts.get(cameraName)!=null && unreadCounts.get(cameraName)>1?
                                    "\n"+getString(R.string.unseen, unreadCounts.get(cameraName))
                                    :"")));
                    downloadNotification.setContentText(getString(R.string.downloadcomplete)
                            + (unreadCounts!=null&&cameraName!=null&& unreadCounts.get(cameraName)!=null && unreadCounts.get(cameraName)>1?
                            "\n"+getString(R.string.unseen, unreadCounts.get(cameraName))
                            :""));
                    downloadNotification.setDefaults(androidx.core.app.NotificationCompat.DEFAULT_SOUND);

                    downloadNotification.mActions.clear();

                    if (notificationId != -1) {
                        webBrowserIntent.putExtra("camname", cameraName);
                        if (!defaultPrefs.getString("photoDirConsole", "").startsWith("content")) {
                            webBrowserIntent.putExtra("path", photoDir + File.separator + cameraName);
                        }
                    }
                    if (notificationId != -1) {

                        // Request code notificationId gives each camera its own gallery intent.
                        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, webBrowserIntent,
                                ( Build.VERSION.SDK_INT>=23?PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT:PendingIntent.FLAG_UPDATE_CURRENT));
                        downloadNotification.setContentIntent(pendingIntent);

                        downloadNotification.setProgress(0, 0, false);

                        try {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                notificationManager.notify(-100, messageNotification.build());
                                downloadNotification.setGroup("messages");
                            }
                            // A failed post is tried once more, and as a last resort the
                            // notification is posted under id 0.
                            notificationManager.notify(notificationId, downloadNotification.build());
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    notificationManager.notify(-100, messageNotification.build());
                                    downloadNotification.setGroup("messages");
                                }
                                notificationManager.notify(notificationId, downloadNotification.build());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                notificationManager.notify(0, downloadNotification.build());
                            }
                        }
                        // Sound is turned off on the builder after posting, so later posts of it
                        // stay silent.
                        downloadNotification.setDefaults(0);
                    }
                }
            }, 0);

            } else if (values[0] == 111) {
                if (progressTimer != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressTimer.cancel();

                        }
                    });
                }



                // Removes the previous id-0 notification before the new text one is posted there.
                notificationManager.cancel(0);
                // Subjects about power being connected or disconnected are shown as they are;
                // other texts get a note about the missing attachment and, for a few webmail
                // domains, a tap that opens the mailbox.
                if (notificationText.contains(getString(R.string.powerconnected)) ||
                        notificationText.contains(getString(R.string.powerdisconnected))) {
                    downloadNotification.setStyle(new androidx.core.app.NotificationCompat.BigTextStyle()
                            .bigText(notificationText));
                    downloadNotification.setContentText(notificationText);
                } else {
                    if (userEmail.contains("@gmail.com") || userEmail.contains("@outlook.com") || userEmail.contains("@hotmail.com") || userEmail.contains("@yandex")) {
                        downloadNotification.setStyle(new androidx.core.app.NotificationCompat.BigTextStyle()
                                .bigText(notificationText
                                        + "\n" +
                                        getString(R.string.noattach3)));
                        {
                            Intent returnIntent = null;
                            if (userEmail.contains("@gmail.com")) {
                                returnIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://accounts.google.com/AccountChooser?service=lso&continue=https://mail.google.com/mail/u/?authuser=" + userEmail));
                            } else if (userEmail.contains("@outlook.com") || userEmail.contains("@hotmail.com")) {
                                returnIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://outlook.live.com/mail/" + userEmail + "/inbox"));
                            } else if (userEmail.contains("@yandex.ru")) {
                                returnIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://mail.yandex.ru/u2709/?dpda=yes&uid=" + userEmail + "#inbox"));
                            }

                            PendingIntent pendingIntent2 = PendingIntent.getActivity(this, 22, returnIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
                            downloadNotification.setContentIntent(pendingIntent2)
                                    .setAutoCancel(true)
                            ;
                        }
                    } else {
                        downloadNotification.setStyle(new androidx.core.app.NotificationCompat.BigTextStyle()
                                .bigText(notificationText
                                        + "\n" +
                                        getString(R.string.noattach)));

                    }
                }
                downloadNotification.setDefaults(androidx.core.app.NotificationCompat.DEFAULT_SOUND);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    notificationManager.notify(-100, messageNotification.build());
                    downloadNotification.setGroup("messages");
                }
                notificationManager.notify(0, downloadNotification.build());

            } else {

                // Failed or cancelled: one unread item is taken from the camera at notificationId
                // - 3 and the result written back to notif.ser. With a count still above 0 a tap
                // opens that camera's gallery; at 0 an empty intent is attached and auto-cancel is
                // turned off. A missing count throws and skips this block, but the notification is
                // still drawn below.
                try {
                    FileInputStream fis = openFileInput("notif.ser");
                    ObjectInputStream is = new ObjectInputStream(fis);
                    unreadCounts = (HashMap<String, Integer>) is.readObject();
                    is.close();
                    fis.close();

                    String unreadCamera = new ArrayList<>(getCameraNames()).get(notificationId-3);

                    unreadCounts.put(unreadCamera, unreadCounts.get(unreadCamera)-1);

                    Intent webBrowserIntent;
                    if (unreadCounts.get(unreadCamera)>0) {
                         webBrowserIntent = new Intent(this, PhotogalleryView.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        if (notificationId != -1) {
                            webBrowserIntent.putExtra("fromnotif", true);
                            webBrowserIntent.putExtra("camname", unreadCamera);
                            if (!defaultPrefs.getString("photoDirConsole", "").startsWith("content")) {
                                webBrowserIntent.putExtra("path", photoDir + File.separator + unreadCamera);
                            }
                        }
                    } else {
                        downloadNotification.setAutoCancel(false);
                        webBrowserIntent = new Intent();
                    }

                    if (notificationId != -1) {
                            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, webBrowserIntent,
                                    ( Build.VERSION.SDK_INT>=23?PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT:PendingIntent.FLAG_UPDATE_CURRENT));
                            downloadNotification.setContentIntent(pendingIntent);
                        }


                    FileOutputStream fos = openFileOutput("notif.ser", Context.MODE_PRIVATE);
                    ObjectOutputStream os = new ObjectOutputStream(fos);
                    os.writeObject(unreadCounts);
                    os.flush();
                    os.close();
                    fos.close();


                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (progressTimer != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressTimer.cancel();

                        }
                    });
                }
                // List.remove(Object) takes out a single occurrence of the camera.
                notifyCameras.remove(cameraName);
                downloadNotification.setProgress(0, 0, false);
                downloadNotification.setContentTitle(getString(R.string.notif_title)+" "+cameraName.replace("_"," "));
                downloadNotification.mActions.clear();
                // 101 offers only "remove", 102 also "download again"; the remove action carries
                // failedMessageId and notificationId so it can drop the message and adjust the
                // right camera's count, and request codes 43 and 46 keep the two actions apart.
                if (values[0] == 101) {
                    downloadNotification
                            .setStyle(new  androidx.core.app.NotificationCompat.BigTextStyle()
                                    .bigText(getString(R.string.downloadfailed)))
                            .addAction(R.drawable.icon,
                                    getString(R.string.downloadremove),
                                    PendingIntent.getService(this, 43,
                                            new Intent(this, IMAPListener.class).putExtra("action", "downloadremove").putExtra("messageId", failedMessageId).putExtra("notifId", notificationId),
                                            (Build.VERSION.SDK_INT >=23?PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT:PendingIntent.FLAG_UPDATE_CURRENT))

                            );
                } else if (values[0] == 102) {
                    downloadNotification
                            .setStyle(new  androidx.core.app.NotificationCompat.BigTextStyle()
                                    .bigText(getString(R.string.downloadcancelled)))
                            .addAction(R.drawable.icon,
                                    getString(R.string.downloadagain),
                                    PendingIntent.getService(this, 46,
                                            new Intent(this, IMAPListener.class).putExtra("action", "downloadagain"),
                                            (Build.VERSION.SDK_INT >=23?PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT:PendingIntent.FLAG_UPDATE_CURRENT))

                            ).addAction(R.drawable.icon,
                            getString(R.string.downloadremove),
                            PendingIntent.getService(this, 43,
                                    new Intent(this, IMAPListener.class).putExtra("action", "downloadremove").putExtra("messageId", failedMessageId).putExtra("notifId", notificationId),
                                    (Build.VERSION.SDK_INT >=23?PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT:PendingIntent.FLAG_UPDATE_CURRENT))

                    );

                }

                notificationManager.notify(notificationId, downloadNotification.build());
                // After posting, the file at downloadedPath is deleted: a document through its URI
                // when it still exists, and a file path split at its last '/' into folder and
                // name, so "/p/Cam1/Alarm.jpg" gives "/p/Cam1/" and "Alarm.jpg".
                if (downloadedPath != null) {
                    if (defaultPrefs.getString("photoDirConsole", "").startsWith("content")){
                        if (androidx.documentfile.provider.DocumentFile.fromSingleUri(this, Uri.parse(downloadedPath)).exists())
                            androidx.documentfile.provider.DocumentFile.fromSingleUri(this, Uri.parse(downloadedPath)).delete();
                    } else
                    {
                        String ordinalName = downloadedPath.substring(0,downloadedPath.lastIndexOf("/")+1);
                        new File(ordinalName, downloadedPath.substring(downloadedPath.lastIndexOf("/")+1)).delete();
                    }
                }
            }
    }

}
