/*
 * Shows the user agreement page from its layout and leaves it when the back button is pressed.
 */
package founder.com.xm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import founder.com.xm.R;

/**
 * The user agreement, opened from the agreement line of the register pages.
 */
public class AgreementFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_agreement, container, false);
        view.findViewById(R.id.back).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the back view has this listener, so any click here returns to the previous page.
        getActivity().onBackPressed();
    }
}
