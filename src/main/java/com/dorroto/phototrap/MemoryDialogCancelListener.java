/*
 * Handles the memory-control dialog being cancelled, such as with the back key: it unticks the
 * memory-control checkbox and hides the limit text, so cancelling leaves the feature off like the
 * cancel button.
 */
package com.dorroto.phototrap;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

class MemoryDialogCancelListener implements DialogInterface.OnCancelListener {
    final MemoryControlCheckListener checkListener;

    MemoryDialogCancelListener(MemoryControlCheckListener listener) {
        checkListener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        CheckBox memorycontrol = checkListener.activity.storageDialog.findViewById(R.id.cbxmemcontrol);
        memorycontrol.setChecked(false);
        checkListener.activity.storageDialog.findViewById(R.id.txtmemcontrol).setVisibility(View.GONE);
    }
}
