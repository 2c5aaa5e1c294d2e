package rmkj.android.ggebook.reading.bean;

/**
 * One row of a reading menu's table of contents: its depth, title, and where it leads (a page for
 * PDF, a source link for EPUB, the spine index for TXT).
 */
public class MenuDirBean {

	/**
	 * Depth in the table of contents, 0 for the top. DocumentMenuAdapter indents by it.
	 */
	private int level;
	/**
	 * The PDF page, or the spine index for TXT. EPUB entries use anchor instead.
	 */
	private int page;
	private String title;
	private String anchor;

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The source link of an EPUB entry (href with an optional #fragment); null for PDF and TXT.
	 */
	public String getAnchor() {
		return anchor;
	}

	public void setAnchor(String anchor) {
		this.anchor = anchor;
	}
}
