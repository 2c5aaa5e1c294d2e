package rmkj.lib.read.itf;

/********************************************************************************************
 * <ul>
 * <li>Description:</li>
 * 章节改变的接口
 * 
 * </ul>
 ********************************************************************************************/
public interface OnRMSpineChangedListener {
	/** 返回的是章节索引 **/
	public void onSpineChanged(int index);
}
