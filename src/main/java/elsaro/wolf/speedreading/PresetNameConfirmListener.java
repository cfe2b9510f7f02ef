/*
 * Saves the current settings under the name typed into a dialog when the user confirms it. An
 * empty name shows a toast and keeps the dialog open with focus on the input.
 */
package elsaro.wolf.speedreading;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

final class PresetNameConfirmListener implements DialogReadyCallback{
	final MainActivity activity;
	private final EditText nameInput;
	PresetNameConfirmListener(final MainActivity activity, final EditText nameInput){
		this.activity = activity;
		this.nameInput = nameInput;
	}
	@Override
	public void onDialogReady(final AlertDialog dialog){
		final String temp = nameInput.getText().toString();
		// Only an empty string is rejected; any other text, including spaces, becomes part of the
		// file name.
		if(temp.equals("")){
			Toast.makeText(activity.getBaseContext(), "Invalid Name", Toast.LENGTH_SHORT).show();
			nameInput.requestFocus();
		}
		else{
			activity.saveSetting("elsaro.wolf.preference."+temp);
			Toast.makeText(activity.getBaseContext(), "Settings saved!", Toast.LENGTH_SHORT).show();
			// The dialog closes only after a successful save, and dismiss exceptions are ignored.
			try{dialog.dismiss();}catch(Exception e){}
		}
	}
}
