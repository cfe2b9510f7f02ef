/*
 * Dialog button handler that closes the activity by calling finish when its button is clicked.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;

class FinishActivityListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	FinishActivityListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}

}
