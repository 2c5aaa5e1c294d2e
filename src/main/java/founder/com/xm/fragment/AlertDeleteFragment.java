/*
 * Builds a two-button confirm dialog and forwards the choice to a delegate; the delegate must be
 * set before the dialog is shown, and the dialog itself removes nothing.
 */
package founder.com.xm.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks to confirm removing a user from the list the user follows; tells the delegate the answer.
 */
public class AlertDeleteFragment extends DialogFragment {
    /**
     * A plain field, not saved with the fragment's state, so a dialog rebuilt by the system has no
     * delegate.
     */
    private ClickDelegate delegate;

    public interface ClickDelegate {
        void sure();

        void cancel();
    }

    public void setDelegate(ClickDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both buttons close the dialog after their listener runs, as AlertDialog buttons do.
        return new AlertDialog.Builder(getActivity())
                .setMessage("确定取消关注吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no delegate, each button only closes the dialog.
                        if (delegate != null) {
                            delegate.sure();
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (delegate != null) {
                            delegate.cancel();
                        }
                    }
                })
                .create();
    }
}
