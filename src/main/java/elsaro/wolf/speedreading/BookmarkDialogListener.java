/*
 * Checks the bookmark name typed in the dialog once the dialog reports it is ready. An empty name
 * is refused with a toast, and any other name is saved and closes the dialog.
 */
package elsaro.wolf.speedreading;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

// Bookmark dialog
class BookmarkDialogListener implements DialogReadyCallback {

	private final EditText input;
	final MainActivity activity;

	BookmarkDialogListener(MainActivity activity, EditText input) {
		this.activity = activity;
		this.input = input;
	}

	@Override
	public void onDialogReady(AlertDialog d) {
		String value = input.getText().toString();
		// Check if the name is empty
		if (value.equals("")) {
			Toast.makeText(activity.getBaseContext(),
					"Invalid Name",
					Toast.LENGTH_SHORT).show();
			// The dialog is not dismissed on this branch, so it stays open with focus back in the
			// field for a retry.
			input.requestFocus();
		} else {
			activity.savePreferences(new String[] { value });
			Toast.makeText(activity.getBaseContext(),
					"Bookmark Added",
					Toast.LENGTH_SHORT).show();
			try {
				d.dismiss();
			} catch (Exception e1) {
			}
		}
	}

}
