/*
 * Applies a font size typed into a dialog to the book view, saves it under bookmodeFontsize, and
 * reloads the page.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;
import android.widget.EditText;

class FontSizeDialogListener implements DialogInterface.OnClickListener {
	final BookMode bookMode;
	private final EditText input;

	FontSizeDialogListener(BookMode bookMode, EditText input) {
		this.bookMode = bookMode;
		this.input = input;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String inp = this.input.getText().toString();
		if (!inp.equals("")) {
			try {
				this.bookMode.fontSize = Float.valueOf(inp);
			} catch (NumberFormatException e) {
				return;
			}
			// The size is clamped to 10..100: typing 5 gives 10 and 250 gives 100. Empty or
			// non-numeric text leaves the size unchanged.
			if (this.bookMode.fontSize > 100.0f)
				this.bookMode.fontSize = 100.0f;
			if (this.bookMode.fontSize <= 10.0f)
				this.bookMode.fontSize = 10.0f;
			this.bookMode.prefs.edit()
					.putFloat("bookmodeFontsize", this.bookMode.fontSize).commit();
			this.bookMode.loadPage();
		}
	}
}
