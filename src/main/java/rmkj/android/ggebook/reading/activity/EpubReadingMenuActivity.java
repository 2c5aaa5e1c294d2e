/*
 * Menu screen for EPUB reading; it reuses the base web reading menu and only supplies a directory
 * adapter built from the EPUB directory list.
 */
package rmkj.android.ggebook.reading.activity;

import android.os.Bundle;

import rmkj.android.ggebook.reading.adapter.DocumentMenuAdapter;
import rmkj.android.ggebook.reading.data.MenuChapterData;

public class EpubReadingMenuActivity extends RMWebReadingMenuActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected DocumentMenuAdapter getDirAdapter() {
		return new DocumentMenuAdapter(this, MenuChapterData.getEPUBDirList());
	}

	
}
