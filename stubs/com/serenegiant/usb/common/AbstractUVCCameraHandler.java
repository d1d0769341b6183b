/*
 * Stand-in for the UVC camera library (serenegiant UVCCamera, not served here): a USB camera is a
 * device. The device hands each NV21 preview frame to onFrame, and the handler passes it to the
 * registered listener.
 */
package com.serenegiant.usb.common;

public abstract class AbstractUVCCameraHandler {
    public interface OnPreViewResultListener {
        void onPreviewResult(byte[] frame);
    }

    private volatile OnPreViewResultListener previewListener;

    public void setOnPreViewResultListener(OnPreViewResultListener listener) {
        previewListener = listener;
    }

    /**
     * Called by the device with each preview frame.
     */
    public void onFrame(byte[] frame) {
        OnPreViewResultListener listener = previewListener;
        if (listener != null) {
            listener.onPreviewResult(frame);
        }
    }

    public void close() {
        previewListener = null;
    }
}
