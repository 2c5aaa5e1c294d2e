package founder.com.xm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import founder.com.xm.R;

/**
 * The software licence agreement, opened from the agreement line of the register pages.
 */
public class SoftwareAgreeFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_software_agree, container, false);
        view.findViewById(R.id.back).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the back button has this listener, so any click returns to the register page.
        getActivity().onBackPressed();
    }
}
