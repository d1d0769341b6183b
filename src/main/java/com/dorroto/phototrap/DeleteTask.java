/*
 * Drives a photo deletion around the gallery's UI. onPreExecute shows the progress overlay, resets
 * the brightness and thumbnail controls and sets isFinished. doInBackground hands the actual work
 * to a DeleteWorker on the main looper. onPostExecute clears isFinished and posts the result
 * toast. The fields hold the request that DeleteWorker reads, and deletedCount is filled in by it.
 */
package com.dorroto.phototrap;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

class DeleteTask extends AsyncTask {
    int deletedCount = 0;
    final PhotogalleryView gallery;
    final boolean fromSelection;
    final int count;
    final int column;
    final String order;

    DeleteTask(PhotogalleryView gallery, boolean fromSelection, int count, int column, String order) {
        super();
        this.gallery = gallery;
        this.fromSelection = fromSelection;
        this.count = count;
        this.column = column;
        this.order = order;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The worker touches views and gallery arrays, so it is posted to the main thread instead
        // of running on the background thread; this method returns at once.
        new Handler(Looper.getMainLooper()).post(new DeleteWorker(this));
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        this.gallery.isFinished = false;
        // A plain Handler here binds to the calling thread's looper, which is the main thread in
        // onPostExecute.
        new Handler().post(new DeleteResultToast(this));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.gallery.progressLayout.setVisibility(View.VISIBLE);
        this.gallery.statusText.setText(R.string.deleting);
        new Handler().post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
            }
        });
        // The dismiss listener is cleared before dismissing, so closing the brightness popup here
        // does not run its listener.
        this.gallery.selectionHandler.setOnDismissListener(null);
        if (this.gallery.brightnessActive) {
            this.gallery.brightnessActive = false;
            this.gallery.selectionHandler.dismiss();
        }
        // Restore the thumbnail button icon for the current layout: six-thumb icon in
        // four-per-page mode, no-thumb icon in list mode, four-thumb icon otherwise.
        if (this.gallery.fourPerPage) {
            this.gallery.thumbButton.setImageResource(R.drawable.thumb6white);
        } else if (this.gallery.listMode) {
            this.gallery.thumbButton.setImageResource(R.drawable.nothumbwhite);
        } else {
            this.gallery.thumbButton.setImageResource(R.drawable.thumb4white);
        }
        this.gallery.thumbButton.setOnTouchListener(this.gallery.thumbTouchListener);
        if (this.gallery.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.gallery.findViewById(R.id.rl101).setVisibility(View.GONE);
        }
        this.gallery.isFinished = true;
    }
}
