/*
 * Handles OK in the memory-control dialog by asking for a second confirmation with a deletion
 * warning. It keeps the option strings and picker so the warning's listeners can read the chosen
 * limit.
 */
package com.dorroto.phototrap;

import android.app.AlertDialog;
import android.view.View;
import android.widget.NumberPicker;

class MemoryOkClickListener implements View.OnClickListener {
    final MemoryControlCheckListener checkListener;
    final String[] options;
    final NumberPicker picker;

    MemoryOkClickListener(MemoryControlCheckListener listener, String[] values, NumberPicker numberPicker) {
        checkListener = listener;
        options = values;
        picker = numberPicker;
    }

    @Override
    public void onClick(View v) {
        // Nothing is saved here; the chosen value is read from the picker only when the positive
        // button is pressed.
        AlertDialog.Builder alert = new AlertDialog.Builder(checkListener.activity, R.style.AlertDialogRoundedCornersWithTitle);
        alert.setTitle(R.string.warning);
        alert.setMessage(R.string.deletefiles);
        alert.setPositiveButton(checkListener.activity.getString(R.string.ok), new MemoryConfirmClickListener(this));
        alert.setNegativeButton(checkListener.activity.getString(R.string.cancel), new MemoryNegativeClickListener(this));
        alert.show();
    }
}
