/*
 * A ViewPager whose swiping can be turned off. While pagingEnabled is false, both touch hooks
 * return false without calling the ViewPager code, so the pager neither starts a drag nor consumes
 * touches.
 */
package com.dorroto.phototrap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.pagingEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    /**
     * Takes effect from the next touch event; paging starts enabled.
     */
    public void setPagingEnabled(boolean b) {
        this.pagingEnabled = b;
    }
}
