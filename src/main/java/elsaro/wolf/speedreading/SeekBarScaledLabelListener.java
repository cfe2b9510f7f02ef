/*
 * Shows a seek bar's scaled value in a label, using the same formula the settings save uses for
 * chunkLength.
 */
package elsaro.wolf.speedreading;

import android.widget.SeekBar;
import android.widget.TextView;

final class SeekBarScaledLabelListener implements SeekBar.OnSeekBarChangeListener{
	final MainActivity activity;
	private final TextView label;
	SeekBarScaledLabelListener(final MainActivity activity, final TextView label){
		this.activity = activity;
		this.label = label;
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar){}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar){}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
		// 5 times progress plus 10, so progress 0 shows "10" and progress 4 shows "30".
		label.setText(new StringBuilder().append(5*seekBar.getProgress()+10).toString());
	}
}
