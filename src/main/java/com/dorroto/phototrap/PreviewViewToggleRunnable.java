/*
 * UI-thread step after a USB motion photo: hides backPreviewLayout and shows usbIdleLayout; the
 * constructor argument is not stored.
 */
package com.dorroto.phototrap;

import android.view.View;

class PreviewViewToggleRunnable implements Runnable {
    PreviewViewToggleRunnable(PreviewFrameProcessRunnable owner) {
    }

    @Override
    public void run() {
        MainActivity.backPreviewLayout.setVisibility(View.INVISIBLE);
        MainActivity.usbIdleLayout.setVisibility(View.VISIBLE);
    }
}
