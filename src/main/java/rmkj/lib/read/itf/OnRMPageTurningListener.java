package rmkj.lib.read.itf;

/********************************************************************************************
 * <ul>
 * <li>Description:</li>
 * 翻页时没有前后页的回调
 * 
 * </ul>
 ********************************************************************************************/
public interface OnRMPageTurningListener {
	/** 没有下一页时调用此方法 **/
	public void onPageNoneNextPage();

	/** 没有上一页时调用此方法 **/
	public void onPageNonePrePage();
}
