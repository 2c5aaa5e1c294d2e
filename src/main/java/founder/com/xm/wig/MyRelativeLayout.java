/*
 * Lets a shelf cell act as a drag source for the DragController. allowDrag returns true, so every
 * cell can be dragged. setDragController does nothing with the controller it is given.
 * onDropCompleted calls the listener's delete whenever the drop succeeded and a listener is set,
 * whatever the target was.
 */
package founder.com.xm.wig;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import founder.com.xm.adapter.BookShelfGridAdapter;
import founder.com.xm.dragutils.DragController;
import founder.com.xm.dragutils.DragSource;

/**
 * Root of a shelf grid cell: it can be dragged, and a drop on the delete target calls the
 * cell's delete listener.
 */
public class MyRelativeLayout extends RelativeLayout implements DragSource {

    private BookShelfGridAdapter.OnUDragSuccessListener mListener;

    public MyRelativeLayout(Context context) {
        super(context);
    }

    public MyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnuDragSuccessListener(BookShelfGridAdapter.OnUDragSuccessListener listener) {
        mListener = listener;
    }

    @Override
    public boolean allowDrag() {
        // Always true: nothing in this view stops a drag from starting.
        return true;
    }

    @Override
    public void setDragController(DragController dragger) {
    }

    @Override
    public void onDropCompleted(View target, boolean success) {
        // A failed drop, or a cell with no listener set, leaves the cell as it was.
        if (success && mListener != null) {
            mListener.delete();
        }
    }
}
