/*
 * Turns the account's notebooks into NotebookEntry rows, using each notebook's service update
 * time, and shows them through createAdapter. A failure shows a fatal error dialog, which ends the
 * activity on OK.
 */
package elsaro.wolf.speedreading.Evernote;

import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.type.Notebook;

import java.util.ArrayList;
import java.util.List;

// get the list of all notebooks
class NotebookListCallback extends OnClientCallback<List<Notebook>> {
	final EvernoteListActivity activity;

	NotebookListCallback(EvernoteListActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onSuccess(List<Notebook> data) {
		showNotebooks(data);
	}

	@Override
	public void onException(Exception exception) {
		activity.showErrorDialog("Error retrieving notebooks", exception.getMessage(), true);
		exception.printStackTrace();
	}

	public void showNotebooks(List<Notebook> notebooks) {
		// build the list of available notebooks

		activity.notes = new ArrayList(notebooks.size());
		for (Notebook n : notebooks) {
			// No back entry is added at this level, so row positions match notebooks one to one.
			activity.notes.add(new NotebookEntry(activity, n.getName(), n.getServiceUpdated(), n.getGuid()));
		}

		// show list view
		activity.adapter = activity.createAdapter(activity.notes, activity);
		activity.listView.setAdapter(activity.adapter);
	}
}
