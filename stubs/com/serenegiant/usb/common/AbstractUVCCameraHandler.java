/*
 * Stand-in for the UVC camera library (serenegiant UVCCamera, not served here): a USB camera is a
 * device. Its handler hands each preview frame to the registered listener.
 */
package com.serenegiant.usb.common;

public abstract class AbstractUVCCameraHandler {
    public interface OnPreViewResultListener {
        void onPreviewResult(byte[] frame);
    }
}
