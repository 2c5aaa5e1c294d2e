/*
 * Contract for a draggable view that learns drop results and gets its controller.
 */
package rmkj.lib.view.drag;

import android.view.View;

public interface DragSource {
	public boolean allowDrag();
	public void onDropCompleted(View target, boolean success);
	public void setDragController(DragController dragger);
    
}
