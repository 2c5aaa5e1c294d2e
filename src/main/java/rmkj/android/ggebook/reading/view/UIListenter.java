/*
 * Reading-setting callbacks that pass only the new value, with no document view argument, unlike
 * ReadingUIListener; the chapter steps take no arguments.
 */
package rmkj.android.ggebook.reading.view;

public interface UIListenter {

	/**
	 * 亮度 + 夜间模式
	 * 
	 * @param nightMode
	 */
	public void nightMode(boolean nightMode);

	/**
	 * 单击上下键翻页
	 * 
	 */
	public void singKeyPager(boolean enable);

	/**
	 * 自动翻页
	 * 
	 * @param second
	 */
	public void startAutoPage(int second);

	public void fontSize(String size);

	public void fontSpacing(int spacing);

	public void theme(String theme);

	public void onPrevChapter();

	public void onNextChapter();

}
