/*
 * Shows the signed-in user's profile header (avatar, nickname or account, introduction) above six
 * tabs, each backed by a pager fragment and labelled with a count. onCreate builds the tabs and
 * gathers one count label per tab, in tab order, into textviews. onResume then fills the header
 * and those labels from UserManager.currentUserInfo, so onCreate must run first. The pager adapter
 * registers the shown fragment as the refresh listener when it implements NeedRefresh. A RESULT_OK
 * return from the user data screen re-reads the avatar and nickname and notifies that listener.
 */
package founder.com.xm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import founder.com.xm.R;
import founder.com.xm.fragment.BookCollectionFragment;
import founder.com.xm.fragment.BookExpFragment;
import founder.com.xm.fragment.BookFansFragment;
import founder.com.xm.fragment.BookFoucusFragment;
import founder.com.xm.fragment.BookListFragment;
import founder.com.xm.fragment.BookReviewFragment;
import founder.com.xm.util.BitmapHelp;
import founder.com.xm.util.SystemExit;
import founder.com.xm.util.UserManager;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 用户中心界面
 */
public class UserCenterActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Intent int extra that setCurrentItem reads to choose the starting tab; when it is absent,
     * the first tab (index 0) is used.
     */
    public static final String INDEX="index";

    private TabLayout tabLayout;

    private Button back;

    private TextView title;

    private TextView usersign;

    private CircleImageView icon;

    private Button friend;

    private ViewPager mViewPager;

    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * Must agree with the six cases in getItem, the strings read from R.array.tabs, and the label
     * indexes 0 to 5 used in setCurrentUserData.
     */
    private static final int ViewPagerCount=6;

    private String[] tabs;

    private LayoutInflater layoutInflater;

    /**
     * Index i is tab i's count label, because getTabItemView appends one label per tab in tab
     * order.
     */
    private List<TextView> textviews = new ArrayList<TextView>();

    private BitmapUtils bitmapUtils;

    /**
     * Request code for the user data screen opened from the avatar; onActivityResult acts only on
     * this code.
     */
    public final int REQUEST_UD=110;
    /**
     * Callback that the visible tab fragment can implement to be told when the user data screen
     * returns RESULT_OK.
     */
    public interface NeedRefresh {
        public void refresh();
    }
    /**
     * Last primary pager fragment that implemented NeedRefresh; it is null until such a fragment
     * is shown.
     */
    public NeedRefresh resultRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);

        SystemExit.addActivity(this);

        layoutInflater=LayoutInflater.from(this);

        // getTabItemView indexes this array by tab position, so it needs at least six entries.
        tabs = getResources().getStringArray(R.array.tabs);

        back=(Button)findViewById(R.id.ucback);
        back.setOnClickListener(this);

        title=(TextView) findViewById(R.id.titlename);

        icon=(CircleImageView) findViewById(R.id.header_image);
        icon.setOnClickListener(this);

        usersign = (TextView) findViewById(R.id.usersign);
        friend=(Button) findViewById(R.id.friend);
        friend.setOnClickListener(this);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.ucvp);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager creates one tab per adapter page, so the custom views below are set
        // only after it has built all six tabs.
        tabLayout.setupWithViewPager(mViewPager);

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(getTabItemView(i));
        }
        // Must be created before onResume, because setCurrentUserData uses it on the first resume.
        bitmapUtils = BitmapHelp.getBitmapUtils(this);
        setCurrentItem();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so changes made on other screens show up in the
        // header and counts.
        setCurrentUserData();
    }

    /**
     * @Description: 获取每个tab的自定义布局
     * @param position
     * @return
     */
    private View getTabItemView(int position) {
        View view = layoutInflater.inflate(R.layout.tabview, null);
        TextView textView = (TextView)view.findViewById(R.id.tabname);
        textView.setText(tabs[position]);

        TextView textViewnum = (TextView)view.findViewById(R.id.num);
        // Order matters: the label's position in textviews is what setCurrentUserData and
        // getCollectView index by.
        textviews.add(textViewnum);
        return view;
    }


    /**
     * @Description: 初始化当前用户相关数据 头像、用户名，签名和各种数量
     */
    private void setCurrentUserData() {
        bitmapUtils.display(icon, UserManager.currentUserInfo.getIconUrl());

        String name=UserManager.currentUserInfo.getUserNick();
        String account=UserManager.currentUserInfo.getUserAccount();
        // The nickname wins; a null or empty nickname falls back to the account, e.g. nick "" and
        // account "reader01" gives the title "reader01".
        if(!TextUtils.isEmpty(name))
            title.setText(name);
        else
            title.setText(account);

        usersign.setText(UserManager.currentUserInfo.getIntroduction());

        //相关数量初始化
        textviews.get(5).setText(UserManager.currentUserInfo.getAttention());
        // Label indexes follow the getItem positions: 0 reviews, 1 book lists, 2 collection, 3
        // BookExp, 4 fans, 5 BookFoucus.
        textviews.get(4).setText(UserManager.currentUserInfo.getFans());
        textviews.get(2).setText(UserManager.currentUserInfo.getCollect());
        textviews.get(3).setText(UserManager.currentUserInfo.getReadNum());
        textviews.get(1).setText(UserManager.currentUserInfo.getBookNum());
        textviews.get(0).setText(UserManager.currentUserInfo.getCommentNum());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ucback:
                finish();
                break;
            case R.id.header_image:
                // The "fragment" extra names the screen KindsFragmentActivity shows; it is started
                // for a result so the header can be refreshed afterwards.
                Intent udintent=new Intent(this,KindsFragmentActivity.class);
                udintent.putExtra("fragment", "UserDataFragment");
                startActivityForResult(udintent, REQUEST_UD);
                break;

            case R.id.friend:
                Intent friends=new Intent(this,KindsFragmentActivity.class);
                friends.putExtra("fragment", "BookFriendsFragment");
                startActivity(friends);
                break;

            default:break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK leave the header as it is.
        if(RESULT_OK == resultCode){
            switch(requestCode) {
                case REQUEST_UD:
                    // Re-reads the avatar and nickname from UserManager.currentUserInfo; onResume
                    // runs after this and calls setCurrentUserData as well.
                    bitmapUtils.display(icon, UserManager.currentUserInfo.getIconUrl());
                    String name=UserManager.currentUserInfo.getUserNick();
                    if(resultRefresh!=null)
                        resultRefresh.refresh();
                    // Unlike setCurrentUserData, there is no fallback to the account here, so an
                    // empty nickname leaves the title unchanged.
                    if(!TextUtils.isEmpty(name))
                        title.setText(name);
                    break;
            }
        }
    }

    /**
     * @Description: 设置切换到当前界面时默认的切换显示
     */
    private void setCurrentItem() {

        Intent in = getIntent();
        int index=in.getIntExtra(INDEX, 0);
        // ViewPager clamps an out-of-range index to a valid page.
        mViewPager.setCurrentItem(index);
    }

    /**
     *设置从资料界面返回后的刷新监听
     */
    public void setNeedRefreshListener(NeedRefresh listener) {
        // Only one listener is kept; each call replaces the previous one.
        resultRefresh=listener;
    }

    public TextView getCollectView(){
        // Index 2 is the collection tab's count label.
        return textviews.get(2);
    }
    /**
     * User Center Tab Fragment Adapter 用户中心选项卡 Fragment 适配器
     *
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // A fragment that does not implement NeedRefresh leaves the earlier listener in place,
            // so resultRefresh can still point at a tab that is no longer shown.
            if (object instanceof NeedRefresh) {
                setNeedRefreshListener((NeedRefresh) object);
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it has no fragment stored for the
            // position; every position passes the current account, and position 3 also passes the
            // gender.
            Fragment ft=null;
            switch (position) {
                case 0:
                    ft = BookReviewFragment.newInstance(false, UserManager.currentUserInfo.getUserAccount());
                    break;
                case 1:
                    ft = BookListFragment.newInstance(false, UserManager.currentUserInfo.getUserAccount());
                    break;
                case 2:
                    ft = BookCollectionFragment.newInstance(false, UserManager.currentUserInfo.getUserAccount());
                    break;
                case 3:
                    ft = BookExpFragment.newInstance(false, UserManager.currentUserInfo.getUserAccount(), UserManager.currentUserInfo.getGender());
                    break;
                case 4:
                    ft = BookFansFragment.newInstance(false, UserManager.currentUserInfo.getUserAccount());
                    break;
                case 5:
                    ft = BookFoucusFragment.newInstance(false, UserManager.currentUserInfo.getUserAccount());
                    break;
                default:
                    break;
            }
            return ft;
        }


        @Override
        public int getCount() {
            return ViewPagerCount;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
