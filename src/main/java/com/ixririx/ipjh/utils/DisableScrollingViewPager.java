/*
 * A ViewPager whose swipe paging can be switched off with setPagingEnabled. While it is off, both
 * touch handlers return false, so the pager neither intercepts nor handles touches and never moves
 * under a finger. Page changes made from code do not pass through these overrides.
 */
package com.ixririx.ipjh.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class DisableScrollingViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public DisableScrollingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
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

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }
}
