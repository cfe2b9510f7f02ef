/*
 * Shows the letter count chosen on a seek bar, where each step adds 5 letters to a base of 10.
 */
package elsaro.wolf.speedreading;

import android.widget.SeekBar;
import android.widget.TextView;

class LetterCountSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final MainActivity activity;
    private final TextView label;

    LetterCountSeekBarListener(MainActivity activity, TextView label) {
        this.activity = activity;
        this.label = label;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Progress 2 shows 20 letters; SaveOptionsClickListener stores maxLetters with the same
        // formula.
        label.setText(activity.getString(R.string.letters, i * 5 + 10));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
