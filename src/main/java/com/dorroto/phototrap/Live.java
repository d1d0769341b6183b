/*
 * Runs a live WebRTC video call to a camera inside a WebView and relays the call's signalling text
 * through a Firebase Realtime Database node for the signed-in account. onCreate either signs in or
 * reuses the existing session. FirebaseManager then reports back through queryPurchases with
 * sign-in, database-connection and message-change events. A database connection loads the local
 * call page with its ICE server parameters. The page calls back into JavascriptBridge to send
 * offers, report connection state, save snapshots and video chunks, and close the screen. The
 * boolean fields shared between these paths decide which dialog, if any, closeWindow shows.
 */
package com.dorroto.phototrap;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered with FirebaseManager through setListener in onCreate, so its queryPurchases receives
 * keyed events from the cloud client.
 */
public class Live extends AppCompatActivity implements  PurchaseQueryListener {

/**
 * A fresh buffer is created each time recording starts. saveBlob appends every decoded video chunk
 * to it, and the whole buffer is written out once a chunk arrives after recording has stopped.
 */
ByteArrayOutputStream recordBuffer;

/**
 * Cleared before the page is told to stop recording, so the last chunk that arrives afterwards
 * triggers saveVideo.
 */
boolean recording;
/**
 * Both flags are sent to the call page in its query string. onCreate always starts with video on
 * and audio off, whatever mic stored earlier.
 */
boolean videoEnabled;
boolean audioEnabled;
/**
 * Set when recording starts. saveBlob decodes only the first chunk as a whole string; each later
 * chunk is decoded from its first comma onward.
 */
boolean firstChunk;
/**
 * Becomes true only when this device's own offer is echoed back from the database. Callee answers
 * that arrive before that are ignored.
 */
boolean callerOffered;
/**
 * Limits the "not paid" and "not supported" dialogs to one per activity instance, even if the
 * message is delivered again.
 */
private boolean errorShown;
/**
 * Set when an answer is passed to the page and cleared by hangUp. closeWindow uses it to choose
 * between a failure dialog and the gallery.
 */
boolean connected;
/**
 * Records that onCreate took the reuse branch, so onCreateOptionsMenu can show the cloud icon once
 * the menu exists.
 */
private boolean sessionReused;
/**
 * sendSDP writes straight to the database only while this is true; otherwise it holds the offer in
 * pendingSdp.
 */
boolean databaseConnected;
/**
 * Set only when a callee hangup or interruption message arrives during a connected call. It makes
 * closeWindow show the callee-hangup dialog.
 */
boolean calleeHungUp;
/**
 * There is a single pending slot, so a later offer sent before the database connects replaces an
 * earlier one. The isConnectedToDatabase event sends it and clears this flag.
 */
boolean sdpPending;
/**
 * Set when the user ends the call through back, a dialog's close button, or an error dialog.
 * closeWindow then finishes without offering a reconnect or opening the gallery.
 */
private boolean userClosed;
/**
 * Marks a "calleeinterrupted" message. The hangup dialog then shows the interrupted text with no
 * reconnect button.
 */
private boolean interrupted;
/**
 * When true, saveBlob keeps appending chunks but never writes the buffer. onCreate resets it to
 * false.
 */
boolean suppressSave;

WebView webView;
/**
 * Read from the default preferences key "photoDirConsole". It holds either a content tree URI or a
 * filesystem path, and every save branches on whether it starts with "content".
 */
String photoDir;
/**
 * Comes from the "camname" intent extra. It also names this camera's SharedPreferences file and
 * its subfolder under photoDir.
 */
String cameraName;
/**
 * Set from the sign-in result or the reused FirebaseManager.userId. It selects the database child
 * that offers are written to.
 */
String userId;
String pendingSdp;

FirebaseManager cloudClient;
/**
 * Holds the most recently created dialog so that onDestroy can dismiss it.
 */
AlertDialog dialog;
/**
 * Kept so the previous capture toast can be cancelled before a new one is shown.
 */
Toast toast;


        /**
         * Counts seconds of the current recording. It is reset when recording starts and
         * incremented on the UI thread by recordTimer.
         */
        int elapsedSeconds;
        TextView statusView;
        /**
         * These labels are looked up only when a recording starts, so they stay null until the
         * first recording.
         */
        TextView recordTimeLabel;
        TextView recordIndicator;
        TextView recordTimeLabel2;
        TextView recordLabel;
        /**
         * A new timer is created for each recording. It is cancelled when recording stops, either
         * through record or onStop.
         */
        Timer recordTimer;
/**
 * When true, closeWindow simply finishes the activity, skipping every dialog and the gallery.
 */
boolean authFailed;
/**
 * Captured in onPrepareOptionsMenu and null before then, which is why the sign-in callback guards
 * its use.
 */
Menu menu;
/**
 * Reflects the system auto-rotate setting at start. onCreate locks the screen orientation, and
 * onDestroy releases it to full sensor only when this is true.
 */
boolean autoRotate;

    public class JavascriptBridge {

        JavascriptBridge(Context c) {

        }

        @JavascriptInterface
        public void gotLocalStream(){

        }



        @JavascriptInterface
        public void trace(String info){

        }

        /**
         * Called once the remote stream plays. It hides the status text and only then wires the
         * capture and record buttons, so those buttons do nothing before a stream exists.
         */
        @JavascriptInterface
        public void gotStream(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusView.setVisibility(View.GONE);
                }
            });
            ((ImageButton)findViewById(R.id.capturebtn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    capture(v);
                }
            });
            ((ImageButton)findViewById(R.id.recordbtn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    record(v);
                }
            });


        }

        /**
         * Only "startIceCollection" and "pcfailed" are acted on; any other message is ignored.
         */
        @JavascriptInterface
        public void connLog(String message){
            switch (message){
                case "startIceCollection":
                    runOnUiThread(new Runnable() {
                        public void run() {
                            statusView.setText(R.string.findingroutes);
                        }
                    });

                    break;
                // On peer connection failure the user is offered a choice. Reconnect recreates the
                // activity, which redoes sign-in and reloads the page. Close marks userClosed and
                // then hangs up, so the page's following closeWindow just finishes.
                case "pcfailed":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    statusView.setVisibility(View.VISIBLE);
                                    statusView.setText(R.string.connfailed);
                                    AlertDialog.Builder b = new AlertDialog.Builder(Live.this);
                                    b.setTitle(R.string.warning);
                                    b.setMessage(R.string.pcfailed);
                                    b.setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            recreate();
                                        }
                                    });
                                    b.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            userClosed=true;
                                            webView.loadUrl("javascript:hangup()");
                                        }
                                    });
                                    dialog = b.create();
                                    // An exception from show is swallowed, so a dialog that cannot
                                    // be displayed is simply skipped.
                                    try {
                                        dialog.show();
                                    } catch (Exception e) {
                                    }
                                }
                            });

                        }
                    });
            }
        }

        /**
         * Called by the page when the call ends. With authFailed it finishes. If the callee hung
         * up during a connected call it shows the hangup dialog. If still connected and not closed
         * by the user it shows a failure dialog. Otherwise it opens the gallery unless userClosed
         * is set. For example, back pressed before any answer leaves connected false and
         * userClosed true, so it just finishes.
         */
        @JavascriptInterface
        public void closeWindow(){
            if (!authFailed){
                if (calleeHungUp & connected){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder b = new AlertDialog.Builder(Live.this);
                            b.setTitle(R.string.warning);
                            // An interrupted callee gets only a close button; a plain hangup also
                            // offers reconnect.
                            if (interrupted) {
                                b.setMessage(R.string.videointerrupted);
                            }else {
                                b.setMessage(R.string.calleehangup);
                                b.setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        recreate();
                                    }
                                });
                            }
                            b.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                            finish();}
                            });
                            dialog = b.create();
                            try {
                                dialog.show();
                            } catch (Exception e) {
                            }
                        }
                    });
                } else if (connected & !userClosed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder b = new AlertDialog.Builder(Live.this);
                            b.setTitle(R.string.warning);
                                b.setMessage(R.string.connfailed);
                                b.setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        recreate();
                                    }
                                });

                            b.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                            finish();}
                            });
                            dialog = b.create();
                            try {
                                dialog.show();
                            } catch (Exception e) {
                            }
                        }
                    });
                } else{
                    if (!userClosed) {
                        // The gallery receives a "path" extra only for a filesystem directory. For
                        // a content tree URI it gets just the camera name.
                        if (PreferenceManager.getDefaultSharedPreferences(Live.this).getString("photoDirConsole", "").startsWith("content")) {
                                            startActivity(new Intent(Live.this, PhotogalleryView.class).putExtra("camname", cameraName));
                        } else {

                                            startActivity(new Intent(Live.this, PhotogalleryView.class).putExtra("camname", cameraName).putExtra("path", photoDir+"/"+cameraName));
                        }
                        finish();
                    }else finish();
                }
            }else finish();


        }
        /**
         * Handles both recorded video chunks and captured photos sent from the page as Base64
         * text. Decode or write failures are caught, so a bad chunk is dropped without stopping
         * the recording.
         */
        @JavascriptInterface
        public void saveBlob(String blob, boolean isvideo){
            if (isvideo) {
                byte[] bytes;
                if (firstChunk){
                bytes=Base64.decode(blob, Base64.DEFAULT);//first chunk is decoded whole
                firstChunk=false;}
                else
                bytes = Base64.decode(blob.substring(blob.indexOf(",")), Base64.DEFAULT);
                try {
                    recordBuffer.write(bytes);
                }catch (Exception ignored){}
                    // Once recording is off, the chunk that arrives next causes the whole
                    // accumulated buffer to be saved in the background.
                    if (!recording & !suppressSave) saveVideo(recordBuffer);
                }
            else {
            // The name has one-second resolution, for example LivePicture_ followed by
            // year-month-day_hour-minute-second and ".jpg".
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
            byte[] bytes = Base64.decode(blob.substring(blob.indexOf(",")), Base64.DEFAULT);
            final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);


            // For a content tree URI, the file is created inside the cameraName subfolder found
            // under the tree; otherwise it is written to photoDir/cameraName. In both cases the
            // bitmap is re-encoded as JPEG at quality 100.
            if (photoDir.startsWith("content")){
                DocumentFile f = DocumentFile.fromTreeUri(Live.this, Uri.parse(photoDir)).findFile(cameraName).createFile("image/jpeg", "LivePicture_"+timeStamp + ".jpg");
                try (OutputStream fos = getContentResolver().openOutputStream(f.getUri())) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else{
                File f = new File(photoDir+"/"+cameraName+"/", "LivePicture_"+timeStamp + ".jpg");
                try {
                    FileOutputStream fos = new FileOutputStream(f);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                }catch (Exception e){
                    Log.e("Error", e.toString());
                }

            }}
        }

        /**
         * The text is written to users/<userId>/messages with a "caller" prefix. That prefix lets
         * dataChanged tell this device's own echoed writes apart from "callee" replies. The
         * literal "hangup" is sent the same way and changes the status text to disconnected.
         */
        @JavascriptInterface
        public void sendSDP(final String sdp){
            if(databaseConnected){
                // usersRef is static and set by listenForMessages. While it is null, the write is
                // skipped and nothing is queued.
                DatabaseReference ref = FirebaseManager.usersRef;
                if (ref!=null)
                    ref.child(userId).child("messages").setValue("caller"+sdp);
            }else {
                sdpPending=true;
                pendingSdp=sdp;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (sdp.equals("hangup"))
                        statusView.setText(R.string.disconnected);
                    else
                        statusView.setText(R.string.sendingoffer);
                }
            });
        }

    }
    /**
     * Reloads the call page with a comma-separated query after "C". For example, audio off, video
     * on, server "turn:x", user "u" and password "p" give
     * index.html?Caudio=false,video=true,turn:x,u,p. The per-camera TURN values are used when
     * "turn" is set. Otherwise values come from Remote Config, with a 60-second minimum fetch
     * interval and defaults from R.xml.remoteconfig. A failed fetch passes "disabled" instead of
     * the server fields.
     */
    public void loadCallPage() {
        if (getSharedPreferences(cameraName, Context.MODE_PRIVATE).getBoolean("turn",false)) {

            webView.loadUrl("file:///android_asset/webrtc/index.html?C"+"audio="+audioEnabled+",video="+videoEnabled+","+getSharedPreferences(cameraName, Context.MODE_PRIVATE).getString("turnserver","")+","+getSharedPreferences(cameraName, Context.MODE_PRIVATE).getString("turnusername","")+","+getSharedPreferences(cameraName, Context.MODE_PRIVATE).getString("turnuserpwd",""));

        }else {
            final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(60L).build();
            config.setConfigSettingsAsync(configSettings);
            config.setDefaultsAsync(R.xml.remoteconfig);
            config.fetch().addOnCompleteListener(Live.this, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        config.activate();

                        webView.loadUrl("file:///android_asset/webrtc/index.html?C"+"audio="+audioEnabled+",video="+videoEnabled+","+config.getString("turnserver")+","+config.getString("turnusername")+","+config.getString("turncredential"));}
                    else webView.loadUrl("file:///android_asset/webrtc/index.html?C"+"audio="+audioEnabled+",video="+videoEnabled+",disabled");
                }
            });
        }
    }

    /**
     * Shows the "captured" toast right away, before any image comes back from the page, and then
     * asks the page to take the picture.
     */
    public void capture(View view){
        if (toast != null)
            toast.cancel();
        toast=Toast.makeText(Live.this, R.string.captured, Toast.LENGTH_LONG);
        toast.show();
        webView.loadUrl("javascript:takePicture()");
    }

    /**
     * Clearing connected makes the page's later closeWindow skip the failure dialog and go to the
     * gallery branch instead.
     */
    public void hangUp(View view) {
            webView.loadUrl("javascript:hangup()");
            connected=false;
        }

    /**
     * Toggles the page's audio control and stores the new state in the camera's "audio"
     * preference.
     */
    public void mic(View view){
        if (audioEnabled) {
            webView.loadUrl("javascript:toggleControls(false)");
            audioEnabled=false;
            getSharedPreferences(cameraName, Context.MODE_PRIVATE).edit().putBoolean("audio", false).apply();
        }
        else {
            webView.loadUrl("javascript:toggleControls(true)");
            audioEnabled=true;
            getSharedPreferences(cameraName, Context.MODE_PRIVATE).edit().putBoolean("audio", true).apply();
        }
    }

    /**
     * While the WebView exists, back does not finish the activity. It hangs up through the page
     * and sets userClosed, so the page's closeWindow performs the finish.
     */
    @Override
    public void onBackPressed() {
                if (webView!=null) {
            webView.loadUrl("javascript:hangup()");
            userClosed=true;}
        else super.onBackPressed();
    }


    /**
     * Locks the screen to its current orientation, hiding the action bar in landscape. It then
     * resets the call flags, reads the directory, camera name and cloud credentials, and sets up
     * the WebView and bridge. Finally it either starts a sign-in or reuses the current one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        getSupportActionBar().setTitle(R.string.livetitle);
        if (android.provider.Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1){
            autoRotate=true;
        }else autoRotate=false;
        if (getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getSupportActionBar().hide();
        }
        statusView=findViewById(R.id.textView22);
        databaseConnected=false;
        sdpPending=false;
        suppressSave=false;

         calleeHungUp=false;
         connected=false;
        recording=false;
        errorShown=false;
        interrupted=false;
        callerOffered=false;
       photoDir = PreferenceManager.getDefaultSharedPreferences(this).getString("photoDirConsole", "");
        cameraName = getIntent().getStringExtra("camname");
        final String email = getSharedPreferences(cameraName, Context.MODE_PRIVATE).getString("cloudConsolelogin", "");
        final String password = getSharedPreferences(cameraName, Context.MODE_PRIVATE).getString("cloudConsolepwd", "");

         videoEnabled=true; audioEnabled=false;
        getSupportActionBar().setSubtitle(cameraName.replace("_"," "));
        webView = findViewById(R.id.webViewLive);
        webView.getSettings().setJavaScriptEnabled(true);

        // The first load carries no call parameters. loadCallPage reloads the page with them once
        // the database reports a connection.
        webView.loadUrl("file:///android_asset/webrtc/index.html?C");

        // On API 23 and above, every resource the page requests, such as camera or microphone, is
        // granted without prompting.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    request.grant(request.getResources());
                }
            }
        });



        // The bridge name "Android" is the object the page's script calls into.
        webView.addJavascriptInterface(new JavascriptBridge(Live.this), "Android");


            sessionReused=false;
            // An earlier sign-in to this camera's account (a non-null static usersRef) is reused,
            // so no new sign-in happens. The menu is normally still null here, so sessionReused
            // lets onCreateOptionsMenu set the cloud icon later. Either way the connection is
            // listened for anew, so its report loads the call page.
            FirebaseManager.connectedRef=null;
            // A new sign-in happens when any of three things holds: there is no stored reference,
            // no current user, or the current user's email differs from this camera's login.
            if (FirebaseManager.usersRef ==null || FirebaseAuth.getInstance().getCurrentUser() == null || !email.equals(FirebaseAuth.getInstance().getCurrentUser().getEmail())) {
                cloudClient = new FirebaseManager(this);
                cloudClient.signIn(email, password);
                statusView.setText(R.string.connectingtocloud);
            }else{
                if (menu!=null)
                    menu.findItem(R.id.signin).setIcon(R.drawable.baseline_cloud_white_18dp);
                userId=FirebaseManager.userId;
                sessionReused=true;
                authFailed=false;
                statusView.setText(R.string.preparing);
                if (cloudClient == null){
                    cloudClient = new FirebaseManager(Live.this);}
                // listenForMessages returns the user's reference, which is stored statically so
                // that sendSDP can write to it.
                FirebaseManager.usersRef=cloudClient.listenForMessages(userId);
            }
        // The listener is attached in both branches, so sign-in and database events reach
        // queryPurchases.
        cloudClient.setListener(this);




    }

    /**
     * Sets the sign-in item either to the cloud icon (reused session) or to a "signing" title. It
     * also wires the settings item to a dialog for custom STUN and TURN servers.
     */
    @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_live, menu);
        if (sessionReused)
            menu.findItem(R.id.signin).setIcon(R.drawable.baseline_cloud_white_18dp);
        else {
            menu.findItem(R.id.signin).setIcon(null);
            menu.findItem(R.id.signin).setTitle(R.string.signing);
        }

        menu.findItem(R.id.settings).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AlertDialog.Builder b = new AlertDialog.Builder(Live.this);
                b.setTitle(R.string.turntitle);

                final View v = getLayoutInflater().inflate(R.layout.turnsettings, null);
                b.setView(v);
                // The STUN switch controls editText5. When it is off, the field is disabled and
                // shows placeholder text instead of the stored server.
                final Switch stunSwitch = v.findViewById(R.id.switch3);
                final SharedPreferences prefs =  getSharedPreferences(cameraName, Context.MODE_PRIVATE);
                if (prefs.getBoolean("stun", false)) {
                    stunSwitch.setChecked(true);
                    ((EditText) v.findViewById(R.id.editText5)).setText(prefs.getString("stunserver", ""));
                }
                else {
                    stunSwitch.setChecked(false);
                    ((EditText) v.findViewById(R.id.editText5)).setText("Default server is used");
                    ((EditText) v.findViewById(R.id.editText5)).setEnabled(false);}
                stunSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((EditText) v.findViewById(R.id.editText5)).setEnabled(isChecked);
                        if (isChecked)  ((EditText) v.findViewById(R.id.editText5)).setText(prefs.getString("stunserver", ""));
                        else ((EditText) v.findViewById(R.id.editText5)).setText("Default server is used");
                    }
                });
                // The TURN switch controls editText6, and when on it reveals the username and
                // password fields (editText7 and editText8) and their labels.
                final Switch turnSwitch = v.findViewById(R.id.switch4);
                if (prefs.getBoolean("turn", false)) {
                    turnSwitch.setChecked(true);
                    ((EditText) v.findViewById(R.id.editText6)).setText(prefs.getString("turnserver", ""));
                    ((EditText) v.findViewById(R.id.editText7)).setText(prefs.getString("turnusername", ""));
                    ((EditText) v.findViewById(R.id.editText8)).setText(prefs.getString("turnuserpwd", ""));
                }
                else {
                    turnSwitch.setChecked(false);
                    ((EditText) v.findViewById(R.id.editText6)).setEnabled(false);
                    ((EditText) v.findViewById(R.id.editText6)).setText("Default server is used");
                    ((EditText) v.findViewById(R.id.editText7)).setVisibility(View.GONE);
                    ((EditText) v.findViewById(R.id.editText8)).setVisibility(View.GONE);
                    ((TextView) v.findViewById(R.id.textView33)).setVisibility(View.GONE);
                    ((TextView) v.findViewById(R.id.textView39)).setVisibility(View.GONE);}
                turnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((EditText) v.findViewById(R.id.editText6)).setEnabled(isChecked);
                        if (isChecked) {
                            ((EditText) v.findViewById(R.id.editText6)).setText(prefs.getString("turnserver", ""));
                            ((EditText) v.findViewById(R.id.editText7)).setVisibility(View.VISIBLE);
                            ((EditText) v.findViewById(R.id.editText8)).setVisibility(View.VISIBLE);
                            ((TextView) v.findViewById(R.id.textView33)).setVisibility(View.VISIBLE);
                            ((TextView) v.findViewById(R.id.textView39)).setVisibility(View.VISIBLE);
                        } else {
                            ((EditText) v.findViewById(R.id.editText6)).setText("Default server is used");
                            ((EditText) v.findViewById(R.id.editText7)).setVisibility(View.GONE);
                            ((EditText) v.findViewById(R.id.editText8)).setVisibility(View.GONE);
                            ((TextView) v.findViewById(R.id.textView33)).setVisibility(View.GONE);
                            ((TextView) v.findViewById(R.id.textView39)).setVisibility(View.GONE);
                        }
                    }
                });
                // Spaces are stripped from every value. STUN is enabled only if its switch is on
                // and its text is non-empty. TURN values are saved whenever that switch is on, but
                // "turn" becomes true only if all three fields are non-empty. For example, a
                // server with an empty username is stored with turn=false, so loadCallPage falls
                // back to Remote Config. The activity is then recreated so the new settings take
                // effect.
                b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {


                        if (stunSwitch.isChecked()&((EditText) v.findViewById(R.id.editText5)).getText().toString().length()>0) {
                            prefs.edit().putBoolean("stun", true).apply();
                            prefs.edit().putString("stunserver", ((EditText) v.findViewById(R.id.editText5)).getText().toString().replace(" ","")).apply();}
                            else prefs.edit().putBoolean("stun", false).apply();
                        if (turnSwitch.isChecked()) {
                            prefs.edit().putString("turnserver", ((EditText) v.findViewById(R.id.editText6)).getText().toString().replace(" ","")).apply();
                            prefs.edit().putString("turnusername", ((EditText) v.findViewById(R.id.editText7)).getText().toString().replace(" ","")).apply();
                            prefs.edit().putString("turnuserpwd", ((EditText) v.findViewById(R.id.editText8)).getText().toString().replace(" ","")).apply();
                            if (
                            (((EditText) v.findViewById(R.id.editText6)).getText().toString().length()>0)&
                            (((EditText) v.findViewById(R.id.editText7)).getText().toString().length()>0)&
                            (((EditText) v.findViewById(R.id.editText8)).getText().toString().length()>0)) {
                                prefs.edit().putBoolean("turn", true).apply();
                            }else prefs.edit().putBoolean("turn", false).apply();

                        } else prefs.edit().putBoolean("turn", false).apply();
                        recreate();

                    }
                });
                b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });
                b.show();
                return true;}
        });
            return super.onCreateOptionsMenu(menu);
        }
    /**
     * Clears the static connection reference and signs out, using a temporary FirebaseManager when
     * none was created. It also releases the orientation lock if auto-rotate was on and dismisses
     * any tracked dialog.
     */
    @Override
    protected void onDestroy() {
        FirebaseManager.connectedRef=null;
        if (cloudClient!=null)
          cloudClient.signOut();
        else new FirebaseManager(this).signOut();
        if (autoRotate)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        if (dialog!=null) dialog.dismiss();
        super.onDestroy();
    }

    /**
     * Keeps the latest menu so the sign-in callback can change the cloud icon.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.menu=menu;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
        protected void onResume() {
            super.onResume();
        }

    /**
     * Dispatches FirebaseManager events by key: a sign-in result, a change in database connection,
     * or a new message text.
     */
    @Override
    @SuppressLint("StringFormatInvalid")
    public void queryPurchases(String key, Object value) {

        switch (key){
            case "isAuthenticated":
                String uid=(String)value;

                // An empty uid means sign-in failed. A non-empty one starts listening on that
                // user's messages.
                if (!uid.equals("")) {
                    authFailed=false;
                    userId = uid;
                    try {
                        // The menu may not be prepared yet. The resulting exception is only
                        // logged, and the icon is then set later only if sessionReused is true.
                        menu.findItem(R.id.signin).setIcon(R.drawable.baseline_cloud_white_18dp).setVisible(true);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    statusView.setText(R.string.preparing);
                    FirebaseManager.usersRef=cloudClient.listenForMessages(userId);
                }else{
                    // authFailed makes the page's later closeWindow just finish. "Check login"
                    // lets the user edit the stored credentials and recreates the activity to
                    // retry. Cancel and exit both hang up, which leads to that finish.
                    authFailed=true;
                    AlertDialog.Builder b = new AlertDialog.Builder(Live.this);
                    b.setTitle(R.string.warning);
                    b.setMessage(R.string.authfailed);
                    b.setPositiveButton(R.string.checklogin, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(Live.this);
                            builder.setTitle(R.string.cloudtitle);

                            final View view = getLayoutInflater().inflate(R.layout.adddialog, null);
                            builder.setView(view);
                            ((EditText) view.findViewById(R.id.editText4)).setText(getSharedPreferences(cameraName, Context.MODE_PRIVATE).getString("cloudConsolelogin", ""));
                            ((EditText) view.findViewById(R.id.etPassword)).setText(getSharedPreferences(cameraName, Context.MODE_PRIVATE).getString("cloudConsolepwd", ""));
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    getSharedPreferences(cameraName, Context.MODE_PRIVATE).edit().putString("cloudConsolelogin", ((EditText) view.findViewById(R.id.editText4)).getText().toString()).apply();
                                    getSharedPreferences(cameraName, Context.MODE_PRIVATE).edit().putString("cloudConsolepwd", ((EditText) view.findViewById(R.id.etPassword)).getText().toString()).apply();
                                    recreate();
                                }

                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    webView.loadUrl("javascript:hangup()");
                                }});
                            Live.this.dialog = builder.create();
                            try {
                                Live.this.dialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    b.setNegativeButton(R.string.exit2, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            webView.loadUrl("javascript:hangup()");

                        }});
                    dialog = b.create();
                    try {
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "isConnectedToDatabase":
                // This local shadows the connected field, which is why the message handler below
                // writes this.connected.
                boolean connected = (boolean) value;
                if (connected) {
                    databaseConnected=true;
                    // Each report of a live connection reloads the call page and then flushes any
                    // offer queued by sendSDP, using a new bridge instance.
                    loadCallPage();
                    if (sdpPending){
                        sdpPending=false;
                        new JavascriptBridge(this).sendSDP(pendingSdp); }
                } else {
                    databaseConnected=false;
                }

                break;
            // Messages that start with "callee" are replies. Hangup and interruption act only
            // during a connected call. The "not paid" and "not supported" dialogs show the text
            // after the first colon. Any other callee text is treated as an answer.
            case "dataChanged":
                String data=((String) value);
                if(data.startsWith("callee")){
                    if (data.equals("calleehangup")) {
                        if (this.connected){
                        webView.loadUrl("javascript:hangup()");
                            calleeHungUp=true;}
                        break;
                    }
                    else if (data.equals("calleeinterrupted")) {
                        if (this.connected){
                            webView.loadUrl("javascript:hangup()");
                            calleeHungUp=true;
                            interrupted=true;}
                        break;
                    }
                    else if (data.startsWith("calleenotpaid")) {
                    if (!errorShown) {
                        errorShown=true;
                        AlertDialog.Builder b = new AlertDialog.Builder(Live.this);
                        b.setTitle(R.string.warningtitle);
                        b.setMessage(getString(R.string.calleenotpaid, data.substring(data.indexOf(":") + 1)));
                        b.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                webView.loadUrl("javascript:hangup()");
                                userClosed=true;
                            }
                        });
                        b.show();
                    }
                        break;}
                    else if (data.startsWith("calleenotsupported")) {
                        if (!errorShown) {
                            errorShown=true;
                            AlertDialog.Builder b = new AlertDialog.Builder(Live.this);
                            b.setTitle(R.string.warningtitle);
                            b.setMessage(getString(R.string.calleenotsupported, data.substring(data.indexOf(":") + 1)));
                            b.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    webView.loadUrl("javascript:hangup()");userClosed=true;
                                }
                            });
                            b.show();
                        }
                        break;
                    }
                    else {
                        if (callerOffered) {
                            // The six-character "callee" prefix is dropped, and CRLF pairs become
                            // semicolons. For example, "callee" followed by "a\r\nb" becomes "a;b"
                            // before it is escaped for the page.
                            String answer = data.substring(6).replaceAll("\r\n", ";");
                            webView.loadUrl("javascript:gottenAnswer(" + jsStringLiteral(answer) + ")");
                            this.connected=true;
                            statusView.setText(R.string.calleeanswergot);
                        }
                        break;}
                }
                // A "caller" message is this device's own offer echoed back. Unless it is a
                // hangup, it enables acceptance of the callee answer.
                if(data.startsWith("caller")){
                    if (!data.contains("hangup")) {
                        callerOffered = true;
                        statusView.setText(R.string.waitingcalleeresponse);

                    }
                    break;
                }
        }
    }

    private static String jsStringLiteral(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == '.' || c == ',' || c == ':' || c == ';' || c == '='
                    || c == '-' || c == '_' || c == '/' || c == '+' || c == '@' || c == '*') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * Stopping cancels the timer, hides the recording labels and clears recording before telling
     * the page to stop, so the final chunk triggers the save. Starting creates a new buffer,
     * resets the counter and firstChunk, shows the labels, and starts a one-second timer before
     * telling the page to record.
     */
    public void record(View v){
        if (recording) {
            recordTimer.cancel();
            recording=false;
            ((ImageView)findViewById(R.id.recordbtn)).setImageResource(R.drawable.video_white1);
            recordTimeLabel.setVisibility(View.INVISIBLE);
            recordIndicator.setVisibility(View.INVISIBLE);
            recordTimeLabel2.setVisibility(View.INVISIBLE);
            recordLabel.setVisibility(View.INVISIBLE);
            webView.loadUrl("javascript:recordVideo(false)");
        }
        else {
            recordBuffer = new ByteArrayOutputStream();
            recording=true;
            elapsedSeconds=0;
            firstChunk=true;
            ((ImageView)findViewById(R.id.recordbtn)).setImageResource(R.drawable.videorec_white);
            recordTimeLabel=findViewById(R.id.textView124);
            recordTimeLabel.setVisibility(View.VISIBLE);
            recordIndicator=findViewById(R.id.textView136);
            recordIndicator.setVisibility(View.VISIBLE);
            recordTimeLabel2=findViewById(R.id.textView24);
            recordTimeLabel2.setVisibility(View.VISIBLE);
            recordLabel=findViewById(R.id.textView36);
            recordLabel.setVisibility(View.VISIBLE);
            recordTimer=new Timer();
            TimerTask t = new TimerTask() {

                @Override
                public void run() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            elapsedSeconds+=1;
                            // The counter is split into hours, minutes and seconds. For example,
                            // 3725 gives 3725/3600 = 1 hour, 3725/60 − 60 = 2 minutes, and 3725 %
                            // 60 = 5 seconds.
                            final int hours = elapsedSeconds / 3600;
                            final int minutes = elapsedSeconds / 60 - hours * 60;
                            final int seconds = elapsedSeconds % 60;
                            recordTimeLabel.setText(getString(R.string.digits, hours, minutes, seconds));
                            recordTimeLabel2.setText(getString(R.string.digits, hours, minutes, seconds));
                        }
                    });
                }
            };
            // The first tick comes one second after start. The Timer thread only posts each
            // increment to the UI thread, which does the counting.
            recordTimer.scheduleAtFixedRate(t, 1000, 1000);
            webView.loadUrl("javascript:recordVideo(true)");
        }

    }

    /**
     * Remote control needs either a usable cloud console (enabled, with a non-empty login and
     * password) or a non-empty phone value. For example, cloud off but a phone set still opens
     * RemoteControl and finishes this screen. With neither, a dialog offers to open the camera's
     * edit screen.
     */
    public void remoteControl(View v){
        if ((!(getSharedPreferences(cameraName, Context.MODE_PRIVATE).getBoolean("cloudConsole", false)) || (getSharedPreferences(cameraName, Context.MODE_PRIVATE).getString("cloudConsolelogin", "").equals("")) || (getSharedPreferences(cameraName, Context.MODE_PRIVATE).getString("cloudConsolepwd", "").equals(""))) &
                (getSharedPreferences(cameraName, Context.MODE_PRIVATE).getString("phone", "").equals(""))) {
            AlertDialog.Builder b = new AlertDialog.Builder(Live.this);
            b.setTitle(R.string.warningtitle);
            b.setMessage(R.string.cannotremotecontrol);
            b.setNegativeButton(R.string.set, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Live.this, AddEditCamera.class).putExtra("action", "edit").putExtra("camname", cameraName).putExtra("consoleDir", photoDir));
                }});
            b.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }});
            b.show();
        } else {
            startActivity(new Intent(this, RemoteControl.class).putExtra("camname", cameraName).putExtra("consoleDir", photoDir));
            finish();
        }
    }


    /**
     * Leaving the screen stops an active recording the same way record does, so the page's last
     * chunk still triggers the save. The labels are not hidden here.
     */
    @Override
    protected void onStop() {
        if (recording) {
            recording=false;
            recordTimer.cancel();
            webView.loadUrl("javascript:recordVideo(false)");
        }
        super.onStop();
    }

    /**
     * Writes the whole buffer as an .mp4 on an AsyncTask background thread. The content-or-path
     * check re-reads photoDir from preferences, while the path branch builds its file from the
     * activity's field. Write errors are only logged.
     */
    public void saveVideo(ByteArrayOutputStream videobuffer){
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] args) {
                String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
                String photoDir = PreferenceManager.getDefaultSharedPreferences(Live.this).getString("photoDirConsole", "");
                if (photoDir.startsWith("content")){
                    DocumentFile f = DocumentFile.fromTreeUri(Live.this, Uri.parse(photoDir)).findFile(cameraName).createFile("*/*", "LiveVideo_"+timeStamp + ".mp4");
                    try (OutputStream fos = getContentResolver().openOutputStream(f.getUri())) {
                        fos.write(((ByteArrayOutputStream)args[0]).toByteArray());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else{
                    File f = new File(Live.this.photoDir+"/"+cameraName+"/", "LiveVideo_"+timeStamp + ".mp4");
                    try {
                        FileOutputStream fos = new FileOutputStream(f);
                        fos.write(((ByteArrayOutputStream)args[0]).toByteArray());
                        fos.flush();
                        fos.close();
                    }catch (Exception e){
                        Log.e("save error", e.toString());
                    }

                }
                return null;
            }
        }.execute(videobuffer);

    }

}
