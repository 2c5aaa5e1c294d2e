package rmkj.lib.read.epub.entity;

/**
 * One NCX {@code <navPoint>}: its label, its content src (relative to the NCX file, may carry a
 * #fragment) and its depth (0 for the top level).
 */
public class RMEPUBNCXNavPoint {
	private int level;
	/**
	 * Never null: setText stores null as empty and trims the rest. The parser fills it only while
	 * it is still empty.
	 */
	private String text = "";
	private String src;

	public RMEPUBNCXNavPoint(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	public String getText() {
		return text;
	}

	void setText(String text) {
		this.text = text == null ? "" : text.trim();
	}

	public String getSrc() {
		return src;
	}

	void setSrc(String src) {
		this.src = src;
	}
}
