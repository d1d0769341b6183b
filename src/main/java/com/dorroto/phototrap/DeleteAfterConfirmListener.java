/*
 * Runs when the user confirms the "after" deletion. It closes the gallery's delete dialog, then
 * deletes using the position, count and selection flag held by its DeleteAfterListener.
 */
package com.dorroto.phototrap;

import android.content.DialogInterface;

class DeleteAfterConfirmListener implements DialogInterface.OnClickListener {
    final DeleteAfterListener listener;

    DeleteAfterConfirmListener(DeleteAfterListener afterListener) {
        this.listener = afterListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.listener.gallery.deleteDialog.dismiss();
        this.listener.gallery.deletePhotos(this.listener.position, this.listener.count, this.listener.fromSelection, "after");
    }
}
