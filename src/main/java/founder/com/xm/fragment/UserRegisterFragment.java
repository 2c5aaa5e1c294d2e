/*
 * Hosts the registration screen, where a phone button and an email button switch a two-page,
 * non-swiping pager between a phone form (page 0) and an email form (page 1). onCreateView
 * inflates the layout, and initView then wires the buttons and the adapter and selects the phone
 * page. After that, onClick keeps three things in step: which button is selected, which button has
 * white text through setTextColor, and the pager's current item. The back button hands control to
 * the host activity's back handling.
 */
package founder.com.xm.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import founder.com.xm.R;
import founder.com.xm.wig.NoScrollViewPager;

public class UserRegisterFragment extends BaseFragment implements View.OnClickListener {
    private ImageButton mBack;//返回
    private NoScrollViewPager viewPager;
    private Button mPhone;
    private Button mEmail;

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * fragment视图
     */
    private View mView;


    /**
     * Stores both values in the argument bundle, so they survive when the framework recreates the
     * fragment; onCreate reads them back.
     */
    public static UserRegisterFragment newInstance(String param1, String param2) {
        UserRegisterFragment fragment = new UserRegisterFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment, so any setup
     * goes through newInstance's arguments.
     */
    public UserRegisterFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the constructor instead of
        // newInstance, and then both fields stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        mView = inflater.inflate(R.layout.fragment_user_register, container, false);
        initView();
        return mView;
    }

    private void initView() {
        viewPager = (NoScrollViewPager) mView.findViewById(R.id.register_view);
        mBack = (ImageButton) mView.findViewById(R.id.back);

        mPhone = (Button) mView.findViewById(R.id.btn_phone);
        mEmail = (Button) mView.findViewById(R.id.btn_email);

        mBack.setOnClickListener(this);
        mPhone.setOnClickListener(this);
        mEmail.setOnClickListener(this);

        // Uses the child fragment manager because the page fragments live inside this fragment,
        // not directly in the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(mSectionsPagerAdapter);

        // Matches the initial UI to the pager's default page 0: phone is selected and its text is
        // white.
        mPhone.setSelected(true);
        setTextColor(0);
    }

    @Override
    public void onClick(View v) {
        // Each button branch sets the same three things with the same index. For example, email
        // deselects phone, selects email, whitens email's text and shows page 1.
        switch (v.getId()) {
            case R.id.back:
                getActivity().onBackPressed();
                break;
            case R.id.btn_phone:
                mPhone.setSelected(true);
                mEmail.setSelected(false);
                setTextColor(0);
                viewPager.setCurrentItem(0);
                break;
            case R.id.btn_email:
                mPhone.setSelected(false);
                mEmail.setSelected(true);
                setTextColor(1);
                viewPager.setCurrentItem(1);

                break;
        }
    }

    /**
     * Resets both buttons to gray_deep and then whitens only the one at index p. A value other
     * than 0 or 1 leaves both gray.
     */
    private void setTextColor(int p) {
        mEmail.setTextColor(getResources().getColor(R.color.gray_deep));
        mPhone.setTextColor(getResources().getColor(R.color.gray_deep));
        switch (p) {
            case 0:
                mPhone.setTextColor(getResources().getColor(R.color.white));
                break;
            case 1:
                mEmail.setTextColor(getResources().getColor(R.color.white));
                break;

        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            BaseFragment ft;
            // The default case returns null, but getCount is 2, so the pager only asks for
            // positions 0 and 1.
            switch (position) {
                case 0:
                    ft = RegisterPhoneFragment.newInstance("", "");
                    break;
                case 1:
                    ft = RegisterEmailFragment.newInstance("", "");
                    break;
                default:
                    ft = null;
            }

            return ft;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

}
