/*
 * Builds the settings screen, where initView binds the rows of the inflated layout and sends every
 * click to onClick, which acts on the view id. The toggle reads and writes a flag through
 * UserManager.getWifi and setWifi. The clear row empties the cache of the BitmapUtils from
 * BitmapHelp. The advice row asks the host KindsFragmentActivity, captured in onAttach, to switch
 * to an AdviceFragment. Logging out clears the current user, saves the logged-out state and
 * finishes the activity with RESULT_OK.
 */
package founder.com.xm.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.lidroid.xutils.BitmapUtils;

import founder.com.xm.R;
import founder.com.xm.activity.KindsFragmentActivity;
import founder.com.xm.util.BitmapHelp;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;

/**
 * 设置
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener {
    private View mView;
    private ImageButton mBack;
    private ToggleButton toggleButton;
    private RelativeLayout clear, advice, about, exit;
    private BitmapUtils bitmapUtils;
    private KindsFragmentActivity kf;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_setting, container, false);
        // initView looks views up in mView, so it can only run after the inflate above has
        // assigned it.
        initView();
        return mView;
    }

    private void initView() {
        mBack = (ImageButton) mView.findViewById(R.id.back);
        toggleButton = (ToggleButton) mView.findViewById(R.id.btn_toggle);
        clear = (RelativeLayout) mView.findViewById(R.id.layout_clear);
        advice = (RelativeLayout) mView.findViewById(R.id.layout_advice);
        about = (RelativeLayout) mView.findViewById(R.id.layout_about);
        exit = (RelativeLayout) mView.findViewById(R.id.rv_bottom);

        // The initial state is set before the listener is attached, so syncing the toggle with the
        // stored value does not call setWifi again.
        toggleButton.setChecked(UserManager.getWifi(getActivity()));
        advice.setOnClickListener(this);
        about.setOnClickListener(this);
        exit.setOnClickListener(this);
        mBack.setOnClickListener(this);
        clear.setOnClickListener(this);

        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UserManager.setWifi(getActivity(), isChecked);
            }
        });
        // The clear row uses bitmapUtils, which is assigned here while the view is built, before
        // any click can arrive.
        bitmapUtils = BitmapHelp.getBitmapUtils(getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a KindsFragmentActivity, or this cast throws when the fragment is
        // attached; the advice row relies on kf to change content.
        kf = (KindsFragmentActivity) context;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                getActivity().onBackPressed();
                break;
            case R.id.layout_clear:
                bitmapUtils.clearCache();
                Util.showToast(getActivity(), "清除缓存成功");
                break;
            case R.id.layout_advice:
                kf.switchContent(new AdviceFragment());
                break;
            case R.id.layout_about:
                AlertDialogFragment dialogFragment = new AlertDialogFragment();
                dialogFragment.show(getChildFragmentManager(), "about");
                break;
            case R.id.rv_bottom:
                // Logout applies only to a logged-in user; otherwise a toast is shown and nothing
                // is changed.
                if (!UserManager.isLogin()) {
                    Util.showToast(getActivity(), "您还未登录，请登录后重试");
                    return;
                }
                // The in-memory user is cleared and the saved login flag is set to false before
                // the activity ends, and the result is set before finish so the caller receives
                // RESULT_OK.
                UserManager.currentUserInfo.clean();
                UserManager.saveLogin(getActivity(), false);
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                break;
        }
    }
}
