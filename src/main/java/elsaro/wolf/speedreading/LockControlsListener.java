/*
 * On click, locks the reader's controls. Buttons and the speed spinner are dimmed to 30% opacity
 * and made unclickable, and the touch areas lose their touch listeners and click handling. It then
 * shows the red lock indicator, enables the unlock slider and redraws the current word.
 */
package elsaro.wolf.speedreading;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.View;

class LockControlsListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	LockControlsListener(MainActivity activity) {
		this.activity = activity;
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(DialogInterface dialog, int which) {
		View views[] = new View[] { activity.settingsButton, activity.bookmarkButton,
				activity.playButton, activity.rewindButton,
				activity.forwardButton, activity.slowerButton, activity.fasterButton,
				activity.fontButton, activity.speedSpinner, activity.menuButton,
				activity.findViewById(R.id.textView1),
				activity.themeButton, activity.libraryButton };
		View touchViews[] = new View[] { activity.readerView, activity.leftTapArea,
				activity.rightTapArea, activity.topTapArea,
				activity.bottomTapArea, activity.wordDisplay };
		for (View v : views) {
			v.setClickable(false);
			activity.setAlpha(v, .3f);
		}
		activity.speedSpinner.setEnabled(false);
		activity.setAlpha(activity.speedSpinner, .3f);
		for (View v : touchViews) {
			// Removing the touch listeners drops tap and gesture handling, and nothing in this
			// listener puts them back.
			v.setOnTouchListener(null);
			v.setClickable(false);
			v.setLongClickable(false);
		}

		activity.lockIndicator.setVisibility(View.VISIBLE);
		activity.lockIndicator.setBackgroundResource(
				R.drawable.red_scrubber_control_selector_holo_light);
		activity.unlockSlider.setEnabled(true);
		activity.touchControlsEnabled = false;
		activity.showCurrentWord();

	}
}
