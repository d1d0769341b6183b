/*
 * Handles the cancel button of the memory-control dialog by closing it, unticking the
 * memory-control checkbox in the storage dialog and hiding the limit text, so the setting ends up
 * off.
 */
package com.dorroto.phototrap;

import android.view.View;
import android.widget.CheckBox;

class MemoryCancelClickListener implements View.OnClickListener {
    final MemoryControlCheckListener checkListener;

    MemoryCancelClickListener(MemoryControlCheckListener listener) {
        checkListener = listener;
    }

    @Override
    public void onClick(View v) {
        checkListener.activity.warningDialog.dismiss();
        CheckBox memorycontrol = checkListener.activity.storageDialog.findViewById(R.id.cbxmemcontrol);
        memorycontrol.setChecked(false);
        checkListener.activity.storageDialog.findViewById(R.id.txtmemcontrol).setVisibility(View.GONE);
    }
}
