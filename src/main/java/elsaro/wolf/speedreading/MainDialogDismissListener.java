/*
 * Dialog button handler with an empty onClick. The activity reference it keeps is unused here.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;

class MainDialogDismissListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	MainDialogDismissListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
	}
}
