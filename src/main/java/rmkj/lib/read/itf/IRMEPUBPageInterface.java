/*
 * Page navigation: the has methods report whether a next, previous or indexed page exists, and the
 * show methods move to the next or previous one.
 */
package rmkj.lib.read.itf;

/********************************************************************************************
 * <ul>
 * <li>Description:</li>
 * 翻页是否有前后页接口
 * 
 * </ul>
 ********************************************************************************************/
public interface IRMEPUBPageInterface {
	public boolean hasNextPage();

	public boolean hasPrevPage();

	public boolean hasPage(int index);

	public void showNextPage();

	public void showPrevPage();
}
