/*
 * Keeps one label in step with a seek bar by showing a tenth of its progress through the given
 * decimal format.
 */
package elsaro.wolf.speedreading;

import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DecimalFormat;

class DecimalSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final MainActivity activity;
    /**
     * Shared array of labels; index picks the one this listener writes to.
     */
    private final TextView[] labels;
    private final int index;
    private final DecimalFormat format;

    DecimalSeekBarListener(MainActivity activity, TextView[] labels, int index, DecimalFormat format) {
        this.activity = activity;
        this.labels = labels;
        this.index = index;
        this.format = format;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Progress 40 becomes 0.1 * 40, which the format renders as a value such as 4 or 4.0,
        // depending on its pattern.
        labels[index].setText("" + format.format(0.1 * i));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
