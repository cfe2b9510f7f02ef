/*
 * A dialog button click handler with an empty body, so a click runs no code of its own.
 */
package elsaro.wolf.speedreading.library;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener{

	final Library library;

	CancelDialogListener(Library library){
		this.library=library;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
	
}
