/*
 * Shows and saves the STUN and TURN server settings behind the preference whose XML key is "turn",
 * using the app's default SharedPreferences. The constructor picks the dialog layout by API level.
 * onBindDialogView fills the views from the saved values and wires the two switches.
 * onDialogClosed writes the views back and rebuilds the "turn" preference summary when OK is
 * pressed. Switch state and field text live only in the views, while the "stun" and "turn"
 * booleans in prefs record whether a custom server is in effect.
 */
package com.dorroto.phototrap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

public class CustomDialogPreference extends DialogPreference {

    /**
     * Default shared preferences of the context, read when the dialog is bound and written when it
     * closes with OK.
     */
    SharedPreferences prefs;
    private Switch stunSwitch;
    private Switch turnSwitch;

    private EditText stunServerInput;
    private EditText turnServerInput;
    private EditText turnUsernameInput;
    private EditText turnPasswordInput;

    public CustomDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(R.string.cancel);
        setDialogIcon(null);

        //Determine the key of our preference
        int count = attrs.getAttributeCount();
        // Only an attribute named "key" with the value "turn" gets a layout here, and for any
        // other key no dialog layout is set. Below API 21 a not-available layout is shown and the
        // Cancel button is removed by clearing its text, which leaves just OK.
        for (int i = 0; i < count; i++) {
            String attrName = attrs.getAttributeName(i);
            String attrValue = attrs.getAttributeValue(i);
            if (attrName.equals("key") && attrValue.equals("turn")) {
                if (Build.VERSION.SDK_INT < 21) {
                    setDialogLayoutResource(R.layout.livenotavailable);
                    setNegativeButtonText(null);
                } else {
                    setDialogLayoutResource(R.layout.turnsettings);

                }
                break;
            }
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Runs only from API 21 up, which matches the constructor's choice of the turnsettings
        // layout that carries these ids.
        if (Build.VERSION.SDK_INT >= 21) {
            stunSwitch = view.findViewById(R.id.switch3);
            turnSwitch = view.findViewById(R.id.switch4);

            stunServerInput = view.findViewById(R.id.editText5);
            turnServerInput = view.findViewById(R.id.editText6);
            turnUsernameInput = view.findViewById(R.id.editText7);
            turnPasswordInput = view.findViewById(R.id.editText8);

            // When a custom STUN server is saved, the switch is on and the field shows it.
            // Otherwise the field is disabled and shows a notice text. That notice is never
            // stored, because onDialogClosed saves the field only while the switch is checked.
            if (prefs.getBoolean("stun", false)) {
                stunSwitch.setChecked(true);
                ((EditText) view.findViewById(R.id.editText5)).setText(prefs.getString("stunserver", ""));

            } else {
                stunSwitch.setChecked(false);
                ((EditText) view.findViewById(R.id.editText5)).setText("Default server is used");
                ((EditText) view.findViewById(R.id.editText5)).setEnabled(false);
            }

            // Toggling enables or disables the field and reloads the last saved server from prefs,
            // so text typed before switching off and on again is discarded.
            stunSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    ((EditText) view.findViewById(R.id.editText5)).setEnabled(b);
                    if (b) {
                        ((EditText) view.findViewById(R.id.editText5)).setText(prefs.getString("stunserver", ""));
                    } else {
                        ((EditText) view.findViewById(R.id.editText5)).setText("Default server is used");

                    }


                }
            });

            // Same pattern for TURN, except that when it is off the username and password fields
            // and the two text views are hidden, not just disabled.
            if (prefs.getBoolean("turn", false)) {
                turnSwitch.setChecked(true);
                ((EditText) view.findViewById(R.id.editText6)).setText(prefs.getString("turnserver", ""));
                ((EditText) view.findViewById(R.id.editText7)).setText(prefs.getString("turnusername", ""));
                ((EditText) view.findViewById(R.id.editText8)).setText(prefs.getString("turnuserpwd", ""));


            } else {
                turnSwitch.setChecked(false);
                ((EditText) view.findViewById(R.id.editText6)).setEnabled(false);
                ((EditText) view.findViewById(R.id.editText6)).setText("Default server is used");

                ((EditText) view.findViewById(R.id.editText7)).setVisibility(View.GONE);
                ((EditText) view.findViewById(R.id.editText8)).setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.textView33)).setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.textView39)).setVisibility(View.GONE);
            }

            // Turning the switch on refills all three fields from prefs. The strings are still
            // there after TURN was switched off, because onDialogClosed leaves them untouched in
            // that case.
            turnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    ((EditText) view.findViewById(R.id.editText6)).setEnabled(b);
                    if (b) {
                        ((EditText) view.findViewById(R.id.editText6)).setText(prefs.getString("turnserver", ""));
                        ((EditText) view.findViewById(R.id.editText7)).setText(prefs.getString("turnusername", ""));
                        ((EditText) view.findViewById(R.id.editText8)).setText(prefs.getString("turnuserpwd", ""));

                        ((EditText) view.findViewById(R.id.editText7)).setVisibility(View.VISIBLE);
                        ((EditText) view.findViewById(R.id.editText8)).setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.textView33)).setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.textView39)).setVisibility(View.VISIBLE);

                    } else {
                        ((EditText) view.findViewById(R.id.editText6)).setText("Default server is used");
                        ((EditText) view.findViewById(R.id.editText7)).setVisibility(View.GONE);
                        ((EditText) view.findViewById(R.id.editText8)).setVisibility(View.GONE);
                        ((TextView) view.findViewById(R.id.textView33)).setVisibility(View.GONE);
                        ((TextView) view.findViewById(R.id.textView39)).setVisibility(View.GONE);

                    }

                }
            });
        }
    }

    @Override
    protected void onClick() {
        super.onClick();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Nothing is written on Cancel, or below API 21, where the switch and field references are
        // never assigned.
        if (Build.VERSION.SDK_INT >= 21) {
            if (positiveResult) {
                // A custom STUN server needs the switch on and a non-empty field. Otherwise only
                // the flag is cleared and the old server string stays stored.
                if (stunSwitch.isChecked() & stunServerInput.getText().toString().length() > 0) {
                    prefs.edit().putBoolean("stun", true).apply();
                    prefs.edit().putString("stunserver", stunServerInput.getText().toString()).apply();

                    // The STUN line is set first and the TURN line is then appended to the current
                    // summary, so the summary reads, for example, "STUN: default" followed by a
                    // "TURN: " line.
                    findPreferenceInHierarchy("turn").setSummary("STUN: " + stunServerInput.getText().toString());
                } else {
                    prefs.edit().putBoolean("stun", false).apply();

                    findPreferenceInHierarchy("turn").setSummary("STUN: default");
                }

                if (turnSwitch.isChecked()) {
                    // All three TURN strings are saved whenever the switch is on, even empty ones,
                    // so they reappear next time. The flag below is true only if all three are
                    // non-empty. Example: server filled, username empty and password filled saves
                    // all three, sets "turn" false and appends "TURN: default".
                    prefs.edit().putString("turnserver", turnServerInput.getText().toString()).apply();
                    prefs.edit().putString("turnusername", turnUsernameInput.getText().toString()).apply();
                    prefs.edit().putString("turnuserpwd", turnPasswordInput.getText().toString()).apply();
                    if ((turnServerInput.getText().toString().length() > 0 & turnUsernameInput.getText().toString().length() > 0 & turnPasswordInput.getText().toString().length() > 0)) {
                        prefs.edit().putBoolean("turn", true).apply();
                        findPreferenceInHierarchy("turn").setSummary(findPreferenceInHierarchy("turn").getSummary() + "\nTURN: " + turnServerInput.getText().toString());
                    } else {
                        prefs.edit().putBoolean("turn", false).apply();
                        findPreferenceInHierarchy("turn").setSummary(findPreferenceInHierarchy("turn").getSummary() + "\nTURN: default");
                    }
                } else {
                    // With TURN switched off the flag is cleared, but the stored strings are kept.
                    prefs.edit().putBoolean("turn", false).apply();
                    findPreferenceInHierarchy("turn").setSummary(findPreferenceInHierarchy("turn").getSummary() + "\nTURN: default");
                }
            }
        }
    }
}
