/*
 * Shows the text item that matches a seek bar's position in a label, so the bar steps through a
 * fixed list of strings.
 */
package elsaro.wolf.speedreading;

import android.widget.SeekBar;
import android.widget.TextView;

class LabelSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final MainActivity activity;
    private final TextView label;
    private final String[] items;

    LabelSeekBarListener(MainActivity activity, TextView label, String[] items) {
        this.activity = activity;
        this.label = label;
        this.items = items;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Progress is used directly as the array index, so items needs an entry for every position
        // up to the bar's maximum.
        label.setText(items[i]);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
