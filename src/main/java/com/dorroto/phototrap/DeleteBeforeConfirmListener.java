/*
 * Runs when the user confirms the "before" deletion. It closes the gallery's delete dialog, then
 * deletes using the position, count and selection flag held by its DeleteBeforeListener.
 */
package com.dorroto.phototrap;

import android.content.DialogInterface;

class DeleteBeforeConfirmListener implements DialogInterface.OnClickListener {
    final DeleteBeforeListener listener;

    DeleteBeforeConfirmListener(DeleteBeforeListener beforeListener) {
        this.listener = beforeListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.listener.gallery.deleteDialog.dismiss();
        this.listener.gallery.deletePhotos(this.listener.position, this.listener.count, this.listener.fromSelection, "before");
    }
}
