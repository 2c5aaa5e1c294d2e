/*
 * Kinds of book source; RMEPUBResourceProvider picks plain files or archive entries by this value.
 */
package rmkj.lib.read.global;

public enum RMFileType {
	EPUB,
	TXT,
	EPUB_ZIP,
	EPUB_RZP,
}
