package rmkj.lib.view.drag;

/**
 * The controller a DragSource is handed (setDragController). Nothing in the app starts a drag of
 * this package, so it has no members.
 */
public class DragController {
}
