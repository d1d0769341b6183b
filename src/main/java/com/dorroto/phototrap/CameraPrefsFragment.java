/*
 * Lets the user create or edit one camera's settings. Each camera's values live in a
 * SharedPreferences file named after the camera, while the preference widgets edit working copies
 * in the default preferences. onCreate copies the camera's stored values into the default
 * preferences, or resets them for a new camera, and loadCameraSettings fills the main screen.
 * Ticking the "smtp" box swaps in an email screen filled by loadEmailSettings, whose dialogs set
 * the push, timer, polling and notification options. onSharedPreferenceChanged reacts to each
 * edited key while the fragment is resumed, and saveAndFinish either leaves the email screen or
 * writes everything back, then starts or idles the IMAP listener.
 */
package com.dorroto.phototrap;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static android.content.Context.MODE_PRIVATE;

public class CameraPrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Per-camera preferences file, opened under camName. For a new camera it is first opened under
     * the empty name, and saveAndFinish reopens it under the final name before writing.
     */
    SharedPreferences camPrefs;
    /**
     * The app's default preferences, which the preference widgets write. While the screen is open
     * they hold working copies of the camera's values; saveAndFinish copies those copies back into
     * the camera file.
     */
    private SharedPreferences defaultPrefs;
    PreferenceScreen mainScreen;
    /**
     * The *Loaded fields keep the values read when the screen was built, so saveAndFinish can tell
     * whether the email setup changed. oldCamName keeps the name at load time so a rename can be
     * detected.
     */
    String camName, oldCamName, sendingEmail, sendingEmailLoaded, phone, consoleDir, cloudLogin, cloudPassword;
    /**
     * States are kept as strings: "enabled"/"disabled" for smtp, notif and push, and "on"/"off"
     * for always-on. Timer hours and minutes are decimal strings. pollInterval is "off",
     * "disabled" or a number of minutes such as "15".
     */
    private String smtpState, smtpStateLoaded, recEmail, recEmailLoaded, notifState, pushState,
            imapPort, imapServer, smtpToPassword, autoAuthConsole, keepFilesCount,
            timerOffHour, timerOffMinute, timerOnHour, timerOnMinute, alwaysOnState, pollInterval;
    boolean cloudConsoleEnabled;
    /**
     * True once loadEmailSettings has run, that is while the email screen is showing. Several
     * change handlers ignore their key until it is set, and saveAndFinish uses it to choose
     * between leaving the email screen and saving the camera.
     */
    public boolean prefsReady;
    /**
     * internetDialogPending is set when the battery dialog sends the user to system settings, so
     * that onResume shows the internet warning on return. notifEnabled tells the shared dialogs
     * whether the flow was started by the notification box (true) or by the download list (false).
     */
    private boolean internetDialogPending, notifEnabled, timerEnabled, pushEnabled, smtpRefreshEnabled;
    /**
     * Last result of getFreeSpaceBytes. The memory dialog's summaries reuse it rather than
     * measuring storage again.
     */
    private long freeSpaceBytes;
    private GDriveHelper googleSignInHelper;
    private Dialog memoryDialog, pushDialog, timerDialog;
    /**
     * mmsLoaded is the MMS flag read at load time. saveAndFinish starts the MMS setup only when
     * the box has been switched on since then.
     */
    boolean smsEnabled, mmsEnabled, mmsLoaded;
    private FirebaseManager cloudConsoleClient;
    private NumberPicker timerOnHourPicker, timerOnMinutePicker, timerOffHourPicker, timerOffMinutePicker;

    private MultiSelectListPreference downloadPref;
    EditTextPreference camNamePref, sendingEmailPref, phonePref;
    private CheckBoxPreference smtpPref, emailNotifPref, mmsPref, memoryPref, foregroundPref;
    CheckBoxPreference recEmailPref, cloudConsolePref, usbCamPref, notifSettingsPref;
    /**
     * imapRestartNeeded is set when "foreground" changes in a package named with "phototrapsms",
     * and saveAndFinish then restarts the listener. removableStorage is set as a side effect of
     * getExternalStoragePath.
     */
    private boolean imapRestartNeeded, removableStorage;
    private long externalFreeBytes, fallbackFreeBytes;

    /**
     * Measures free space on the primary external storage and on the path returned by
     * getExternalStoragePath. It then returns whichever figure matches the volume holding the
     * "photoDirConsole" folder, caching it in freeSpaceBytes. A measurement whose StatFs call
     * throws stays at 0.
     */
    private long getFreeSpaceBytes() {
        // Both figures are reset first, so a failed measurement reports 0 rather than a value left
        // over from an earlier call.
        externalFreeBytes = 0;
        fallbackFreeBytes = 0;

        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

            // Each factor is cast to long before multiplying. For example, 4096-byte blocks times
            // 1,000,000 free blocks gives 4,096,000,000, which would overflow an int.
            externalFreeBytes = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On API 19 and above the second measurement always runs. Below 19 it runs only when
        // removableStorage is already true from an earlier getExternalStoragePath call, since the
        // flag is read before that method runs again here.
        if ((Build.VERSION.SDK_INT < 19 && removableStorage) ||
                Build.VERSION.SDK_INT >= 19) {
            try {
                // getExternalStoragePath resets and sets removableStorage as well as returning the
                // path.
                StatFs stat = new StatFs(getExternalStoragePath(getActivity()));

                fallbackFreeBytes = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The removable figure is used only when the saved photo folder path contains the UUID of
        // a removable volume. Every other path, including an empty one, gets the primary storage
        // figure.
        if (isOnRemovableStorage(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("photoDirConsole", "")))
            return freeSpaceBytes = fallbackFreeBytes;
        else return freeSpaceBytes = externalFreeBytes;

    }

    /**
     * Keeps one GDriveHelper for the fragment's life and calls signOutEmail and initEmailSignIn
     * before taking its sign-in intent. The result returns to onActivityResult under request code
     * 100.
     */
    private void launchGoogleSignIn() {
        if (googleSignInHelper == null) googleSignInHelper = new GDriveHelper(getActivity());
        googleSignInHelper.signOutEmail();
        googleSignInHelper.initEmailSignIn();
        Intent signInIntent = googleSignInHelper.getEmailSignInIntent();
        startActivityForResult(signInIntent, 100);
    }

    /**
     * Fills the email screen and must run after R.xml.pref_email has been added, or the
     * findPreference lookups return null. It reads the sending address from camPrefs; the mailbox,
     * IMAP and schedule values from the shared "receivingEmail" file; and the push and refresh
     * choices from the camera file. It then builds the push and timer dialogs, wires their
     * listeners, and finally sets prefsReady.
     */
    private void loadEmailSettings() {
        PreferenceCategory emailCategory = (PreferenceCategory) findPreference("emailset");
        sendingEmailPref = (EditTextPreference) getPreferenceScreen().findPreference("sendingemail");
        if (camPrefs != null)
            sendingEmail = camPrefs.getString("sendingemail", "").replace(" ", "");
        else
            sendingEmail = "";
        if (sendingEmail.equals("")) sendingEmailPref.setSummary(R.string.notset);
        else sendingEmailPref.setSummary(sendingEmail);
        // Snapshot compared in saveAndFinish to decide whether to offer re-downloading everything.
        sendingEmailLoaded = sendingEmail;

        recEmailPref = (CheckBoxPreference) getPreferenceScreen().findPreference("receivingEmail");
        recEmail = getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).getString("smtpToMail", "");
        recEmailLoaded = recEmail;
        if (recEmail.equals("")) recEmailPref.setSummary(getString(R.string.notset));
        else recEmailPref.setSummary(recEmail);
        smtpToPassword = getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).getString("smtpToPassword", "");
        imapServer = getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).getString("imapServer", "");
        imapPort = getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).getString("imapPort", "993");
        // A stored empty string falls back to port 993, just like a missing key.
        if (imapPort.equals("")) imapPort = "993";
        foregroundPref = (CheckBoxPreference) getPreferenceScreen().findPreference("foreground");
        foregroundPref.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("foreground", true));
        pollInterval = getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).getString("poll", "disabled");
        alwaysOnState = getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).getString("alwaysOn", "off");
        timerOnHour = getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).getString("timerOnHH", "0");
        timerOnMinute = getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).getString("timerOnMM", "0");
        timerOffHour = getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).getString("timerOffHH", "0");
        timerOffMinute = getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).getString("timerOffMM", "0");
        timerEnabled = getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).getBoolean("timer", false);

        notifSettingsPref = (CheckBoxPreference) getPreferenceScreen().findPreference("notif_settings");
        if (Build.VERSION.SDK_INT < 23) emailCategory.removePreference(notifSettingsPref);

        downloadPref = (MultiSelectListPreference) getPreferenceScreen().findPreference("download");
        // Both push and refresh-at-opening default to enabled when the camera file has no value
        // yet.
        pushEnabled = getActivity().getSharedPreferences(camName, MODE_PRIVATE).getString("push", "enabled").equals("enabled");
        smtpRefreshEnabled = getActivity().getSharedPreferences(camName, MODE_PRIVATE).getString("smtprefresh", "enabled").equals("enabled");
        // The set keeps an empty string for each option that is off. For example, push on and
        // refresh off gives {"push", ""}. Only exact matches of "push" and "smtprefresh" are ever
        // read, so the empty entry is ignored.
        downloadPref.setValues(new HashSet<>(Arrays.asList(pushEnabled ? "push" : "", smtpRefreshEnabled ? "smtprefresh" : "")));

        // Recomputes pushEnabled and smtpRefreshEnabled from the set stored under "download" in
        // the default preferences and compares push with its value before. Only a change in push
        // opens a dialog; any other change just refreshes the summaries. Returning true lets the
        // preference keep the new value.
        downloadPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                String[] currentValues = PreferenceManager.getDefaultSharedPreferences(getActivity()).getStringSet("download", new HashSet<String>()).toArray(new String[0]);
                boolean pushWasEnabled = pushEnabled;
                pushEnabled = false;
                smtpRefreshEnabled = false;

                for (String val : currentValues) {
                    if (val.equals("push")) {
                        pushEnabled = true;
                    }
                    if (val.equals("smtprefresh")) smtpRefreshEnabled = true;
                }
                // The XOR is true only when push flipped. Switching it on opens the battery dialog
                // on API 23+ or the push-mode dialog below that; switching it off only refreshes
                // the summaries.
                if (pushEnabled ^ pushWasEnabled) {
                    if (pushEnabled) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            // Clearing notifEnabled makes the dialogs treat this as the download
                            // flow. Their cancel paths then drop "push" from the set instead of
                            // unticking the notification box.
                            notifEnabled = false;
                            showBatteryOptimizationDialog();
                        } else {
                            pushDialog.setTitle(R.string.autointtitle);
                            ((TextView) pushDialog.findViewById(R.id.textView110)).setText(R.string.pushmode);
                            notifEnabled = false;
                            pushDialog.show();
                        }
                    } else updateSummaries();
                } else updateSummaries();
                return true;
            }
        });

        emailNotifPref = (CheckBoxPreference) getPreferenceScreen().findPreference("email_notif");

        pushState = getActivity().getSharedPreferences(camName, MODE_PRIVATE).getString("push", "enabled");

        // The activity must supply an "action" extra; "edit" means an existing camera, and any
        // other value means a new one.
        if (getActivity().getIntent().getStringExtra("action").equals("edit")) {
            notifState = getActivity().getSharedPreferences(camName, MODE_PRIVATE).getString("notif", "enabled");
            // Copies the camera's notification state into the "email_notif" box. prefsReady is
            // still false at this point, so the "email_notif" change handler ignores this write.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("email_notif", notifState.equals("enabled")).apply();

            if (notifState.equals("enabled")) {
                notifEnabled = true;
            } else {
                notifEnabled = false;
                emailNotifPref.setSummary(R.string.off);
            }
        } else {
            // A new camera starts with notifications on, and "notif" is written to the camera file
            // straight away.
            notifEnabled = true;
            notifState = "enabled";
            getActivity().getSharedPreferences(camName, MODE_PRIVATE).edit().putString("notif", notifState).apply();
            emailNotifPref.setSummary(R.string.awakelisteningnotif);
        }

        CheckBoxPreference downloadarchive = (CheckBoxPreference) findPreference("downloadarchive");
        downloadarchive.setChecked(getActivity().getSharedPreferences(camName, MODE_PRIVATE).getBoolean("downloadarchive", false));


        /////////////////////////DIALOG FOR PUSH MODE/////////////////////////////////////
        WindowManager.LayoutParams pushParams = new WindowManager.LayoutParams();
        // The push dialog is built on every loadEmailSettings call and sized to wrap its content.
        // Its title and first text are swapped depending on whether the download list or the
        // notification box opens it.
        pushDialog = new Dialog(getActivity(), R.style.DialogRoundedCornersWithTitle);
        pushDialog.setContentView(R.layout.dpush);
        pushParams.copyFrom(pushDialog.getWindow().getAttributes());
        pushParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        pushParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        pushDialog.getWindow().setAttributes(pushParams);
        pushDialog.setTitle(R.string.autointtitle);
        // Backing out undoes whichever option opened the dialog. Either the notification box is
        // unticked, or "push" is removed from the download set while the refresh choice is kept.
        pushDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {

                if (notifEnabled) {
                    emailNotifPref.setChecked(false);
                } else {
                    downloadPref.setValues(new HashSet<>(Arrays.asList("", smtpRefreshEnabled ? "smtprefresh" : "")));

                }
            }
        });

        CheckBox alwaysOn = pushDialog.findViewById(R.id.checkBox);
        CheckBox timerUse = pushDialog.findViewById(R.id.checkBox8);
        CheckBox pollUse = pushDialog.findViewById(R.id.checkBox9);
        // In edit mode the polling box reflects the stored interval; "off" and "disabled" both
        // mean no polling. Its listener is attached afterwards, so restoring the state here does
        // not open the interval picker.
        if (getActivity().getIntent().getStringExtra("action").equals("edit")) {
            if (pollInterval.equals("off") || pollInterval.equals("disabled")) {
                pollUse.setChecked(false);
                ((TextView) pushDialog.findViewById(R.id.textView107)).setText("");
            } else {
                pollUse.setChecked(true);
                ((TextView) pushDialog.findViewById(R.id.textView107)).setText(getString(R.string.every) + " " + pollInterval + " min ");
            }
        }
        // Ticking polling opens a picker for the interval. The label under the box shows the
        // chosen interval, or is cleared when polling is off.
        pollUse.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    final Dialog pollDialog = new Dialog(getActivity(), R.style.DialogRoundedCornersWithTitle);
                    pollDialog.setContentView(R.layout.poll);
                    pollDialog.setTitle(R.string.polltitle);
                    final NumberPicker intervalPicker = pollDialog.findViewById(R.id.numberPicker12);
                    intervalPicker.setMaxValue(11);
                    intervalPicker.setMinValue(0);
                    // Picker indexes 0 to 11 display 5 to 60 minutes in steps of 5; index i shows
                    // i*5+5.
                    String[] numbers = new String[12];
                    for (int x = 0; x < 12; x++)
                        numbers[x] = String.valueOf((x) * 5 + 5);
                    intervalPicker.setDisplayedValues(numbers);
                    // A stored interval maps back to minutes/5-1, so "30" selects index 5. With no
                    // interval the picker starts at index 1, shown as 10. Integer.valueOf throws
                    // if the stored value is neither a number nor one of the two words.
                    if (pollInterval.equals("off") || pollInterval.equals("disabled")) intervalPicker.setValue(1);
                    else intervalPicker.setValue((Integer.valueOf(pollInterval) / 5) - 1);

                    Button ok = pollDialog.findViewById(R.id.setmailbutton1);
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Converts the index back to minutes, e.g. index 3 gives 20 minutes.
                            // The value is kept only in the field until the internet warning's OK
                            // saves it.
                            int interval = intervalPicker.getValue() * 5 + 5;
                            pollInterval = String.valueOf(interval);
                            ((TextView) pushDialog.findViewById(R.id.textView107)).setText(getString(R.string.every) + " " + interval + " min");
                            pollDialog.dismiss();
                        }
                    });
                    Button cancel = pollDialog.findViewById(R.id.setmailbutton2);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((TextView) pushDialog.findViewById(R.id.textView107)).setText("");
                            // Unticking here runs this listener again through its else branch,
                            // which clears the label once more. pollInterval is then recorded as
                            // "off".
                            pollUse.setChecked(false);
                            pollInterval = "off";
                            pollDialog.dismiss();
                        }
                    });

                    pollDialog.show();
                } else ((TextView) pushDialog.findViewById(R.id.textView107)).setText("");
            }
        });

        // In edit mode a stored always-on forces the timer and polling boxes off. Unticking
        // polling here already runs its listener, which clears the polling label.
        if (getActivity().getIntent().getStringExtra("action").equals("edit")) {
            if (alwaysOnState.equals("on")) {
                alwaysOn.setChecked(true);
                timerUse.setChecked(false);
                pollUse.setChecked(false);
            } else {
                alwaysOn.setChecked(false);
                ((TextView) pushDialog.findViewById(R.id.textView105)).setText("");
            }
        }
        // Always-on excludes the other two modes. Ticking it clears and disables the timer and
        // polling boxes and dims their labels to 20% opacity; unticking re-enables them at full
        // opacity.
        alwaysOn.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    alwaysOnState = "off";
                    timerUse.setEnabled(true);
                    pollUse.setEnabled(true);
                    ((TextView) pushDialog.findViewById(R.id.textView103)).setAlpha(1f);
                    ((TextView) pushDialog.findViewById(R.id.textView104)).setAlpha(1f);
                    ((TextView) pushDialog.findViewById(R.id.textView106)).setAlpha(1f);
                    ((TextView) pushDialog.findViewById(R.id.textView107)).setAlpha(1f);
                    ((TextView) pushDialog.findViewById(R.id.textView105)).setText("");
                } else {
                    alwaysOnState = "on";
                    // Unticking the timer here runs the timer listener's off branch, which
                    // re-enables alwaysOn and clears timerEnabled.
                    timerUse.setChecked(false);
                    timerUse.setEnabled(false);
                    pollUse.setChecked(false);
                    pollUse.setEnabled(false);
                    ((TextView) pushDialog.findViewById(R.id.textView103)).setAlpha(.2f);
                    ((TextView) pushDialog.findViewById(R.id.textView104)).setAlpha(.2f);
                    ((TextView) pushDialog.findViewById(R.id.textView106)).setAlpha(.2f);
                    ((TextView) pushDialog.findViewById(R.id.textView107)).setAlpha(.2f);
                    ((TextView) pushDialog.findViewById(R.id.textView105)).setText(getString(R.string.timersumm));
                }
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        timerDialog = new Dialog(getActivity(), R.style.DialogRoundedCornersWithTitle);
        timerDialog.setContentView(R.layout.autodowntimer);

        lp.copyFrom(timerDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        timerDialog.getWindow().setAttributes(lp);
        timerDialog.setTitle(R.string.autointtitle);

        // A stored window whose start equals its end is no window at all, so the timer box starts
        // unticked.
        if (timerOnHour != null && timerOffHour != null && timerOnMinute != null && timerOffMinute != null) {
            if (timerOnHour.equals(timerOffHour) && timerOnMinute.equals(timerOffMinute)) {
                ((TextView) pushDialog.findViewById(R.id.textView106)).setText("");
                timerUse.setChecked(false);
            }
        }
        // Backing out of the timer dialog writes "timer" false to "receivingEmail" at once. It
        // also resets the download summary before updateSummaries recomputes it.
        timerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).edit().putBoolean("timer", false).apply();
                ((TextView) pushDialog.findViewById(R.id.textView106)).setText("");
                timerUse.setChecked(false);
                timerEnabled = false;
                if (smtpRefreshEnabled) downloadPref.setSummary(R.string.downloadatopening);
                else downloadPref.setSummary(R.string.off);
                updateSummaries();
            }
        });
        // Hours range 0 to 23 and minutes 0 to 59, with no wrapping from the last value back to
        // the first.
        timerOnHourPicker = timerDialog.findViewById(R.id.numberPicker11);
        timerOnHourPicker.setMaxValue(23);
        timerOnHourPicker.setMinValue(0);
        timerOnHourPicker.setWrapSelectorWheel(false);
        timerOnMinutePicker = timerDialog.findViewById(R.id.numberPicker12);
        timerOnMinutePicker.setMaxValue(59);
        timerOnMinutePicker.setMinValue(0);
        timerOnMinutePicker.setWrapSelectorWheel(false);
        timerOffHourPicker = timerDialog.findViewById(R.id.numberPicker13);
        timerOffHourPicker.setMaxValue(23);
        timerOffHourPicker.setMinValue(0);
        timerOffHourPicker.setWrapSelectorWheel(false);
        timerOffMinutePicker = timerDialog.findViewById(R.id.numberPicker14);
        timerOffMinutePicker.setMaxValue(59);
        timerOffMinutePicker.setMinValue(0);
        timerOffMinutePicker.setWrapSelectorWheel(false);
        Button ok = timerDialog.findViewById(R.id.btn_OK);
        Button cancel = timerDialog.findViewById(R.id.btn_cancel);
        // In edit mode the pickers load the stored strings. Integer.valueOf throws on any stored
        // value that is not a number.
        if (getActivity().getIntent().getStringExtra("action").equals("edit")) {
            timerOnHourPicker.setValue(Integer.valueOf(timerOnHour));
            timerOnMinutePicker.setValue(Integer.valueOf(timerOnMinute));
            timerOffHourPicker.setValue(Integer.valueOf(timerOffHour));
            timerOffMinutePicker.setValue(Integer.valueOf(timerOffMinute));
        }

        // Reads the four pickers into the string fields. With the timer ticked and distinct times,
        // the label shows the window, e.g. from "22h:0m" to "6h:30m", and timerEnabled is set.
        // Equal start and end times are rejected with a toast, and the timer box is unticked.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timerOnHour = String.valueOf(timerOnHourPicker.getValue());
                timerOnMinute = String.valueOf(timerOnMinutePicker.getValue());
                timerOffHour = String.valueOf(timerOffHourPicker.getValue());
                timerOffMinute = String.valueOf(timerOffMinutePicker.getValue());
                // The condition is false only when the timer is ticked and the start time equals
                // the end time.
                if (!timerUse.isChecked() || !timerOnHour.equals(timerOffHour) || !timerOnMinute.equals(timerOffMinute)) {
                    if (timerUse.isChecked()) {
                        ((TextView) pushDialog.findViewById(R.id.textView106)).setText(getString(R.string.clockfrom) + " " + timerOnHour + "h:" + timerOnMinute + "m " + getString(R.string.clockTo) + " " + timerOffHour + "h:" + timerOffMinute + "m");
                        timerEnabled = true;
                    } else {
                        ((TextView) pushDialog.findViewById(R.id.textView106)).setText("");
                        timerEnabled = false;
                    }
                } else {
                    ((TextView) pushDialog.findViewById(R.id.textView106)).setText("");
                    timerUse.setChecked(false);
                    Toast.makeText(getActivity(), getString(R.string.same), Toast.LENGTH_LONG).show();
                    timerEnabled = false;
                }
                timerDialog.dismiss();
            }
        });

        // Cancel writes "timer" false to storage immediately. OK, by contrast, leaves persisting
        // to the push dialog's OK and the internet warning.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).edit().putBoolean("timer", false).apply();
                ((TextView) pushDialog.findViewById(R.id.textView106)).setText("");
                timerUse.setChecked(false);
                timerEnabled = false;
                timerDialog.dismiss();
            }
        });

        // Restores the label and box from the stored timer flag. The listener is attached only
        // afterwards, so ticking the box here does not open the timer dialog.
        if (!timerEnabled) {
            ((TextView) pushDialog.findViewById(R.id.textView106)).setText("");
            timerUse.setChecked(false);
        } else {
            ((TextView) pushDialog.findViewById(R.id.textView106)).setText(getString(R.string.clockfrom) + " " + timerOnHour + "h:" + timerOnMinute + "m " + getString(R.string.clockTo) + " " + timerOffHour + "h:" + timerOffMinute + "m");
            timerUse.setChecked(true);
        }

        // Ticking the timer disables always-on, dims its texts and opens the timer dialog.
        // Unticking restores always-on, clears the window label and turns timerEnabled off.
        timerUse.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    alwaysOn.setChecked(false);
                    alwaysOn.setEnabled(false);
                    ((TextView) pushDialog.findViewById(R.id.textView3)).setAlpha(.2f);
                    ((TextView) pushDialog.findViewById(R.id.textView105)).setAlpha(.2f);
                    timerDialog.show();
                } else {
                    alwaysOn.setEnabled(true);
                    ((TextView) pushDialog.findViewById(R.id.textView3)).setAlpha(1f);
                    ((TextView) pushDialog.findViewById(R.id.textView105)).setAlpha(1f);
                    ((TextView) pushDialog.findViewById(R.id.textView106)).setText("");
                    timerEnabled = false;
                }
            }
        });

        Button dpushok = pushDialog.findViewById(R.id.setmailbutton1);
        Button dpushcancel = pushDialog.findViewById(R.id.setmailbutton2);
        // Confirms the push dialog. An unticked polling box becomes "off", and the timer flag is
        // written to "receivingEmail". The internet warning then decides whether the remaining
        // choices are committed.
        dpushok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!pollUse.isChecked()) pollInterval = "off";
                if (!timerUse.isChecked()) {
                    getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).edit().putBoolean("timer", false).apply();
                } else {
                    getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).edit().putBoolean("timer", true).apply();
                }
                showInternetWarning();
                pushDialog.dismiss();
            }
        });
        // Cancelling writes "timer" false and "push" as "enabled" to the camera file. It then
        // unticks the option that opened the dialog, as the back path at 241 does, and refreshes
        // the summaries.
        dpushcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).edit().putBoolean("timer", false).apply();
                getActivity().getSharedPreferences(camName, MODE_PRIVATE).edit().putString("push", "enabled").apply();
                if (notifEnabled) {
                    emailNotifPref.setChecked(false);
                } else {
                    downloadPref.setValues(new HashSet<>(Arrays.asList("", smtpRefreshEnabled ? "smtprefresh" : "")));
                }

                pushDialog.dismiss();
                updateSummaries();
            }
        });
        // From here on, the "download", "email_notif", "downloadarchive" and "foreground" handlers
        // act on changes, and saveAndFinish treats the next call as leaving the email screen.
        prefsReady = true;
    }

    /**
     * Binds the main camera screen's preferences and sets their state and summaries. It reads
     * fields prepared by onCreate and working copies in defaultPrefs, so keepFilesCount, camName
     * and camPrefs must already be set. saveAndFinish also calls it when returning from the email
     * screen.
     */
    private void loadCameraSettings() {
        mainScreen = (PreferenceScreen) findPreference("mainScreen");

        camNamePref = (EditTextPreference) findPreference("camname");
        usbCamPref = (CheckBoxPreference) findPreference("usbcam");
        cloudConsolePref = (CheckBoxPreference) findPreference("cloudConsole");
        smtpPref = (CheckBoxPreference) findPreference("smtp");
        phonePref = (EditTextPreference) findPreference("phone");
        mmsPref = (CheckBoxPreference) findPreference("getmms");
        memoryPref = (CheckBoxPreference) findPreference("memoryControl");
        memoryPref = (CheckBoxPreference) findPreference("memoryControl");

        // A count of "0" means no limit on kept files. Free space is shown in whole megabytes by
        // integer division, e.g. 3,221,225,472 bytes / 1024 / 1024 = 3072 Mb.
        if (keepFilesCount.equals("0")) {
            memoryPref.setSummary(getString(R.string.memorycleaning) + '\n' + getString(R.string.freespace) + " " + getFreeSpaceBytes()/1024/1024 + " Mb");
            memoryPref.setChecked(false);
        }
        else {
            memoryPref.setSummary(getString(R.string.maximum) + " " + keepFilesCount + " " + getString(R.string.images) + '\n'+ getString(R.string.freespace) + " "+ getFreeSpaceBytes()/1024/1024 + " Mb");
            memoryPref.setChecked(true);
        }


        // Captures the name at load time; saveAndFinish compares the edited name with it to detect
        // a rename.
        oldCamName = camName;
        // Names are stored with underscores and shown with spaces, so "Back_yard" displays as
        // "Back yard". The "camname" handler does the reverse conversion.
        if (camName.equals("")) camNamePref.setSummary(R.string.notset);
        else {
            camNamePref.setSummary(camName.replace("_", " "));
            camNamePref.setText(camName.replace("_", " "));
        }
        usbCamPref.setChecked(getActivity().getSharedPreferences(camName, MODE_PRIVATE).getBoolean("usbcam", false));
        // The cloud console values come from defaultPrefs, which onCreate seeded from the camera
        // file or reset for a new camera.
        cloudConsoleEnabled = defaultPrefs.getBoolean("cloudConsole", false);
        cloudLogin = defaultPrefs.getString("cloudConsolelogin", "");
        cloudPassword = defaultPrefs.getString("cloudConsolepwd", "");
        autoAuthConsole = defaultPrefs.getString("autoauthConsole", "on");
        cloudConsolePref.setChecked(cloudConsoleEnabled);
        if (defaultPrefs.getBoolean("cloudConsole", false))
            cloudConsolePref.setSummary(cloudLogin);

        smtpState = camPrefs.getString("smtp", "disabled");
        smtpPref.setChecked(smtpState.equals("enabled"));

        // An empty phone number disables the MMS box; the "phone" handler re-enables it once a
        // number is entered.
        phone = defaultPrefs.getString("phone", "");
        phonePref.setText(phone);
        if (phone.equals("")) {
            phonePref.setSummary(R.string.notset);
            mmsPref.setEnabled(false);
        } else phonePref.setSummary(phone);

        // MMS is offered only in a package whose name contains "phototrapsms"; everywhere else it
        // is forced off.
        if (getActivity().getPackageName().contains("phototrapsms")) {
            mmsEnabled = camPrefs.getBoolean("mms", false);
            mmsLoaded = mmsEnabled;
        } else mmsEnabled = false;
        mmsPref.setChecked(mmsEnabled);

        smsEnabled = defaultPrefs.getBoolean("sms", false);


        // Smtp is switched off when it is enabled but no receiving address is stored, or when
        // neither a password nor a Gmail token is stored. The off state is written to the camera
        // file. The toast appears only when coming back from the email screen, while prefsReady is
        // still true.
        if (camName != null & smtpState.equals("enabled") & (getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).getString("smtpToMail", "").equals("") ||
                (getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).getString("smtpToPassword", "").equals("") &
                        getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).getString("gmailtoken", "").equals("")))) {
            smtpPref.setChecked(false);
            getActivity().getSharedPreferences(camName, MODE_PRIVATE).edit().putString("smtp", "disabled").apply();
            if (prefsReady) Toast.makeText(getActivity(), R.string.recmailnotset, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the ";"-separated list under "camNames" into an insertion-ordered set, e.g.
     * "Cam1;Cam2;" gives {Cam1, Cam2} because split drops trailing empty strings. A missing key
     * makes split throw on null, and the method returns an empty set.
     */
    private Set<String> getCamNames() {
        Set<String> camNames = new LinkedHashSet<>();
        try {
            String names = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("camNames", null);
            String namesArray[] = names.split(";");

            for (String name : namesArray) {
                camNames.add(name);
            }
        } catch (Exception e) {
            // no camera names saved yet
        }
        return camNames;
    }

    /**
     * Inverse of getCamNames: each name is followed by ";", so {Cam1, Cam2} becomes "Cam1;Cam2;".
     * A null set stores null, which SharedPreferences treats as removing the key.
     */
    private void saveCamNames(Set<String> camNames) {
        if (camNames == null)
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("camNames", null).apply();
        else {
            String namesString = "";
            String namesArray[] = camNames.toArray(new String[0]);
            for (int a = 0; a < namesArray.length; a++)
                namesString = namesString + namesArray[a] + ";";
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("camNames", namesString).apply();
        }
    }

    /**
     * Works out the summaries of the download list and the notification box. It combines
     * pushEnabled and notifState with the battery-optimisation exemption on API 23+, or with the
     * always-on, timer and polling choices below that, then adds the refresh-at-opening line. It
     * also refreshes the address summaries and the notification-channel status. It reads fields
     * set by loadEmailSettings.
     */
    private void updateSummaries() {
        if (pushEnabled || notifState.equals("enabled")) {
            // On API 23+ only the exemption matters: a package not exempt from optimisation gets
            // the "awake listening" texts, and an exempt one gets the "always listening" texts.
            if (Build.VERSION.SDK_INT >= 23) {
                PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                if (!pm.isIgnoringBatteryOptimizations(getActivity().getPackageName())) { // not exempt from battery optimization

                    downloadPref.setSummary(R.string.awakelistening);
                    if (notifState.equals("enabled")) emailNotifPref.setSummary(R.string.awakelisteningnotif);
                    else emailNotifPref.setSummary(R.string.off);
                } else {
                    downloadPref.setSummary(R.string.alwayslistening);
                    if (notifState.equals("enabled")) emailNotifPref.setSummary(R.string.alwayslisteningnotif);
                    else emailNotifPref.setSummary(R.string.off);
                }
            } else {
                // Below API 23 the order is always-on first, then a valid timer window, then
                // polling, then plain awake listening.
                if (alwaysOnState.equals("on")) {
                    downloadPref.setSummary(R.string.alwayslistening);
                    if (notifState.equals("enabled")) emailNotifPref.setSummary(R.string.alwayslisteningnotif);
                    else emailNotifPref.setSummary(R.string.off);
                }
                else {
                    ((TextView) pushDialog.findViewById(R.id.textView105)).setText("");
                    if (timerEnabled) {
                        // A window is valid only when start and end differ. With polling as well,
                        // a second line is added, e.g. "every 15 min" during sleep.
                        if (!timerOnHour.equals(timerOffHour) || !timerOnMinute.equals(timerOffMinute)) {
                            if (pollInterval.equals("off") || pollInterval.equals("disabled")) {
                                downloadPref.setSummary(getString(R.string.clockfrom) + " " + timerOnHour + "h:" + timerOnMinute + "m " + getString(R.string.clockTo) + " " + timerOffHour + "h:" + timerOffMinute + "m");
                                if (notifState.equals("enabled"))
                                    emailNotifPref.setSummary(getString(R.string.fromnotif) + ": " + timerOnHour + "h:" + timerOnMinute + "m " + getString(R.string.clockTo) + " " + timerOffHour + "h:" + timerOffMinute + "m");
                                else emailNotifPref.setSummary(R.string.off);
                            } else {
                                downloadPref.setSummary(getString(R.string.clockfrom) + " " + timerOnHour + "h:" + timerOnMinute + "m " + getString(R.string.clockTo) + " " + timerOffHour + "h:" + timerOffMinute + "m\n" + getString(R.string.every) + " " + pollInterval + " min " + getString(R.string.insleep));
                                if (notifState.equals("enabled"))
                                    emailNotifPref.setSummary(getString(R.string.fromnotif) + ": " + timerOnHour + "h:" + timerOnMinute + "m " + getString(R.string.clockTo) + " " + timerOffHour + "h:" + timerOffMinute + "m\n" + getString(R.string.every) + " " + pollInterval + " min " + getString(R.string.insleep));
                                else
                                    emailNotifPref.setSummary(R.string.off);
                            }
                        } else if (pollInterval.equals("off") || pollInterval.equals("disabled")) {
                            downloadPref.setSummary(R.string.awakelistening);
                            if (notifState.equals("enabled")) emailNotifPref.setSummary(R.string.awakelisteningnotif);
                            else emailNotifPref.setSummary(R.string.off);
                        } else {
                            downloadPref.setSummary(getString(R.string.every) + " " + pollInterval + " min " + getString(R.string.insleep));
                            if (notifState.equals("enabled")) emailNotifPref.setSummary(getString(R.string.every) + " " + pollInterval + " min " + getString(R.string.insleep));
                            else emailNotifPref.setSummary(R.string.off);
                        }
                    } else if (pollInterval.equals("off") || pollInterval.equals("disabled")) {
                        downloadPref.setSummary(R.string.awakelistening);
                        if (notifState.equals("enabled")) emailNotifPref.setSummary(R.string.awakelisteningnotif);
                        else emailNotifPref.setSummary(R.string.off);
                    } else {
                        downloadPref.setSummary(getString(R.string.every) + " " + pollInterval + " min " + getString(R.string.insleep));
                        if (notifState.equals("enabled")) emailNotifPref.setSummary(getString(R.string.every) + " " + pollInterval + " min " + getString(R.string.insleep));
                        else emailNotifPref.setSummary(R.string.off);
                    }
                }
            }
            // With push on, the refresh line is appended to the summary chosen above, giving e.g.
            // "<mode>\n<download at opening> on". Without push, the summary chosen above is
            // replaced entirely.
            if (pushEnabled) {
                if (smtpRefreshEnabled) downloadPref.setSummary(downloadPref.getSummary() + "\n" + getString(R.string.downloadatopening) + " " + getString(R.string.on));
                else downloadPref.setSummary(downloadPref.getSummary() + "\n" + getString(R.string.downloadatopening) + " " + getString(R.string.off));
            } else {
                if (smtpRefreshEnabled) downloadPref.setSummary(getString(R.string.autodownloadoff) + '\n' + getString(R.string.downloadatopening) + " " + getString(R.string.on));
                else downloadPref.setSummary(R.string.off);
            }
        } else {
            if (smtpRefreshEnabled) {
                downloadPref.setSummary(getString(R.string.autodownloadoff) + '\n' + getString(R.string.downloadatopening) + " " + getString(R.string.on));
                emailNotifPref.setSummary(R.string.off);
            } else {
                downloadPref.setSummary(R.string.off);
                emailNotifPref.setSummary(R.string.off);
            }
        }



        // A non-empty receiving address replaces the summary; an empty one leaves the existing
        // text. An empty sending address shows "any mail" here, while loadEmailSettings shows "not
        // set".
        if (recEmail != null && !recEmail.equals(""))
            recEmailPref.setSummary(recEmail);
        if (sendingEmail.equals(""))
            sendingEmailPref.setSummary(getString(R.string.anymail));
        else
            sendingEmailPref.setSummary(sendingEmail);
        sendingEmailPref.setText(sendingEmail);

        // Reflects app and channel notification state. On API 26+ the "Messages" channel's
        // importance sets the summary, and NONE or MIN also disable the notification box. A
        // channel that does not exist yet leaves the summary as it was. Below 26, with
        // notifications allowed, the box is enabled again.
        if (notifSettingsPref != null) {
            if (NotificationManagerCompat.from(getActivity()).areNotificationsEnabled()) { //app's notifications enabled
                if (Build.VERSION.SDK_INT >= 26) {
                    notifSettingsPref.setTitle(R.string.notifsettings26);
                    NotificationManager mNotificationManager =
                            (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel mChannel =
                            mNotificationManager.getNotificationChannel("Messages");
                    if (mChannel != null) {
                        switch (mChannel.getImportance()) {
                            case NotificationManager.IMPORTANCE_NONE:
                                notifSettingsPref.setSummary(R.string.notificationsblocked);
                                emailNotifPref.setSummary(getString(R.string.off) + '\n' + getString(R.string.enablenotiffirst));
                                emailNotifPref.setEnabled(false);
                                break;
                            case NotificationManager.IMPORTANCE_MIN:
                                notifSettingsPref.setSummary(R.string.importance1);
                                emailNotifPref.setSummary(getString(R.string.off) + '\n' + getString(R.string.enablenotiffirst));
                                emailNotifPref.setEnabled(false);
                                break;
                            case NotificationManager.IMPORTANCE_LOW:
                                notifSettingsPref.setSummary(R.string.importance2);
                                break;
                            case NotificationManager.IMPORTANCE_DEFAULT:
                                notifSettingsPref.setSummary(R.string.importance3);
                                break;
                            case NotificationManager.IMPORTANCE_HIGH:
                                notifSettingsPref.setSummary(R.string.importance4);
                                break;
                        }
                    }
                } else {
                    notifSettingsPref.setSummary("");
                    emailNotifPref.setEnabled(true);
                }
            } else {
                notifSettingsPref.setSummary(R.string.notificationsblocked);
                emailNotifPref.setSummary(getString(R.string.off) + '\n' + getString(R.string.enablenotiffirst));
                emailNotifPref.setEnabled(false);
            }
        }
    }

    /**
     * Final confirmation of push or notification mode. The button labelled Ok commits notifState
     * and pushState from the flags and, below API 23, writes the timer, always-on and polling
     * choices to "receivingEmail". Cancel, or backing out, undoes the option that started the
     * flow. Every outcome clears internetDialogPending so onResume does not show the warning
     * again.
     */
    private void showInternetWarning() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.AlertDialogRoundedCornersWithTitle);
        b.setTitle(R.string.warningtitle);
        if (notifEnabled) b.setMessage(R.string.internetnotif);
        else b.setMessage(R.string.internet);
        // Backing out undoes the option like the Cancel button does, but without refreshing the
        // summaries.
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                internetDialogPending = false;
                if (notifEnabled) {
                    emailNotifPref.setChecked(false);
                    notifState = "disabled";
                } else {
                    pushState = "disabled";
                    pushEnabled = false;
                    downloadPref.setValues(new HashSet<>(Arrays.asList("", smtpRefreshEnabled ? "smtprefresh" : "")));
                }
            }
        });
        // The negative button carries the "Ok" label and confirms, while the positive button
        // carries the cancel label and undoes.
        b.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                internetDialogPending = false;
                notifState = notifEnabled ? "enabled" : "disabled";
                pushState = pushEnabled ? "enabled" : "disabled";
                // On API 23+ these flows use the battery dialog instead of the push dialog, so
                // only the older schedule choices are saved here.
                if (Build.VERSION.SDK_INT < 23) {
                    getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).edit().putString("timerOnHH", timerOnHour).apply();
                    getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).edit().putString("timerOnMM", timerOnMinute).apply();
                    getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).edit().putString("timerOffHH", timerOffHour).apply();
                    getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).edit().putString("timerOffMM", timerOffMinute).apply();
                    getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).edit().putString("alwaysOn", alwaysOnState).apply();
                    getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).edit().putString("poll", pollInterval).apply();
                    getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).edit().putBoolean("timer", timerEnabled).apply();
                }
                updateSummaries();
            }
        });
        b.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                internetDialogPending = false;
                if (notifEnabled) {
                    emailNotifPref.setChecked(false);
                    notifState = "disabled";
                } else {
                    pushState = "disabled";
                    pushEnabled = false;
                    downloadPref.setValues(new HashSet<>(Arrays.asList("", smtpRefreshEnabled ? "smtprefresh" : "")));
                }
                updateSummaries();
            }
        });
        b.show();
    }

    /**
     * On API 23+, asks whether to keep or remove battery optimisation before push or notification
     * mode is confirmed; the texts depend on notifEnabled. The radio matching the current state
     * starts checked and the other is relabelled. Picking the other radio opens system settings,
     * closes this dialog and sets internetDialogPending, so the warning appears in onResume. OK
     * goes straight to the warning.
     */
    private void showBatteryOptimizationDialog() {
        Dialog batteryDialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog);
        batteryDialog.setContentView(R.layout.d23);
        batteryDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        batteryDialog.setTitle(R.string.chooseopt);
        if (notifEnabled) {
            ((TextView) batteryDialog.findViewById(R.id.textView108)).setText(R.string.enbattextnotif);
            ((TextView) batteryDialog.findViewById(R.id.textView109)).setText(R.string.disbattextnotif);
        } else {
            ((TextView) batteryDialog.findViewById(R.id.textView108)).setText(R.string.enbattext);
            ((TextView) batteryDialog.findViewById(R.id.textView109)).setText(R.string.disbattext);
        }
        RadioButton rbEnable = batteryDialog.findViewById(R.id.rbEnableOpt);
        RadioButton rbDisable = batteryDialog.findViewById(R.id.rbDisableOpt);

        if (Build.VERSION.SDK_INT >= 23) {
            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            // Not exempt means rbDisable starts checked, and ticking rbEnable requests the
            // exemption. Exempt means rbEnable starts checked, and unticking it sends the user to
            // the optimisation settings.
            if (!pm.isIgnoringBatteryOptimizations(getActivity().getPackageName())) { // если не исхключено из оптимизации
                rbDisable.setChecked(true);
                rbEnable.setText(R.string.disablebatopt);
            } else {
                rbEnable.setChecked(true);
                rbDisable.setText(R.string.enablebatopt);
            }

            batteryDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    pushEnabled = false;
                    downloadPref.setValues(new HashSet<>(Arrays.asList("", smtpRefreshEnabled ? "smtprefresh" : "")));
                }
            });

        }
        // Only rbEnable has a listener; selecting rbDisable reaches it through the else branch,
        // because rbEnable becomes unchecked.
        rbEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    try {
                        // Only a package named with "phototrapsms" sends the direct exemption
                        // request for itself. Other packages show a warning whose Ok opens the
                        // general battery optimisation settings list.
                        if (getActivity().getPackageName().contains("phototrapsms")) {
                            Intent intent = new Intent();
                            String packageName = getActivity().getPackageName();
                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + packageName));
                            startActivity(intent);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogRoundedCornersWithTitle);
                            builder.setTitle(R.string.warning);
                            builder.setMessage(R.string.enbatteryoptimization);
                            builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    try {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                         startActivity(intent);
                                    } catch (Exception e) {e.printStackTrace();}
                                }
                            });
                            builder.show();
                        }
                    } catch (Exception e) {e.printStackTrace();}
                } else {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogRoundedCornersWithTitle);
                        builder.setTitle(R.string.warning);
                        builder.setMessage(R.string.enbatteryoptimization);
                        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                    startActivity(intent);
                                } catch (Exception e) {e.printStackTrace();}

                            }
                        });
                        builder.show();
                    } catch (Exception e) {e.printStackTrace();}
                }
                // Both branches close the dialog and set the flag, so returning from settings
                // makes onResume show the internet warning.
                batteryDialog.dismiss();
                internetDialogPending = true;
            }
        });

        // Backing out unticks the notification box, or, for the download flow, writes "push" as
        // "disabled" to the camera file and removes "push" from the download set.
        batteryDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                if (notifEnabled) emailNotifPref.setChecked(false);
                else {
                    getActivity().getSharedPreferences(camName, MODE_PRIVATE).edit().putString("push", "disabled").apply();
                    pushEnabled = false;
                    downloadPref.setValues(new HashSet<>(Arrays.asList("", smtpRefreshEnabled ? "smtprefresh" : "")));
                }
            }
        });

        batteryDialog.show();
        Button btnOK = batteryDialog.findViewById(R.id.btnOk);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInternetWarning();
                batteryDialog.dismiss();
            }
        });
    }

    /**
     * Trims the camera's photo folder to keepFilesNumber entries by repeatedly removing the oldest
     * by lastModified. It handles both a storage-access tree URI (prefix "content") and a plain
     * path. It runs on a background thread started by the memory dialog, so the result toast is
     * posted to the main looper.
     */
    void deleteOldFiles() {
        int filesCount;
        int filesCountDeleted = 0;
        Context context = getActivity();
        String photoDirConsole = defaultPrefs.getString("photoDirConsole", "");

        if (photoDirConsole.startsWith("content")) {
            // Looks for the subfolder named after the camera inside the chosen tree. If there is
            // none, nothing is removed and the toast reports 0.
            DocumentFile rootFolder = DocumentFile.fromTreeUri(context, Uri.parse(photoDirConsole)).findFile(camName);
            if (rootFolder != null) {
                DocumentFile files[] = DocumentFile.fromTreeUri(context, rootFolder.getUri()).listFiles();
                if (files != null) {
                    filesCount = files.length;

                    // With no stored limit, 100 files are kept.
                    int keepCount = camPrefs.getInt("keepFilesNumber", 100);
                    ArrayList<DocumentFile> filesAL = new ArrayList<>(Arrays.asList(files));

                    // Each pass scans the first filesCount entries for the smallest lastModified.
                    // For example, 103 files with a limit of 100 take three passes and remove the
                    // three oldest.
                    while (filesCount > keepCount) {
                        long date = filesAL.get(0).lastModified();
                        int index = 0;
                        for (int i = 0; i < filesCount; i++) {
                            if (filesAL.get(i).lastModified() < date) {
                                date = filesAL.get(i).lastModified();
                                index = i;
                            }
                        }
                        // Directories are never deleted; they are only taken off the list, while
                        // still counted in the pass.
                        if (DocumentFile.fromSingleUri(context, filesAL.get(index).getUri()).isDirectory() || DocumentFile.fromSingleUri(context, filesAL.get(index).getUri()).delete()) filesAL.remove(index);
                        filesAL.trimToSize();
                        filesCount--;
                        filesCountDeleted++;
                    }
                }
            }
            final int deleted = filesCountDeleted;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), getString(R.string.deleted, deleted), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // For a plain path the camera folder is created first, so listFiles returns an array
            // for an existing folder.
            File f = new File(photoDirConsole, camName);
            f.mkdirs();
            File files[] = f.listFiles();
            if (files != null) {
                filesCount = files.length;
                ArrayList<File> filesAL = new ArrayList<>(Arrays.asList(files));
                int keepCount = camPrefs.getInt("keepFilesNumber", 100);
                while (filesCount > keepCount) {
                    long date = filesAL.get(0).lastModified();
                    int index = 0;
                    for (int i = 0; i < filesCount; i++) {
                        if (filesAL.get(i).lastModified() < date) {
                            date = filesAL.get(i).lastModified();
                            index = i;
                        }
                    }
                    if (filesAL.get(index).isDirectory() || filesAL.get(index).delete()) filesAL.remove(index);
                    filesAL.trimToSize();
                    filesCount--;
                    filesCountDeleted++;
                }
            }
            final int deleted = filesCountDeleted;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), getString(R.string.deleted, deleted), Toast.LENGTH_SHORT).show();
                }
            });

        }
    }
        /**
         * Adds or removes the launcher shortcut whose ID is the camera name; it opens
         * PhotogalleryView for that camera. With a tree URI the intent carries only the name,
         * otherwise also the folder path. Callers check API 25 first. A failure to add is logged
         * and ignored.
         */
        @TargetApi(25)
        public void updateShortcut ( boolean add, String camName){
            Intent intent;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            ShortcutManager shortcutManager = getActivity().getSystemService(ShortcutManager.class);
            if (add) {
                intent = new Intent(getActivity(), PhotogalleryView.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (prefs.getString("photoDirConsole", "").startsWith("content")) {
                    intent.setAction("Photogallery")
                            .putExtra("camname", camName);
                } else {
                    intent.setAction("Photogallery")
                            .putExtra("path", prefs.getString("photoDirConsole", "") + "/" + camName)
                            .putExtra("camname", camName);
                }
                ShortcutInfo shortcut = new ShortcutInfo.Builder(getActivity(), camName)
                        .setShortLabel(camName)
                        .setLongLabel(camName)
                        .setIcon(Icon.createWithResource(getActivity(), R.drawable.appicon))
                        .setIntent(intent)
                        .build();
                try {
                    shortcutManager.addDynamicShortcuts(Arrays.asList(shortcut));
                } catch (Exception e) {e.printStackTrace();}

            } else {
                shortcutManager.removeDynamicShortcuts(Arrays.asList(camName));
            }
        }

        /**
         * Returns the path of a removable volume if one is found, otherwise the primary external
         * storage, and sets removableStorage to match. On API 21+ it takes the first removable
         * entry of getExternalMediaDirs; below that it probes fixed directory names under /mnt/
         * for one that is writable.
         */
        public String getExternalStoragePath (Context context){
            String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            removableStorage = false;

            if (Build.VERSION.SDK_INT >= 21) {
                File[] paths = context.getExternalMediaDirs();
                for (File path : paths) {
                    // An entry is null when its volume is unavailable. The loop goes on to the
                    // remaining entries, with the primary path kept as the result.
                    if (path == null) {
                        storagePath = Environment.getExternalStorageDirectory().getAbsolutePath(); // media dir unavailable, fall back to primary storage
                    } else {
                        if (Environment.isExternalStorageRemovable(path)) {
                            storagePath = path.getPath();
                            removableStorage = true;
                            break;
                        }
                    }
                }
            } else {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    try {
                        File f = null;

                        String[] externalLocations = {"ext_card", "external_sd", "ext_sd", "external", "extSdCard", "externalSdCard"};

                        for (String location : externalLocations) {
                            f = new File("/mnt/", location);
                            if (f.isDirectory() && f.canWrite()) {
                                storagePath = f.getAbsolutePath();
                                removableStorage = true;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
            return storagePath;
        }

    /**
     * Builds the camera screen and reads the "consoleDir", "camname" and "action" extras. For
     * "edit" it copies the camera's stored values into defaultPrefs so the widgets show them;
     * otherwise it resets those keys for a new camera. It then builds the memory dialog and calls
     * loadCameraSettings, which needs the fields set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //////////INITIALISATION/////////////////////////////////////
        addPreferencesFromResource(R.xml.pref_camera);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        internetDialogPending = false;
        consoleDir = getActivity().getIntent().getStringExtra("consoleDir");
        camName = getActivity().getIntent().getStringExtra("camname");


        // The "action" extra must be present; this and later equals calls throw on null.
        if (getActivity().getIntent().getStringExtra("action").equals("edit")) {
            camPrefs = getActivity().getSharedPreferences(camName, MODE_PRIVATE);

            // The default-preference copies are what the widgets edit; saveAndFinish writes them
            // back into the camera file.
            defaultPrefs.edit().putString("camname", camName).apply();

            cloudConsoleEnabled = camPrefs.getBoolean("cloudConsole", false);
            defaultPrefs.edit().putBoolean("cloudConsole", cloudConsoleEnabled).apply();
            cloudLogin = camPrefs.getString("cloudConsolelogin", "");
            defaultPrefs.edit().putString("cloudConsolelogin", cloudLogin).apply();
            cloudPassword = camPrefs.getString("cloudConsolepwd", "");
            defaultPrefs.edit().putString("cloudConsolepwd", cloudPassword).apply();
            autoAuthConsole = camPrefs.getString("autoauthConsole", "on");
            defaultPrefs.edit().putString("autoauthConsole", autoAuthConsole).apply();

            smtpState = camPrefs.getString("smtp", "disabled");
            defaultPrefs.edit().putBoolean("smtp", smtpState.equals("enabled")).apply();
            smtpStateLoaded = smtpState;

            phone = camPrefs.getString("phone", "");
            defaultPrefs.edit().putString("phone", phone).apply();

            mmsEnabled = false;

            smsEnabled = camPrefs.getBoolean("sms", false);
            defaultPrefs.edit().putBoolean("sms", smsEnabled).apply();

            camPrefs.getString("phone", "");


            // 0 here means no limit, and loadCameraSettings shows the memory box unticked.
            keepFilesCount = String.valueOf(camPrefs.getInt("keepFilesNumber", 0));

            imapRestartNeeded = false;

        } else {

            // A new camera starts with an empty name. saveAndFinish refuses to save while the name
            // field is still empty.
            camName = "";
            phone = "";
            smtpState = "disabled";
            autoAuthConsole = "on";

            defaultPrefs.edit().putString("camname", camName).apply();
            defaultPrefs.edit().putBoolean("cloudConsole", false).apply();
            defaultPrefs.edit().putString("cloudConsolelogin", "").apply();
            defaultPrefs.edit().putString("cloudConsolepwd","").apply();
            defaultPrefs.edit().putString("autoauthConsole","on").apply();
            defaultPrefs.edit().putBoolean("smtp",false).apply();
            defaultPrefs.edit().putString("phone", "").apply();

            mmsEnabled = false;
            smsEnabled = false;
            defaultPrefs.edit().putBoolean("sms",false).apply();
            defaultPrefs.edit().putBoolean("mms",false).apply();
            // Opened under the empty name for now; saveAndFinish reopens it under the entered
            // name.
            camPrefs = getActivity().getSharedPreferences(camName, MODE_PRIVATE);
            keepFilesCount = "0";
        }

        memoryDialog = new Dialog(getActivity(), R.style.DialogRoundedCornersWithTitle);
        memoryDialog.setContentView(R.layout.memorycontrol);
        memoryDialog.setTitle(R.string.memorycontrol);
        final NumberPicker np = memoryDialog.findViewById(R.id.npMemory);
        // Picker index 0 to 5 maps to these six counts. A stored count that matches one selects
        // that index; any other count leaves the picker where it is.
        final String memoryValues[] = {"12", "24", "48", "100", "200", "500"};
        np.setDisplayedValues(memoryValues);
        np.setMaxValue(5);
        np.setMinValue(0);
        String fileCount = keepFilesCount;
        for (int i = 0; i < 6; i++) if (memoryValues[i].equals(fileCount)) {
            np.setValue(i);
            break;
        }
        Button ok = memoryDialog.findViewById(R.id.btn_OK);
        Button cancel = memoryDialog.findViewById(R.id.btn_cancel);
        // Stores the new limit in camPrefs before the thread starts, because deleteOldFiles reads
        // keepFilesNumber from there. The summary uses the cached freeSpaceBytes, so it shows
        // space from before the deletion.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keepFilesCount = memoryValues[np.getValue()];
                memoryPref.setSummary(getString(R.string.maximum) + " " + keepFilesCount + " " + getString(R.string.images) + '\n' + getString(R.string.freespace) + " "+ freeSpaceBytes/1024/1024 + " Mb");
                camPrefs.edit().putInt("keepFilesNumber", Integer.parseInt(keepFilesCount)).commit();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        deleteOldFiles();
                    }
                }).start();
                memoryDialog.dismiss();
            }
        });

        // Unticking the box also fires the "memoryControl" handler while the listener is
        // registered, which stores 0 as the limit.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                memoryDialog.dismiss();
                memoryPref.setChecked(false);
                memoryPref.setSummary(getString(R.string.memorycleaning) + '\n' + getString(R.string.freespace) + " " + freeSpaceBytes/1024/1024 + " Mb");
            }
        });
        // Backing out of the memory dialog unticks the box in the same way as Cancel.
        memoryDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                memoryPref.setChecked(false);
                memoryPref.setSummary(getString(R.string.memorycleaning) + '\n' + getString(R.string.freespace) + " " + freeSpaceBytes/1024/1024 + " Mb");
            }
        });
        loadCameraSettings();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * The change listener is registered only while the fragment is resumed, so changes made
     * elsewhere in the meantime are not handled.
     */
    @Override
    public void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        // Shows the warning that the battery dialog deferred while the user was in system
        // settings.
        if (internetDialogPending) showInternetWarning();
    }

    /**
     * Request 100 is the Google sign-in result. On success a new thread fetches a Gmail read-only
     * OAuth token, because getToken blocks. It stores the address and token in "receivingEmail",
     * refreshes the summaries on the UI thread and restarts IMAPListener. When consent is still
     * needed, the recovery intent runs under 101, which retries with the last signed-in account.
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                GoogleSignIn.getSignedInAccountFromIntent(data).addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                    @Override
                    public void onSuccess(final GoogleSignInAccount acct) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String token = GoogleAuthUtil.getToken(getActivity(), acct.getAccount(), "oauth2:https://www.googleapis.com/auth/gmail.readonly");
                                    recEmail = acct.getEmail();
                                    getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).edit().putString("smtpToMail", recEmail).apply();
                                    getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).edit().putString("gmailtoken", token).apply();
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateSummaries();
                                        }
                                    });
                                    getActivity().startService(new Intent(getActivity(), IMAPListener.class).putExtra("action", "restart"));
                                } catch (UserRecoverableAuthException userAuthEx) {
                                    startActivityForResult(
                                            userAuthEx.getIntent(),
                                            101);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                    }
                });
            }
        } else if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                final GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
                if (lastAccount != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String token = GoogleAuthUtil.getToken(getActivity(), lastAccount.getAccount(), "oauth2:https://www.googleapis.com/auth/gmail.readonly");
                                recEmail = lastAccount.getEmail();
                                getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).edit().putString("smtpToMail", recEmail).apply();
                                getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).edit().putString("gmailtoken", token).apply();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateSummaries();
                                    }
                                });
                                getActivity().startService(new Intent(getActivity(), IMAPListener.class).putExtra("action", "restart"));
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            } catch (GoogleAuthException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Handles each key the widgets write to the default preferences. Most branches mirror the
     * value into a field or straight into the camera file, and some open a dialog that finishes
     * the choice.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        if (s.equals("camname")) {
            camName = camName = sharedPreferences.getString("camname", "");
            // Names are trimmed, and spaces become underscores, e.g. " Back yard " becomes
            // "Back_yard". The result names the camera's preferences file and photo folder; the
            // summary shows spaces again.
            camName = camName.trim().replace(" ", "_");
            if (camName.equals("")) {
                camNamePref.setSummary(getString(R.string.notset));
            } else {
                camNamePref.setSummary(camName.replace("_", " "));
            }
        } else if (s.equals("usbcam")) {
            // Written straight into the current camera file rather than waiting for saveAndFinish.
            getActivity().getSharedPreferences(camName, MODE_PRIVATE).edit().putBoolean("usbcam", sharedPreferences.getBoolean("usbcam", false)).apply();
        } else if (s.equals("cloudConsole")) {
            // Ticking opens a sign-in dialog prefilled with the current values; unticking needs no
            // action here, since saveAndFinish copies the flag.
            if (sharedPreferences.getBoolean("cloudConsole", false)) {
                final Dialog cloudDialog = new Dialog(getActivity(), R.style.DialogRoundedCornersWithTitle);
                cloudDialog.setTitle(R.string.cloudtitle);
                final View signInView = getActivity().getLayoutInflater().inflate(R.layout.signin, null);
                cloudDialog.setContentView(signInView);
                ((EditText) signInView.findViewById(R.id.editText)).setHint(R.string.samehint);
                ((EditText) signInView.findViewById(R.id.editText)).setText(cloudLogin);
                ((TextInputLayout) signInView.findViewById(R.id.etPasswordLayout)).setHint(getString(R.string.samehint));
                ((EditText) signInView.findViewById(R.id.editText2)).setText(cloudPassword);
                ((CheckBox) signInView.findViewById(R.id.checkBox3)).setChecked(autoAuthConsole.equals("on"));
                signInView.findViewById(R.id.btnSendMode).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cloudLogin = ((EditText) signInView.findViewById(R.id.editText)).getText().toString();
                        cloudPassword = ((EditText) signInView.findViewById(R.id.editText2)).getText().toString();
                        autoAuthConsole = ((CheckBox) signInView.findViewById(R.id.checkBox3)).isChecked() ? "on" : "off";
                        // An empty login or password unticks the box, which re-enters this handler
                        // with false and does nothing more.
                        if (cloudLogin.equals("") || cloudPassword.equals("")) {
                            cloudConsolePref.setChecked(false);
                            cloudConsolePref.setSummary("");
                        } else {
                            // Gets the Firebase instance token, stores it as "token", and signs in
                            // through FirebaseManager with the activity as its
                            // PurchaseQueryListener, so the activity must implement that
                            // interface. The credentials are saved immediately, without waiting
                            // for the sign-in result.
                            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                                @Override
                                public void onSuccess(InstanceIdResult instanceIdResult) {
                                    String token = instanceIdResult.getToken();
                                    defaultPrefs.edit().putString("token", token).apply();
                                    cloudConsoleClient = new FirebaseManager(getActivity());
                                    cloudConsoleClient.setListener((PurchaseQueryListener) getActivity());
                                    cloudConsoleClient.signIn(cloudLogin, cloudPassword);
                                }
                            });

                            defaultPrefs.edit().putString("cloudConsolelogin", cloudLogin).apply();
                            defaultPrefs.edit().putString("cloudConsolepwd", cloudPassword).apply();
                            defaultPrefs.edit().putString("autoauthConsole", autoAuthConsole).apply();
                            cloudConsolePref.setSummary(cloudLogin);

                        }
                        cloudDialog.dismiss();
                    }
                });
                signInView.findViewById(R.id.btnModeCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cloudConsolePref.setChecked(false);
                        cloudDialog.dismiss();
                    }
                });
                cloudDialog.show();
            }
        } else if (s.equals("smtp")) {
            // Ticking switches the screen to the email preferences and loads them. Unticking
            // records "disabled" and removes "messagesSmtp" from the camera file. The camera file
            // is written only when a name exists.
            if (sharedPreferences.getBoolean("smtp", false)) {
                if (camName != null && !camName.equals("")) {
                    getActivity().getSharedPreferences(camName, MODE_PRIVATE).edit().putString("smtp", "enabled").apply();
                }
                smtpState = "enabled";
                mainScreen.removeAll();
                addPreferencesFromResource(R.xml.pref_email);
                loadEmailSettings();
                updateSummaries();
            } else {
                if (camName != null && !camName.equals("")) {
                        getActivity().getSharedPreferences(camName, MODE_PRIVATE).edit().putString("smtp", "disabled").apply();
                        getActivity().getSharedPreferences(camName, MODE_PRIVATE).edit().putStringSet("messagesSmtp", null).apply();
                }
                smtpState = "disabled";
            }
        } else if (s.equals("sendingemail")) {
            // Spaces are stripped as in loadEmailSettings; the value reaches the camera file in
            // saveAndFinish.
            sendingEmail = sharedPreferences.getString("sendingemail","").replace(" ", "");
            if (sendingEmail.equals("")) sendingEmailPref.setSummary(getString(R.string.notset));
            else  sendingEmailPref.setSummary(sendingEmail);
        } else if (s.equals("receivingEmail")) {
           // recEmail is null until loadEmailSettings has run. Otherwise the box works as a
           // button: any toggle opens the mailbox setup.
           if (recEmail == null) return;
            final Dialog providerDialog = new Dialog(getActivity(), R.style.DialogRoundedCornersWithTitle);
            final View providerView = LayoutInflater.from(getActivity()).inflate(R.layout.chooseprovider, null);
            providerDialog.setTitle(R.string.setrecemailtitle);
            providerDialog.setContentView(providerView);

            providerDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // With a known address, the address is shown, and the gear icon reveals the provider
            // choices. Without one, the choices are shown directly.
            if (recEmail != null && !recEmail.equals("")) {
                ((TextView)providerView.findViewById(R.id.textView58)).setText(recEmail);
                ((TextView)providerView.findViewById(R.id.textView58)).setTextSize(16);
                providerView.findViewById(R.id.imgmail).setVisibility(View.GONE);
                providerView.findViewById(R.id.imemail).setVisibility(View.GONE);
                providerView.findViewById(R.id.txtgmail).setVisibility(View.GONE);
                providerView.findViewById(R.id.txtemail).setVisibility(View.GONE);
                providerView.findViewById(R.id.btncreatebox).setVisibility(View.GONE);
            } else {
                providerView.findViewById(R.id.textView58).setVisibility(View.GONE);
                providerView.findViewById(R.id.imgear).setVisibility(View.GONE);
                providerView.findViewById(R.id.ll61).setVisibility(View.GONE);
            }
            providerView.findViewById(R.id.imgear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (providerView.findViewById(R.id.imgmail).getVisibility() == View.VISIBLE) {
                        providerView.findViewById(R.id.imgmail).setVisibility(View.GONE);
                        providerView.findViewById(R.id.imemail).setVisibility(View.GONE);
                        providerView.findViewById(R.id.txtgmail).setVisibility(View.GONE);
                        providerView.findViewById(R.id.txtemail).setVisibility(View.GONE);
                        providerView.findViewById(R.id.btncreatebox).setVisibility(View.GONE);
                    } else {
                        providerView.findViewById(R.id.imgmail).setVisibility(View.VISIBLE);
                        providerView.findViewById(R.id.imemail).setVisibility(View.VISIBLE);
                        providerView.findViewById(R.id.txtgmail).setVisibility(View.VISIBLE);
                        providerView.findViewById(R.id.txtemail).setVisibility(View.VISIBLE);
                        providerView.findViewById(R.id.btncreatebox).setVisibility(View.VISIBLE);
                    }
                }
            });
            ((Button)providerView.findViewById(R.id.btncreatebox)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog createMailDialog = new Dialog(getActivity(), R.style.DialogRoundedCornersWithTitle);
                    View createMailView = LayoutInflater.from(getActivity()).inflate(R.layout.createmail, null);
                    createMailDialog.setTitle(R.string.providerstitle);
                    createMailDialog.setContentView(createMailView);
                    // One extra provider option is shown only for the ru, be and uk device
                    // languages.
                    if (Locale.getDefault().getLanguage().equals("ru") || Locale.getDefault().getLanguage().equals("be") || Locale.getDefault().getLanguage().equals("uk")) createMailView.findViewById(R.id.rbyandex).setVisibility(View.VISIBLE);

                    ((RadioButton) createMailView.findViewById(R.id.rbgmail)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final CompoundButton compoundButton, boolean b) {
                            // Opens that provider's sign-up page in a browser 300 ms after the
                            // radio is selected, then closes the chooser.
                            if (b) {
                                Handler h = new Handler();
                                h.postDelayed(new Runnable() {
                                    public void run() {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.google.com/signup/v2/webcreateaccount?continue=https%3A%2F%2Fwww.google.com%2F&hl=en&gmb=exp&biz=false&flowName=GlifWebSignIn&flowEntry=SignUp")));
                                            createMailDialog.dismiss();

                                    }
                                }, 300);
                            }
                        }
                    });
                    ((RadioButton) createMailView.findViewById(R.id.rboutlook)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final CompoundButton compoundButton, boolean b) {
                            if (b) {
                                Handler h = new Handler();
                                h.postDelayed(new Runnable() {
                                    public void run() {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://signup.live.com/signup?lcid=1033&wa=wsignin1.0&rpsnv=13&ct=1596532707&rver=7.0.6737.0&wp=MBI_SSL&wreply=https%3a%2f%2foutlook.live.com%2fowa%2f%3fnlp%3d1%26signup%3d1%26RpsCsrfState%3dc305217d-1cfc-9201-f7fa-6a5d85b294ac&id=292841&CBCXT=out&lw=1&fl=dob%2cflname%2cwld&cobrandid=90015&lic=1&uaid=28fc7c4296a9446cb4c6d18610a26d35")));
                                        createMailDialog.dismiss();
                                    }
                                }, 300);
                            }
                        }
                    });
                    ((RadioButton) createMailView.findViewById(R.id.rbyandex)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final CompoundButton compoundButton, boolean b) {
                            if (b) {
                                Handler h = new Handler();
                                h.postDelayed(new Runnable() {
                                    public void run() {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://passport.yandex.ru/registration?origin=home_desktop_ru&retpath=https%3A%2F%2Fyandex.ru%2F%3Fncrnd%3D9131414471&process_uuid=da898b60-893c-41bc-a246-191a42390bdd")));
                                        createMailDialog.dismiss();
                                    }
                                }, 300);
                            }
                        }
                    });
                    createMailDialog.show();
                }
            });

            // The Gmail choice goes through Google sign-in; onActivityResult stores the address
            // and token.
            providerView.findViewById(R.id.imgmail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchGoogleSignIn();
                    providerDialog.dismiss();
                }
            });

            // Manual mailbox setup: address, password, IMAP server and port.
            providerView.findViewById(R.id.imemail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog mailboxDialog = new Dialog(getActivity(), R.style.DialogRoundedCornersNoTitle);
                    final View mailboxView = getActivity().getLayoutInflater().inflate(R.layout.smtptodialog, null);
                    mailboxDialog.setContentView(mailboxView);
                    mailboxView.findViewById(R.id.cbxpush).setVisibility(View.GONE);

                    EditText editTextmailTo = mailboxView.findViewById(R.id.etSmtpTo);
                    editTextmailTo.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            String servermail = editTextmailTo.getText().toString();
                            if (servermail.contains("gmail.com")) {
                                ((EditText) mailboxView.findViewById(R.id.etSmtpToPwd)).setHint(R.string.gmailpwdhint);
                                ((EditText) mailboxView.findViewById(R.id.edtxtimapServer)).setText("imap.gmail.com");
                                mailboxView.findViewById(R.id.gmailpwd16).setVisibility(View.VISIBLE);
                                mailboxView.findViewById(R.id.txtwarning).setVisibility(View.VISIBLE);
                            } else {
                                mailboxView.findViewById(R.id.gmailpwd16).setVisibility(View.GONE);
                                mailboxView.findViewById(R.id.txtwarning).setVisibility(View.GONE);
                                ((EditText) mailboxView.findViewById(R.id.etSmtpToPwd)).setHint(R.string.smtpToPwd);
                                if (servermail.contains("@yandex.ru"))
                                    ((EditText) mailboxView.findViewById(R.id.edtxtimapServer)).setText("imap.yandex.ru");
                                else if (servermail.contains("@outlook."))
                                    ((EditText) mailboxView.findViewById(R.id.edtxtimapServer)).setText("outlook.office365.com");
                                else
                                    ((EditText) mailboxView.findViewById(R.id.edtxtimapServer)).setText("imap." + servermail.substring(servermail.indexOf("@") + 1));
                            }
                        }
                    });
                    // Setting the text runs the watcher and fills in a guessed server. The saved
                    // imapServer written below then replaces that guess.
                    editTextmailTo.setText(recEmail);
                    EditText editTextmailPwd = mailboxView.findViewById(R.id.etSmtpToPwd);
                    editTextmailPwd.setText(smtpToPassword);
                    editTextmailPwd.setHint(R.string.smtpToPwd);
                    editTextmailPwd.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            String servermail = editTextmailTo.getText().toString();
                            String serverpwd = editTextmailPwd.getText().toString();
                            // For Gmail the warning stays visible until the password is exactly 16
                            // characters long.
                            if (servermail.contains("@gmail.com")) {
                                if (serverpwd.length() != 16) {
                                    mailboxView.findViewById(R.id.txtwarning).setVisibility(View.VISIBLE);
                                    mailboxView.findViewById(R.id.gmailpwd16).setVisibility(View.VISIBLE);
                                } else {
                                    mailboxView.findViewById(R.id.txtwarning).setVisibility(View.GONE);
                                    mailboxView.findViewById(R.id.gmailpwd16).setVisibility(View.GONE);
                                }
                            }
                        }
                    });

                    // Sets the initial warning state. For the two fixed-host domains, the server
                    // is forced and the server and port fields are disabled.
                    if (recEmail.contains("@gmail.com")) {
                        if (smtpToPassword.length() != 16) {
                            mailboxView.findViewById(R.id.txtwarning).setVisibility(View.VISIBLE);
                            mailboxView.findViewById(R.id.gmailpwd16).setVisibility(View.VISIBLE);
                        } else {
                            mailboxView.findViewById(R.id.txtwarning).setVisibility(View.GONE);
                            mailboxView.findViewById(R.id.gmailpwd16).setVisibility(View.GONE);
                        }
                    } else if (recEmail.contains("@outlook.com")) {
                        imapServer = "outlook.office365.com";
                        mailboxView.findViewById(R.id.edtxtimapServer).setEnabled(false);
                        mailboxView.findViewById(R.id.edtxtimapPort).setEnabled(false);
                    } else if (recEmail.contains("@yandex.ru")) {
                        imapServer = "imap.yandex.ru";
                        mailboxView.findViewById(R.id.edtxtimapServer).setEnabled(false);
                        mailboxView.findViewById(R.id.edtxtimapPort).setEnabled(false);
                    }
                    ((EditText) mailboxView.findViewById(R.id.edtxtimapServer)).setText(imapServer);
                    // Falls back to port 993 when nothing is stored.
                    if (imapPort == null || imapPort.isEmpty()) imapPort = "993";
                    ((EditText) mailboxView.findViewById(R.id.edtxtimapPort)).setText(imapPort);
                    ((CheckBox) mailboxView.findViewById(R.id.checkBox28)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            if (b) {
                                mailboxView.findViewById(R.id.edtxtimapServer).setVisibility(View.VISIBLE);
                                mailboxView.findViewById(R.id.edtxtimapPort).setVisibility(View.VISIBLE);
                            } else {
                                mailboxView.findViewById(R.id.edtxtimapServer).setVisibility(View.GONE);
                                mailboxView.findViewById(R.id.edtxtimapPort).setVisibility(View.GONE);
                            }
                        }
                    });
                    mailboxView.findViewById(R.id.gmailpwd16).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Dialog dgetotp = new Dialog(getActivity(), R.style.DialogRoundedCornersNoTitle);
                            View viewgetotp  = LayoutInflater.from(getActivity()).inflate(R.layout.getapppwd, null);
                            dgetotp.setContentView(viewgetotp);
                            viewgetotp.findViewById(R.id.btn2stepver).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.google.com/AccountChooser?service=lso&continue=https://myaccount.google.com/signinoptions/two-step-verification/enroll-welcome")));
                                }
                            });
                            viewgetotp.findViewById(R.id.btnapppwd).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.google.com/AccountChooser?service=lso&continue=https://security.google.com/settings/security/apppasswords")));
                                }
                            });

                            dgetotp.show();
                        }
                    });

                    // Saves address, password, server and port to "receivingEmail". Outside the
                    // "phototrapsms" package on API 26+, it also writes "foreground" as true
                    // there. recEmailLoaded is left unchanged, so saveAndFinish sees the address
                    // change.
                    mailboxDialog.findViewById(R.id.btnSendMode).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            recEmail = ((EditText) mailboxView.findViewById(R.id.etSmtpTo)).getText().toString();
                            smtpToPassword = ((EditText)mailboxView.findViewById(R.id.etSmtpToPwd)).getText().toString();
                            imapServer = ((EditText)mailboxView.findViewById(R.id.edtxtimapServer)).getText().toString();
                            imapPort = ((EditText)mailboxView.findViewById(R.id.edtxtimapPort)).getText().toString();
                            getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).edit().putString("smtpToMail", recEmail).apply();
                            getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).edit().putString("smtpToPassword", smtpToPassword).apply();
                            getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).edit().putString("imapServer", imapServer).apply();
                            getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).edit().putString("imapPort", imapPort).apply();
                            if (!getActivity().getPackageName().contains("phototrapsms") && Build.VERSION.SDK_INT >= 26)
                                getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).edit().putBoolean("foreground", true).apply();

                            if (recEmail.equals("")) recEmailPref.setSummary(getString(R.string.notset));
                            else recEmailPref.setSummary(recEmail);
                            mailboxDialog.dismiss();
                        }
                    });
                    mailboxDialog.findViewById(R.id.btnModeCancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mailboxDialog.dismiss();
                        }
                    });

                    mailboxDialog.show();
                }
            });

            providerView.findViewById(R.id.btnModeCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    providerDialog.dismiss();
                }
            });
            providerView.findViewById(R.id.btnSendMode).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    providerDialog.dismiss();
                }
            });
            // The provider chooser is shown only when "allowGoogleAccount" is set. Otherwise a
            // performClick opens the manual mailbox dialog directly.
            if (defaultPrefs.getBoolean("allowGoogleAccount", false)) {
                providerDialog.show();
            } else providerView.findViewById(R.id.imemail).performClick();

        } else if (s.equals("foreground")) {
            // Outside the "phototrapsms" package, on API 26+ and with the email screen loaded,
            // turning "foreground" off is refused: the box is ticked again and a warning explains
            // why. In the "phototrapsms" package the change only marks the listener for a restart
            // at save time.
            if (!getActivity().getPackageName().contains("phototrapsms")) {
                if (Build.VERSION.SDK_INT >= 26 && !sharedPreferences.getBoolean("foreground", true) && prefsReady) {
                    foregroundPref.setChecked(true);
                    new AlertDialog.Builder(getActivity(), R.style.AlertDialogRoundedCornersWithTitle)
                            .setTitle(R.string.warningtitle)
                            .setMessage(R.string.hidemessage)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    startActivity(new Intent(getActivity(), HelpDialog.class));
                                }
                            })
                            .show();
                }
            } else {
                imapRestartNeeded = true;
            }
        } else if (s.equals("download") & prefsReady) {
            String[] currentValues = sharedPreferences.getStringSet("download", new HashSet<String>()).toArray(new String[0]);
            boolean pushWasEnabled = pushEnabled;
            pushEnabled = false;
            smtpRefreshEnabled = false;

            for (String val : currentValues) {
                if (val.equals("push")) {
                    pushEnabled = true;
                }
                if (val.equals("smtprefresh")) smtpRefreshEnabled = true;
            }
            getActivity().getSharedPreferences(camName, MODE_PRIVATE).edit().putString("smtprefresh", smtpRefreshEnabled ? "enabled" : "disabled").apply();

            if (pushEnabled ^ pushWasEnabled) {
                if (pushEnabled) {
                    if (Build.VERSION.SDK_INT >= 23)
                        showBatteryOptimizationDialog();
                    else {
                        pushDialog.setTitle(R.string.autointtitle);
                        ((TextView) pushDialog.findViewById(R.id.textView110)).setText(R.string.pushmode);
                        pushDialog.show();
                    }
                } else {
                    // Turning push off is recorded in pushState right away; saveAndFinish writes
                    // it to the camera file.
                    pushState = "disabled";
                    updateSummaries();
                }
            } else updateSummaries();
        } else if (s.equals("email_notif") & prefsReady) {
            // Ticking sets notifEnabled, so the dialogs act on the notification box, then opens
            // the battery dialog or, below API 23, the retitled push dialog. Unticking turns
            // notifications off at once.
            if (sharedPreferences.getBoolean("email_notif", false)) {
                notifEnabled = true;
                if (Build.VERSION.SDK_INT >= 23)
                    showBatteryOptimizationDialog();
                else {
                    pushDialog.setTitle(R.string.autonotiftitle);
                    ((TextView) pushDialog.findViewById(R.id.textView110)).setText(R.string.pushmodenotif);
                    pushDialog.show();
                }
                updateSummaries();
            } else {
                notifEnabled = false;
                notifState = "disabled";
                emailNotifPref.setSummary(R.string.off);

            }
        } else if (s.equals("downloadarchive") & prefsReady) {
            getActivity().getSharedPreferences(camName, MODE_PRIVATE).edit().putBoolean("downloadarchive", sharedPreferences.getBoolean("downloadarchive", false)).apply();
        }
        else if (s.equals("phone")) {
            // Saved straight into the camera file. An empty number shows "not set" and disables
            // the MMS box.
            phone = sharedPreferences.getString("phone", "");
            getActivity().getSharedPreferences(camName, MODE_PRIVATE).edit().putString("phone", phone).apply();
            phonePref.setSummary(phone);
            if (phone.equals("")) {
                mmsPref.setEnabled(false);
                phonePref.setSummary(R.string.notset);
            }
            else mmsPref.setEnabled(true);
        } else if (s.equals("getmms")) {
            // MMS is allowed only in the "phototrapsms" package. Elsewhere the box is unticked,
            // which re-enters this handler with false, and a help dialog is shown.
            if (sharedPreferences.getBoolean("getmms", false)) {
                if (!getActivity().getPackageName().contains("phototrapsms")) {
                    mmsPref.setChecked(false);
                    AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.AlertDialogRoundedCornersWithTitle);

                    b.setTitle(R.string.warningtitle);
                    b.setMessage(R.string.setmmshelp3);

                    b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    b.setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startActivity(new Intent(getActivity(), HelpDialog.class));
                        }
                    });
                    b.show();
                } else
                    mmsEnabled = true;
            } else mmsEnabled = false;
        } else if (s.equals("memoryControl")) {
            // Ticking opens the memory dialog, which stores the chosen limit. Unticking stores 0
            // at once, meaning no limit.
            if (memoryPref.isChecked()) {
                memoryDialog.show();
            } else {
                camPrefs.edit().putInt("keepFilesNumber", 0).apply();
                memoryPref.setSummary(getString(R.string.memorycleaning) + '\n' + getString(R.string.freespace) + " " + freeSpaceBytes / 1024 / 1024 + " Mb");
            }
        }
    }

    /**
     * Does two jobs. On the email screen it rebuilds the camera screen and saves the sending
     * address, acting as a back step. On the camera screen it checks the name, writes the values
     * to the camera file, handles a rename or a new camera, shortcuts and folders, and then
     * decides whether the IMAP listener should run before finishing.
     */
    public void saveAndFinish() {
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefsReady) {
            // loadCameraSettings runs while prefsReady is still true, so its "receiving mail not
            // set" toast can appear. The flag is cleared afterwards.
            mainScreen.removeAll();
            addPreferencesFromResource(R.xml.pref_camera);

            loadCameraSettings();
            prefsReady = false;
            getActivity().getSharedPreferences(camName, MODE_PRIVATE).edit().putString("sendingemail", sendingEmail).apply();
        } else {
            // The raw name field must be non-empty. A name of only spaces passes this check even
            // though camName was trimmed to empty.
            if (!defaultPreferences.getString("camname", "").equals("")) {
                // A rename to another camera's name is refused before anything is written.
                if (getActivity().getIntent().getStringExtra("action").equals("edit") && !camName.equals(oldCamName) && getCamNames().contains(camName)) {
                    Toast.makeText(getActivity(), R.string.chooseanothername, Toast.LENGTH_LONG).show();
                    return;
                }
                // Reopened under the final name; for a new camera this replaces the file opened
                // under the empty name in onCreate.
                camPrefs = getActivity().getSharedPreferences(camName, MODE_PRIVATE);
                // A rename first takes every setting of the old camera file along; the fields below
                // then overwrite the ones this screen edits.
                if (getActivity().getIntent().getStringExtra("action").equals("edit") && !camName.equals(oldCamName)) {
                    SharedPreferences.Editor renamed = camPrefs.edit();
                    for (Map.Entry<String, ?> entry : getActivity().getSharedPreferences(oldCamName, MODE_PRIVATE).getAll().entrySet()) {
                        Object value = entry.getValue();
                        if (value instanceof Boolean) renamed.putBoolean(entry.getKey(), (Boolean) value);
                        else if (value instanceof Integer) renamed.putInt(entry.getKey(), (Integer) value);
                        else if (value instanceof Long) renamed.putLong(entry.getKey(), (Long) value);
                        else if (value instanceof Float) renamed.putFloat(entry.getKey(), (Float) value);
                        else if (value instanceof Set) renamed.putStringSet(entry.getKey(), (Set<String>) value);
                        else renamed.putString(entry.getKey(), (String) value);
                    }
                    renamed.commit();
                }
                // These writes overwrite the copied values with the ones this screen edits.
                camPrefs.edit().putBoolean("cloudConsole", defaultPreferences.getBoolean("cloudConsole", false)).apply();
                camPrefs.edit().putString("cloudConsolelogin", cloudLogin).apply();
                camPrefs.edit().putString("cloudConsolepwd", cloudPassword).apply();
                camPrefs.edit().putString("smtp", smtpState).apply();
                camPrefs.edit().putString("sendingemail", sendingEmail).apply();
                camPrefs.edit().putString("notif", notifState).apply();
                camPrefs.edit().putString("push", pushState).apply();
                camPrefs.edit().putString("smtprefresh", smtpRefreshEnabled? "enabled" : "disabled").apply();
                camPrefs.edit().putString("phone", phone).apply();
                camPrefs.edit().putBoolean("mms", mmsEnabled).apply();
                camPrefs.edit().putBoolean("sms", smsEnabled).apply();

                if (getActivity().getIntent().getStringExtra("action").equals("edit")) {
                    // After a rename, the old file is deleted: through deleteSharedPreferences on
                    // API 24+, or by clearing it and deleting its XML in shared_prefs on older
                    // versions. The list of names and the launcher shortcut are then moved to the
                    // new name.
                    if (!camName.equals(oldCamName)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            getActivity().deleteSharedPreferences(oldCamName);
                        } else {
                            getActivity().getSharedPreferences(oldCamName, MODE_PRIVATE).edit().clear().commit();
                            String sharedprefpath;
                            sharedprefpath = getActivity().getFilesDir().getParent() + "/shared_prefs/";
                            File f = new File(sharedprefpath + oldCamName + ".xml");
                            f.delete();
                        }
                        Set<String> camNames = getCamNames();
                        if (camNames.add(camName)) {
                            camNames.remove(oldCamName);
                            saveCamNames(camNames);
                        } else
                            Toast.makeText(getActivity(), R.string.chooseanothername, Toast.LENGTH_LONG).show();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                            updateShortcut(false, oldCamName);
                            updateShortcut(true, camName);
                        }
                    }
                    // The MMS setup starts only when MMS was switched on during this edit, not
                    // when it was already on.
                    if (mmsEnabled && mmsEnabled != mmsLoaded) {
                        startActivity(new Intent(getActivity(), MmsPhotoActivity.class)
                                .putExtra("camname", camName)
                                .putExtra("newcam", true));
                    }
                    // With smtp on and both addresses known, the listener restarts when
                    // "foreground" changed. If the smtp state or either address changed since
                    // load, the user is asked whether to re-download everything through
                    // updatedbWithSmtp; every answer finishes the activity.
                    if (smtpState != null && (smtpState.equals("enabled") & recEmail != null && sendingEmail != null)) {
                        if (imapRestartNeeded) {
                            getActivity().startService(new Intent(getActivity(), IMAPListener.class)
                                    .putExtra("action", "restart"));
                        }
                        if (!smtpState.equals(smtpStateLoaded) || !recEmail.equals(recEmailLoaded) || !sendingEmail.equals(sendingEmailLoaded)) {//re download all
                            new AlertDialog.Builder(getActivity(), R.style.AlertDialogRoundedCornersWithTitle)
                                    .setTitle(R.string.warningtitle)
                                    .setMessage(R.string.downloadall)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            startActivity(new Intent(getActivity(), updatedbWithSmtp.class)
                                                    .putExtra("camname", camName)
                                                    .putExtra("action", "addcam")
                                            );
                                            getActivity().finish();
                                        }
                                    })
                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            getActivity().finish();
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(final DialogInterface dialog) {
                                            getActivity().finish();
                                        }
                                    })
                                    .show();
                        }
                    }
                } else {
                    // Registers a new camera. A name that is empty after trimming becomes "Camera"
                    // plus the count plus one, e.g. with two cameras listed it becomes "Camera3".
                    Set<String> camNames = getCamNames();
                    if (camNames == null || camNames.size() == 0) {
                        camNames = new HashSet<>();
                    }
                    if (camName == null || camName.equals(""))
                        camName = "Camera" + String.valueOf(camNames.size() + 1);
                    if (camNames.add(camName)) {
                        saveCamNames(camNames);
                    } else {
                        Toast.makeText(getActivity(), R.string.chooseanothername, Toast.LENGTH_LONG).show();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) updateShortcut(true, camName);
                }


                // Creates the photo folder for the name. On a rename, a non-empty old folder
                // prompts whether to delete the files directly inside it and then the folder; an
                // empty old folder is simply removed.
                if (consoleDir != null) {
                    new File(consoleDir + "/", camName).mkdirs();
                    if (getActivity().getIntent().getStringExtra("action").equals("edit") && !camName.equals(oldCamName)) {
                        final File camDir = new File(consoleDir + "/", oldCamName);
                        camDir.mkdirs();
                        if (camDir.listFiles().length > 0) {
                            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                            b.setTitle(R.string.warning);
                            b.setMessage(R.string.deldir);
                            b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    File del[] = camDir.listFiles();
                                    for (File f : del) f.delete();
                                    camDir.delete();
                                }
                            });
                            b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            b.show();
                        } else {
                            camDir.delete();
                        }
                    }
                }
                // The listener keeps running if any listed camera has smtp enabled together with
                // push or notifications, which count as enabled when missing. The first match sets
                // "push" enabled in "receivingEmail" and sends "restart"; with no match the flag
                // is disabled and "stopidle" is sent.
                boolean smtpEnabled = false;
                ArrayList<String> camlist;
                camlist = new ArrayList<>(getCamNames());
                for (String s : camlist) {
                    if (getActivity().getSharedPreferences(s, MODE_PRIVATE).getString("smtp", "disabled").equals("enabled") & (
                            (getActivity().getSharedPreferences(s, MODE_PRIVATE).getString("push", "enabled").equals("enabled") ||
                            getActivity().getSharedPreferences(s, MODE_PRIVATE).getString("notif", "enabled").equals("enabled")))) {
                        smtpEnabled = true;
                        getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).edit().putString("push", "enabled").apply();
                        getActivity().startService(new Intent(getActivity(), IMAPListener.class).putExtra("action", "restart"));
                        break;
                    }
                }
                if (!smtpEnabled) {
                    getActivity().getSharedPreferences("receivingEmail", MODE_PRIVATE).edit().putString("push", "disabled").apply();
                    getActivity().startService(new Intent(getActivity(), IMAPListener.class).putExtra("action", "stopidle"));
                }
                getActivity().finish();
            } else {
                // No name was entered: the user can exit without saving or stay on the screen.
                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                b.setTitle(R.string.warningtitle);
                b.setMessage(R.string.wrongname);
                b.setPositiveButton(R.string.exit2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                });
                b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                b.show();
            }
        }
    }

    /**
     * On API 24+, reports whether the path contains the UUID of a removable volume, e.g.
     * "/storage/1A2B-3C4D/DCIM" with a volume UUID of "1A2B-3C4D". Volumes without a UUID are
     * skipped. Below API 24 it always returns false.
     */
    boolean isOnRemovableStorage(String path) {
        if (Build.VERSION.SDK_INT >= 24) {
            for (StorageVolume volume : ((StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE)).getStorageVolumes()) {
                if (volume.getUuid() != null && path.contains(volume.getUuid()) && volume.isRemovable()) {
                    return true;
                }
            }
        }
        return false;
    }

}
