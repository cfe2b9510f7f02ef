package elsaro.wolf.speedreading;

import android.widget.SeekBar;

class PageSeekBarListener2 implements SeekBar.OnSeekBarChangeListener {
	final BookMode bookMode;

	PageSeekBarListener2(BookMode bookMode) {
		this.bookMode = bookMode;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		this.bookMode.refreshPage();

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Every move, including a programmatic setProgress, updates the page number and field. The
	 * page is redrawn only when the drag ends.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		this.bookMode.currentPage = progress;
		this.bookMode.pageNumberField
				.setText((this.bookMode.currentPage + 1) + "");
		this.bookMode.onPageChanged();
	}
}
