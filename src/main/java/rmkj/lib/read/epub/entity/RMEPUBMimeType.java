/*
 * Holds the mimetype text read from a book and decides whether it marks the container as an EPUB.
 */
package rmkj.lib.read.epub.entity;

import rmkj.lib.read.util.LogUtil;

/********************************************************************************************
 * <ul>
 * <li>Description:</li>
 * 解析META-INF/mimetype中的内容
 * 
 * </ul>
 ********************************************************************************************/
public class RMEPUBMimeType {
	private String mimeType;

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * True only for an exact, case-sensitive match of "application/epub+zip"; a null or any other
	 * value returns false and, when debug logging is on, logs the value it got.
	 */
	public boolean isEpub() {
		if (mimeType == null) {
			if (LogUtil.DEBUG) {
				LogUtil.e(this, "mimeType:" + mimeType);
			}
			return false;
		}

		if (mimeType.equals("application/epub+zip")) {
			return true;
		}
		if (LogUtil.DEBUG) {
			LogUtil.e(this, "mimeType:" + mimeType);
		}
		return false;
	}

	@Override
	public String toString() {
		return String.valueOf(mimeType);
	}
}
