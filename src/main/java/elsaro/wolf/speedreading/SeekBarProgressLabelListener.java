/*
 * Shows a seek bar's raw progress in a label, matching how the settings save stores the extra bar
 * as chunkExtra.
 */
package elsaro.wolf.speedreading;

import android.widget.SeekBar;
import android.widget.TextView;

final class SeekBarProgressLabelListener implements SeekBar.OnSeekBarChangeListener{
	final MainActivity activity;
	private final TextView label;
	SeekBarProgressLabelListener(final MainActivity activity, final TextView label){
		this.activity = activity;
		this.label = label;
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar){}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar){}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
		// Progress 0 is shown as "0"; the value is not offset or scaled.
		label.setText(new StringBuilder().append(seekBar.getProgress()).toString());
	}
}
