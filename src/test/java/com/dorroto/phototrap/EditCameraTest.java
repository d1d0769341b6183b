/*
 * Robolectric tests of AddEditCamera editing, renaming, adding and deleting cameras, its mailbox
 * and push-download setup, and trimming a camera folder to a file limit. setUp creates two
 * cameras, Gate and Barn, with a folder and a phone number for Gate. The tests stand in for the
 * settings screen by writing keys into the default preferences while the editor is open.
 * onBackPressed then applies them to the camera's own preferences file, its name list entry and
 * its folder. EmptyTree serves an empty document tree, so deletion can be tested when the camera's
 * tree folder does not exist.
 */
package com.dorroto.phototrap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EditCameraTest {
    private Application app;
    private SharedPreferences prefs;
    private File consoleDir;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dorroto.phototrap.firebaseinitprovider");
        FirebaseManager.usersRef = null;
        FirebaseManager.connectedRef = null;
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        consoleDir = new File(app.getFilesDir(), "Console");
        new File(consoleDir, "Gate").mkdirs();
        // The order "Gate;Barn;" matters: renaming Gate drops it and appends the new name, giving
        // "Barn;Front_gate;".
        prefs.edit().putString("camNames", "Gate;Barn;").putString("photoDirConsole", consoleDir.getAbsolutePath()).commit();
        // These values let the rename test check that settings move to the new preferences file,
        // and the trim test use 24 as the file limit.
        app.getSharedPreferences("Gate", Context.MODE_PRIVATE).edit().putString("phone", "+15550006").putInt("keepFilesNumber", 24).commit();
    }

    private AddEditCamera edit() {
        // The "edit" action with a camname opens the editor on that existing camera, and
        // consoleDir tells it where the camera folders live.
        Intent intent = new Intent(app, AddEditCamera.class).putExtra("action", "edit").putExtra("camname", "Gate").putExtra("consoleDir", consoleDir.getAbsolutePath());
        AddEditCamera activity = Robolectric.buildActivity(AddEditCamera.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void editedSettingsAreSavedOnBack() {
        AddEditCamera activity = edit();
        // Writing to the default preferences stands for changing the setting on screen. The change
        // reaches Gate's own file only when back is pressed.
        prefs.edit().putString("phone", "+15550007").commit();
        activity.onBackPressed();
        assertEquals("+15550007", app.getSharedPreferences("Gate", Context.MODE_PRIVATE).getString("phone", ""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void renameMovesPrefsListAndFolder() {
        AddEditCamera activity = edit();
        // "Front gate" is stored as "Front_gate". The preferences file, list entry and folder all
        // move to that name, and Gate's file is emptied.
        prefs.edit().putString("camname", "Front gate").commit();
        activity.onBackPressed();
        assertEquals("+15550006", app.getSharedPreferences("Front_gate", Context.MODE_PRIVATE).getString("phone", ""));
        assertEquals(24, app.getSharedPreferences("Front_gate", Context.MODE_PRIVATE).getInt("keepFilesNumber", 0));
        assertFalse(app.getSharedPreferences("Gate", Context.MODE_PRIVATE).contains("phone"));
        assertEquals("Barn;Front_gate;", prefs.getString("camNames", ""));
        assertTrue(new File(consoleDir, "Front_gate").isDirectory());
        assertFalse(new File(consoleDir, "Gate").exists());
    }

    @Test
    public void deleteRemovesCameraPrefsAndFolder() {
        // Deleting a camera also clears its "_remctrl" preferences file.
        app.getSharedPreferences("Gate_remctrl", Context.MODE_PRIVATE).edit().putString("modePhoto", "photoRequested").commit();
        AddEditCamera activity = edit();
        // The delete menu item opens a confirmation AlertDialog, and its positive button performs
        // the deletion.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.del, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Barn;", prefs.getString("camNames", ""));
        assertFalse(app.getSharedPreferences("Gate", Context.MODE_PRIVATE).contains("phone"));
        assertFalse(app.getSharedPreferences("Gate_remctrl", Context.MODE_PRIVATE).contains("modePhoto"));
        assertFalse(new File(consoleDir, "Gate").exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void renameFromTheConsoleMovesTheFolderAndItsShortcutOpensTheGallery() throws Exception {
        prefs.edit().putBoolean("showConsoleHint", false).putString("camNames", "Gate;").commit();
        Console console = Robolectric.buildActivity(Console.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = console.findViewById(R.id.listView3);
        // Laying out the list creates its rows so the first row's name can be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Tapping a camera name starts the editor, with consoleDir set to the console's photo
        // directory.
        list.getChildAt(0).findViewById(R.id.textView26).performClick();
        Intent editIntent = shadowOf(console).getNextStartedActivity();
        String folder = prefs.getString("photoDirConsole", "");
        assertEquals(folder, editIntent.getStringExtra("consoleDir"));

        AddEditCamera activity = Robolectric.buildActivity(AddEditCamera.class, editIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        prefs.edit().putString("camname", "Front gate").commit();
        activity.onBackPressed();
        assertTrue(new File(folder, "Front_gate").isDirectory());

        // The file is created after the rename so the gallery opened from the renamed camera's
        // dynamic shortcut lists it.
        new File(folder, "Front_gate/Alarm_1.jpg").createNewFile();
        ShortcutInfo shortcut = app.getSystemService(ShortcutManager.class).getDynamicShortcuts().stream().filter(s -> s.getId().equals("Front_gate")).findFirst().get();
        PhotogalleryView gallery = Robolectric.buildActivity(PhotogalleryView.class, shortcut.getIntent()).setup().get();
        assertArrayEquals(new String[]{"Alarm_1.jpg"}, gallery.fileNames);
    }

    @Test
    public void renameToATakenNameIsRefused() {
        // Barn already has its own preferences. The rename is refused with a toast, both cameras
        // keep their data, and the editor stays open.
        app.getSharedPreferences("Barn", Context.MODE_PRIVATE).edit().putString("phone", "+15550008").commit();
        AddEditCamera activity = edit();
        prefs.edit().putString("camname", "Barn").commit();
        activity.onBackPressed();
        assertEquals(app.getString(R.string.chooseanothername), ShadowToast.getTextOfLatestToast());
        assertEquals("+15550008", app.getSharedPreferences("Barn", Context.MODE_PRIVATE).getString("phone", ""));
        assertEquals("+15550006", app.getSharedPreferences("Gate", Context.MODE_PRIVATE).getString("phone", ""));
        assertEquals("Gate;Barn;", prefs.getString("camNames", ""));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cameraEditorSetsUpTheMailboxAndPushDownload() {
        app.getSharedPreferences("Gate", Context.MODE_PRIVATE).edit().putString("smtp", "enabled").putString("push", "disabled").putString("notif", "disabled").commit();
        AddEditCamera activity = edit();
        // Writing these keys while the editor runs opens the mailbox dialog, which is the newest
        // dialog on the next line.
        prefs.edit().putBoolean("smtp", true).commit();
        prefs.edit().putBoolean("receivingEmail", true).commit();
        Dialog mailbox = ShadowDialog.getLatestDialog();
        ((EditText) mailbox.findViewById(R.id.etSmtpTo)).setText("alarm@example.com");
        ((EditText) mailbox.findViewById(R.id.etSmtpToPwd)).setText("secret");
        ((EditText) mailbox.findViewById(R.id.edtxtimapServer)).setText("127.0.0.1");
        mailbox.findViewById(R.id.btnSendMode).performClick();
        assertEquals("127.0.0.1", app.getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("imapServer", ""));

        // Choosing push download opens the battery dialog with rbDisableOpt already selected. Its
        // OK button leads on to an AlertDialog.
        prefs.edit().putStringSet("download", new java.util.HashSet<>(java.util.Collections.singleton("push"))).commit();
        Dialog battery = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) battery.findViewById(R.id.rbDisableOpt)).isChecked());
        battery.findViewById(R.id.btnOk).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // Back on the screen, the internet warning is dismissed with the back button.
        activity.getFragmentManager().findFragmentByTag("AddEditFragment").onResume();
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        activity.onBackPressed();
        // After these steps, the push setting in Gate's file is still "disabled".
        assertEquals("disabled", app.getSharedPreferences("Gate", Context.MODE_PRIVATE).getString("push", ""));
    }

    @Test
    public void addingACameraFromTheEditorSavesIt() {
        // The "add" action has no camname. The name comes from the camname preference written
        // before back is pressed.
        Intent intent = new Intent(app, AddEditCamera.class).putExtra("action", "add").putExtra("consoleDir", consoleDir.getAbsolutePath());
        AddEditCamera activity = Robolectric.buildActivity(AddEditCamera.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        prefs.edit().putString("camname", "Shed").commit();
        activity.onBackPressed();
        assertEquals("Gate;Barn;Shed;", prefs.getString("camNames", ""));
        assertTrue(new File(consoleDir, "Shed").isDirectory());
    }

    @Test
    public void memoryLimitTrimsTheCameraFolder() throws Exception {
        File gate = new File(consoleDir, "Gate");
        // Thirty files are created one second apart, with Alarm_0 oldest. With keepFilesNumber 24,
        // trimming removes the six oldest, Alarm_0 to Alarm_5, and keeps Alarm_6 to Alarm_29.
        for (int i = 0; i < 30; i++) {
            File photo = new File(gate, "Alarm_" + i + ".jpg");
            photo.createNewFile();
            photo.setLastModified(1_700_000_000_000L + i * 1000L);
        }
        edit();
        // Switching the preference off and then on makes it an actual change even if it was
        // already on, and the change opens the dialog confirmed by btn_OK.
        prefs.edit().putBoolean("memoryControl", false).commit();
        prefs.edit().putBoolean("memoryControl", true).commit();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_OK).performClick();
        // Files are deleted off the test thread, so this polls for up to two seconds.
        for (int i = 0; i < 200 && gate.list().length > 24; i++) Thread.sleep(10);
        assertEquals(24, gate.list().length);
        assertFalse(new File(gate, "Alarm_5.jpg").exists());
        assertTrue(new File(gate, "Alarm_6.jpg").exists());
    }

    /** A document tree with no folders in it. */
    public static class EmptyTree extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A cursor with only a document_id column and no rows, so any lookup of a child folder
            // finds nothing.
            return new android.database.MatrixCursor(new String[]{"document_id"});
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void deleteACameraWhoseTreeFolderIsMissing() {
        // Pointing the console directory at a content tree served by EmptyTree means Gate's folder
        // cannot be found. Deletion still removes Gate from the list and finishes the editor.
        Robolectric.setupContentProvider(EmptyTree.class, "com.dorroto.phototrap.tree");
        prefs.edit().putString("photoDirConsole", "content://com.dorroto.phototrap.tree/tree/root").commit();
        AddEditCamera activity = edit();
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.del, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Barn;", prefs.getString("camNames", ""));
        assertTrue(activity.isFinishing());
    }
}
