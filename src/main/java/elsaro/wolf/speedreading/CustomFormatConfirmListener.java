/*
 * Checks the format typed into the custom-format dialog when the user confirms it. An unchanged
 * format just closes the dialog. A new one is passed to createNewPattern and then finishLoading,
 * and a rejected one leaves the dialog open.
 */
package elsaro.wolf.speedreading;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

final class CustomFormatConfirmListener implements DialogReadyCallback{
	final MainActivity activity;
	private final EditText formatInput;
	CustomFormatConfirmListener(final MainActivity activity, final EditText formatInput){
		this.activity = activity;
		this.formatInput = formatInput;
	}
	@Override
	public void onDialogReady(final AlertDialog dialog){
		final String temp = formatInput.getText().toString();
		// Comparing with the current wordlist skips both reparsing and finishLoading when nothing
		// changed.
		if(!temp.equals(activity.wordlist)){
			// createNewPattern rejects a format by throwing. Any exception keeps the dialog open with
			// focus on the input.
			try{activity.createNewPattern(temp);}
			catch(Exception e){
				Toast.makeText(activity.getBaseContext(), "Invalid Format", Toast.LENGTH_SHORT).show();
				formatInput.requestFocus();
				return;
			}
			// Reached only when createNewPattern returned normally.
			activity.finishLoading();
		}
		// Any exception from dismissing is ignored.
		try{dialog.dismiss();}catch(Exception e){}
	}
}
