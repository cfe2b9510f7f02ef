/*
 * OK button of the save-folder dialog; it opens the dialog that asks for the file name in the
 * current folder.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;

class SaveClickListener implements DialogInterface.OnClickListener {

	final FileBrowser owner;

	SaveClickListener(FileBrowser owner){
		this.owner = owner;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		owner.showSaveDialog();
	}
}
