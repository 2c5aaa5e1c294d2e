package founder.com.xm.dragutils;

import android.content.Context;
import android.view.View;

import founder.com.xm.activity.MainActivity;

/**
 * Runs one drag at a time: startDrag begins it, the DragLayer (the listener) shows the floating
 * copy and reports the drop through endDrag, and the source is then told how it ended.
 */
public class DragController {

    /**
     * The only action; DragLayer does not read it.
     */
    public static final int DRAG_ACTION_MOVE = 0;

    /**
     * Told when a drag begins and ends; the DragLayer implements it.
     */
    public interface DragListener {
        void onDragStart(View v, DragSource source, Object dragInfo, int dragAction);

        void onDragEnd();
    }

    private Context mContext;
    private DragListener mListener;
    private DragSource mDragSource;
    private boolean mDragging;

    public DragController(Context context) {
        mContext = context;
    }

    public void setDragListener(DragListener listener) {
        mListener = listener;
    }

    public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
        // A second drag while one runs, or a source that refuses, is ignored. Paging is still
        // given back, since the shelf turned it off before asking.
        if (mDragging || !source.allowDrag()) {
            restorePaging();
            return;
        }
        // The source learns its controller before the listener is told.
        source.setDragController(this);
        mDragSource = source;
        mDragging = true;
        if (mListener != null) {
            mListener.onDragStart(v, source, dragInfo, dragAction);
        }
    }

    public boolean isDragging() {
        return mDragging;
    }

    /**
     * Ends the drag: target is the view it was dropped on, success whether that view took it.
     */
    public void endDrag(View target, boolean success) {
        if (!mDragging) {
            return;
        }
        // Cleared before the listener and the source run, so a startDrag from onDropCompleted can
        // begin a new drag.
        mDragging = false;
        DragSource source = mDragSource;
        mDragSource = null;
        if (mListener != null) {
            mListener.onDragEnd();
        }
        restorePaging();
        // source is never null here, because mDragging is only set together with mDragSource.
        source.onDropCompleted(target, success);
    }

    // The shelf turns the main pager's paging off when a drag starts; it comes back here.
    private void restorePaging() {
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).setScroll();
        }
    }
}
