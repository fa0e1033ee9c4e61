/*
 * Gates the pager's touch handling on one flag. When the flag is off, both intercept and touch
 * return false without calling the superclass, so touches go on to the child views and the pager
 * does not start a drag from them.
 */
package com.fenretra.android.flightspecials.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off. The flag is read on every touch event;
 * setCurrentItem works either way.
 */
public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && short-circuits, so the superclass never sees the event while paging is off.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    /**
     * @return whether swiping changes pages (not View.isEnabled())
     */
    public boolean enabled() {
        return pagingEnabled;
    }
}
