/*
 * Replacement written for this app: a plain stand-in for the SwipeMenuRecyclerView library's
 * SwipeMenuRecyclerView, with the members the app calls. Not the library's code.
 */
package com.tubb.smrv;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * A RecyclerView of SwipeMenuLayout rows. It gives its rows the swipe direction and (where a
 * row has none) its interpolators, keeps at most one menu open, and closes the open menu on a
 * touch outside that menu, when its row leaves the screen, or when the adapter's data changes.
 */
public class SwipeMenuRecyclerView extends RecyclerView {

    /** Swipe to the left to open; the menu is on the right. */
    public static final int DIRECTION_LEFT = 1;
    /** Swipe to the right to open; the menu is on the left. */
    public static final int DIRECTION_RIGHT = -1;

    private Interpolator mOpenInterpolator;
    private Interpolator mCloseInterpolator;
    private int mSwipeDirection = DIRECTION_LEFT;
    private SwipeMenuLayout mOpenedLayout;

    private final AdapterDataObserver mDataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            closeOpenedNow();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            closeOpenedNow();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            closeOpenedNow();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            closeOpenedNow();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            closeOpenedNow();
        }
    };

    public SwipeMenuRecyclerView(Context context) {
        super(context);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOpenInterpolator(Interpolator interpolator) {
        mOpenInterpolator = interpolator;
    }

    public Interpolator getOpenInterpolator() {
        return mOpenInterpolator;
    }

    public void setCloseInterpolator(Interpolator interpolator) {
        mCloseInterpolator = interpolator;
    }

    public Interpolator getCloseInterpolator() {
        return mCloseInterpolator;
    }

    /** DIRECTION_LEFT or DIRECTION_RIGHT. */
    public void setSwipeDirection(int direction) {
        mSwipeDirection = direction;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof SwipeMenuLayout) {
                ((SwipeMenuLayout) getChildAt(i)).setSwipeDirection(direction);
            }
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(mDataObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mDataObserver);
        }
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);
        if (child instanceof SwipeMenuLayout) {
            SwipeMenuLayout row = (SwipeMenuLayout) child;
            row.setSwipeDirection(mSwipeDirection);
            if (row.getOpenInterpolator() == null && mOpenInterpolator != null) {
                row.setOpenInterpolator(mOpenInterpolator);
            }
            if (row.getCloseInterpolator() == null && mCloseInterpolator != null) {
                row.setCloseInterpolator(mCloseInterpolator);
            }
        }
    }

    @Override
    public void onChildDetachedFromWindow(View child) {
        super.onChildDetachedFromWindow(child);
        if (child == mOpenedLayout) {
            closeOpenedNow();
        }
    }

    /** Called by a row that starts opening: the menu open before closes. */
    void onMenuOpened(SwipeMenuLayout layout) {
        if (mOpenedLayout != null && mOpenedLayout != layout && mOpenedLayout.isMenuOpen()) {
            mOpenedLayout.smoothCloseMenu();
        }
        mOpenedLayout = layout;
    }

    private void closeOpenedNow() {
        if (mOpenedLayout != null) {
            mOpenedLayout.closeMenuNow();
            mOpenedLayout = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && mOpenedLayout != null) {
            if (mOpenedLayout.isMenuOpen() && !isOnMenu(mOpenedLayout, e.getX(), e.getY())) {
                // A touch anywhere but on the open menu closes it and is used up.
                mOpenedLayout.smoothCloseMenu();
                mOpenedLayout = null;
                return true;
            }
        }
        return super.onInterceptTouchEvent(e);
    }

    private boolean isOnMenu(SwipeMenuLayout row, float x, float y) {
        if (y < row.getTop() || y >= row.getBottom()) {
            return false;
        }
        int menuWidth = Math.abs(row.getScrollX());
        if (mSwipeDirection == DIRECTION_LEFT) {
            return x >= row.getRight() - menuWidth && x < row.getRight();
        }
        return x >= row.getLeft() && x < row.getLeft() + menuWidth;
    }
}
