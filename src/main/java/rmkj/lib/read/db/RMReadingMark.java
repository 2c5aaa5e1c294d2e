package rmkj.lib.read.db;

import java.io.Serializable;

/**
 * A bookmark: a page of a chapter (page pageInSpine of totalInSpine at the time it was set).
 */
public class RMReadingMark implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Row id, set by RMReadingManager.addMark. */
	public long id;
	/** A snippet of the marked page's text. */
	public String content;
	public String createDate;
	/**
	 * The chapter, as its spine index.
	 */
	public int spine;
	public int pageInSpine;
	/**
	 * Pages the chapter had when the mark was set. Together with pageInSpine it lets the mark be
	 * found again after a re-layout.
	 */
	public int totalInSpine;
}
