/*
 * Replacement written for this app: part of the plain stand-in for the MuPDF PDF renderer
 * (stubs/mupdf). Holds the open PDF's outline for the menu screen.
 */
package mupdf;

public class OutlineActivityData {
	/** The outline of the open PDF; null when it has none. */
	public OutlineItem[] items;

	private static OutlineActivityData singleton;

	/** The shared instance, created empty on first use. */
	public static OutlineActivityData get() {
		if (singleton == null) {
			singleton = new OutlineActivityData();
		}
		return singleton;
	}
}
