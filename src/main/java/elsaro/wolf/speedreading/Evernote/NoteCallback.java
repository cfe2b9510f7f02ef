/*
 * Receives a fetched note, hands back its content, guid and title as the activity's OK result, and
 * finishes the activity. A failure shows a fatal error dialog, so pressing OK also ends the
 * activity.
 */
package elsaro.wolf.speedreading.Evernote;

import android.app.Activity;
import android.content.Intent;

import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.type.Note;

class NoteCallback extends OnClientCallback<Note> {
    final EvernoteActivity activity;

    NoteCallback(EvernoteActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onSuccess(Note data) {
        returnNote(data);
    }

    @Override
    public void onException(Exception exception) {
        activity.showErrorDialog("Error retrieving notebooks", exception.getMessage(), true);
    }

    public void returnNote(Note note) {
        Intent result = new Intent();
        result.putExtra("content", note.getContent());
        result.putExtra("guid", note.getGuid());
        result.putExtra("title", note.getTitle());
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }
}
