/*
 * Turns search metadata into NotebookEntry rows for the search activity and shows them. An empty
 * result shows a fatal "No notes found!" dialog instead, so pressing OK closes the search screen.
 * Service failures also close it after their dialog.
 */
package elsaro.wolf.speedreading.Evernote;

import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NotesMetadataList;

import java.util.ArrayList;

class NotesMetadataCallback extends OnClientCallback<NotesMetadataList> {
    final EvernoteSearchActivity activity;

    NotesMetadataCallback(
            EvernoteSearchActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onSuccess(NotesMetadataList data) {
        showSearchResults(data);
    }

    @Override
    public void onException(Exception exception) {
        activity.showErrorDialog("Error listing notes", exception.getMessage(), true);
        exception.printStackTrace();
    }

    public void showSearchResults(NotesMetadataList searchResults) {
        // Counts only the returned page, which searchNotes caps at 999.
        if (searchResults.getNotesSize() == 0) {
            activity.showErrorDialog("No notes found!", "", true);
        } else {
            activity.results = new ArrayList(searchResults.getNotesSize());
            for (NoteMetadata n : searchResults.getNotes()) {
                // Title and update time are present because searchNotes asked for them in its
                // result spec.
                activity.results.add(new NotebookEntry(activity, n.getTitle(), n
                        .getUpdated(), n.getGuid()));
            }
            activity.adapter = activity.createAdapter(activity.results, activity);
            activity.listView.setAdapter(activity.adapter);
        }
    }
}
