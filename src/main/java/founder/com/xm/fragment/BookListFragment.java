/*
 * Shows three book lists in a ViewPager driven by three header buttons, passing this fragment's
 * isOther and loginname through to every page. Arguments are read in onCreate, and onCreateView
 * wires the buttons and the pager. onClick selects one button and moves the pager to its index.
 * SectionsPagerAdapter builds the pages on the child fragment manager, so this fragment owns them.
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

/**
 * 我的书单
 * 1.我购买的书
 * 2.我借入的书单
 * 3.我借出的书单
 */
public class BookListFragment extends BaseFragment implements View.OnClickListener{

	/**
	 * Keys shared by newInstance and onCreate for the two arguments.
	 */
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	
	private Button userbuy,borrowin,borrowout;
	private ViewPager viewPager;
	private SectionsPagerAdapter mSectionsPagerAdapter;
	private boolean isOther;//是否是他人读者
	private String loginname;
	public static BookListFragment newInstance(boolean isOther, String loginname) {
		BookListFragment fragment = new BookListFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_PARAM1, isOther);
		args.putString(ARG_PARAM2, loginname);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the pages receive isOther false and a null loginname.
		if (getArguments() != null) {
			isOther = getArguments().getBoolean(ARG_PARAM1);
			loginname = getArguments().getString(ARG_PARAM2);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View	view = inflater.inflate(R.layout.booklistfragment, container, false);
			userbuy = (Button)view.findViewById(R.id.userbuy);
			borrowin = (Button)view.findViewById(R.id.borrowin);
			borrowout = (Button)view.findViewById(R.id.borrowout);
			// Page 0 is displayed first, so its button starts selected.
			userbuy.setSelected(true);
			userbuy.setOnClickListener(this);
			borrowin.setOnClickListener(this);
			borrowout.setOnClickListener(this);
			// The pager adapter is set here, after onCreate has read the arguments that getItem
			// forwards to each page.
			viewPager = (ViewPager) view.findViewById(R.id.viewpager);
			mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
			viewPager.setAdapter(mSectionsPagerAdapter);
		return view;
	}
	@Override
	public void onClick(View v) {
		// Indices follow the button order and must match the cases in getItem.
		switch (v.getId()) {
		case R.id.userbuy:
			userbuy.setSelected(true);
			borrowin.setSelected(false);
			borrowout.setSelected(false);
			viewPager.setCurrentItem(0);
			break;
		case R.id.borrowin:
			userbuy.setSelected(false);
			borrowin.setSelected(true);
			borrowout.setSelected(false);
			viewPager.setCurrentItem(1);
			break;
		case R.id.borrowout:
			userbuy.setSelected(false);
			borrowin.setSelected(false);
			borrowout.setSelected(true);
			viewPager.setCurrentItem(2);
			break;
		default:
			break;
		}
		
	}
	/**
	 * Reads isOther and loginname at the moment a page is created, so both must already be set in
	 * onCreate.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Typed as ProgressFragment, so each page class must extend it; positions outside 0 to
			// 2 would return null, which getCount keeps from being asked.
			ProgressFragment fragment = null;
			switch (position) {
			case 0:
				fragment = UserBuyFragment.newInstance(isOther, loginname);
				break;
			case 1:
				fragment = BorrowinFragment.newInstance(isOther, loginname);
				break;
			case 2:
				fragment = BorrowoutFragment.newInstance(isOther, loginname);
				break;
			default:
				break;
			}
			return fragment;
		}

		/**
		 * Kept at 3 to match the three buttons and the cases in getItem.
		 */
		@Override
		public int getCount() {
			// Show 3 total pages.
			return 3;
		}
	}
}
