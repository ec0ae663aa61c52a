// Stand-in for com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout, not served by the registry):
// a FrameLayout whose drag view (the "bottom" actions) is revealed by a horizontal swipe and
// hidden again by a swipe back, with the members and listener the app uses.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    public enum ShowMode { LayDown, PullOut }

    public enum DragEdge { Left, Top, Right, Bottom }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);
        void onOpen(SwipeLayout layout);
        void onStartClose(SwipeLayout layout);
        void onClose(SwipeLayout layout);
        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);
        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private View dragView;
    private DragEdge dragEdge = DragEdge.Right;
    private boolean swipeEnabled = true;
    private boolean open;
    private float downX;

    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShowMode(ShowMode mode) {
    }

    public void addDrag(DragEdge edge, View child) {
        dragEdge = edge;
        dragView = child;
        if (child != null) child.setVisibility(open ? VISIBLE : INVISIBLE);
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public void open() {
        if (open || dragView == null) return;
        for (SwipeListener l : listeners) l.onStartOpen(this);
        open = true;
        dragView.setVisibility(VISIBLE);
        for (SwipeListener l : listeners) l.onOpen(this);
    }

    public void close() {
        if (!open || dragView == null) return;
        for (SwipeListener l : listeners) l.onStartClose(this);
        open = false;
        dragView.setVisibility(INVISIBLE);
        for (SwipeListener l : listeners) l.onClose(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) downX = ev.getX();
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > getWidth() / 8f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) return super.onTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = ev.getX() - downX;
            for (SwipeListener l : listeners) l.onHandRelease(this, dx, 0);
            boolean towardsEdge = dragEdge == DragEdge.Right ? dx < 0 : dx > 0;
            if (towardsEdge) open(); else close();
        }
        return true;
    }
}
