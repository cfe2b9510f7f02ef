/*
 * Previews font sizes while the seek bar moves: the sample labels are resized and the size caption
 * is rewritten, using the same offset of 10 as the apply listener.
 */
package elsaro.wolf.speedreading;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

class FontSizeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final MainActivity activity;
    private final TextView[] sizeLabels;
    private final View view;

    FontSizeSeekBarListener(MainActivity activity, TextView[] sizeLabels, View view) {
        this.activity = activity;
        this.sizeLabels = sizeLabels;
        this.view = view;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Exactly five labels are resized, so sizeLabels must hold at least five entries. Progress
        // 8 sets each to size 18.
        for (int j = 0; j < 5; j++)
            sizeLabels[j].setTextSize(i + 10);
        ((TextView) view.findViewById(R.id.size)).setText(activity.getString(R.string.font_size) + (i + 10));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
