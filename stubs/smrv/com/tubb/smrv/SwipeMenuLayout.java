/*
 * Replacement written for this app: a plain stand-in for the SwipeMenuRecyclerView library's
 * SwipeMenuLayout, with the members the app calls. Not the library's code.
 */
package com.tubb.smrv;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * A list row that slides to the left to show its menu. The first child is the content, filling
 * the row; the second child is the menu, laid out just right of the row. A horizontal swipe
 * moves the row; on release it opens fully or closes, moved by a scroller with the open or close
 * interpolator.
 */
public class SwipeMenuLayout extends FrameLayout {

    private static final int DURATION = 350;

    private boolean mSwipeEnable = true;
    private Interpolator mOpenInterpolator;
    private Interpolator mCloseInterpolator;
    private OverScroller mOpenScroller;
    private OverScroller mCloseScroller;
    private OverScroller mScroller;
    private boolean mMenuOpen;

    private final int mTouchSlop;
    private float mDownX, mDownY, mLastX;
    private boolean mDragging;

    public SwipeMenuLayout(Context context) {
        this(context, null);
    }

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeMenuLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mOpenScroller = new OverScroller(context);
        mCloseScroller = new OverScroller(context);
    }

    public void setSwipeEnable(boolean swipeEnable) {
        mSwipeEnable = swipeEnable;
        if (!swipeEnable) {
            closeMenuNow();
        }
    }

    public void setOpenInterpolator(Interpolator interpolator) {
        mOpenInterpolator = interpolator;
        mOpenScroller = new OverScroller(getContext(), interpolator);
    }

    public void setCloseInterpolator(Interpolator interpolator) {
        mCloseInterpolator = interpolator;
        mCloseScroller = new OverScroller(getContext(), interpolator);
    }

    Interpolator getOpenInterpolator() {
        return mOpenInterpolator;
    }

    Interpolator getCloseInterpolator() {
        return mCloseInterpolator;
    }

    public boolean isMenuOpen() {
        return mMenuOpen;
    }

    private View getContentView() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private View getMenuView() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int getMenuWidth() {
        View menu = getMenuView();
        return menu == null ? 0 : menu.getWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View content = getContentView();
        View menu = getMenuView();
        if (content != null && menu != null) {
            menu.measure(MeasureSpec.makeMeasureSpec(menu.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(content.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View content = getContentView();
        View menu = getMenuView();
        int width = getMeasuredWidth();
        if (content != null) {
            content.layout(0, 0, width, content.getMeasuredHeight());
        }
        if (menu != null) {
            int menuWidth = menu.getMeasuredWidth();
            menu.layout(width, 0, width + menuWidth, menu.getMeasuredHeight());
        }
    }

    /** A new touch: remembers where it began; no drag yet. */
    private void touchDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mLastX = mDownX;
        mDragging = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (startDragIfNeeded(ev)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(ev);
                super.onTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && startDragIfNeeded(ev)) {
                    // The row's own press and long press end here.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mDragging) {
                    float x = ev.getX();
                    scrollToClamped((int) (getScrollX() + mLastX - x));
                    mLastX = x;
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    if (Math.abs(getScrollX()) > getMenuWidth() / 2) {
                        smoothOpenMenu();
                    } else {
                        smoothCloseMenu();
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean startDragIfNeeded(MotionEvent ev) {
        if (mDragging) {
            return true;
        }
        if (!mSwipeEnable || getMenuView() == null) {
            return false;
        }
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            mDragging = true;
            mLastX = ev.getX();
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
        return false;
    }

    private void scrollToClamped(int x) {
        scrollTo(Math.max(0, Math.min(getMenuWidth(), x)), 0);
    }

    public void smoothOpenMenu() {
        mMenuOpen = true;
        if (getParent() instanceof SwipeMenuRecyclerView) {
            ((SwipeMenuRecyclerView) getParent()).onMenuOpened(this);
        }
        startScroll(mOpenScroller, getMenuWidth());
    }

    public void smoothCloseMenu() {
        mMenuOpen = false;
        startScroll(mCloseScroller, 0);
    }

    /** Closes the menu at once, without moving it. */
    void closeMenuNow() {
        mMenuOpen = false;
        mOpenScroller.abortAnimation();
        mCloseScroller.abortAnimation();
        mScroller = null;
        scrollTo(0, 0);
    }

    private void startScroll(OverScroller scroller, int toX) {
        if (mScroller != null) {
            mScroller.abortAnimation();
        }
        mScroller = scroller;
        scroller.startScroll(getScrollX(), 0, toX - getScrollX(), 0, DURATION);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    public void computeScroll() {
        if (mScroller != null && mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
}
