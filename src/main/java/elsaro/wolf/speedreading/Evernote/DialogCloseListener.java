/*
 * Handles the OK button of an error dialog built by ErrorDialogRunnable. When finishOnClick is
 * true it also finishes that runnable's activity; otherwise the click only closes the dialog.
 */
package elsaro.wolf.speedreading.Evernote;

import android.content.DialogInterface;

class DialogCloseListener implements DialogInterface.OnClickListener {
	private final boolean finishOnClick;
	final ErrorDialogRunnable owner;
	DialogCloseListener(ErrorDialogRunnable owner, boolean finishOnClick) {
		this.owner = owner;
		this.finishOnClick = finishOnClick;
	}
	
	public void onClick(DialogInterface dialog, int which) {
            if (finishOnClick) {
                    owner.activity.finish();
            }
	}
}
