package rmkj.lib.view.drag;

import android.view.MotionEvent;

/**
 * Routes the touches of a drag layer to the DragSource being dragged (a selection handle) and
 * reports the drag to its DragListener.
 */
public class DragController {
	private DragListener listener;
	private DragSource dragSource;
	private Object dragInfo;
	private boolean dragging;
	private float lastX;
	private float lastY;

	public void setDragListener(DragListener listener) {
		this.listener = listener;
	}

	/**
	 * Starts dragging source if it allows it; index is passed on to the listener as given.
	 */
	public boolean startDrag(DragSource source, Object dragInfo, int index) {
		if (source == null || !source.allowDrag()) {
			return false;
		}
		this.dragSource = source;
		this.dragInfo = dragInfo;
		this.dragging = true;
		source.setDragController(this);
		if (listener != null) {
			listener.onDragStart(source, dragInfo, index);
		}
		return true;
	}

	public boolean isDragging() {
		return dragging;
	}

	public Object getDragInfo() {
		return dragInfo;
	}

	public float getLastX() {
		return lastX;
	}

	public float getLastY() {
		return lastY;
	}

	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			lastX = ev.getX();
			lastY = ev.getY();
		}
		return dragging;
	}

	/**
	 * A move while dragging reports onDrag; the end of a drag reports onDragEnd; a tap with no drag
	 * reports onDragClickNothing at the touch point.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		lastX = ev.getX();
		lastY = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (dragging && listener != null) {
				listener.onDrag();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				endDrag(true);
			} else if (listener != null) {
				listener.onDragClickNothing(lastX, lastY);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				endDrag(false);
			}
			break;
		default:
			break;
		}
		return true;
	}

	public void endDrag(boolean success) {
		if (!dragging) {
			return;
		}
		dragging = false;
		DragSource source = dragSource;
		dragSource = null;
		dragInfo = null;
		source.onDropCompleted(null, success);
		if (listener != null) {
			listener.onDragEnd();
		}
	}
}
