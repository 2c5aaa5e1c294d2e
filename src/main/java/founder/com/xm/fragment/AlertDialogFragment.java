/*
 * Builds the about dialog from the app name, the installed version name and a fixed text.
 */
package founder.com.xm.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import founder.com.xm.R;

/**
 * The "about" dialog of the settings page: the app's name, version and what it offers.
 */
public class AlertDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stays empty if the package lookup fails, which gives the line "版本 " with no number.
        String version = "";
        try {
            version = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The positive button has no listener, so pressing it just closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage("版本 " + version + "\n" + getString(R.string.about_text))
                .setPositiveButton("确定", null)
                .create();
    }
}
