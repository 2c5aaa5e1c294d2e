/*
 * The callback carries no arguments, so any loaded book state has to be read from other objects.
 */
package rmkj.lib.read.itf;

/********************************************************************************************
 * <ul>
 * <li>Description:</li>
 * 加载书籍完毕接口
 * 
 * </ul>
 ********************************************************************************************/
public interface OnRMEPUBLoaderListener {
	public void onLoadBookComplete();
}
