/*
 * Checks which channel the remote-control screen uses to send a command for the camera "Gate", and
 * where it keeps the state of each button. Each test first writes to that camera's own preferences
 * file, opens the activity through open(), clicks a button found by its view tag and then inspects
 * the Firebase message, the started service intent or the composer intent. A saved cloud login
 * sends the command through Firebase. A phone number with SMS permission sends it through a
 * started service, and a phone number without that permission ends in the system SMS composer.
 * Button state lands in a separate "Gate_remctrl" preferences file, keyed by the button's tag.
 */
package com.dorroto.phototrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Registers Firebase's init provider under the app's authority so Firebase is set up
        // before the activity reaches it.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dorroto.phototrap.firebaseinitprovider");
        // The FirebaseManager references are static and outlive a single test, so they are cleared
        // to stop a previous test's database references from leaking in.
        FirebaseManager.usersRef = null;
        FirebaseManager.connectedRef = null;
    }

    private RemoteControl open() {
        // The "camname" extra selects which preferences file the activity reads, so it must match
        // the "Gate" file the tests fill; setup() runs create, start and resume so the buttons
        // exist before they are clicked.
        Intent intent = new Intent(app, RemoteControl.class).putExtra("camname", "Gate").putExtra("consoleDir", "/sdcard/Console");
        return Robolectric.buildActivity(RemoteControl.class, intent).setup().get();
    }

    @Test
    public void commandGoesToTheCloudAndItsStateIsKept() {
        app.getSharedPreferences("Gate", Context.MODE_PRIVATE).edit().putBoolean("cloudConsole", true)
                .putString("cloudConsolelogin", "gate@example.com").putString("cloudConsolepwd", "secret").commit();
        RemoteControl remote = open();
        // Idling the main looper lets work the click posted to the main thread finish before the
        // assertions read the message and the saved state.
        remote.getWindow().getDecorView().findViewWithTag("armPhoto").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The sent text is read back through the helper on ConsoleTest, and the state is expected
        // under the button's tag as key.
        assertEquals("$*Mode*photo", ConsoleTest.signedInUserMessage());
        assertEquals("photoArmed", app.getSharedPreferences("Gate_remctrl", Context.MODE_PRIVATE).getString("armPhoto", ""));
    }

    @Test
    public void withoutCloudTheCommandGoesBySms() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        app.getSharedPreferences("Gate", Context.MODE_PRIVATE).edit().putString("phone", "+15550008").commit();
        RemoteControl remote = open();
        remote.getWindow().getDecorView().findViewWithTag("modeVideo").performClick();
        // Over SMS the command leaves as a started service with "number" and "text" extras; the
        // saved state is only asserted after the sent confirmation below.
        Intent sms = shadowOf(app).getNextStartedService();
        assertEquals("+15550008", sms.getStringExtra("number"));
        assertEquals("$*Take*video*0*0*0", sms.getStringExtra("text"));

        // Simulates the send report: a local "sms_sent" broadcast echoing the "param" and "value"
        // extras from the service intent, after which the value is expected under that key.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("sms_sent").putExtra("param", sms.getStringExtra("param")).putExtra("value", sms.getStringExtra("value")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("videoRequested", app.getSharedPreferences("Gate_remctrl", Context.MODE_PRIVATE).getString("modeVideo", ""));
    }

    @Test
    public void withoutTheSmsPermissionTheCommandOpensTheComposer() {
        // With SEND_SMS denied, the click shows a dialog; accepting it must open an ACTION_SENDTO
        // intent to "smsto:" plus the number, with the command as "sms_body", and show the
        // "command sent" toast.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        app.getSharedPreferences("Gate", Context.MODE_PRIVATE).edit().putString("phone", "+15550009").commit();
        RemoteControl remote = open();
        remote.getWindow().getDecorView().findViewWithTag("modePhoto").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent composer = shadowOf(remote).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, composer.getAction());
        assertEquals("smsto:+15550009", composer.getDataString());
        assertEquals("$*Take*photo*0*0*0", composer.getStringExtra("sms_body"));
        // No SMS service may be started alongside the composer.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.commandsent), ShadowToast.getTextOfLatestToast());
    }
}
