/*
 * Gives subclasses one shared progress dialog: showProgress creates it or updates its message, but
 * only between onResume and onStop, and closeProgress dismisses it and clears the reference.
 */
package founder.com.xm.fragment;

import android.support.v4.app.Fragment;

import rmkj.lib.read.view.ProgressHUD;

/**
 * A simple {@link Fragment} subclass.
 */
public class BaseFragment extends Fragment {
    /**
     * True from onResume until onStop; it starts true so a dialog can be shown before the first
     * resume.
     */
    protected boolean isActivityShow = true;
    private ProgressHUD dialog;

    public BaseFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();
        isActivityShow = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isActivityShow = false;
    }



    public void showProgress(String s) {
        if (isActivityShow) {
            if (dialog == null) {
                dialog = ProgressHUD.show(getActivity(), s, true, true, null);
            } else {
                dialog.setMessage(s);
            }
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    public void closeProgress() {
        if (dialog != null) {
            this.dialog.dismiss();
            // Clearing the field makes the next showProgress build a fresh dialog instead of
            // reusing a dismissed one.
            this.dialog = null;
        }
    }

}
