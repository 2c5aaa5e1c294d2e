/*
 * Callback reporting a photo result as an image path, or a failure message.
 */
package founder.com.xm.util;

public interface PhotoCallBack {

	void Success(String imagePath);
	
	void Failed(String message);
}
