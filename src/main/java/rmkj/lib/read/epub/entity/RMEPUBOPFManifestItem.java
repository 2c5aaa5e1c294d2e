package rmkj.lib.read.epub.entity;

/**
 * One OPF manifest {@code <item>}; href is relative to the OPF's folder.
 */
public class RMEPUBOPFManifestItem {
	public String id;
	public String href;
	/**
	 * The media-type attribute as written, null when absent.
	 */
	public String media_type;
}
