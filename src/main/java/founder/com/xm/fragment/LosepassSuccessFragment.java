package founder.com.xm.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import founder.com.xm.R;

/**
 * Shown after the forgotten-password request succeeded: tells the user to follow the message the
 * server sent, and leads back to the login page (the first page of this screen).
 */
public class LosepassSuccessFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_losepass_success, container, false);
        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.btn_back_login).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                getActivity().onBackPressed();
                break;
            case R.id.btn_back_login:
                // Pops every back-stack entry, not just this page, so the screen returns to its
                // first page, the login page. The back arrow goes back one step only.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
        }
    }
}
