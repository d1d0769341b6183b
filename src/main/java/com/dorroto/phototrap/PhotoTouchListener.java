package com.dorroto.phototrap;

import android.view.MotionEvent;
import android.view.View;

/**
 * Subclasses must each supply their own onTouch.
 */
abstract class PhotoTouchListener implements View.OnTouchListener {

    public abstract boolean onTouch(View v, MotionEvent event);
}
