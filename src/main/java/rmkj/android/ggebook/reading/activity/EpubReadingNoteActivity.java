/*
 * Edits a reading note, either adding a new one or changing an existing one. getIntentData reads
 * the launch type and the note: for an add the intent carries the note object, and for an update
 * it carries the note id, which is looked up in the shared database. Saving needs non-blank text.
 * doSave writes through the shared database manager, shows a toast and returns the note id as the
 * result before closing.
 */
package rmkj.android.ggebook.reading.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import founder.com.xm.R;
import founder.com.xm.entities.ShelfBook;
import founder.com.xm.util.Util;

import rmkj.android.ggebook.reading.view.LineText;
import rmkj.lib.read.RMReadController;
import rmkj.lib.read.db.RMReadingNote;

public class EpubReadingNoteActivity extends BaseActivity {

	/**
	 * Matches the value of Activity.RESULT_OK (-1), so a caller checking for RESULT_OK sees a
	 * save.
	 */
	public static final int RESULT_SAVE = -1;

	public static final String INTENT_KEY_NOTEID = "noteID";
	public static final String INTENT_KEY_CONTENT = "content";
	public static final String INTENT_KEY_TYPE = "type";
	// for launch type value
	public static final int INTENT_TYPE_VALUE_ADD = 1;
	public static final int INTENT_TYPE_VALUE_UPDATE = 2;

	private Button saveBut;

	private LineText tvContent;

	private EditText etNote;

	/* 笔记类型 */
	private int type = 0;

	private RMReadingNote currentNote;

	private ShelfBook book;

	@Override
	public String getActivityCenterTitle() {
		return "笔记";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reading_note_ac);

		// The window resizes for the keyboard, and the keyboard starts hidden.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		etNote = (EditText) findViewById(R.id.et_note);
		tvContent = (LineText) findViewById(R.id.tv_content);

		findViewById(R.id.global_btn_return).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EpubReadingNoteActivity.this.finish();
			}
		});

		saveBut = (Button) findViewById(R.id.global_btn_hidden);
		saveBut.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Text made only of whitespace counts as empty, so doSave always receives some
				// visible text.
				if (TextUtils.isEmpty(etNote.getText().toString().trim())) {
					Util.showToast(EpubReadingNoteActivity.this, "笔记内容不能为空");
				} else 
					doSave();
			}
		});
		getIntentData();
	}

	public void getIntentData() {
		Intent in = getIntent();
		if (in != null) {
			// 获取参数 类型，内容
			type = in.getIntExtra(INTENT_KEY_TYPE, INTENT_TYPE_VALUE_UPDATE);
			// The book comes from the reading controller's shared global data, not from the
			// intent.
			book = (ShelfBook) RMReadController.GLOBAL_DATA.BOOK_INFO;
			switch (type) {
			// 添加笔记
			case INTENT_TYPE_VALUE_ADD: {
				// For an add, INTENT_KEY_CONTENT holds the serialized note, whose selected text is
				// shown above the editor.
				currentNote = (RMReadingNote) in.getSerializableExtra(INTENT_KEY_CONTENT);
				String text = currentNote.selectText;
				if (!TextUtils.isEmpty(text)) {
					tvContent.setText(text.trim());
				}
				break;
			}
			case INTENT_TYPE_VALUE_UPDATE: {
				// For an update, the same key holds the note id string instead.
				String noteId = getIntent().getExtras().getString(INTENT_KEY_CONTENT);
				// The note may be missing from the database; there is then nothing to update, so
				// the screen closes.
				currentNote = RMReadController.GLOBAL_DATA.dbManager.getNote(noteId);
				if (currentNote != null) {
					String text = currentNote.selectText;
					if (!TextUtils.isEmpty(text)) {
						tvContent.setText(text.trim());
					}
					etNote.setText(currentNote.noteText);
				} else {
					finish();
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/*
	 * 根据类型,保存添加或更新的笔记，返回到上一个页面
	 */
	protected void doSave() {
		String noteString = etNote.getText().toString();
		switch (type) {
		case INTENT_TYPE_VALUE_ADD: {
			// The new note takes the editor text and is inserted as a whole.
			currentNote.noteText = noteString;
			RMReadController.GLOBAL_DATA.dbManager.addNote(currentNote);
			break;
		}
		case INTENT_TYPE_VALUE_UPDATE: {
			// Only the note text is updated by id; the selected text stays as it was.
			if (currentNote != null && noteString != null && noteString.length() > 0) {
				RMReadController.GLOBAL_DATA.dbManager.updateNote(currentNote.noteID, noteString);
			}
			break;
		}
		default:
			break;
		}
		Toast.makeText(this, "保存笔记成功", Toast.LENGTH_SHORT).show();
		Intent in = new Intent();
		// currentNote is set: an update whose note was not found closed the screen on opening.
		in.putExtra(INTENT_KEY_NOTEID, currentNote.noteID);
		setResult(RESULT_SAVE, in);
		finish();
	}
}
