/*
 * Provides the screen for adding or editing one camera. onCreate reads the "action" extra, sets
 * the action bar title and places CameraPrefsFragment in the content view under the tag
 * "AddEditFragment", which back press and deletion later look up. Deleting is offered only in edit
 * mode. It removes the camera's two preference stores and rewrites the ";"-joined name list in
 * default preferences. It turns push off and stops the IMAP listener when no remaining camera
 * needs them, and offers to remove the camera's photo folder, reached either as a File path or
 * through a content tree URI. A successful login result from queryPurchases stores the device
 * token under the user in the cloud database and creates the push notification channel. The other
 * public methods show hint dialogs or open the system notification settings.
 */
package com.dorroto.phototrap;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import androidx.documentfile.provider.DocumentFile;


/**
 * Activity hosting the camera preferences fragment; it also receives purchase and login results
 * through PurchaseQueryListener.queryPurchases.
 */
public class AddEditCamera extends AppCompatActivity implements PurchaseQueryListener {

    /**
     * Holds the intent's "action" extra, read in onCreate; "add" and "edit" are the values the
     * code tests.
     */
    String action;

    /**
     * Creates the "pushnotifchannel" channel with lights, vibration and the bundled beep sound
     * marked as an alarm. Channels exist only from API 26, so on older systems nothing is created.
     * Creating a channel that already exists with the same id does not add a second one.
     */
    private void setupPushChannel() {
        Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.beep);
        if (Build.VERSION.SDK_INT >= 26) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();

            NotificationChannel serviceChannel = new NotificationChannel(
                    "pushnotifchannel",
                    getString(R.string.pushnotifchannel),
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            serviceChannel.enableLights(true);
            serviceChannel.enableVibration(true);
            serviceChannel.setSound(sound, attrs);

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    // Loads camera names from shared preferences
    private Set<String> loadCameraNames() {
        // The empty set is replaced on success, so only the parsed set or null ever leaves this
        // method.
        Set<String> stringSet = new LinkedHashSet<String>();
        try {
            // With no "camNames" stored, getString returns null and split throws, so the catch
            // returns null; callers must treat null as "no cameras". Duplicate names collapse in
            // the LinkedHashSet, which keeps the stored order.
            stringSet = new LinkedHashSet<String>(Arrays.asList(PreferenceManager.getDefaultSharedPreferences(this).getString("camNames", null).split(";")));
        } catch (Exception e) {
            return null;
        }
        return stringSet;
    }

    // Saves camera names to shared preferences
    private void saveCameraNames(Set<String> camNames) {
        // Null stores a null string, which loadCameraNames then reads back as null.
        if (camNames == null) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("camNames", null).apply();
        } else {
            String names = "";

            String[] cams = camNames.toArray(new String[]{});
            // Every name gets a trailing ";". For {"A","B"} this builds "A;B;", and split(";") in
            // loadCameraNames drops the trailing empty piece, giving back ["A","B"]. A name that
            // contains ";" would be split into two names on reload.
            for (int i = 0; i < cams.length; i++)
                names += cams[i] + ";";

            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("camNames", names).apply();
        }
    }

    // Asks for confirmation and deletes the camera
    public void deleteCamera() {
        // The first dialog confirms the deletion; everything else happens inside its Ok handler.
        AlertDialog.Builder builder = new AlertDialog.Builder(AddEditCamera.this, R.style.AlertDialogRoundedCornersWithTitle);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.delcamera);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {
                File dir;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AddEditCamera.this);
                String dirtext = prefs.getString("photoDirConsole", "");
                // The camera name comes from the "camname" intent extra and keys both its
                // preference stores and its photo subfolder.
                final String camName = getIntent().getStringExtra("camname");
                // From API 24, deleteSharedPreferences removes the store and its file. Older
                // systems clear each store with commit, so the clear is written before the XML
                // file is removed by path.
                if (Build.VERSION.SDK_INT >= 24) {
                    AddEditCamera.this.deleteSharedPreferences(camName);
                    AddEditCamera.this.deleteSharedPreferences(camName + "_remctrl");
                }
                else {
                    SharedPreferences camera = AddEditCamera.this.getSharedPreferences(camName, MODE_PRIVATE);
                    camera.edit().clear().commit();
                    // Preference files sit in "shared_prefs" beside the app's files directory, in
                    // the same parent data directory.
                    String path = AddEditCamera.this.getFilesDir().getParent() + "/shared_prefs/";
                    File preferencesFile = new File(path + camName + ".xml");
                    preferencesFile.delete();
                    camera = AddEditCamera.this.getSharedPreferences(camName + "_remctrl", MODE_PRIVATE);
                    camera.edit().clear().commit();
                    preferencesFile = new File(path + camName + "_remctrl.xml");
                    preferencesFile.delete();
                }

                // If the current camera is deleted, the push and notification capabilities must be reverified
                Set<String> cams = loadCameraNames();
                if (cams != null) {
                    ArrayList<String> camlist = new ArrayList<>(cams);
                    // Removing a name that is not in the list leaves the list unchanged and the
                    // rest proceeds as normal.
                    camlist.remove(camName);
                    if (camlist.size() > 0) {
                        // The remaining cameras keep their stored order.
                        cams = new LinkedHashSet<>(camlist);
                        saveCameraNames(cams);

                        // Push stays on only while some remaining camera still uses it
                        boolean notificationenabled = false;
                        for (String cam : camlist) {
                            // A remaining camera keeps push on only if its "smtp" is "enabled" and
                            // either "notif" or "push" is "enabled". For example, smtp enabled,
                            // notif disabled and push enabled keeps push on. Missing keys default
                            // to "disabled".
                            boolean smtpEnabled = AddEditCamera.this.getSharedPreferences(cam, MODE_PRIVATE).getString("smtp", "disabled").equals("enabled");
                            boolean camnotifenabled = AddEditCamera.this.getSharedPreferences(cam, MODE_PRIVATE).getString("notif", "disabled").equals("enabled") || AddEditCamera.this.getSharedPreferences(cam, MODE_PRIVATE).getString("push", "disabled").equals("enabled");
                            if (camnotifenabled & smtpEnabled) {
                                notificationenabled = true;
                                break;
                            }
                        }

                        if (!notificationenabled) {
                            // The global "push" flag lives in the "receivingEmail" store, not in
                            // any camera's store.
                            getSharedPreferences("receivingEmail", MODE_PRIVATE).edit().putString("push", "disabled").apply();

                            // Stop the IMAP service (if running)
                            Intent serviceImap = new Intent(AddEditCamera.this, IMAPListener.class);
                            // The stop request is sent as a "stopidle" action extra through
                            // startService rather than by stopping the service directly.
                            serviceImap.putExtra("action", "stopidle");
                            startService(serviceImap);
                        }
                    } else {
                        // With no cameras left, the stored name list becomes null, so the next
                        // loadCameraNames returns null.
                        saveCameraNames(null);
                        getSharedPreferences("receivingEmail", MODE_PRIVATE).edit().putString("push", "disabled").apply();

                        // Stop the IMAP service (if running)
                        Intent serviceImap = new Intent(AddEditCamera.this, IMAPListener.class);
                        serviceImap.putExtra("action", "stopidle");
                        startService(serviceImap);
                    }

                    // Check if the photo folder is empty and, if so, also delete it
                    final boolean isuridir = prefs.getString("photoDirConsole", "").startsWith("content");
                    // The type of handle follows isuridir: DocumentFile for a content URI, File otherwise.
                    // Every cast below must test the same flag.
                    final Object handle;
                    if (isuridir) {
                        dir = null;
                        // findFile looks up the camera's subfolder by name directly under the
                        // chosen tree.
                        handle = DocumentFile.fromTreeUri(AddEditCamera.this, Uri.parse(prefs.getString("photoDirConsole", ""))).findFile(camName);
                    }
                    else {
                        dir = new File(dirtext + "/", camName);
                        // The folder is created before listFiles is called, so the count below is
                        // taken on an existing directory; an empty one is then removed in the else
                        // branch.
                        dir.mkdirs();
                        handle = dir;
                    }
                    // A camera whose folder was never made under a tree URI has no handle.
                    if ((isuridir ? (handle == null ? 0 : ((DocumentFile) handle).listFiles().length) : dir.listFiles().length) > 0) {
                        // A second dialog appears only when the folder holds files; both its
                        // answers close the activity.
                        AlertDialog.Builder builder = new AlertDialog.Builder(AddEditCamera.this, R.style.AlertDialogRoundedCornersWithTitle);
                        builder.setTitle(R.string.warning);
                        builder.setMessage(R.string.deldir2);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (isuridir) ((DocumentFile) handle).delete();
                                else {
                                    // Files are deleted one by one first because File.delete does
                                    // not remove a directory that still has entries.
                                    for (File file : ((File) handle).listFiles()) file.delete();
                                    ((File) handle).delete();
                                }
                                finish();
                            }
                        });
                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        builder.show();
                    }
                    else {
                        if (isuridir) {
                            // An empty folder is removed without asking.
                            if (handle != null) ((DocumentFile) handle).delete();
                        } else ((File) handle).delete();
                        finish();
                    }
                }

                // The fragment's updateShortcut is called with false and the deleted name. The
                // call is limited to API 25, the level that introduced launcher shortcuts.
                if (Build.VERSION.SDK_INT >= 25) {
                    // The lookup relies on the "AddEditFragment" tag given in onCreate.
                    CameraPrefsFragment frag = (CameraPrefsFragment) getFragmentManager().findFragmentByTag("AddEditFragment");
                    frag.updateShortcut(false, camName);
                }
            }
        });
        // Cancel does nothing, so nothing has been deleted at that point.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    @Override
    public void queryPurchases(String key, Object value) {

        // Only the "isAuthenticated" result is handled. For it, value is the user id string, and an
        // empty id means login failed.
        if (key.equals("isAuthenticated")) {

            // The cast assumes the caller passes a String for this key; a null value would fail at
            // isEmpty.
            String userid = (String) value;

            if (!userid.isEmpty()) {
                es.dmoral.toasty.Toasty.success(this, getString(R.string.cloudconnected), Toast.LENGTH_SHORT).show();

                // Under users/<userid>, "registrationtoken" is removed and then set to the "token"
                // value from default preferences, or "" if none is stored.
                DatabaseReference cloudreference = FirebaseDatabase.getInstance().getReference("users");
                cloudreference.child(userid).child("registrationtoken").removeValue();
                cloudreference.child(userid).child("registrationtoken").setValue(PreferenceManager.getDefaultSharedPreferences(this).getString("token", ""));

                // The push channel is created only after a successful login.
                setupPushChannel();
            }
            else {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

                // A failed login is reported as a login failure when a network is connected, and
                // as a network failure otherwise.
                if (activeNetwork != null && activeNetwork.isConnected())
                    es.dmoral.toasty.Toasty.error(this, getString(R.string.failedlogin), Toast.LENGTH_LONG).show();
                else es.dmoral.toasty.Toasty.error(this, getString(R.string.failednetw), Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * Shows a hint dialog; the null listener means Ok just closes it. This and the other hint
     * methods take a View, the signature used for onClick handlers.
     */
    public void downloadarchiveinfo(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddEditCamera.this, R.style.AlertDialogRoundedCornersWithTitle);
        builder.setTitle(R.string.hint);
        builder.setMessage(R.string.downloadarchivehelp);
        builder.setPositiveButton("Ok", null);
        builder.show();
    }

    /**
     * Hint dialog; the empty listener closes it like a null one would.
     */
    public void emaildownloadinfo(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddEditCamera.this, R.style.AlertDialogRoundedCornersWithTitle);
        builder.setTitle(R.string.hint);
        builder.setMessage(R.string.emaildownloadhelp);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    public void emailfrominfo(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddEditCamera.this, R.style.AlertDialogRoundedCornersWithTitle);
        builder.setTitle(R.string.hint);
        builder.setMessage(R.string.emailfromhelp);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    public void emailnotifinfo(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddEditCamera.this, R.style.AlertDialogRoundedCornersWithTitle);
        builder.setTitle(R.string.hint);
        builder.setMessage(R.string.emailnotifhelp);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Uses a TextView instead of setMessage so that LinkMovementMethod can make links in the help
     * text clickable. The padding values are in pixels: 32 left and right, 16 top and bottom.
     */
    public void emailtoinfo(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddEditCamera.this, R.style.AlertDialogRoundedCornersWithTitle);
        builder.setTitle(R.string.hint);

        TextView txt = new TextView(this);
        txt.setPadding(48 - 16, 24 - 8, 48 - 16, 24 - 8);
        txt.setTextSize(16);
        txt.setTextColor(Color.BLACK);
        txt.setText(R.string.emailtohelp);
        txt.setMovementMethod(LinkMovementMethod.getInstance());
        builder.setView(txt);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    public void foregroundinfo(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddEditCamera.this, R.style.AlertDialogRoundedCornersWithTitle);
        builder.setTitle(R.string.hint);
        builder.setMessage(R.string.foregroundhelp);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Picks the hint text by the id of the tapped view. An id not listed leaves the dialog with
     * only a title and Ok.
     */
    public void help(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddEditCamera.this, R.style.AlertDialogRoundedCornersWithTitle);
        builder.setTitle(R.string.hint);
        switch (view.getId()) {
            case R.id.camnamehelp:
                builder.setMessage(R.string.camnamehelp);
                break;

            case R.id.mmshelp:
                builder.setMessage(R.string.mmshelp);
                break;

            case R.id.phonehelp:
                builder.setMessage(R.string.phonehelp);
                break;

            case R.id.sendingemailhelp:
                builder.setMessage(R.string.emailfromhelp);
                break;

            case R.id.receivingemailhelp:
                // Same clickable-link TextView as emailtohelp, because this help text has links in
                // it.
                TextView txt = new TextView(this);
                txt.setPadding(48 - 16, 24 - 8, 48 - 16, 24 - 8);
                txt.setTextSize(16);
                txt.setTextColor(Color.BLACK);
                txt.setText(R.string.emailtohelp);
                txt.setMovementMethod(LinkMovementMethod.getInstance());
                builder.setView(txt);
                break;

            case R.id.memhelp:
                builder.setMessage(R.string.memhelp);
                break;

            case R.id.usbcamhelp:
                builder.setMessage(R.string.usbcamhelp);
                break;

            case R.id.imageView5:
                builder.setMessage(R.string.pwddialoghelp);
                break;

            case R.id.cloudhelp:
                builder.setMessage(R.string.prefcloudhelp);
                break;
        }
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    public void notifsettingsinfo(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddEditCamera.this, R.style.AlertDialogRoundedCornersWithTitle);
        builder.setTitle(R.string.hint);
        // Notification channels exist from API 26, so a separate hint text is shown there.
        if (Build.VERSION.SDK_INT >= 26)
            builder.setMessage(R.string.notifsettingshelp26);
        else
            builder.setMessage(R.string.notifsettingshelp);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    @Override
    public void onBackPressed() {
        // Back does not call super; it hands over to the fragment's saveAndFinish, found by the
        // same tag used in onCreate.
        CameraPrefsFragment frag = (CameraPrefsFragment) getFragmentManager().findFragmentByTag("AddEditFragment");
        frag.saveAndFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "action" extra must be present, since equals is called on it.
        action = getIntent().getStringExtra("action");
        if (action.equals("add")) {
            getSupportActionBar().setTitle(R.string.addcamera);
            // Adding a camera resets the "camname" value in default preferences to "".
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("camname", "").apply();
        } else {
            getSupportActionBar().setTitle(R.string.editcamera);
        }

        // Get an instance of the FragmentTransaction
        // from the current state of the app.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        // Replace the content view with the camera preferences fragment
        fragmentTransaction.replace(android.R.id.content, new CameraPrefsFragment(), "AddEditFragment").commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This reads the extra again into a local that hides the field of the same name; the
        // result is the same.
        final String action = getIntent().getStringExtra("action");

        // Only "edit" wires the delete item; any other action hides it, so a camera still being
        // added cannot be deleted from the menu.
        if (action.equals("edit")) {
            menu.findItem(R.id.del).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    deleteCamera();
                    return true;
                }
            });
        }
        else {
            menu.findItem(R.id.del).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public void opennotifsettings(View view) {
        Intent intent;

        // Chooses the settings screen by API level: from O the screen for the "Messages" channel,
        // from LOLLIPOP_MR1 the app's notification page using the package and uid extras, and
        // otherwise the notification listener settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, "Messages");
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", getPackageName())
                    .putExtra("app_uid", getApplicationInfo().uid);
        }
        else {
            intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        }

        // If no activity handles the intent, the exception is caught and only logged, so the
        // screen stays open.
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void smtpinfo(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddEditCamera.this, R.style.AlertDialogRoundedCornersWithTitle);
        builder.setTitle(R.string.hint);
        builder.setMessage(R.string.smtphelp);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Shows a hint dialog with a title and an Ok button.
     */
    public void smtprefreshinfo(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddEditCamera.this, R.style.AlertDialogRoundedCornersWithTitle);
        builder.setTitle(R.string.hint);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

}
