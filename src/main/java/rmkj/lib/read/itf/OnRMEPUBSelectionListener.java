/*
 * Callbacks across a text selection: entering at a start point, rect updates, end, and exit.
 */
package rmkj.lib.read.itf;

import android.graphics.Rect;

public interface OnRMEPUBSelectionListener {
	public void onSelectionEnd();

	public void onEnterSelectionMode(int startX, int startY);

	public void onExitSelectionMode();

	public void onSelectionUpdate(Rect rect);
}
