/*
 * Turns ShareSDK callbacks into one static int shared by all instances: 1 on completion, 0 on
 * cancel or error, read or reset through static accessors.
 */
package founder.com.xm.util;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

public class ShareListener implements PlatformActionListener {

	private static final int RESULT_SUCC = 1;
	private static final int RESULT_FAIL = 0;
	
	/**
	 * Starts at 0 and keeps the last outcome until another callback or setResult changes it.
	 */
	private static int result;

	@Override
	public void onCancel(Platform platform, int action) {
		result = RESULT_FAIL;
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		result = RESULT_SUCC;
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		result = RESULT_FAIL;
	}
	
	public static int getResult() {
		return result;
	}

	public static void setResult(int result) {
		ShareListener.result = result;
	}
	

}
