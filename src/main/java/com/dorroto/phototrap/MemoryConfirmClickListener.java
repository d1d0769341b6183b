/*
 * Runs when the file-deletion warning is confirmed: it saves the picked limit as "keepfiles",
 * turns memory control on, starts a background prune of stored files and shows the limit in the
 * storage dialog.
 */
package com.dorroto.phototrap;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

class MemoryConfirmClickListener implements DialogInterface.OnClickListener {
    final MemoryOkClickListener okListener;

    MemoryConfirmClickListener(MemoryOkClickListener listener) {
        okListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The picker index selects a string from options, so index 2 gives "48", which is parsed
        // and written with commit, synchronously, before the prune thread is started.
        okListener.checkListener.activity.prefsEditor.putInt("keepfiles", Integer.valueOf(okListener.options[okListener.picker.getValue()])).commit();
        okListener.checkListener.activity.prefs.edit().putBoolean("memoryControl", true).apply();
        // Any earlier worker thread is interrupted before the field is replaced by the new prune
        // thread.
        if (okListener.checkListener.activity.workerThread != null) {
            okListener.checkListener.activity.workerThread.interrupt();
        }
        okListener.checkListener.activity.workerThread = new Thread(new MemoryDisableRunnable(this));
        okListener.checkListener.activity.workerThread.start();
        okListener.checkListener.activity.storageDialog.findViewById(R.id.txtmemcontrol).setVisibility(View.VISIBLE);
        TextView memcontrol = okListener.checkListener.activity.storageDialog.findViewById(R.id.txtmemcontrol);
        memcontrol.setText(okListener.checkListener.activity.getString(R.string.maximum) + " " + okListener.options[okListener.picker.getValue()] + " " + okListener.checkListener.activity.getString(R.string.images));
        okListener.checkListener.activity.warningDialog.dismiss();
    }
}
