/*
 * Connects the page seek bar to BookMode. Each progress change sets the zero-based page index and
 * the one-based page field, and releasing the thumb loads the full page.
 */
package elsaro.wolf.speedreading;

import android.widget.SeekBar;

class BookModePageSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final BookMode bookMode;

	BookModePageSeekBarListener(BookMode bookMode) {
		this.bookMode = bookMode;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		this.bookMode.loadPage();

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Every move, including a programmatic setProgress, updates the page number and field and
	 * shows the page's first paragraph. The whole page is drawn only when the drag ends.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		this.bookMode.pageIndex = progress;
		// Progress 0 shows as "1", so a bar with maximum 2 covers pages 1 to 3.
		this.bookMode.pageEdit
				.setText((this.bookMode.pageIndex + 1) + "");
		this.bookMode.refreshParagraphs();
	}
}
