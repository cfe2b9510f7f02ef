/*
 * At the notebook level, a click titles the screen with the notebook name and loads its notes.
 * Inside a notebook, the entry with an empty guid returns to the notebook list, and any other
 * entry fetches that note.
 */
package elsaro.wolf.speedreading.Evernote;

import android.view.View;
import android.widget.AdapterView;

// handle clicks on notebooks
class NotebookItemClickListener implements AdapterView.OnItemClickListener {
	
	final EvernoteListActivity activity;

	NotebookItemClickListener(EvernoteListActivity activity) {
		this.activity = activity;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		NotebookEntry entry = (NotebookEntry) activity.listView.getAdapter().getItem(position);
		if (activity.showingNotebooks) {
			activity.setTitle(entry.name);
			activity.loadNotes(entry.guid);
		} else {
			if (entry.guid.equals("")) {
				activity.setTitle(activity.username + "'s Notebooks");
				activity.loadNotes(null);
			} else {
				activity.loadNote(entry.guid);
			}
		}
	}
}
