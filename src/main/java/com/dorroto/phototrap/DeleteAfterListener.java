/*
 * On click, asks for confirmation in a titled AlertDialog before deleting. Ok passes this listener
 * to DeleteAfterConfirmListener, which reads its gallery, position, count and selection flag.
 * Cancel only closes the dialog.
 */
package com.dorroto.phototrap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

class DeleteAfterListener implements View.OnClickListener {
    final PhotogalleryView gallery;
    final int position;
    final int count;
    final boolean fromSelection;

    DeleteAfterListener(PhotogalleryView gallery, int position, int count, boolean fromSelection) {
        this.gallery = gallery;
        this.position = position;
        this.count = count;
        this.fromSelection = fromSelection;
    }

    @Override
    public void onClick(View view) {
        new AlertDialog.Builder(this.gallery, R.style.AlertDialogRoundedCornersWithTitle).setTitle(R.string.delafter).setPositiveButton("Ok", new DeleteAfterConfirmListener(this))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // The empty handler still gives the dialog a Cancel button, because
                    // AlertDialog buttons dismiss the dialog on their own.
                    @Override // android.content.DialogInterface.OnClickListener
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }
}
