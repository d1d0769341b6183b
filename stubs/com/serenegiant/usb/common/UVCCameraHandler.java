/*
 * Stand-in for the UVC camera library's UVCCameraHandler (not served here): the handler of one
 * USB camera, whose frames come from the device.
 */
package com.serenegiant.usb.common;

import android.app.Activity;

public class UVCCameraHandler extends AbstractUVCCameraHandler {
    public static UVCCameraHandler createHandler(Activity parent, int width, int height) {
        return new UVCCameraHandler();
    }
}
