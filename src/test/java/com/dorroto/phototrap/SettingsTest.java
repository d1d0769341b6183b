/*
 * Exercises the settings screen opened from MainActivity's settings button: the per-camera tabs of
 * the photo and video categories, and the dialog preferences that write to the default shared
 * preferences. setUp turns the console launch off so MainActivity stays on the trap screen, and it
 * registers camera 0 facing back and camera 1 facing front with Robolectric's camera shadow.
 * openSettings lays the window out at a fixed size before the tests read tabLayout from
 * MyPreferenceCat. Values for each camera are expected under keys that carry its id in some cases,
 * such as focusModeVideo0 and focusModeVideo1. In other cases the first tab has no suffix, such as
 * photo_res against photo_res1.
 */
package com.dorroto.phototrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Without "console" set to false, MainActivity hands off to Console and finishes (as
        // StartTest checks), and the settings button could not be reached.
        prefs.edit().putBoolean("console", false).commit();
        // The facing of each camera decides the tab title: the first tab is expected to read
        // R.string.backcamera formatted with 0, followed by a degree sign.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    private PreferenceFragment openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnsettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View root = main.getWindow().getDecorView();
        // Measuring and laying out the decor view at 720 by 4000 pixels gives the preference rows
        // real views before the tests touch the tab strips.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 4000);
        // The preference fragment sits in the activity's content container, so it is looked up by
        // android.R.id.content rather than by tag.
        return (PreferenceFragment) main.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void screenShowsOneTabPerCamera() {
        PreferenceFragment settings = openSettings();
        MyPreferenceCat photo = (MyPreferenceCat) settings.findPreference("photoprefcat");
        // Two registered cameras and no USB cameras give exactly two tabs.
        assertEquals(2, photo.tabLayout.getTabCount());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.backcamera, 0) + "°", photo.tabLayout.getTabAt(0).getText().toString());
    }

    @Test
    public void usbTabSwapsThePreferences() {
        // With "usbCameras" set, a third tab appears and the tab shown first carries the USB
        // resolution preference instead of the built-in photo resolution; selecting tab 1 swaps
        // them back.
        prefs.edit().putString("usbCameras", "3").commit();
        PreferenceFragment settings = openSettings();
        MyPreferenceCat photo = (MyPreferenceCat) settings.findPreference("photoprefcat");
        assertEquals(3, photo.tabLayout.getTabCount());
        assertNotNull(photo.findPreference("usbcam_resolution"));
        assertNull(photo.findPreference("photo_resolution"));

        photo.tabLayout.getTabAt(1).select();
        assertNotNull(photo.findPreference("photo_resolution"));
        assertNull(photo.findPreference("usbcam_resolution"));
    }

    /**
     * Calls onClick() directly so the dialog opens without a list click, and returns the dialog
     * the preference is showing.
     */
    private AlertDialog open(PreferenceFragment settings, String key) {
        NumberPickerDialogPreference preference = (NumberPickerDialogPreference) settings.findPreference(key);
        preference.onClick();
        return (AlertDialog) preference.getDialog();
    }

    /**
     * Presses OK and idles the looper so the dialog's close handling has written its values before
     * the asserts.
     */
    private void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void numberPickersStoreTheirValuesOnOk() {
        // Seeds camera 0 as the only, back-facing camera with its supported focus modes, so the
        // focus-mode dialogs offer those radio buttons.
        prefs.edit().putString("camerasList", "0;").putString("backCamIds", "0;")
                .putString("supportedFocusModes0", "continuous-picture;continuous-video;auto;macro;infinity").commit();
        PreferenceFragment settings = openSettings();
        // The sensitivity picker stores its value as picked: 8 gives 8.
        AlertDialog dialog = open(settings, "sense");
        ((NumberPicker) dialog.findViewById(R.id.npSense)).setValue(8);
        ok(dialog);
        assertEquals(8, prefs.getInt("sense", 0));

        dialog = open(settings, "video_length");
        ((NumberPicker) dialog.findViewById(R.id.npSense)).setValue(8);
        ok(dialog);
        // The video-length picker does not store its raw value: 8 is expected to save 20.
        assertEquals(20, prefs.getInt("video_length", 0));

        dialog = open(settings, "interval");
        ((NumberPicker) dialog.findViewById(R.id.npM)).setValue(2);
        ((NumberPicker) dialog.findViewById(R.id.npS)).setValue(15);
        ok(dialog);
        // Minutes and seconds pickers combine into seconds: 2 × 60 + 15 = 135.
        assertEquals(135, prefs.getInt("interval", 0));

        dialog = open(settings, "delay");
        ((NumberPicker) dialog.findViewById(R.id.npSense)).setValue(7);
        ok(dialog);
        assertEquals(7, prefs.getInt("delay", 0));

        dialog = open(settings, "archivesize");
        ((NumberPicker) dialog.findViewById(R.id.np1)).setValue(2);
        ((NumberPicker) dialog.findViewById(R.id.np2)).setValue(6);
        ok(dialog);
        // The archive-size dialog keeps both picker values as one "first;second" string.
        assertEquals("2;6", prefs.getString("archivesize", ""));

        dialog = open(settings, "focusmodephoto");
        ((RadioButton) dialog.findViewById(R.id.macro)).setChecked(true);
        ok(dialog);
        // The focus choice is stored per camera id, under focusModePhoto0 rather than the
        // preference's own key.
        assertEquals("macro", prefs.getString("focusModePhoto0", ""));

        dialog = open(settings, "focusmodevideo");
        ((RadioButton) dialog.findViewById(R.id.infinity)).setChecked(true);
        ok(dialog);
        assertEquals("infinity", prefs.getString("focusModeVideo0", ""));
    }

    @Test
    public void eachSectionActsOnTheCameraOfItsOwnTab() {
        // Both cameras support infinity focus, so either one could take the choice and only the
        // tab decides which does.
        prefs.edit().putString("camerasList", "0;1;").putString("backCamIds", "0;").putString("frontCamIds", "1;")
                .putString("supportedFocusModes0", "continuous-video;auto;infinity").putString("supportedFocusModes1", "continuous-video;auto;infinity").commit();
        PreferenceFragment settings = openSettings();
        ((MyPreferenceCat) settings.findPreference("photoprefcat")).tabLayout.getTabAt(1).select();
        MyPreferenceCat video = (MyPreferenceCat) settings.findPreference("videoprefcat");
        // The photo category is on tab 1 while the video category is on tab 0; the video focus
        // dialog must follow its own category's tab, writing focusModeVideo0 and leaving camera
        // 1's key unset.
        video.tabLayout.getTabAt(0).select();

        AlertDialog dialog = open(settings, "focusmodevideo");
        ((RadioButton) dialog.findViewById(R.id.infinity)).setChecked(true);
        ok(dialog);
        assertEquals("infinity", prefs.getString("focusModeVideo0", ""));
        assertNull(prefs.getString("focusModeVideo1", null));
    }

    @Test
    public void choicesStayWithTheCameraOfTheTab() {
        // Both cameras start at 1280 x 960 with the same size list; the first uses keys without a
        // suffix and the second uses keys ending in 1.
        prefs.edit().putString("camerasList", "0;1;").putString("backCamIds", "0;").putString("frontCamIds", "1;")
                .putString("supportedphotosizes", "320 x 240;1280 x 960;").putString("supportedphotosizes1", "320 x 240;1280 x 960;")
                .putString("photo_res", "1280 x 960").putString("photo_res1", "1280 x 960").commit();
        PreferenceFragment settings = openSettings();
        MyPreferenceCat photo = (MyPreferenceCat) settings.findPreference("photoprefcat");
        ((ListPreference) settings.findPreference("photo_resolution")).setValue("320 x 240");
        ((CheckBoxPreference) settings.findPreference("night_mode")).setChecked(true);

        // Switching tabs reloads the shown values from the selected camera's keys, so tab 1 still
        // shows its own resolution and the night mode checked on tab 0 does not reach nightmode1.
        photo.tabLayout.getTabAt(1).select();
        assertEquals("1280 x 960", ((ListPreference) settings.findPreference("photo_resolution")).getValue());
        photo.tabLayout.getTabAt(0).select();
        assertEquals("320 x 240", ((ListPreference) settings.findPreference("photo_resolution")).getValue());
        assertTrue(((CheckBoxPreference) settings.findPreference("night_mode")).isChecked());
        // Edits made on the first tab are persisted under the unsuffixed keys.
        assertEquals("320 x 240", prefs.getString("photo_res", ""));
        assertFalse(prefs.getBoolean("nightmode1", false));
    }

    @Test
    public void addingAUsbCameraShowsItsTabsPreferences() {
        PreferenceFragment settings = openSettings();
        MyPreferenceCat photo = (MyPreferenceCat) settings.findPreference("photoprefcat");
        // The USB count changes while the screen is already open, and the category must react to
        // that preference change without being reopened.
        prefs.edit().putString("usbCameras", "3").commit();
        assertNotNull(photo.findPreference("usbcam_resolution"));
        assertNull(photo.findPreference("photo_resolution"));
    }

    @Test
    public void turnSwitchedOnKeepsTheSavedAccount() {
        // TURN is off but a server and an account are saved; turning the dialog's switch on and
        // confirming must enable it without clearing the stored username and password.
        prefs.edit().putBoolean("turn", false).putString("turnserver", "turn:127.0.0.1:3478")
                .putString("turnusername", "gate").putString("turnuserpwd", "secret").commit();
        PreferenceFragment settings = openSettings();
        CustomDialogPreference turn = (CustomDialogPreference) settings.findPreference("turn");
        turn.onClick();
        AlertDialog dialog = (AlertDialog) turn.getDialog();
        ((Switch) dialog.findViewById(R.id.switch4)).setChecked(true);
        ok(dialog);
        assertTrue(prefs.getBoolean("turn", false));
        assertEquals("gate", prefs.getString("turnusername", ""));
        assertEquals("secret", prefs.getString("turnuserpwd", ""));
    }
}
