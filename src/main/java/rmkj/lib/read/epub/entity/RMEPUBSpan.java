/*
 * Holds a paragraph's original and replaced HTML, selected text and end flag.
 */
package rmkj.lib.read.epub.entity;

public class RMEPUBSpan {
	/** 原始段落html **/
	public String srcHtml;
	/** 替换后的html **/
	public String replaceHtml;
	public String srcSelection;
	public boolean isEnd;
}
