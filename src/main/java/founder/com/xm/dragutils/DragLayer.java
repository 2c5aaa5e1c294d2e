/*
 * Takes the touches while the DragController reports a drag. onDragStart builds the delete bar on
 * first use, draws the pressed view into a bitmap and hides the view. dispatchTouchEvent then
 * tracks the finger, recolours the bar and ends the drag on up or cancel. dispatchDraw paints the
 * copy at the finger, and onDragEnd restores the view. The touch point fields are shared by all of
 * these steps.
 */
package founder.com.xm.dragutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import founder.com.xm.util.Util;

/**
 * The shelf's frame. While a drag runs it takes the touches, draws a copy of the dragged view
 * under the finger and shows a delete bar at its top; lifting the finger on the bar drops the
 * view there (success), anywhere else ends the drag without effect.
 */
public class DragLayer extends FrameLayout implements DragController.DragListener {

    /**
     * The first colour is the bar at rest; the second is used while the finger is over it.
     */
    private static final int DELETE_COLOR = 0xCCE53935;
    private static final int DELETE_COLOR_ACTIVE = 0xFFC62828;

    private DragController mDragController;
    private TextView mDeleteZone;
    private View mDragView;
    private Bitmap mDragBitmap;
    private final Paint mPaint = new Paint();
    // The last touch point, and the point of the dragged view under the finger.
    private float mTouchX, mTouchY;
    private float mOffsetX, mOffsetY;
    private boolean mChildrenCancelled;

    public DragLayer(Context context) {
        super(context);
    }

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDragController(DragController controller) {
        mDragController = controller;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // These are recorded before the drag check, so that onDragStart, which runs during the
        // press, already has the finger position for its offset.
        mTouchX = ev.getX();
        mTouchY = ev.getY();
        if (mDragController == null || !mDragController.isDragging()) {
            return super.dispatchTouchEvent(ev);
        }
        // Only one cancel is sent per drag, because onDragStart clears the flag.
        if (!mChildrenCancelled) {
            // The view that got the press lets go of it.
            mChildrenCancelled = true;
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mDeleteZone.setBackgroundColor(isOverDeleteZone() ? DELETE_COLOR_ACTIVE : DELETE_COLOR);
                // Redraws so that dispatchDraw moves the copy to the new touch point.
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                boolean drop = isOverDeleteZone();
                mDragController.endDrag(drop ? mDeleteZone : null, drop);
                break;
            case MotionEvent.ACTION_CANCEL:
                mDragController.endDrag(null, false);
                break;
            default:
                break;
        }
        // Each event is consumed during a drag, so no child sees more than the single cancel.
        return true;
    }

    private boolean isOverDeleteZone() {
        // Touch and bar bounds are both in this layer's coordinates, and the right and bottom
        // edges are exclusive. Example: a 56dp bar is 168px at density 3, so y 100 is over the bar
        // and y 168 is not.
        return mDeleteZone.getVisibility() == VISIBLE
                && mTouchX >= mDeleteZone.getLeft() && mTouchX < mDeleteZone.getRight()
                && mTouchY >= mDeleteZone.getTop() && mTouchY < mDeleteZone.getBottom();
    }

    @Override
    public void onDragStart(View v, DragSource source, Object dragInfo, int dragAction) {
        // The bar is built on the first drag only; later drags reuse it after onDragEnd has set it
        // to GONE.
        if (mDeleteZone == null) {
            mDeleteZone = new TextView(getContext());
            mDeleteZone.setText("拖到这里删除");
            mDeleteZone.setTextColor(Color.WHITE);
            mDeleteZone.setGravity(Gravity.CENTER);
            int height = Util.dpToPx(getContext(), 56);
            addView(mDeleteZone, new LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.TOP));
        }
        mDeleteZone.setBackgroundColor(DELETE_COLOR);
        mDeleteZone.setVisibility(VISIBLE);
        // Brings the bar above the shelf's other children, which may have been added after it.
        mDeleteZone.bringToFront();

        int[] viewPos = new int[2];
        int[] layerPos = new int[2];
        v.getLocationInWindow(viewPos);
        getLocationInWindow(layerPos);
        // Example: view at window x 300, layer at window x 0, touch at 340 gives an offset of 40,
        // so the copy is drawn at touchX minus 40 and keeps the grab point under the finger.
        mOffsetX = mTouchX - (viewPos[0] - layerPos[0]);
        mOffsetY = mTouchY - (viewPos[1] - layerPos[1]);
        // A view with zero size gives no bitmap, so no copy is drawn.
        if (v.getWidth() > 0 && v.getHeight() > 0) {
            mDragBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(mDragBitmap));
        }
        // An alpha of 200 out of 255 makes the copy partly see-through.
        mPaint.setAlpha(200);
        mDragView = v;
        v.setVisibility(INVISIBLE);
        mChildrenCancelled = false;
        if (getParent() != null) {
            // Neither the pager nor the drawer may take the drag's touches.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        invalidate();
    }

    @Override
    public void onDragEnd() {
        if (mDeleteZone != null) {
            mDeleteZone.setVisibility(GONE);
        }
        if (mDragView != null) {
            mDragView.setVisibility(VISIBLE);
            mDragView = null;
        }
        if (mDragBitmap != null) {
            // Recycling frees the pixels; setting the field to null stops dispatchDraw from
            // drawing it.
            mDragBitmap.recycle();
            mDragBitmap = null;
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The copy is drawn after the children, so it lies above them and the bar.
        super.dispatchDraw(canvas);
        if (mDragBitmap != null) {
            canvas.drawBitmap(mDragBitmap, mTouchX - mOffsetX, mTouchY - mOffsetY, mPaint);
        }
    }
}
