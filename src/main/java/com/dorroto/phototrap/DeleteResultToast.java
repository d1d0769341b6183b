/*
 * Ends a delete by hiding the progress overlay and showing a short toast with the task's
 * deletedCount, which is read when the toast is built.
 */
package com.dorroto.phototrap;

import android.view.View;
import android.widget.Toast;

class DeleteResultToast implements Runnable {
    final DeleteTask task;

    DeleteResultToast(DeleteTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.gallery.progressLayout.setVisibility(View.INVISIBLE);
        Toast.makeText(this.task.gallery, this.task.gallery.getString(R.string.deleted, this.task.deletedCount), Toast.LENGTH_SHORT).show();
    }
}
