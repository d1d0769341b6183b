/*
 * Builds an MMS send-request from a photo file, hands it to the platform SmsManager and reports
 * when it is done. onStartCommand reads the whole photo into memory, sendRequest wraps it with the
 * recipient and subject into one binary PDU, and the PDU is written to a cache file that
 * FileProvider exposes as a content URI for sendMultimediaMessage. Each start is keyed by its
 * startId: the result action, PendingIntent request code and cache file name all carry it, so
 * overlapping sends stay apart, and each start stops only itself.
 */
package com.dorroto.phototrap;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.SmsManager;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Sends a photo as an MMS (action "sendmms", extras "to", "file", "subject") and answers with the
 * local broadcast "mms sent" once the radio has taken it.
 */
public class MmsSender extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Any other action ends just this start; START_NOT_STICKY keeps the system from recreating
        // the service after killing it.
        if (!"sendmms".equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // A per-start action, e.g. start 3 gives "<package>.MMS_SENT.3", so one send's result
        // cannot fire another start's receiver.
        String action = getPackageName() + ".MMS_SENT." + startId;
        BroadcastReceiver sentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                unregisterReceiver(this);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("mms sent"));
                stopSelf(startId);
            }
        };
        SMSsender.listenForSent(this, sentReceiver, action);
        try {
            File photo = new File(intent.getStringExtra("file"));
            File pdu = new File(getCacheDir(), "mms" + startId + ".pdu");
            try (FileOutputStream out = new FileOutputStream(pdu)) {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                try (InputStream in = new FileInputStream(photo)) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the file, which ends the copy.
                    for (int n; (n = in.read(buffer)) > 0; ) jpeg.write(buffer, 0, n);
                }
                out.write(sendRequest(intent.getStringExtra("to"), intent.getStringExtra("subject"), photo.getName(), jpeg.toByteArray()));
            }
            // sendMultimediaMessage reads the PDU through a content URI, so the cache file is
            // shared through the "<package>.mmsfiles" FileProvider authority.
            Uri content = FileProvider.getUriForFile(this, getPackageName() + ".mmsfiles", pdu);
            // startId as request code keeps each start's PendingIntent distinct; setPackage keeps
            // the result broadcast inside this app.
            PendingIntent sent = PendingIntent.getBroadcast(this, startId, new Intent(action).setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
            SmsManager.getDefault().sendMultimediaMessage(this, content, null, null, sent);
        } catch (Exception e) {
            e.printStackTrace();
            unregisterReceiver(sentReceiver);
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * An m-send-req PDU (OMA MMS encapsulation) with one JPEG part.
     */
    static byte[] sendRequest(String to, String subject, String name, byte[] jpeg) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x8C);
        pdu.write(0x80);
        pdu.write(0x98);
        // A time-based transaction id: "T" followed by the current epoch milliseconds.
        text(pdu, "T" + System.currentTimeMillis());
        pdu.write(0x8D);
        pdu.write(0x92);
        pdu.write(0x89);
        pdu.write(0x01);
        pdu.write(0x81);
        pdu.write(0x97);
        text(pdu, to + "/TYPE=PLMN");
        byte[] subjectBytes = subject.getBytes(StandardCharsets.UTF_8);
        pdu.write(0x96);
        // The length counts the 0xEA byte, the subject bytes and the closing 0x00, so a 5-byte
        // subject gives 7.
        pdu.write(subjectBytes.length + 2);
        pdu.write(0xEA);
        pdu.write(subjectBytes, 0, subjectBytes.length);
        pdu.write(0x00);
        pdu.write(0x84);
        pdu.write(0xA3);
        // The part's headers are built apart because their byte length has to be written before
        // them.
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        headers.write(0x9E);
        headers.write(0x8E);
        text(headers, name);
        // Part count, then this part's header length and data length, followed by the headers and
        // the JPEG bytes.
        uintvar(pdu, 1);
        uintvar(pdu, headers.size());
        uintvar(pdu, jpeg.length);
        pdu.write(headers.toByteArray(), 0, headers.size());
        pdu.write(jpeg, 0, jpeg.length);
        return pdu.toByteArray();
    }

    /**
     * ASCII bytes plus a 0x00 terminator; getBytes turns characters outside ASCII into '?'.
     */
    private static void text(ByteArrayOutputStream out, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
        out.write(0x00);
    }

    /**
     * Big-endian 7-bit groups, every group but the last with its top bit set, skipping leading
     * zero groups from bit 28 down. For 300 the loop stops at shift 7 and writes 0x82, then 0x2C;
     * 0 and any value under 128 give one byte.
     */
    private static void uintvar(ByteArrayOutputStream out, int value) {
        int shift = 28;
        while (shift > 0 && (value >>> shift) == 0) shift -= 7;
        for (; shift > 0; shift -= 7) out.write(0x80 | ((value >>> shift) & 0x7F));
        out.write(value & 0x7F);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
