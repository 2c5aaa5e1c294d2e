package rmkj.lib.read.db;

import java.io.Serializable;

/**
 * A highlighted passage with the reader's note. startOffset/endOffset are character offsets in the
 * chapter's text, which is how the page script marks the passage again.
 */
public class RMReadingNote implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Set by RMReadingManager.addNote when null. */
	public String noteID;
	public String selectText;
	public String noteText;
	/**
	 * Set by addNote when null. Notes at the same start offset sort by it.
	 */
	public String createDate;
	public int spine;
	public int pageInSpine;
	/**
	 * The page is recorded, but the offsets, not the page, place the note in the text.
	 */
	public int totalInSpine;
	public int startOffset;
	public int endOffset;
}
