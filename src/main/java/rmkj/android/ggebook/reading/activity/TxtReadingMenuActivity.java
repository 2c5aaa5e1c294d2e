/*
 * Reuses RMWebReadingMenuActivity for text books, replacing only the directory adapter with the
 * chapter list that MenuChapterData builds for TXT files.
 */
package rmkj.android.ggebook.reading.activity;

import android.os.Bundle;

import rmkj.android.ggebook.reading.adapter.DocumentMenuAdapter;
import rmkj.android.ggebook.reading.data.MenuChapterData;

public class TxtReadingMenuActivity extends RMWebReadingMenuActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected DocumentMenuAdapter getDirAdapter() {
		return new DocumentMenuAdapter(this, MenuChapterData.getTxtDirList());
	}
}
