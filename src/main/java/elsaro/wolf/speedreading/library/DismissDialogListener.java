/*
 * Dialog click handler that dismisses the dialog it is attached to, whichever button was pressed.
 */
package elsaro.wolf.speedreading.library;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener{

	final Library library;

	DismissDialogListener(Library library){
		this.library=library;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
			dialog.dismiss();
		
	}
	
}
