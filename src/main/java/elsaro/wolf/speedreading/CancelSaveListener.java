/*
 * Dialog button listener that keeps the FileBrowser that created it; its click handler takes no
 * action.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;

class CancelSaveListener implements DialogInterface.OnClickListener {

	final FileBrowser owner;

	CancelSaveListener(FileBrowser owner){
		this.owner = owner;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
	}
}
