package rmkj.android.ggebook.reading.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import founder.com.xm.util.Util;

/**
 * Base of the reading module's screens: no window title bar (each screen draws its own header),
 * a centre title supplied by the subclass, and a short message helper.
 */
public abstract class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the subclass calls setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// This runs inside the subclass's super.onCreate call, so only fields the subclass set
		// before that call are ready. A null title leaves the window's own title.
		String title = getActivityCenterTitle();
		if (title != null) {
			setTitle(title);
		}
	}

	/**
	 * The screen's centre title, or null for none.
	 */
	public abstract String getActivityCenterTitle();

	public void showMessage(String message) {
		Util.showToast(this, message);
	}
}
