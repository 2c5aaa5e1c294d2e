/*
 * Hosts the home screen: a two-page pager, with the bookshelf at page 0 and the bookstore at page
 * 1, inside a DrawerLayout whose side menu opens recharge, purchases, collections, friends,
 * messages, points and settings. A drawer tap highlights its row through setBackground, which
 * stores the choice in index so onResume can repaint it. The tap then opens the target screen, or
 * the login screen through goLogin when no user is logged in. Login and settings are started for a
 * result, and onActivityResult forwards a successful result to the bookshelf page, refreshes the
 * avatar and makes the pager rebuild its pages. Fragments can take over the back key by
 * registering a FragmentBackClick, and can lock swiping with setNoScroll.
 */
package founder.com.xm.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;

import founder.com.xm.R;
import founder.com.xm.fragment.BookShelfFragment;
import founder.com.xm.fragment.BookStoreFragment;
import founder.com.xm.fragment.LazyLoadFragmentBase;
import founder.com.xm.util.BitmapHelp;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;
import founder.com.xm.wig.NoScrollViewPager;
import founder.com.xm.wig.RedTipImagView;

public class MainActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Request codes for startActivityForResult; onActivityResult matches on them and acts only
	 * when the result is RESULT_OK.
	 */
	public static final int REQUEST_LOGIN = 101;
	public static final int REQUEST_SETTING = 201;
	private ImageView headIcon,recharge,collect,buy,friend,setting,point;

	private RedTipImagView message;
	private NoScrollViewPager mViewPager;
	private SectionsPagerAdapter mSectionsPagerAdapter;

	private DrawerLayout drawerLayout;
	private FragmentBackClick listener;
	private BitmapUtils bitmapUtils;
	private FrameLayout layout_recharge,layout_buy,layout_collect,layout_friend,layout_message,layout_setting,layout_point;

	/**
	 * Drawer row last highlighted, as a setBackground type: 0 recharge, 1 buy, 2 collect, 3
	 * friend, 4 message, 5 point, 6 setting. The starting value -1 matches no row, so every row
	 * stays cleared.
	 */
	private int index = -1;
	/**
	 * Set to true when settings is opened, and cleared when a login or settings screen returns
	 * RESULT_OK.
	 */
	public boolean isSet = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (NoScrollViewPager) findViewById(R.id.container);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		initView();
		// Swiping between shelf and store starts enabled; fragments may turn it off through
		// setNoScroll.
		setScroll();
	}

	private void initView(){
		headIcon = (ImageView)findViewById(R.id.img_head);
		recharge = (ImageView)findViewById(R.id.recharge);
		collect = (ImageView)findViewById(R.id.collect);
		buy = (ImageView)findViewById(R.id.buy);
		friend = (ImageView)findViewById(R.id.friend);
		message = (RedTipImagView)findViewById(R.id.message);
		setting = (ImageView)findViewById(R.id.setting);
		point = (ImageView)findViewById(R.id.point);
		
		drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		layout_recharge = (FrameLayout)findViewById(R.id.layout_r);
		layout_buy = (FrameLayout)findViewById(R.id.layout_b);
		layout_collect= (FrameLayout)findViewById(R.id.layout_c);
		layout_friend = (FrameLayout)findViewById(R.id.layout_f);
		layout_message= (FrameLayout)findViewById(R.id.layout_m);
		layout_point = (FrameLayout)findViewById(R.id.layout_p);
		layout_setting= (FrameLayout)findViewById(R.id.layout_s);
		
		headIcon.setOnClickListener(this);
		recharge.setOnClickListener(this);
		collect.setOnClickListener(this);
		buy.setOnClickListener(this);
		friend.setOnClickListener(this);
		message.setOnClickListener(this);
		setting.setOnClickListener(this);
		point.setOnClickListener(this);

		bitmapUtils = BitmapHelp.getBitmapUtils(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, so the avatar, unread marker and drawer highlight
		// reflect changes made in screens opened from here, such as logging in or reading
		// messages.
		setCurrentUserData();
		initMessage();
		setBackground(index);
	}

	/**
	 * Reads the user's message count as a decimal string and passes 0 to setRedVisibility when it
	 * is above zero, 1 otherwise; for example "3" gives 0 and "0" gives 1. An empty or null count
	 * leaves the marker as it was.
	 */
	private void initMessage() {
		String mes = UserManager.currentUserInfo.getMessage();
		if(!TextUtils.isEmpty(mes)) {
			int m = Integer.parseInt(mes);
			if(m > 0) {
				message.setRedVisibility(0);
			} else {
				message.setRedVisibility(1);
			}
		}
	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
			return ;
		}

		if (null != listener) {
			boolean isReturn = listener.onBackClick();
			if(isReturn) {
				return ;
			}
		}
		Util.ExitApp(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.img_head:
				if(UserManager.isLogin()){
					Intent intent = new Intent(MainActivity.this,UserCenterActivity.class);
					startActivity(intent);
				} else {
					goLogin();
				}
				break;
			case R.id.recharge:
				setBackground(0);
				if(!UserManager.isLogin()) {
					goLogin();
					return;
				}
				Intent recharge = new Intent(MainActivity.this,KindsFragmentActivity.class);
				recharge.putExtra("fragment", "RechargeFragment");
				startActivity(recharge);
				break;
			case R.id.collect:
				setBackground(2);
				if(!UserManager.isLogin()) {
					goLogin();
					return;
				}
				Intent collect = new Intent(MainActivity.this,UserCenterActivity.class);
				// The index extra picks which user-centre page opens: 2 here for collections, 1
				// below for purchases.
				collect.putExtra("index",2);
				startActivity(collect);
				break;
			case R.id.buy:
				setBackground(1);
				if(!UserManager.isLogin()) {
					goLogin();
					return;
				}
				Intent buy = new Intent(MainActivity.this,UserCenterActivity.class);
				buy.putExtra("index",1);
				startActivity(buy);
				break;
			case R.id.friend:
				setBackground(3);
				if (!UserManager.isLogin()) {
					goLogin();
					return;
				}
				Intent friends = new Intent(MainActivity.this, KindsFragmentActivity.class);
				friends.putExtra("fragment", "BookFriendsFragment");
				startActivity(friends);
				break;
			case R.id.point:
				setBackground(5);
				if (!UserManager.isLogin()) {
					goLogin();
					return;
				}
				Intent point = new Intent(MainActivity.this, KindsFragmentActivity.class);
				point.putExtra("fragment", "PointFragment");
				startActivity(point);
				break;
			case R.id.setting:
				setBackground(6);
				if (!UserManager.isLogin()) {
					goLogin();
					return;
				}
				isSet = true;
				Intent setting = new Intent(MainActivity.this, KindsFragmentActivity.class);
				setting.putExtra("fragment", "SettingFragment");
				startActivityForResult(setting, REQUEST_SETTING);
				break;
			case R.id.message:
				setBackground(4);
				if (!UserManager.isLogin()) {
					goLogin();
					return;
				}
				// The unread count is set to "0" before the message screen opens, so initMessage
				// passes 1 when this screen resumes.
				UserManager.currentUserInfo.setMessage("0");
				Intent mess = new Intent(MainActivity.this, KindsFragmentActivity.class);
				mess.putExtra("fragment", "MessageFragment");
				startActivity(mess);
				break;
		}
		// Logged-out taps on drawer items return early above and skip this line, so the drawer
		// stays open behind the login screen.
		drawerLayout.closeDrawer(GravityCompat.START);
	}

	/**
	 * Login is a LoginFragment hosted in KindsFragmentActivity and started for a result, so
	 * onActivityResult can refresh this screen after a successful login.
	 */
	public void goLogin() {
		Intent login = new Intent(MainActivity.this,KindsFragmentActivity.class);
		login.putExtra("fragment","LoginFragment");
		startActivityForResult(login, REQUEST_LOGIN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Does nothing unless the started screen reported RESULT_OK. In FragmentPagerAdapter,
		// instantiateItem returns the fragment already added for page 0, or creates one through
		// getItem. That fragment receives every OK result whatever the request code.
		if(RESULT_OK == resultCode){
			Fragment f = (Fragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
			if (null != f && f instanceof BookShelfFragment) {
				f.onActivityResult(requestCode, resultCode, data);
			} 
			// A login result falls through into the settings case, so after login
			// setCurrentUserData and notifyDataSetChanged each run twice and isSet is reset.
			switch (requestCode){
				case REQUEST_LOGIN:
					setCurrentUserData();
					mSectionsPagerAdapter.notifyDataSetChanged();
					// falls through
				case REQUEST_SETTING:
					setCurrentUserData();
					isSet = false;
					mSectionsPagerAdapter.notifyDataSetChanged();
					break;
			}
		}
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		FragmentManager mFragmentManager;
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			mFragmentManager = fm;
		}
		@Override
		public Fragment getItem(int position) {
			// Positions other than 0 and 1 would return null, but getCount of 2 keeps the pager
			// from asking for them.
			LazyLoadFragmentBase lazyLoadFragment = null;
			switch (position){
				case 0:
					lazyLoadFragment = BookShelfFragment.newInstance();
					break;
				case 1:
					lazyLoadFragment = BookStoreFragment.newInstance();
					break;
				default:
					break;
			}
			return lazyLoadFragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

		/**
		 * Returning POSITION_NONE makes the ViewPager treat every page as removed on
		 * notifyDataSetChanged. The pages are then detached and re-attached, which rebuilds their
		 * views after a login or a settings change.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	public ViewPager getmViewPager() {
		return mViewPager;
	}
	public void setScroll(){
		mViewPager.setNoScroll(false);
	}
	public void setNoScroll(){
		mViewPager.setNoScroll(true);
	}
	/**
	 * Shows the user's avatar from its URL through bitmapUtils when logged in with a non-empty
	 * icon URL; in every other case the bundled head image is decoded and shown.
	 */
	public void setCurrentUserData(){
		if(UserManager.isLogin()){
			if(!TextUtils.isEmpty(UserManager.currentUserInfo.getIconUrl())){
				bitmapUtils.display(headIcon, UserManager.currentUserInfo.getIconUrl());
			} else {
				headIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.head));
			}
		} else {
			headIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.head));
		}

	}
	
	/**
	 * Only one back listener is kept; each call replaces the previous one, and passing null
	 * removes it.
	 */
	public void setFBackListener(FragmentBackClick listener){
		this.listener = listener;
	}
	public interface FragmentBackClick {
		public boolean onBackClick();
	}
	
	/**
	 * Resets all seven drawer rows to the transparent colour, then paints only the row for type.
	 * Any type outside 0 to 6, such as the initial -1, leaves every row cleared. The value is
	 * saved in index so onResume can restore it.
	 */
	private void setBackground(int type){
		index = type;
		layout_recharge.setBackgroundColor(getResources().getColor(R.color.translate));
		layout_buy.setBackgroundColor(getResources().getColor(R.color.translate));
		layout_collect.setBackgroundColor(getResources().getColor(R.color.translate));
		layout_friend.setBackgroundColor(getResources().getColor(R.color.translate));
		layout_message.setBackgroundColor(getResources().getColor(R.color.translate));
		layout_point.setBackgroundColor(getResources().getColor(R.color.translate));
		layout_setting.setBackgroundColor(getResources().getColor(R.color.translate));
		switch (type){
		case 0:
			layout_recharge.setBackgroundColor(getResources().getColor(R.color.red_tr));
			break;
		case 1:
			layout_buy.setBackgroundColor(getResources().getColor(R.color.red_tr));
			break;
		case 2:
			layout_collect.setBackgroundColor(getResources().getColor(R.color.red_tr));
			break;
		case 3:
			layout_friend.setBackgroundColor(getResources().getColor(R.color.red_tr));
			break;
		case 4:
			layout_message.setBackgroundColor(getResources().getColor(R.color.red_tr));
			break;
		case 5:
			layout_point.setBackgroundColor(getResources().getColor(R.color.red_tr));
			break;
		case 6:
			layout_setting.setBackgroundColor(getResources().getColor(R.color.red_tr));
			break;
		default:
			break;
		}
	}
	
}
