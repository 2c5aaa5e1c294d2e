/*
 * Hosts three pages in a ViewPager that are chosen with three header buttons, plus a back button
 * that forwards to the activity's back handling. onCreateView wires the buttons and the pager.
 * onClick keeps exactly one of the three buttons selected and moves the pager to the matching
 * index. The pages are built by SectionsPagerAdapter on the child fragment manager.
 */
package founder.com.xm.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import founder.com.xm.R;
import founder.com.xm.util.UserManager;

/**
 * 读书朋友界面
 * 
 */
public class BookFriendsFragment extends Fragment implements View.OnClickListener {
	/**
	 * Bundle keys written by newInstance and read back in onCreate.
	 */
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private boolean isOther;// 是否是他人读者
	private String loginname;

	private View view;
	private ViewPager viewPager;
	private Button back, friends, square, nearby;
	private SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @param isOther
	 * @param loginname
	 * 
	 * @return A new instance of fragment BookFriendsFragment.
	 */
	public static BookFriendsFragment newInstance(Boolean isOther,
			String loginname) {
		BookFriendsFragment fragment = new BookFriendsFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_PARAM1, isOther);
		args.putString(ARG_PARAM2, loginname);
		fragment.setArguments(args);
		return fragment;
	}

	public BookFriendsFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			isOther = getArguments().getBoolean(ARG_PARAM1);
			loginname = getArguments().getString(ARG_PARAM2);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.fragment_book_friends, container,
				false);
		back = (Button) view.findViewById(R.id.fback);
		friends = (Button) view.findViewById(R.id.myfriends);
		square = (Button) view.findViewById(R.id.square);
		nearby = (Button) view.findViewById(R.id.nearby);
		// Page 0 is shown first, so its button starts selected to match.
		friends.setSelected(true);
		square.setOnClickListener(this);
		nearby.setOnClickListener(this);
		friends.setOnClickListener(this);
		back.setOnClickListener(this);
		// The adapter uses the child fragment manager, so the pages belong to this fragment rather
		// than to the activity.
		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		// Create the adapter that will return a fragment for each of the three
		// pages.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
		// Set up the ViewPager with the sections adapter.
		viewPager.setAdapter(mSectionsPagerAdapter);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Button order maps to pager index: friends 0, square 1, nearby 2, the same indices that
		// getItem uses.
		switch (v.getId()) {
		case R.id.fback:
			// Back delegates to the hosting activity, so it behaves like the system back key.
			getActivity().onBackPressed();
			break;
		case R.id.myfriends:
			friends.setSelected(true);
			square.setSelected(false);
			nearby.setSelected(false);
			viewPager.setCurrentItem(0);
			break;
		case R.id.square:
			friends.setSelected(false);
			square.setSelected(true);
			nearby.setSelected(false);
			viewPager.setCurrentItem(1);
			break;
		case R.id.nearby:
			friends.setSelected(false);
			square.setSelected(false);
			nearby.setSelected(true);
			viewPager.setCurrentItem(2);
			break;

		default:
			break;
		}

	}

	/**
	 * Builds the page for each pager position on demand; positions 0 to 2 map to the friends,
	 * square and nearby pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);

		}

		@Override
		public Fragment getItem(int position) {
			// Stays null for positions beyond 2, which getCount's value of 3 keeps from being
			// requested.
			Fragment fragment = null;
			switch (position) {
			case 0:
				// Every page is built with false and the signed-in account from
				// UserManager.currentUserInfo, so that object must be set before the pager asks
				// for a page.
				fragment = FriendsFragment.newInstance(false,
						UserManager.currentUserInfo.getUserAccount());
				break;
			case 1:
				fragment = SquareFragment.newInstance(false,
						UserManager.currentUserInfo.getUserAccount());
				break;
			case 2:
				fragment = NearbyFragment.newInstance(false,
						UserManager.currentUserInfo.getUserAccount());
				break;
			}
			return fragment;
		}

		/**
		 * Must stay in step with the cases in getItem and the three buttons.
		 */
		@Override
		public int getCount() {
			// Show 3 total pages.
			return 3;
		}
	}

}
