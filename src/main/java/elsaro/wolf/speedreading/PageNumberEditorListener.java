package elsaro.wolf.speedreading;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Jumps to the page typed in the page-number field when the keyboard's Done action fires.
 */
class PageNumberEditorListener implements TextView.OnEditorActionListener {
	final BookMode bookMode;

	PageNumberEditorListener(BookMode bookMode) {
		this.bookMode = bookMode;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			String text = v.getText().toString();
			if (!text.equals("")) {
				try {
					// The field is 1-based and pageIndex is 0-based. Numbers out of range are
					// clamped to the first or last page, and non-numeric text changes nothing.
					this.bookMode.pageIndex = Integer.valueOf(text) - 1;
				} catch (NumberFormatException e) {
					return false;
				}
				if (this.bookMode.pageIndex > this.bookMode.pageCount - 1) {
					this.bookMode.pageIndex = this.bookMode.pageCount - 1;
				} else if (this.bookMode.pageIndex < 0) {
					this.bookMode.pageIndex = 0;
				}
				this.bookMode.pageSeekBar.setProgress(this.bookMode.pageIndex);
				this.bookMode.loadPage();
			}
		}
		// Returns false, so the action is not reported as consumed.
		return false;
	}
}
