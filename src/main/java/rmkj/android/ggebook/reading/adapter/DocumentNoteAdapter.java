/*
 * Shows the reader's notes as RecyclerView rows, each with the selected passage, the note text,
 * the creation date and the spine number. The list is taken once from the read controller's global
 * database manager. Each row has three actions. The delete button drops the note from the list and
 * from storage. A tap on the row reports its position and the list to an optional
 * OnItemClickListener. The go icon asks the OnNoteGo given to the constructor to jump to the
 * note's location. That OnNoteGo is called without a null check, so it must be supplied.
 */
package rmkj.android.ggebook.reading.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import founder.com.xm.R;

import java.util.List;

import rmkj.android.ggebook.reading.view.LineText;
import rmkj.lib.read.RMReadController;
import rmkj.lib.read.db.RMReadingNote;

public class DocumentNoteAdapter extends RecyclerView.Adapter<DocumentNoteAdapter.ViewHolder> {

	public interface OnItemClickListener {
		public abstract void onClick(int position, List<RMReadingNote> notes);
	}
	private OnItemClickListener mListener;

	private Context context;

	private List<RMReadingNote> noteLists;

	/**
	 * Navigation target given at construction. It is separate from the optional row-tap listener
	 * held in mListener.
	 */
	private OnNoteGo listener;

    public void setOnClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

	public DocumentNoteAdapter(Context context, OnNoteGo listener) {
		super();
		this.context = context;
		this.listener = listener;
		this.noteLists =RMReadController.GLOBAL_DATA.dbManager.getNotes();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.reading_ad_menu_note, null);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {

		final RMReadingNote note = noteLists.get(position);

		String text = note.selectText;

        // Empty or null selected text clears the content view, so a recycled row does not keep
        // the previous note's text.
        if (!TextUtils.isEmpty(text)) {
            // Leading and trailing whitespace is trimmed from the passage before it is shown.
            holder.content.setText(note.selectText.trim());
        } else {
            holder.content.setText("");
        }

		holder.createDate.setText(note.createDate);
		holder.note.setText(note.noteText);

		holder.page.setText(String.valueOf(note.spine));

		holder.delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The list entry is removed first, then the stored note by its noteID, through the
				// same global manager that supplied the list. The full refresh rebinds rows with
				// their shifted positions.
				noteLists.remove(position);
				RMReadController.GLOBAL_DATA.dbManager
						.deleteNote(note.noteID);

				notifyDataSetChanged();

                Toast.makeText(context, "删除笔记成功", Toast.LENGTH_SHORT).show();

			}
		});
		holder.mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onClick(position, noteLists);
				}
			}
		});
		holder.go.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Passes the note's stored spine index, its page within that spine and the spine's
				// page total.
				listener.goNote(note.spine, note.pageInSpine,
						note.totalInSpine);

			}
		});
	}

	@Override
	public int getItemCount() {
		return noteLists.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		public View mView;

		TextView createDate;
		LineText content;
		TextView page;
		TextView note;
		ImageButton delete;
		ImageView go;

		public ViewHolder(View itemView) {
			super(itemView);
			this.mView = itemView;
			createDate = (TextView) mView
					.findViewById(R.id.menu_note_tv_createdate);
			page = (TextView)mView.findViewById(R.id.page);
			// The layout's content id must refer to a LineText view, or this cast fails when the
			// holder is created.
			content = (LineText) mView
					.findViewById(R.id.menu_note_tv_content);
			note = (TextView) mView.findViewById(R.id.menu_note_tv_note);
			delete = (ImageButton) mView.findViewById(R.id.delete);
			go = (ImageView) mView.findViewById(R.id.img_note);
		}

	}
	/**
	 * Receives a note's location when its go icon is tapped: the spine index, the page within that
	 * spine and that spine's page total.
	 */
	public interface OnNoteGo {

		public void goNote(int spine, int page, int total);

	}
}
