/*
 * Background task started after memory control is confirmed; it calls pruneStorage(false) on the
 * activity off the main thread.
 */
package com.dorroto.phototrap;

class MemoryDisableRunnable implements Runnable {
    final MemoryConfirmClickListener confirmListener;

    MemoryDisableRunnable(MemoryConfirmClickListener listener) {
        confirmListener = listener;
    }

    @Override
    public void run() {
        confirmListener.okListener.checkListener.activity.pruneStorage(false);
    }
}
