/*
 * Callbacks from the reading screen's controls to the code that owns the document: button taps
 * take no arguments, while font, spacing, theme, night-mode and progress changes also receive the
 * DocView they apply to, a type chosen by the implementer.
 */
package rmkj.android.ggebook.reading.view;

/**
 * 布局UI与数据交互监听接口
 */
public interface ReadingUIListener<DocView> {

	public void onClickFinish();

	public void onClickMenu();

	public void onClickSearch();

	public void onClickMark();

	public void onFontSize(DocView docView, String fontSize);

	public void onFontSpacing(DocView docView, int fontSpacing);

	public void onMoreTheme(DocView docView, String theme);

	public void onBrightnessNightMode(DocView docView, boolean isNight);

	public void onProgressChangePosition(DocView docView, int position);

	public void onProgressPrevChapter(DocView docView);

	public void onProgressNextChapter(DocView docView);
	
	public void loadCommentData();
	
	public void onCommentCommit(String content);
}
