/*
 * Copies the reading settings from the dialog's widgets into the activity, then rebuilds the
 * display. The seek-bar conversions match the label listeners, so the saved values equal what the
 * labels showed.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;

final class SettingsSaveClickListener implements DialogInterface.OnClickListener{
	final MainActivity activity;
	private final CheckBox timerBox;
	private final RadioButton chunkButton;
	private final SeekBar sizeBar, extraBar, lengthBar;
	private final CheckBox optionBox;
	SettingsSaveClickListener(final MainActivity activity, final CheckBox timerBox, final RadioButton chunkButton, final SeekBar sizeBar, final SeekBar extraBar, final SeekBar lengthBar, final CheckBox optionBox){
		this.activity = activity;
		this.timerBox = timerBox;
		this.chunkButton = chunkButton;
		this.sizeBar = sizeBar;
		this.extraBar = extraBar;
		this.lengthBar = lengthBar;
		this.optionBox = optionBox;
	}
	@Override
	public void onClick(DialogInterface dialog, int which){
		activity.showTimer = timerBox.isChecked();
		activity.setTimerView(activity.showTimer);
		activity.chunkMode = chunkButton.isChecked();
		// chunkSize uses progress plus one, chunkExtra the raw progress, and chunkLength five
		// times progress plus ten; progress 2 gives 3, 2 and 20.
		activity.chunkSize = sizeBar.getProgress()+1;
		activity.chunkExtra = extraBar.getProgress();
		activity.chunkLength = 5*lengthBar.getProgress()+10;
		activity.chunkOption = optionBox.isChecked();
		// The chunk fields have to be set before applyChunkSettings and the refresh calls that
		// follow.
		activity.applyChunkSettings();
		activity.wordView.setTypeface(null, Typeface.NORMAL);
		activity.refreshText();
		activity.refreshLayout();
		// redraw(0) runs last, after the text and layout are refreshed.
		activity.redraw(0);
	}
}
