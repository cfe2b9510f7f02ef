/*
 * Shows a seek bar's value plus one in a label, matching how the settings save turns the size bar
 * into chunkSize.
 */
package elsaro.wolf.speedreading;

import android.widget.SeekBar;
import android.widget.TextView;

final class SeekBarOneBasedLabelListener implements SeekBar.OnSeekBarChangeListener{
	final MainActivity activity;
	private final TextView label;
	SeekBarOneBasedLabelListener(final MainActivity activity, final TextView label){
		this.activity = activity;
		this.label = label;
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar){}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar){}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
		// Progress 0 is shown as "1", and progress 4 as "5".
		label.setText(new StringBuilder().append(seekBar.getProgress()+1).toString());
	}
}
