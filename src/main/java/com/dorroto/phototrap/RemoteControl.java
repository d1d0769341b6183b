package com.dorroto.phototrap;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.database.DatabaseReference;

/**
 * Sends a camera its commands, through the cloud database when the camera has a cloud login,
 * else by SMS to its phone. What each command last reached is kept in the "<camera>_remctrl"
 * preferences and shown beside its button.
 */
public class RemoteControl extends Activity implements PurchaseQueryListener {
    /**
     * Button tag, command text, state stored once the command went out.
     */
    static final String[][] COMMANDS = {
            {"modePhoto", "$*Take*photo*0*0*0", "photoRequested"},
            {"modeVideo", "$*Take*video*0*0*0", "videoRequested"},
            {"armPhoto", "$*Mode*photo", "photoArmed"},
            {"armVideo", "$*Mode*video", "videoArmed"},
            {"armStop", "$*Mode*stop", "stopped"}};
    private static final int[] LABELS = {R.string.requestphoto, R.string.requestvideo, R.string.takephoto, R.string.takevideo, R.string.stop};

    private SharedPreferences camera;
    private SharedPreferences state;
    private LinearLayout commandList;
    private FirebaseManager cloud;
    private String[] pendingCommand;

    private final BroadcastReceiver smsAnswer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("sms_sent")) {
                sent(intent.getStringExtra("param"), intent.getStringExtra("value"));
            } else {
                Toast.makeText(context, R.string.commandnotsent, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String camName = getIntent().getStringExtra("camname");
        setTitle(camName.replace("_", " "));
        camera = getSharedPreferences(camName, MODE_PRIVATE);
        state = getSharedPreferences(camName + "_remctrl", MODE_PRIVATE);
        commandList = new LinearLayout(this);
        commandList.setOrientation(LinearLayout.VERTICAL);
        commandList.setPadding(32, 32, 32, 32);
        setContentView(commandList);
        IntentFilter filter = new IntentFilter("sms_sent");
        filter.addAction("sms_notsent");
        LocalBroadcastManager.getInstance(this).registerReceiver(smsAnswer, filter);
        showCommands();
    }

    private void showCommands() {
        commandList.removeAllViews();
        for (int i = 0; i < COMMANDS.length; i++) {
            final String[] command = COMMANDS[i];
            Button button = new Button(this);
            button.setText(LABELS[i]);
            button.setTag(command[0]);
            button.setOnClickListener(v -> send(command));
            commandList.addView(button);
            TextView reached = new TextView(this);
            reached.setText(command[2].equals(state.getString(command[0], "")) ? getString(R.string.commandsent) : "");
            commandList.addView(reached);
        }
    }

    private void send(String[] command) {
        String login = camera.getString("cloudConsolelogin", "");
        String password = camera.getString("cloudConsolepwd", "");
        if (camera.getBoolean("cloudConsole", false) && !login.isEmpty() && !password.isEmpty()) {
            if (FirebaseManager.usersRef != null && FirebaseManager.auth.getCurrentUser() != null && FirebaseManager.auth.getCurrentUser().getEmail().equals(login)) {
                write(command);
            } else {
                pendingCommand = command;
                cloud = new FirebaseManager(this);
                cloud.setListener(this);
                cloud.signIn(login, password);
            }
        } else if (!camera.getString("phone", "").isEmpty()) {
            Console.sendSmsRequest(this, camera.getString("phone", ""), command[1], command[0], command[2]);
        } else {
            Toast.makeText(this, R.string.cannotremotecontrol, Toast.LENGTH_LONG).show();
        }
    }

    private void write(final String[] command) {
        FirebaseManager.usersRef.child(FirebaseManager.userId).child("messages").setValue(command[1], new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(com.google.firebase.database.DatabaseError error, DatabaseReference ref) {
                if (error == null) {
                    sent(command[0], command[2]);
                } else {
                    Toast.makeText(RemoteControl.this, R.string.commandnotsent, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void sent(String tag, String value) {
        state.edit().putString(tag, value).apply();
        Toast.makeText(this, R.string.commandsent, Toast.LENGTH_SHORT).show();
        showCommands();
    }

    @Override
    public void queryPurchases(String key, Object value) {
        if (key.equals("isAuthenticated") && pendingCommand != null) {
            if (((String) value).isEmpty()) {
                Toast.makeText(this, R.string.failedlogin, Toast.LENGTH_LONG).show();
            } else {
                FirebaseManager.usersRef = cloud.listenForMessages((String) value);
                write(pendingCommand);
            }
            pendingCommand = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(smsAnswer);
    }
}
