/*
 * Handles the negative button of the deletion warning: declining also closes the memory-control
 * dialog, unticks the memory-control checkbox and hides the limit text, so no prune is started and
 * the setting stays off.
 */
package com.dorroto.phototrap;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

class MemoryNegativeClickListener implements DialogInterface.OnClickListener {
    final MemoryOkClickListener okListener;

    MemoryNegativeClickListener(MemoryOkClickListener listener) {
        okListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        okListener.checkListener.activity.warningDialog.dismiss();
        CheckBox memorycontrol = okListener.checkListener.activity.storageDialog.findViewById(R.id.cbxmemcontrol);
        memorycontrol.setChecked(false);
        okListener.checkListener.activity.storageDialog.findViewById(R.id.txtmemcontrol).setVisibility(View.GONE);
    }
}
