/*
 * Shows a search screen for the open book and lists the hits it finds. A keyword passed in the
 * intent fills the search field. Tapping the search icon shows a progress dialog, empties the list
 * and hands the field's text to an RMSearcher, with this activity as its listener. Each batch the
 * searcher reports closes the dialog and is appended to the list. Tapping a hit opens
 * RMWebReadingSearchDetailActivity with that item, and onDestroy cancels any search still running.
 */
package rmkj.android.ggebook.reading.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import founder.com.xm.R;

import java.util.List;

import rmkj.android.ggebook.reading.adapter.DocumentSearchAdapter;
import rmkj.lib.read.search.RMSearchSesultItem;
import rmkj.lib.read.search.RMSearcher;

public class RMWebReadingSearchActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, RMSearcher.OnRMSearchListener {

	/**
	 * 关键字(String)
	 */
	public static final String INTENT_KEY_KEYWORD = "keyword";

	private EditText searchET;

	private ListView mListView;

	private DocumentSearchAdapter adapter;

	private RMSearcher mSearcher;

	private String keyword;
	/**
	 * Created on demand by showProgress and set back to null by closeProgress, so a dismissed
	 * dialog is never shown again.
	 */
	private ProgressDialog progress;

	protected void showProgress(String message) {
		if (progress == null) {
			progress = new ProgressDialog(this);
			progress.setTitle("");
			progress.setMessage(message);
			progress.setCanceledOnTouchOutside(false);
		} else {
			progress.setMessage(message);
		}
		progress.show();
	}

	public void closeProgress() {
		if (progress != null) {
			// Clearing the field makes the next showProgress build a new dialog instead of reusing
			// this cancelled one.
			progress.cancel();
			progress = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reading_search);

		searchET = (EditText) findViewById(R.id.et_search);
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.iv_search).setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.lv_search);
		mListView.setOnItemClickListener(this);

		// Must run after searchET is looked up, because it writes the keyword into that field.
		getIntentData();
		mSearcher = new RMSearcher();
		adapter = new DocumentSearchAdapter(this);
		mListView.setAdapter(adapter);
	}

	protected void getIntentData() {
		keyword = getIntent().getStringExtra(INTENT_KEY_KEYWORD);
		if (keyword != null && keyword.length() > 0) {
			searchET.setText(keyword);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_return: {
				finish();
				break;
			}
			case R.id.iv_search: {
				showProgress("正在搜索...");
				// The list is emptied before the new search starts, so results from an earlier
				// search are not mixed with the new batches.
				adapter.clear();
				doSearch();
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent in = new Intent(this, RMWebReadingSearchDetailActivity.class);
		RMSearchSesultItem item = (RMSearchSesultItem) parent.getItemAtPosition(position);
		// The detail screen reads this back with getSerializableExtra under the same key, so the
		// item must stay Serializable.
		in.putExtra(RMWebReadingSearchDetailActivity.INTENT_KEY_RESULT, item);
		startActivity(in);
	}

	public void doSearch() {
		String searchKey = searchET.getText().toString();

		if (searchKey != null && searchKey.length() >= 0)
			mSearcher.searchFile(searchKey, this);

	}

	@Override
	public void onSearchItemComplete(int spineIndex, String fileName, List<RMSearchSesultItem> array) {
		// Called once per batch; the first batch closes the dialog and later calls find it already
		// null and do nothing.
		closeProgress();
		adapter.append(array);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSearcher != null) {
			mSearcher.cancelSearch();
		}
	}
}
