/*
 * Dialog click handler built around a FileBrowser; its click method is empty, so the dialog's own
 * closing is the only effect.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;

/**
 * Cancel button of the browser dialog; nothing else happens.
 */
class FileBrowserCancelListener implements DialogInterface.OnClickListener {

	final FileBrowser owner;

	FileBrowserCancelListener(FileBrowser owner){
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// the dialog closes itself
	}
}
