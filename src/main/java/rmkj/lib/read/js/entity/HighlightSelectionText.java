package rmkj.lib.read.js.entity;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The text the reader selected, as the page script reports it: the text, its character offsets in
 * the chapter's text, and the chapter and page it was on.
 */
public class HighlightSelectionText implements Serializable {
	private static final long serialVersionUID = 1L;

	public String text;
	public int startOffset;
	public int endOffset;
	/**
	 * Not in the JSON; the caller fills spine, pageInSpine and totalInSpine after parsing.
	 */
	public int spine;
	public int pageInSpine;
	public int totalInSpine;

	/**
	 * From the script's JSON {"text":…, "startOffset":…, "endOffset":…}; null when there is no
	 * selected text.
	 */
	public static HighlightSelectionText fromJson(String json) {
		if (json == null || json.length() == 0) {
			return null;
		}
		try {
			JSONObject o = new JSONObject(json);
			HighlightSelectionText h = new HighlightSelectionText();
			h.text = o.optString("text", "");
			h.startOffset = o.optInt("startOffset", 0);
			// Without endOffset the end is start plus the text length: start 10 with "abc" gives
			// 13.
			h.endOffset = o.optInt("endOffset", h.startOffset + h.text.length());
			// Empty text counts as no selection, as does JSON that does not parse.
			return h.text.length() == 0 ? null : h;
		} catch (Exception e) {
			return null;
		}
	}
}
