/*
 * Single callback giving the new page index together with the total page count.
 */
package rmkj.lib.read.itf;

/********************************************************************************************
 * <ul>
 * <li>Description:</li>
 * 页数改变的监听接口
 * 
 * </ul>
 ********************************************************************************************/
public interface OnRMPageChangeListener {
	public void onPageChanged(int index, int count);
}
