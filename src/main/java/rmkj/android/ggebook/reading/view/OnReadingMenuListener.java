/*
 * Callbacks for item taps in three menu lists (MenuDirBean entries, RMReadingMark marks and
 * RMReadingNote notes), each given the tapped index and the list it indexes.
 */
package rmkj.android.ggebook.reading.view;

import android.view.View;

import java.util.List;

import rmkj.android.ggebook.reading.bean.MenuDirBean;
import rmkj.lib.read.db.RMReadingMark;
import rmkj.lib.read.db.RMReadingNote;

public interface OnReadingMenuListener {
	void onDirItemClick(View view, int index, List<MenuDirBean> epubDirs);
	void onBookMarkItemClick(int index, List<RMReadingMark> marks);
	void onNoteItemClick(int index, List<RMReadingNote> notes);
}
