/*
 * Replacement written for this app: part of the plain stand-in for the MuPDF PDF renderer
 * (stubs/mupdf). One entry of a PDF's outline (table of contents).
 */
package mupdf;

public class OutlineItem {
	/** Depth, 0 for the top level. */
	public final int level;
	public final String title;
	/** 0-based page index. */
	public final int page;

	public OutlineItem(int level, String title, int page) {
		this.level = level;
		this.title = title;
		this.page = page;
	}
}
