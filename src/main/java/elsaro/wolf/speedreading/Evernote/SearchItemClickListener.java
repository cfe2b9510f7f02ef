/*
 * Fetches the tapped search result by guid through loadNote. NoteCallback then returns the note as
 * the search activity's result and finishes it, which passes the guid back to the list activity.
 */
package elsaro.wolf.speedreading.Evernote;

import android.view.View;
import android.widget.AdapterView;

// handle clicks on search results
class SearchItemClickListener implements AdapterView.OnItemClickListener {
	
	final EvernoteSearchActivity activity;

	SearchItemClickListener(EvernoteSearchActivity activity) {
		this.activity = activity;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		NotebookEntry entry = (NotebookEntry) activity.listView.getAdapter().getItem(position);
		activity.loadNote(entry.guid);
	}
}
