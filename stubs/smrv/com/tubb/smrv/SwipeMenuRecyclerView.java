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
 * A RecyclerView of SwipeMenuLayout rows. It gives its rows (where a row has none) its
 * interpolators, keeps at most one menu open, and closes the open menu on a touch outside that
 * menu, when its row leaves the screen, or when the adapter's data changes.
 */
public class SwipeMenuRecyclerView extends RecyclerView {

    private Interpolator mOpenInterpolator;
    private Interpolator mCloseInterpolator;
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

    /**
     * The app only asks for 1, the library's DIRECTION_LEFT (swipe left to open, the menu on
     * the right), which is how the rows always work here.
     */
    public void setSwipeDirection(int direction) {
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
        return x >= row.getRight() - menuWidth && x < row.getRight();
    }
}
