/*
 * Lets a view allow or refuse a drag, receive its controller and learn how each drop ended.
 */
package founder.com.xm.dragutils;

import android.view.View;

public interface DragSource {
	boolean allowDrag();
	
	public void setDragController(DragController dragger);
	
    public void onDropCompleted(View target, boolean success);

	
}
