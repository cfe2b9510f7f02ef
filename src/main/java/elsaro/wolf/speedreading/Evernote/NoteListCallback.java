package elsaro.wolf.speedreading.Evernote;

import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.type.Note;

import java.util.ArrayList;

// get a list of a notebooks contents
class NoteListCallback extends OnClientCallback<NoteList> {
	final EvernoteListActivity activity;

	NoteListCallback(EvernoteListActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onSuccess(NoteList data) {
		showNotes(data);
	}

	@Override
	public void onException(Exception exception) {
		// Not fatal: the dialog closes and the current list stays on screen.
		activity.showErrorDialog("Error retrieving notebooks", exception.getMessage(), false);
		exception.printStackTrace();
	}

	public void showNotes(NoteList notes) {
		// build the list of notes, led by an entry that goes back to the notebooks

		activity.notes = new ArrayList(notes.getNotesSize());
		// Date 0 and empty guid are what the click listener and NoteListAdapter use to recognise
		// this back row. With 5 notes the list holds 6 rows.
		activity.notes.add(new NotebookEntry(activity, "/..", 0, ""));
		for (Note n : notes.getNotes()) {
			activity.notes.add(new NotebookEntry(activity, n.getTitle(), n.getUpdated(), n.getGuid()));
		}

		// show list view
		activity.adapter = activity.createAdapter(activity.notes, activity);
		activity.listView.setAdapter(activity.adapter);
	}
}
