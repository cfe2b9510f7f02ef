/*
 * Dialog click handler that does nothing. It keeps a BookMode reference that is never read here.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;

class BookModeNoOpDialogListener implements DialogInterface.OnClickListener {
	final BookMode bookMode;

	BookModeNoOpDialogListener(BookMode bookMode) {
		this.bookMode = bookMode;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

}
