/*
 * Dialog button handler whose click does nothing. The stored activity reference is not read here.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;

class MainDialogCancelListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	MainDialogCancelListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
	}
}
