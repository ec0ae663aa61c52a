package com.ixririx.ipjh.helper;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Joins a TabLayout to its ViewPager; with auto adjust, the tabs fill the width when they all fit
 * and scroll when they do not.
 */
public class TabLayoutHelper {
    private final TabLayout tabLayout;
    private boolean autoAdjust;

    public TabLayoutHelper(TabLayout tabLayout, ViewPager viewPager) {
        this.tabLayout = tabLayout;
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> adjustTabMode());
    }

    public void setAutoAdjustEnabled(boolean enabled) {
        autoAdjust = enabled;
        adjustTabMode();
    }

    private void adjustTabMode() {
        if (!autoAdjust || tabLayout.getWidth() == 0 || tabLayout.getChildCount() == 0) return;
        ViewGroup strip = (ViewGroup) tabLayout.getChildAt(0);
        int needed = 0;
        for (int i = 0; i < strip.getChildCount(); i++) {
            View tab = strip.getChildAt(i);
            tab.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            needed += tab.getMeasuredWidth();
        }
        int mode = needed <= tabLayout.getWidth() ? TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE;
        if (tabLayout.getTabMode() != mode) {
            tabLayout.setTabMode(mode);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        }
    }
}
