package rmkj.lib.read.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import founder.com.xm.util.Util;
import rmkj.lib.read.view.RMEPUBView;

/**
 * Bookmarks and notes of one book for one user, kept in SQLite. Every manager built with the same
 * book key and user id addresses the same rows.
 */
public class RMReadingManager {
	private static final String DB_NAME = "rm_reading.db";
	/**
	 * Raising this calls onUpgrade on databases that already exist.
	 */
	private static final int DB_VERSION = 1;

	private final Helper helper;
	private final String bookKey;
	private final String userId;

	public RMReadingManager(Context context, String bookKey, String userId) {
		// The application context is held, so the helper doesn't keep an activity alive. The given
		// context is used only when the application context is null.
		this.helper = new Helper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		// A null book or user becomes "". The columns are NOT NULL, and a null query argument
		// can't be bound.
		this.bookKey = bookKey == null ? "" : bookKey;
		this.userId = userId == null ? "" : userId;
	}

	/** The book's bookmarks in reading order, as a new list. */
	public List<RMReadingMark> getMarks() {
		// Sorted by chapter, then by place as a fraction of the chapter, since pages from
		// different layouts can't be compared directly: page 3 of 10 (0.3) sorts before page 2 of
		// 4 (0.5). MAX(total, 1) avoids dividing by 0, and 1.0 keeps the division from being an
		// integer one.
		return query("marks", "book_key=? AND user_id=?", new String[] { bookKey, userId },
				"spine, page * 1.0 / MAX(total, 1), id", MARK);
	}

	/**
	 * The bookmark on page page of chapter spine, now laid out in count pages (a mark's saved page
	 * is scaled to that count), or null.
	 */
	public RMReadingMark findMark(int spine, int page, int count) {
		for (RMReadingMark mark : getMarks()) {
			// The scaled page is capped at the last page, count - 1. Only the first match in
			// reading order is returned.
			if (mark.spine == spine && Math.min(RMEPUBView.scalePage(mark.pageInSpine, mark.totalInSpine, count), count - 1) == page) {
				return mark;
			}
		}
		return null;
	}

	/** Saves the mark (createDate filled when null) and sets and returns its id. */
	public long addMark(RMReadingMark mark) {
		if (mark.createDate == null) {
			mark.createDate = Util.getCurrentTime();
		}
		ContentValues v = rowValues(mark.spine, mark.pageInSpine, mark.totalInSpine);
		v.put("content", mark.content);
		v.put("create_date", mark.createDate);
		// The id is insert's result: the new row id, or -1 when nothing was inserted.
		mark.id = helper.getWritableDatabase().insert("marks", null, v);
		return mark.id;
	}

	public boolean deleteMark(long id) {
		// Also matched on book and user, so an id belonging to another book or user deletes
		// nothing.
		return helper.getWritableDatabase().delete("marks", "id=? AND book_key=? AND user_id=?",
				new String[] { String.valueOf(id), bookKey, userId }) > 0;
	}

	/** The book's notes in reading order, as a new list. */
	public List<RMReadingNote> getNotes() {
		return queryNotes("book_key=? AND user_id=?", new String[] { bookKey, userId });
	}

	/** The note with that id, or null. */
	public RMReadingNote getNote(String noteId) {
		if (noteId == null) {
			return null;
		}
		List<RMReadingNote> notes = queryNotes("book_key=? AND user_id=? AND note_id=?", new String[] { bookKey, userId, noteId });
		// note_id is the primary key, so at most one row matches.
		return notes.isEmpty() ? null : notes.get(0);
	}

	/** Saves the note; a null noteID gets a new one, a null createDate the current time. */
	public boolean addNote(RMReadingNote note) {
		if (note.noteID == null) {
			note.noteID = UUID.randomUUID().toString();
		}
		if (note.createDate == null) {
			note.createDate = Util.getCurrentTime();
		}
		ContentValues v = rowValues(note.spine, note.pageInSpine, note.totalInSpine);
		v.put("note_id", note.noteID);
		v.put("start_offset", note.startOffset);
		v.put("end_offset", note.endOffset);
		v.put("select_text", note.selectText);
		v.put("note_text", note.noteText);
		v.put("create_date", note.createDate);
		// CONFLICT_REPLACE: a note whose noteID is already stored replaces that row, so the same
		// call saves an edited note. -1 means nothing was stored.
		return helper.getWritableDatabase().insertWithOnConflict("notes", null, v, SQLiteDatabase.CONFLICT_REPLACE) != -1;
	}

	public boolean updateNote(String noteId, String noteText) {
		ContentValues v = new ContentValues();
		v.put("note_text", noteText);
		// Changes only the note text, and only in a row of this book and user.
		return helper.getWritableDatabase().update("notes", v, "note_id=? AND book_key=? AND user_id=?",
				new String[] { noteId, bookKey, userId }) > 0;
	}

	public boolean deleteNote(String noteId) {
		return helper.getWritableDatabase().delete("notes", "note_id=? AND book_key=? AND user_id=?",
				new String[] { noteId, bookKey, userId }) > 0;
	}

	private List<RMReadingNote> queryNotes(String where, String[] args) {
		// Notes sort by chapter, then by start offset in the chapter's text, then by creation
		// time.
		return query("notes", where, args, "spine, start_offset, create_date", NOTE);
	}

	/** The columns every mark and note row has: its book, its user and its place in the book. */
	private ContentValues rowValues(int spine, int pageInSpine, int totalInSpine) {
		ContentValues v = new ContentValues();
		v.put("book_key", bookKey);
		v.put("user_id", userId);
		v.put("spine", spine);
		v.put("page", pageInSpine);
		v.put("total", totalInSpine);
		return v;
	}

	/** Reads the current row of a cursor into an object. */
	private interface RowReader<T> {
		T read(Cursor c);
	}

	private static final RowReader<RMReadingMark> MARK = new RowReader<RMReadingMark>() {
		@Override
		public RMReadingMark read(Cursor c) {
			RMReadingMark mark = new RMReadingMark();
			// Columns are looked up by name, so a column that is missing throws rather than
			// reading the wrong one.
			mark.id = c.getLong(c.getColumnIndexOrThrow("id"));
			mark.spine = c.getInt(c.getColumnIndexOrThrow("spine"));
			mark.pageInSpine = c.getInt(c.getColumnIndexOrThrow("page"));
			mark.totalInSpine = c.getInt(c.getColumnIndexOrThrow("total"));
			mark.content = c.getString(c.getColumnIndexOrThrow("content"));
			mark.createDate = c.getString(c.getColumnIndexOrThrow("create_date"));
			return mark;
		}
	};

	private static final RowReader<RMReadingNote> NOTE = new RowReader<RMReadingNote>() {
		@Override
		public RMReadingNote read(Cursor c) {
			RMReadingNote note = new RMReadingNote();
			note.noteID = c.getString(c.getColumnIndexOrThrow("note_id"));
			note.spine = c.getInt(c.getColumnIndexOrThrow("spine"));
			note.pageInSpine = c.getInt(c.getColumnIndexOrThrow("page"));
			note.totalInSpine = c.getInt(c.getColumnIndexOrThrow("total"));
			note.startOffset = c.getInt(c.getColumnIndexOrThrow("start_offset"));
			note.endOffset = c.getInt(c.getColumnIndexOrThrow("end_offset"));
			note.selectText = c.getString(c.getColumnIndexOrThrow("select_text"));
			note.noteText = c.getString(c.getColumnIndexOrThrow("note_text"));
			note.createDate = c.getString(c.getColumnIndexOrThrow("create_date"));
			return note;
		}
	};

	/** The rows of the query, read in order into a new list; the cursor is closed. */
	private <T> List<T> query(String table, String where, String[] args, String orderBy, RowReader<T> reader) {
		List<T> rows = new ArrayList<T>();
		// null columns means all of them; the readers pick theirs by name.
		Cursor c = helper.getReadableDatabase().query(table, null, where, args, null, null, orderBy);
		try {
			while (c.moveToNext()) {
				rows.add(reader.read(c));
			}
		} finally {
			c.close();
		}
		return rows;
	}

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// With AUTOINCREMENT, the id of a deleted mark is never given to a new one.
			db.execSQL("CREATE TABLE marks (id INTEGER PRIMARY KEY AUTOINCREMENT, book_key TEXT NOT NULL, user_id TEXT NOT NULL,"
					+ " spine INTEGER, page INTEGER, total INTEGER, content TEXT, create_date TEXT)");
			// Notes are keyed by their string id; addNote's replace depends on this key.
			db.execSQL("CREATE TABLE notes (note_id TEXT PRIMARY KEY, book_key TEXT NOT NULL, user_id TEXT NOT NULL,"
					+ " spine INTEGER, page INTEGER, total INTEGER, start_offset INTEGER, end_offset INTEGER,"
					+ " select_text TEXT, note_text TEXT, create_date TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
