/*
 * Shows another user's profile for the login name passed in the LOGINNAME extra: a header with
 * avatar, name, signature and follow button above six tabbed fragment pages, each created for that
 * same name. The header and per-tab counts are not loaded here. They are filled in when
 * onFragmentInteraction is called with an OtherUserInfo, through the OtherBookReviewFragment
 * listener this activity implements. The follow button sends a relation-toggle request pairing the
 * logged-in account with the viewed name, and adjusts the logged-in user's follow count from the
 * reply. A request still pending is cancelled in onDestroy.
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
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import de.hdodenhof.circleimageview.CircleImageView;

import founder.com.xm.R;
import founder.com.xm.entities.OtherUserInfo;
import founder.com.xm.fragment.BookCollectionFragment;
import founder.com.xm.fragment.BookExpFragment;
import founder.com.xm.fragment.BookFansFragment;
import founder.com.xm.fragment.BookFoucusFragment;
import founder.com.xm.fragment.BookListFragment;
import founder.com.xm.fragment.OtherBookReviewFragment;
import founder.com.xm.util.BitmapHelp;
import founder.com.xm.util.JsonParser;
import founder.com.xm.util.SystemExit;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherUCActivity extends AppCompatActivity implements View.OnClickListener, OtherBookReviewFragment.OnFragmentInteractionListener {

	/**
	 * Intent extra key for the viewed user's login name. onCreate reads it once into loginName,
	 * which every page and the follow request use.
	 */
	public static final String LOGINNAME = "name";
	private String loginName;
	private Button back,addFocus;
	private CircleImageView icon;
	private TextView title,usersign;

	private LayoutInflater layoutInflater;
	private String[] tabs;
	private BitmapUtils bitmapUtils;
	private OtherUserInfo otherUserInfo;
	/**
	 * Kept so onDestroy can cancel a follow request still in flight when the activity goes away.
	 */
	private HttpHandler<String> handler;

	/**
	 * One count view per tab, held in tab order, so index i belongs to page i. getTabItemView
	 * fills the list and onFragmentInteraction writes into it.
	 */
	private List<TextView> textviews = new ArrayList<>();
	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a
	 * {@link FragmentPagerAdapter} derivative, which will keep every
	 * loaded fragment in memory. If this becomes too memory intensive, it
	 * may be best to switch to a
	 * {@link android.support.v4.app.FragmentStatePagerAdapter}.
	 */
	private SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	private ViewPager mViewPager;
	private TabLayout tabLayout;
	
	/**
	 * getTabItemView reads tabs[i] for each page, so R.array.tabs needs at least this many
	 * entries, and onFragmentInteraction writes count views 0 to 5.
	 */
	private static final int ViewPagerCount = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_uc);
		SystemExit.addActivity(this);
		loginName  = getIntent().getStringExtra(LOGINNAME);

		layoutInflater = LayoutInflater.from(this);
		tabs = getResources().getStringArray(R.array.tabs);

		back = (Button) findViewById(R.id.ucback);
		back.setOnClickListener(this);
		title = (TextView)findViewById(R.id.titlename);
		icon = (CircleImageView)findViewById(R.id.header_image);
		icon.setOnClickListener(this);
		usersign = (TextView)findViewById(R.id.usersign);
		addFocus = (Button)findViewById(R.id.addbtn);
		addFocus.setOnClickListener(this);


		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.ucvp);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(mViewPager);
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		// setupWithViewPager creates one tab per adapter page, so this loop runs six times and
		// fills textviews in order 0 to 5.
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			tab.setCustomView(getTabItemView(i));
		}
		bitmapUtils = BitmapHelp.getBitmapUtils(this);
	}

	/**
	 * Inflates a tab view whose title comes from tabs[index], and appends its count view to
	 * textviews. The list index follows call order, which is why the calls must go in tab order.
	 */
	private View getTabItemView(int index) {
		View view = layoutInflater.inflate(R.layout.tabview, null);
		TextView textView = (TextView) view.findViewById(R.id.tabname);
		textView.setText(tabs[index]);
		TextView textViewnum = (TextView) view.findViewById(R.id.num);
		textviews.add(textViewnum);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.addbtn:
				toggleFocus();
				break;
			case R.id.header_image:
				Intent udintent = new Intent(this, KindsFragmentActivity.class);
				udintent.putExtra("fragment", "OhterUserDataFragment");
				udintent.putExtra("name", loginName);
				startActivity(udintent);
				break;
			case R.id.ucback:
				finish();
				break;
		}
	}

	/**
	 * Checks the network first and login second, showing a toast and returning if either fails.
	 * The request needs the logged-in account as clickUser alongside the viewed name as mainUser.
	 */
	private void toggleFocus() {
		if(!Util.isNetworkAvailable(this)){
			Util.showToast(this, "网络不可用");
			return;
		}
		if(!UserManager.isLogin()){
			Util.showToast(this, "暂未登录 无法关注");
			return;
		}
		String url = "http://203.0.113.10/api_public/19.modifyrelation.php?&clickUser=" + UserManager.currentUserInfo.getUserAccount() + "&mainUser=" + loginName;
		HttpUtils http = new HttpUtils();
		// A zero cache expiry keeps a repeated toggle from being answered with an earlier cached
		// reply.
		http.configCurrentHttpCacheExpiry(0);
		handler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					// The reply's msg is shown as a toast. The logged-in user's attention count,
					// stored as a decimal string, goes up by one for one success message and down
					// by one for the other, so "5" becomes "6" or "4". Any other or missing msg
					// leaves the count unchanged.
					JSONObject job = (JSONObject) JsonParser.checkError(responseInfo.result);
					String msg = null;
					if (job != null) {
						if(job.has("msg")) {
							msg = job.getString("msg");
							Util.showToast(OtherUCActivity.this, msg);
						}
					}
					int index = Integer.parseInt(UserManager.currentUserInfo.getAttention());
					if("关注成功".equals(msg)) {
						UserManager.currentUserInfo.setAttention(String.valueOf(index + 1));
					} else if("取消关注成功".equals(msg)) {
						UserManager.currentUserInfo.setAttention(String.valueOf(index - 1));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A transport failure shows a generic data-error toast and changes no count.
				Util.showToast(OtherUCActivity.this, getResources().getString(R.string.data_error));
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels only a request that exists and is not already cancelled.
		if(null != handler && !handler.isCancelled()) {
			handler.cancel();
		}
	}

	@Override
	public void onFragmentInteraction(OtherUserInfo oui) {
		otherUserInfo = oui;
		if(null != oui) {
			bitmapUtils.display(icon, oui.getAvatar());
			if(!TextUtils.isEmpty(oui.getUserNick())) {
				title.setText(oui.getUserNick());
			} else {
				title.setText(oui.getUserName());
			}

			if(oui.isAttention()) {
				addFocus.setVisibility(View.GONE);
			} else {
				addFocus.setVisibility(View.VISIBLE);
			}
			usersign.setText(oui.getIntroduction());

			textviews.get(5).setText(oui.getAttention());
			textviews.get(4).setText(oui.getFans());
			textviews.get(2).setText(oui.getCollect());
			textviews.get(3).setText(oui.getExperience());
			textviews.get(1).setText(oui.getBookNum());
			textviews.get(0).setText(oui.getCommentNum());
		}
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Every page is built with the flag true and the viewed login name, so each page shows
			// that user's data.
			Fragment fragment = null;
			switch (position){
				case 0:
					fragment = OtherBookReviewFragment.newInstance(true,loginName);
					break;
				case 1:
					fragment = BookListFragment.newInstance(true,loginName);
					break;
				case 2:
					fragment = BookCollectionFragment.newInstance(true,loginName);
					break;
				case 3:
					// Gender comes from otherUserInfo only if the profile callback has already
					// arrived; otherwise null is passed. FragmentPagerAdapter calls getItem only
					// when no fragment exists yet for the page, so a later callback does not
					// recreate this page.
					fragment = BookExpFragment.newInstance(true,loginName, otherUserInfo == null ? null : otherUserInfo.getGender());
					break;
				case 4:
					fragment = BookFansFragment.newInstance(true,loginName);
					break;
				case 5:
					fragment = BookFoucusFragment.newInstance(true,loginName);
					break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return ViewPagerCount;
		}

	}

}
