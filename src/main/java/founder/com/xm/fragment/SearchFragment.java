/*
 * Filters the shelf books passed in through the "books" argument as the user types. Matches are
 * shown in a ListView, and a no-result label appears when none match. The fragment must be a child
 * of a BookShelfFragment, which is passed to the list adapter and handles the back action. Every
 * text change runs the filter on the raw text, while the keyboard's search or Enter key hides the
 * keyboard and runs it on the trimmed text.
 */
package founder.com.xm.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import founder.com.xm.R;
import founder.com.xm.adapter.BookShelfListAdapter;
import founder.com.xm.entities.ShelfBook;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment implements View.OnClickListener{

	private View rootView;
	private ImageButton back;
	private BookShelfFragment bsf;
	private EditText search_et;
	/**
	 * The list the adapter shows; search clears and refills it in place so the adapter keeps the
	 * same instance.
	 */
	private List<ShelfBook> searchlist = new ArrayList<ShelfBook>();
	private BookShelfListAdapter bla;
	private ArrayList<ShelfBook> bookList;
	private ImageView clean;
	private ListView lv;
	private TextView noData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bookList = this.getArguments().getParcelableArrayList("books");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.searchfragment, container, false);
		// onDestroyView drops the list, and a view rebuilt from the back stack gets no new onCreate
		bookList = this.getArguments().getParcelableArrayList("books");
		initUI();
		return rootView;
	}

	private void initUI() {
		back = (ImageButton) rootView.findViewById(R.id.searchlocalback);
		back.setOnClickListener(this);
		clean = (ImageView) rootView.findViewById(R.id.et_clean);
		noData = (TextView) rootView.findViewById(R.id.no_result);
		clean.setOnClickListener(this);
		lv = (ListView) rootView.findViewById(R.id.search_list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}});
		search_et = (EditText) rootView.findViewById(R.id.search_et);
		search_et.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear icon and a white list background appear only while the field has text.
				if (s.length() > 0) {
					clean.setVisibility(View.VISIBLE);
					lv.setBackgroundResource(R.color.white);
				} else {
					clean.setVisibility(View.GONE);
					lv.setBackgroundResource(R.color.searchbgtransparent);
				}

				search(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}});




		search_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Hides the keyboard using the window token of the current focus. Returning true
				// consumes the search or Enter action, and any other action falls through to
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					((InputMethodManager) search_et.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity()
							.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);

					search(search_et.getText().toString().trim());
					return true;
				}
				return false;
			}
		});


		// The parent must be a BookShelfFragment, or this cast throws ClassCastException.
		bsf = (BookShelfFragment) this.getParentFragment();
		bla = new BookShelfListAdapter(getActivity(), searchlist,bsf);
		lv.setAdapter(bla);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Asks for the keyboard on every resume; with SHOW_IMPLICIT the system may decline.
		showSoftInput();


	}

	/**
	 * Matching is a case-sensitive substring test on book names: with "Java Basics" and "Android"
	 * on the shelf, the query "a" matches only "Java Basics". An empty query leaves no results and
	 * shows the no-result label. A null bookList does nothing, leaving the previous results on
	 * screen.
	 */
	private void search(CharSequence s) {

		if(bookList != null)
		{
			searchlist.clear();

			if(!TextUtils.isEmpty(s))
			{
				for (int i = 0; i < bookList.size(); i++) {
					ShelfBook shelfbook = bookList.get(i);
					if(shelfbook.getBookName().contains(s))
					{
						searchlist.add(shelfbook);
					}
				}
			}

			if(searchlist.size() == 0)
				noData.setVisibility(View.VISIBLE);
			else
				noData.setVisibility(View.GONE);
			bla.notifyDataSetChanged();
		}

	}



	@Override
	public void onDestroyView() {
		// Releases view references while the fragment may sit in the back stack; initUI sets them
		// again when the view is rebuilt.
		rootView = null;
		back = null;
		search_et = null;
		clean = null;
		lv = null;
		bla = null;
		bookList = null;
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.searchlocalback:
				bsf.onBackClick();

				break;
			case R.id.et_clean:
				// setText fires the TextWatcher at once, which runs search with empty text and
				// shows the no-result label; the lines below then hide that label again.
				search_et.setText("");

				if(searchlist.size() > 0)
					searchlist.clear();

				noData.setVisibility(View.GONE);
				break;
		}

	}

	private void showSoftInput() {
		InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		im.showSoftInput(search_et, InputMethodManager.SHOW_IMPLICIT);
	}

}
