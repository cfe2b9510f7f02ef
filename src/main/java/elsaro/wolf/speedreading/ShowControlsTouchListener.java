/*
 * Switches a settings dialog to its "controls shown" state whenever the attached view is touched.
 * It checks selectedButton, unchecks otherButton, and shows the seek bar, its label and the check
 * box. HideControlsTouchListener applies the reverse.
 */
package elsaro.wolf.speedreading;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

final class ShowControlsTouchListener implements View.OnTouchListener{
	final MainActivity activity;
	private final RadioButton selectedButton, otherButton;
	private final SeekBar seekBar;
	private final TextView label;
	private final CheckBox checkBox;
	ShowControlsTouchListener(final MainActivity activity, final RadioButton selectedButton, final RadioButton otherButton, final SeekBar seekBar, final TextView label, final CheckBox checkBox){
		this.activity = activity;
		this.selectedButton = selectedButton;
		this.otherButton = otherButton;
		this.seekBar = seekBar;
		this.label = label;
		this.checkBox = checkBox;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event){
		// The checks repeat on every motion event of one touch, which is harmless because each
		// just sets a fixed state.
		selectedButton.setChecked(true);
		otherButton.setChecked(false);
		seekBar.setVisibility(View.VISIBLE);
		label.setVisibility(View.VISIBLE);
		checkBox.setVisibility(View.VISIBLE);
		// Returning false lets the touched view go on with its own handling.
		return false;
	}
}
