package rmkj.lib.read.search;

import java.io.Serializable;

/**
 * One hit of a search: the indexInSpine-th occurrence of keyword in chapter spineIndex.
 */
public class RMSearchSesultItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String keyword;
	public int spineIndex;
	/**
	 * 0-based position among the keyword's hits in that chapter, numbered by
	 * RMSearcher.searchText.
	 */
	public int indexInSpine;
	/** The text around the hit. */
	public String content;
}
