/*
 * A spinner dialog assembled by show from the progress_hud layout and the ProgressHUD style,
 * centred over a lightly dimmed screen. setMessage shows or hides its text line, and the spinner's
 * frame animation is started when the window gains focus.
 */
package rmkj.lib.read.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import rmkj.lib.epub_ggebook.R;

/**
 * A small centred spinner dialog with an optional message.
 */
public class ProgressHUD extends Dialog {

	public ProgressHUD(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The animation is started here, once the window has focus, rather than when the dialog is
		// built.
		ImageView imageView = (ImageView) findViewById(R.id.spinnerImageView);
		if (imageView != null) {
			Drawable background = imageView.getBackground();
			if (background instanceof AnimationDrawable) {
				((AnimationDrawable) background).start();
			}
		}
	}

	/**
	 * Shows the message, or hides the message line when it is empty.
	 */
	public void setMessage(CharSequence message) {
		TextView text = (TextView) findViewById(R.id.message);
		// Returns without effect when there is no message view, as before setContentView.
		if (text == null) {
			return;
		}
		if (message != null && message.length() > 0) {
			text.setVisibility(View.VISIBLE);
			text.setText(message);
		} else {
			text.setVisibility(View.GONE);
		}
	}

	public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate, boolean cancelable,
			OnCancelListener cancelListener) {
		ProgressHUD dialog = new ProgressHUD(context, R.style.ProgressHUD);
		dialog.setTitle("");
		dialog.setContentView(R.layout.progress_hud);
		// Runs after setContentView so that the message view can be found.
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		// 0.2 darkens the screen behind the dialog only slightly.
		lp.dimAmount = 0.2f;
		dialog.getWindow().setAttributes(lp);
		dialog.show();
		return dialog;
	}
}
