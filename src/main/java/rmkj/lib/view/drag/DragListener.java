/*
 * Callbacks for the stages of a drag, from start to end.
 */
package rmkj.lib.view.drag;

public interface DragListener {

    void onDragStart(DragSource view, Object dragInfo, int index);

	void onDrag();
	void onDragClickNothing(float x,float y);

    void onDragEnd();
}
