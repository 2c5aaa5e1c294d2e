/*
 * Chapter navigation with the same pattern: a caller can ask hasNextSpine or hasPrevSpine before
 * calling showNextSpine or showPrevSpine.
 */
package rmkj.lib.read.itf;

/********************************************************************************************
 * <ul>
 * <li>Description:</li>
 * 翻章接口
 * 
 * </ul>
 ********************************************************************************************/
public interface IRMEPUBSpineInterface {
	public boolean hasNextSpine();

	public boolean hasPrevSpine();

	public boolean hasSpine(int index);

	public void showNextSpine();

	public void showPrevSpine();
}
