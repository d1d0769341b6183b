/*
 * Shows one update dialog and acts on how the user closes it. With the intent action "forced",
 * backing out or dismissing sets MainActivity.recordingActive, stops HeadSetService and closes the
 * whole task. With any other action, Cancel only finishes this activity. The update button reads
 * the "address" extra. If the package name contains "phototrapsms", it queues an APK download and
 * broadcasts "stopApplication" locally. Otherwise it closes the task and opens the address in a
 * chooser.
 */
package com.dorroto.phototrap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class forcedUpdate extends AppCompatActivity {

    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        setContentView(R.layout.activity_forced_update);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(R.string.attention);
        if (getIntent().getAction().equals("forced")) {
            builder.setMessage(R.string.forcedupdatetext);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    MainActivity.recordingActive = true;
                    stopService(new Intent(forcedUpdate.this, HeadSetService.class));
                    // finishAffinity exists from API 16. Older versions finish this activity and
                    // go to the home screen instead.
                    if (Build.VERSION.SDK_INT >= 16) {
                        finishAffinity();
                    } else {
                        finish();
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(startMain);
                    }
                }
            });
            // A dismiss listener on the builder needs API 17. It fires after any button click and
            // after onCancel, so on these versions the shutdown also runs when Update is pressed.
            if (Build.VERSION.SDK_INT >= 17) {
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        MainActivity.recordingActive = true;
                        stopService(new Intent(forcedUpdate.this, HeadSetService.class));
                        if (Build.VERSION.SDK_INT >= 16) {
                            finishAffinity();
                        } else {
                            finish();
                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                            startMain.addCategory(Intent.CATEGORY_HOME);
                            startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(startMain);
                        }
                    }
                });
            }
        }
        else {
            builder.setMessage(R.string.notforcedupdatetext);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            // Any dismissal, including the one after Update, finishes this activity.
            if (Build.VERSION.SDK_INT >= 17) {
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            }
        }

        builder.setPositiveButton(R.string.common_google_play_services_update_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getPackageName().contains("phototrapsms")){
                    //download APK from server
                    try {
                        // The file name is the text after the last slash, for example
                        // "a/b/update.apk" gives "update.apk". It is used as both the title and
                        // the saved name.
                        String downloadUrl = getIntent().getStringExtra("address");
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));

                        // Allowed over Wi-Fi or mobile data, but not while roaming.
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                        request.setAllowedOverRoaming(false);
                        String title = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
                        request.setTitle(title);
                        request.setDescription(getString(R.string.downloadingphototrap));
                        request.setVisibleInDownloadsUi(true);
                        // Saved in this app's external files directory, under PhototrapSmsUpdates.
                        request.setDestinationInExternalFilesDir(forcedUpdate.this, null, "/PhototrapSmsUpdates/" + downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1));
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        // Marks the download as an Android package.
                        request.setMimeType("application/vnd.android.package-archive");

                        DownloadManager manager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
                        // The download runs in DownloadManager, and a notification stays after it
                        // completes.
                        manager.enqueue(request);
                        // Sent only after enqueue succeeds. Any exception is only logged, so the
                        // app keeps running.
                        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent("stopApplication"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("address")));
                    // Same API 16 cut-off as above, written as greater than 15.
                    if (Build.VERSION.SDK_INT > 15) {
                        finishAffinity();
                    } else {
                        finish();
                    }
                    Activity activity = forcedUpdate.this;
                    // The task is finished before the chooser starts; FLAG_ACTIVITY_NEW_TASK
                    // starts the chooser in a task of its own.
                    activity.startActivity(Intent.createChooser(marketIntent, activity.getString(R.string.updatewith)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        });
        // Set up the same way in both modes, so the Update button is always shown.
        builder.show();
    }
}
