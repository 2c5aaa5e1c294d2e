package rmkj.lib.read.epub.entity;

/**
 * One OPF spine {@code <itemref>}.
 */
public class RMEPUBOPFSpineItem {
	private String idref;
	private String property;

	public RMEPUBOPFSpineItem(String idref, String property) {
		this.idref = idref;
		this.property = property;
	}

	/**
	 * Matched against manifest ids by getItem; null when the itemref has no idref.
	 */
	public String getIdref() {
		return idref;
	}

	/** The itemref's properties attribute, null when it has none. */
	public String getProperty() {
		return property;
	}
}
