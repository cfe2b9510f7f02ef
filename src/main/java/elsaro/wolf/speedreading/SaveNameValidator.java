/*
 * Checks the typed name with ".txt" appended and, if it passes, starts a SaveFileTask writing to
 * that name in the browser's currentDir, then dismisses the dialog.
 */
package elsaro.wolf.speedreading;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

class SaveNameValidator implements DialogReadyCallback {

	final FileBrowser owner;
	private final EditText nameField;

	SaveNameValidator(FileBrowser owner, EditText nf){

		this.owner = owner;
		this.nameField = nf;
	}

	@Override
	public void onDialogReady(AlertDialog dialog) {
		final String mFileName = nameField.getText().toString() + ".txt";
		// Rejects any character other than a word character, dot, dash, underscore or space, as
		// well as "..": "a/b" or "x..y" fail and keep the dialog open with focus on the field. An
		// empty field passes as ".txt".
		if (mFileName.matches(".*[^\\w\\.\\-_ ].*")
				|| mFileName.matches(".*\\.\\..*")) {
			Toast.makeText(owner.activity.getBaseContext(),
					R.string.filename_contains_invalid_characters,
					Toast.LENGTH_SHORT).show();
			nameField.requestFocus();
			return;
		}
		final File outputFile = new File(owner.currentDir, mFileName);
		final SaveFileTask saveFileTask = new SaveFileTask(owner.activity, outputFile);
		saveFileTask.execute();
		try {
			dialog.dismiss();
		} catch (Exception ignored) {
		}

	}
}
