/*
 * Dialog button handler that does nothing when clicked. The activity field is never read.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;

class MainDialogNoOpListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	MainDialogNoOpListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
	}
}
