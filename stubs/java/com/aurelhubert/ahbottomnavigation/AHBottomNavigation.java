// Stand-in for com.aurelhubert.ahbottomnavigation.AHBottomNavigation (AHBottomNavigation, not served
// for androidx): a plain row of tabs (icon, title, badge) that reports the tapped tab to its
// OnTabSelectedListener, with the members the app calls.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.notification.AHNotification;

import java.util.ArrayList;
import java.util.List;

public class AHBottomNavigation extends LinearLayout {

    public enum TitleState { SHOW_WHEN_ACTIVE, ALWAYS_SHOW, ALWAYS_HIDE }

    public interface OnTabSelectedListener {
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private final List<AHBottomNavigationItem> items = new ArrayList<>();
    private final List<TextView> tabs = new ArrayList<>();
    private final List<String> badges = new ArrayList<>();
    private OnTabSelectedListener listener;
    private int current = -1;
    private int accentColor = 0xFFFFFFFF;
    private int inactiveColor = 0xFF747474;
    private float activeSize = 12f, inactiveSize = 12f;
    private TitleState titleState = TitleState.SHOW_WHEN_ACTIVE;

    public AHBottomNavigation(Context context) {
        super(context);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addItem(AHBottomNavigationItem item) {
        final int position = items.size();
        items.add(item);
        badges.add(null);
        TextView tab = new TextView(getContext());
        tab.setGravity(Gravity.CENTER);
        tab.setCompoundDrawablesWithIntrinsicBounds(null, item.drawable, null, null);
        tab.setOnClickListener(v -> setCurrentItem(position));
        tabs.add(tab);
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        refresh();
    }

    public void setTitleTextSize(float activeSize, float inactiveSize) {
        this.activeSize = activeSize;
        this.inactiveSize = inactiveSize;
        refresh();
    }

    public void setDefaultBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setAccentColor(int color) {
        accentColor = color;
        refresh();
    }

    public void setInactiveColor(int color) {
        inactiveColor = color;
        refresh();
    }

    public void setTitleState(TitleState state) {
        titleState = state;
        refresh();
    }

    public void setNotification(AHNotification notification, int position) {
        badges.set(position, notification == null ? null : notification.getText());
        refresh();
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    public void setCurrentItem(int position) {
        boolean wasSelected = position == current;
        current = position;
        refresh();
        if (listener != null) listener.onTabSelected(position, wasSelected);
    }

    public int getCurrentItem() {
        return current;
    }

    private void refresh() {
        for (int i = 0; i < tabs.size(); i++) {
            TextView tab = tabs.get(i);
            boolean active = i == current;
            boolean showTitle = titleState == TitleState.ALWAYS_SHOW
                    || (titleState == TitleState.SHOW_WHEN_ACTIVE && active);
            String badge = badges.get(i);
            tab.setText((showTitle ? items.get(i).title : "") + (badge == null || badge.isEmpty() ? "" : " (" + badge + ")"));
            tab.setTextColor(active ? accentColor : inactiveColor);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, active ? activeSize : inactiveSize);
        }
    }
}
