/*
 * Reacts to the memory-control checkbox. Ticking it opens a dialog with a picker of four file
 * limits, preselected from the stored "keepfiles" value, and attaches the OK, cancel and
 * dialog-cancel listeners, which either go on to confirmation or untick the box. Unticking it
 * turns the preference off and hides the limit text.
 */
package com.dorroto.phototrap;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.NumberPicker;

class MemoryControlCheckListener implements CompoundButton.OnCheckedChangeListener {
    final MainActivity activity;

    MemoryControlCheckListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            activity.warningDialog = new Dialog(activity, R.style.DialogWithTitle);
            activity.warningDialog.setContentView(R.layout.memorycontrol);
            activity.warningDialog.setTitle(R.string.memorycontrol);
            NumberPicker picker = activity.warningDialog.findViewById(R.id.npMemory);
            // Picker positions 0 to 3 map to these strings; the picker holds the index, not the
            // number.
            String[] options = {"12", "24", "48", "100"};
            picker.setDisplayedValues(options);
            picker.setMaxValue(3);
            picker.setMinValue(0);
            // The default of 100 preselects the last option; a stored value that is not in the
            // list leaves the picker where it was.
            String value = String.valueOf(activity.prefs.getInt("keepfiles", 100));
            for (int i = 0; i < 4; i++) {
                if (options[i].equals(value)) {
                    picker.setValue(i);
                    break;
                }
            }
            Button okButton = activity.warningDialog.findViewById(R.id.btn_OK);
            Button cancelButton = activity.warningDialog.findViewById(R.id.btn_cancel);
            okButton.setOnClickListener(new MemoryOkClickListener(this, options, picker));
            cancelButton.setOnClickListener(new MemoryCancelClickListener(this));
            activity.warningDialog.setOnCancelListener(new MemoryDialogCancelListener(this));
            activity.warningDialog.show();
        } else {
            activity.prefs.edit().putBoolean("memoryControl", false).apply();
            activity.storageDialog.findViewById(R.id.txtmemcontrol).setVisibility(View.GONE);
        }
    }
}
