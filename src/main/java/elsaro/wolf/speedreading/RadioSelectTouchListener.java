/*
 * Checks the given radio button whenever the attached view is touched.
 */
package elsaro.wolf.speedreading;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;

final class RadioSelectTouchListener implements View.OnTouchListener{
	final MainActivity activity;
	private final RadioButton button;
	RadioSelectTouchListener(final MainActivity activity, final RadioButton button){
		this.activity = activity;
		this.button = button;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event){
		button.setChecked(true);
		// Returning false leaves the touched view's own handling in place.
		return false;
	}
}
