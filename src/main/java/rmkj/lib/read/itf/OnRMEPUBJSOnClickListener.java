package rmkj.lib.read.itf;

import rmkj.lib.read.js.entity.HighlightSelectionText;

/********************************************************************************************
 * <ul>
 * <li>Description:</li>
 * 监听js回调
 * 
 * </ul>
 ********************************************************************************************/
public interface OnRMEPUBJSOnClickListener {
	/** 点击图片 **/
	public void onImageClick(String url);

	/** 跳转链接 **/
	public void onHrefClick(String url);

	/** 选中文字 **/
	public void onSelectTextClick(String text, float x, float y);

	/** 点击空白处 **/
	public void onNoneClick(float x, float y);

	/** 点击批注 **/
	public void onClickAnnotation(String uuid);

	/** 获取选中高亮 **/
	public void onGotHighlightText(HighlightSelectionText selectText);

	/** 获取标记描述 **/
	public void onGotMarkDesc(String desc);

	/** 点击编辑笔记 **/
	public void onEditNoteClick(String markId, float x, float y);
}
