/*
 * Positive-button listener for the file-name dialog; its click handler takes no action, and saving
 * runs through SaveNameValidator.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;

class OkClickListener implements DialogInterface.OnClickListener {

	final FileBrowser owner;

	OkClickListener(FileBrowser owner){
		this.owner = owner;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
	}
}
