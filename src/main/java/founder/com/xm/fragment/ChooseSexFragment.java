/*
 * Shows a list dialog of two genders and passes the tapped one to a delegate, if one is set.
 */
package founder.com.xm.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Lets the user pick a gender, "男" or "女", and hands it to the delegate.
 */
public class ChooseSexFragment extends DialogFragment {
    /**
     * Order matters: the list shows this array, and the click index points back into it.
     */
    private static final String[] SEXES = {"男", "女"};
    private ChooseDelegate chooseDelegate;

    public interface ChooseDelegate {
        void choose(String sex);
    }

    public void setChooseDelegate(ChooseDelegate chooseDelegate) {
        this.chooseDelegate = chooseDelegate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("选择性别")
                .setItems(SEXES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (chooseDelegate != null) {
                            // which is the tapped row, so 0 gives "男" and 1 gives "女"; with no
                            // delegate the tap only closes the dialog.
                            chooseDelegate.choose(SEXES[which]);
                        }
                    }
                })
                .create();
    }
}
