package rmkj.lib.read.itf;

/********************************************************************************************
 * <ul>
 * <li>Description:</li>
 * 已打开书籍(EPUB, TXT)的公共接口: 章节(spine)与书籍信息
 * 
 * </ul>
 ********************************************************************************************/
public interface IRMObejctInterface {
	/** 章节数 **/
	public int getTotalSpine();

	/**
	 * The source of the chapter as RMEPUBResourceProvider.getSpineContent takes it: an entry name
	 * inside the archive for EPUB_ZIP/EPUB_RZP, a file path for TXT; null when out of range.
	 */
	public String getSpineFile(int index);

	/** 章节名, "" when unknown **/
	public String getSpineName(int index);

	/** MIME type of a resource, null when unknown **/
	public String getMediaType(String href);

	/**
	 * Null when the book has no cover; RMTXTObject always returns null.
	 */
	public String getCover();

	/**
	 * Null when the title is unknown.
	 */
	public String getBookTitle();

	public String getBookAuthor();
}
