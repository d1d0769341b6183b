/*
 * Robolectric tests drive the Console activity through its dialogs and menus, then check what
 * reaches shared preferences, camera folders, started intents and the Firebase database. setUp
 * initialises Firebase and resets FirebaseManager's static references, then switches off the
 * console hint. openConsole builds the activity and lays it out at a fixed size so list rows
 * exist. latestDialogView looks up views on whichever dialog opened last, so each click acts on
 * the dialog the previous step opened. addCamera seeds a camera's preferences, and valueAt reads a
 * database path by running the main looper until its listener fires.
 */
package com.dorroto.phototrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Registering the init provider under this authority initialises Firebase in the test
        // application before FirebaseAuth or FirebaseDatabase is used.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dorroto.phototrap.firebaseinitprovider");
        // These references are static and can outlive a test, so they are cleared to stop one test
        // reusing another's database references.
        FirebaseManager.usersRef = null;
        FirebaseManager.connectedRef = null;
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // With the hint off, no hint dialog opens at start-up and becomes the latest dialog ahead
        // of the ones the tests click through.
        prefs.edit().putBoolean("showConsoleHint", false).commit();
    }

    private Console openConsole() {
        Console console = Robolectric.buildActivity(Console.class).setup().get();
        // Runs the tasks the activity posted during setup, so list contents and dialogs are in
        // place before the test touches them.
        shadowOf(Looper.getMainLooper()).idle();
        View root = console.getWindow().getDecorView();
        // Without an explicit measure and layout the ListView creates no child rows, and
        // getChildAt(0) in later steps would return null.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        return console;
    }

    private static View latestDialogView(int id) {
        // Returns null if the newest dialog has no view with this id. Tests that need an older
        // dialog keep their own reference to it.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void wizardSavesANewCamera() {
        Console console = openConsole();
        // The first btn3 click accepts the typed name and the loop clicks through four more steps.
        // btn4 then finishes and saves.
        console.findViewById(R.id.imageView2).performClick();
        ((EditText) latestDialogView(R.id.edtxt)).setText("Back yard");
        latestDialogView(R.id.btn3).performClick();
        for (int step = 0; step < 4; step++) {
            latestDialogView(R.id.btn3).performClick();
        }
        latestDialogView(R.id.btn4).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Camera names are stored as a ';'-terminated list, and the space in "Back yard" becomes
        // an underscore: "Back_yard;".
        assertEquals("Back_yard;", prefs.getString("camNames", ""));
        // Each camera keeps its settings in its own preferences file, named by the stored camera
        // name.
        SharedPreferences camera = app.getSharedPreferences("Back_yard", Context.MODE_PRIVATE);
        assertEquals("disabled", camera.getString("smtp", ""));
        assertFalse(camera.getBoolean("cloudConsole", true));
        assertEquals(0, camera.getInt("keepFilesNumber", -1));
        // Saving also creates a subfolder for the camera under the console photo directory.
        assertTrue(new File(prefs.getString("photoDirConsole", ""), "Back_yard").isDirectory());
        assertEquals(1, ((ListView) console.findViewById(R.id.listView3)).getAdapter().getCount());
        // The save also starts a service whose intent carries the action "stopidle".
        Intent imap = shadowOf(app).getNextStartedService();
        assertEquals("stopidle", imap.getStringExtra("action"));
    }

    private void addCamera(String name, String login, String password, String phone) {
        // Overwrites camNames so that this camera is the only one in the list, and turns on the
        // cloud console with the given login.
        prefs.edit().putString("camNames", name + ";").commit();
        app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putBoolean("cloudConsole", true)
                .putString("cloudConsolelogin", login).putString("cloudConsolepwd", password).putString("phone", phone).commit();
    }

    private static void requestPhoto(Console console) {
        ListView list = console.findViewById(R.id.listView3);
        // Clicks the photo button on the first row, which opens a send dialog; btnSendMode
        // confirms it and the idle runs the resulting callbacks.
        list.getChildAt(0).findViewById(R.id.button_photo).performClick();
        latestDialogView(R.id.btnSendMode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void photoRequestGoesToTheCameraCloudMessages() {
        addCamera("Gate", "gate@example.com", "secret", "");
        Console console = openConsole();
        requestPhoto(console);

        assertEquals("$*Take*photo*0*0*0", signedInUserMessage());
    }

    /** What the cloud database holds in the signed-in user's messages. */
    static String signedInUserMessage() {
        // getCurrentUser returns null if no one is signed in, so this throws unless the photo
        // request has already signed in.
        return valueAt("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/messages");
    }

    @Test
    public void failedCloudSignInOffersTheCameraSmsNumber() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // A login that is not an e-mail address fails the cloud sign-in, so the console falls back
        // to offering the camera's phone number.
        addCamera("Gate", "not-an-address", "secret", "+15550005");
        Console console = openConsole();
        requestPhoto(console);

        // The newest dialog is now the fallback offer. Confirming it sends the same command by
        // SMS, which needs the SEND_SMS grant made above.
        latestDialogView(R.id.btnSendMode).performClick();
        // Filters the started services by class name to find SMSsender among others, such as the
        // IMAP service. get() throws if none was started.
        Intent sms = shadowOf(app).getAllStartedServices().stream().filter(i -> i.getComponent().getClassName().equals(SMSsender.class.getName())).findFirst().get();
        assertEquals("+15550005", sms.getStringExtra("number"));
        assertEquals("$*Take*photo*0*0*0", sms.getStringExtra("text"));

        // A later sign-in from the add-camera flow carries no command and registers the device.
        prefs.edit().putString("token", "device-token").commit();
        // Called directly with the "isAuthenticated" key and a user id and no command. The device
        // token from preferences is written under that user.
        console.queryPurchases("isAuthenticated", "user-2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("device-token", valueAt("users/user-2/registrationtoken"));
    }

    /**
     * Attaches a listener, runs the main looper so its callback fires, and returns the first value
     * seen. A node with no data yields null. If the callback never fires, get(0) throws, and
     * errors passed to onCancelled are ignored.
     */
    private static String valueAt(String path) {
        final List<String> values = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                values.add(snapshot.getValue(String.class));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return values.get(0);
    }

    @Test
    public void otherFolderNeedsRemoteConfigElsePurchases() {
        Console console = openConsole();
        // Without the otherFolderAllowedConsole flag, choosing the SD option sends the user to the
        // Purchases screen.
        shadowOf(console).clickMenuItem(R.id.storage);
        ((RadioButton) latestDialogView(R.id.rbSD)).setChecked(true);
        latestDialogView(R.id.btnSendMode).performClick();
        assertEquals(Purchases.class.getName(), shadowOf(console).getNextStartedActivity().getComponent().getClassName());

        // Once the flag is set, choosing SD opens the system folder picker instead. Checking
        // rbInternal first makes the rbSD check an actual change, which a check-change listener
        // needs in order to fire.
        prefs.edit().putBoolean("otherFolderAllowedConsole", true).commit();
        shadowOf(console).clickMenuItem(R.id.storage);
        ((RadioButton) latestDialogView(R.id.rbInternal)).setChecked(true);
        ((RadioButton) latestDialogView(R.id.rbSD)).setChecked(true);
        // The picker is started as soon as the radio button is checked, with no confirm click.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(console).getNextStartedActivity().getAction());
    }

    @Test
    public void helpShowsAboutUsbCheckAndPrivacyPolicy() {
        Console console = openConsole();
        shadowOf(console).clickMenuItem(R.id.help);
        // Robolectric does not launch the started activity, so the test builds HelpDialog itself
        // from the captured intent.
        Intent help = shadowOf(console).getNextStartedActivity();
        HelpDialog helpDialog = Robolectric.buildActivity(HelpDialog.class, help).setup().get();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(((android.widget.TextView) about.findViewById(R.id.textView89)).getText().toString().startsWith("PhotoTrap"));
        // The USB check opens another dialog whose text is filled in. The about dialog is reached
        // through the saved reference because it is no longer the latest.
        about.findViewById(R.id.llcheckusb).performClick();
        assertTrue(((android.widget.TextView) latestDialogView(R.id.hasusbtxt)).getText().length() > 0);
        about.findViewById(R.id.button13).performClick();
        // The privacy policy screen is started from HelpDialog, not from the console.
        assertEquals(PrivacyPolicy.class.getName(), shadowOf(helpDialog).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachThumbnailOpensItsOwnCameraGallery() {
        prefs.edit().putString("camNames", "Garden;Gate;").commit();
        Console console = openConsole();
        ListView list = console.findViewById(R.id.listView3);
        // The name is read from the row itself instead of being assumed from camNames order, so
        // the test checks that the row and the gallery intent agree.
        View row = list.getChildAt(1);
        String name = ((android.widget.TextView) row.findViewById(R.id.textView26)).getText().toString();
        row.findViewById(R.id.imageView15).performClick();
        Intent gallery = shadowOf(console).getNextStartedActivity();
        assertEquals(PhotogalleryView.class.getName(), gallery.getComponent().getClassName());
        assertEquals(name, gallery.getStringExtra("camname"));
    }

    @Test
    public void wizardEmailStepWalksTheMailboxSetupDialogs() {
        prefs.edit().putBoolean("allowGoogleAccount", true).commit();
        // The shadow PowerManager now reports the app as exempt from battery optimisation while
        // the wizard runs.
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Console console = openConsole();
        console.findViewById(R.id.imageView2).performClick();
        ((EditText) latestDialogView(R.id.edtxt)).setText("Shed");
        // Clicks btn3 until the step text shows the e-mail message, up to five times, so the loop
        // stops even if that step never appears.
        for (int step = 0; step < 5 && !app.getString(R.string.setemailmessage).equals(((android.widget.TextView) latestDialogView(R.id.txt)).getText().toString()); step++) {
            latestDialogView(R.id.btn3).performClick();
        }
        ((android.widget.CompoundButton) latestDialogView(R.id.sw)).setChecked(true);
        // Turning the switch on opens the mailbox chooser. It is kept because the later clicks
        // open further dialogs on top of it.
        Dialog chooser = ShadowDialog.getLatestDialog();

        chooser.findViewById(R.id.btncreatebox).performClick();
        ((RadioButton) latestDialogView(R.id.rbgmail)).setChecked(true);
        // idleFor runs main-looper tasks delayed by up to 300 ms. The browser intent checked next
        // is started by such a delayed task after the Gmail option is picked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(Intent.ACTION_VIEW, shadowOf(console).getNextStartedActivity().getAction());

        // The e-mail option on the chooser opens the mailbox dialog, which is kept for the fields
        // filled in after the app-password detour.
        chooser.findViewById(R.id.imemail).performClick();
        Dialog mailbox = ShadowDialog.getLatestDialog();
        ((EditText) mailbox.findViewById(R.id.etSmtpTo)).setText("alarm@gmail.com");
        mailbox.findViewById(R.id.gmailpwd16).performClick();
        latestDialogView(R.id.btnapppwd).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(console).getNextStartedActivity().getAction());
        ((EditText) mailbox.findViewById(R.id.etSmtpToPwd)).setText("secret");
        // Saving stores the address in the receivingEmail preferences and sets the IMAP server for
        // a gmail.com address to imap.gmail.com.
        mailbox.findViewById(R.id.btnSendMode).performClick();

        assertEquals("alarm@gmail.com", app.getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("smtpToMail", ""));
        assertEquals("imap.gmail.com", app.getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("imapServer", ""));
        assertTrue(latestDialogView(R.id.edSmtpFrom) != null);
    }
}
