/*
 * Resolves the cover, spine file paths and media types from the OPF manager and folder inherited
 * from RMEPUBObject, returning null when the manifest has no matching item.
 */
package rmkj.lib.read.epub.entity;

import java.io.File;

import rmkj.lib.read.util.LogUtil;

public class RMEPUBZipObject extends RMEPUBObject {

	public RMEPUBZipObject() {
		super();
	}

	/**
	 * A "cover" meta value containing ".jpg" is returned unchanged; otherwise the id's href is
	 * returned only if that file exists under opfFolder, e.g. id "img1" with href "c.png" on disk
	 * gives "c.png".
	 */
	@Override
	public String getCover() {
		String cover = opfManager.getMetadata().getMeta().get("cover");

		if (cover == null) {
			cover = null;
		} else {
			// a value without ".jpg" is a manifest id that still has to be resolved
			if (!cover.contains(".jpg")) {
				RMEPUBOPFManifestItem item = opfManager.getManifest().getItem(cover);
				if (item == null) {
					cover = null;
				} else {
					File f = new File(opfFolder, item.href);
					if (!f.exists()) {
						cover = null;
						if (LogUtil.DEBUG) {
							LogUtil.e(this, "error: cover path:" + f.getAbsolutePath());
						}
					} else {
						cover = item.href;
					}
				}
			}
		}
		return cover;
	}

	@Override
	public String getSpineFile(int index) {
		RMEPUBOPFManifestItem item = getSpineItem(index);
		if (item == null) {
			return null;
		}
		// The href is appended with no separator added, so "/book/OEBPS/" plus "ch1.html" gives
		// "/book/OEBPS/ch1.html".
		return opfFolder + item.href;
	}

	@Override
	public String getMediaType(String href) {
		RMEPUBOPFManifestItem item = opfManager.getManifest().getItemForHref(href);
		if (item == null) {
			return null;
		}
		return item.media_type;
	}

}
