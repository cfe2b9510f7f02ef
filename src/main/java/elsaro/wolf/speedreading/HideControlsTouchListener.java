/*
 * Switches a settings dialog to its "controls hidden" state whenever the attached view is touched.
 * It checks selectedButton, unchecks otherButton, and hides the seek bar, its label and the check
 * box. ShowControlsTouchListener applies the reverse state to the same kind of widget set.
 */
package elsaro.wolf.speedreading;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

final class HideControlsTouchListener implements View.OnTouchListener{
	final MainActivity activity;
	private final RadioButton otherButton, selectedButton;
	private final SeekBar seekBar;
	private final TextView label;
	private final CheckBox checkBox;
	HideControlsTouchListener(final MainActivity activity, final RadioButton otherButton, final RadioButton selectedButton, final SeekBar seekBar, final TextView label, final CheckBox checkBox){
		this.activity = activity;
		this.otherButton = otherButton;
		this.selectedButton = selectedButton;
		this.seekBar = seekBar;
		this.label = label;
		this.checkBox = checkBox;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event){
		// Every motion event of a touch (down, move, up) repeats these calls, which is harmless
		// because each just sets a fixed state.
		otherButton.setChecked(false);
		selectedButton.setChecked(true);
		seekBar.setVisibility(View.GONE);
		label.setVisibility(View.GONE);
		checkBox.setVisibility(View.GONE);
		// Returning false lets the touched view go on with its own handling, such as toggling the
		// radio button.
		return false;
	}
}
