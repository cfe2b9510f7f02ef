package elsaro.wolf.speedreading;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * Restores six delay seek bars and their labels to fixed default values.
 */
class ResetDefaultsClickListener implements View.OnClickListener {
    final MainActivity activity;
    private final SeekBar[] bars;
    private final TextView[] labels;
    private final DecimalFormat format;

    ResetDefaultsClickListener(MainActivity activity, SeekBar[] bars, TextView[] labels, DecimalFormat format) {
        this.activity = activity;
        this.bars = bars;
        this.labels = labels;
        this.format = format;
    }

    @Override
    public void onClick(View view) {
        // Default values per bar, given in tenths. Each bar's progress is offset by 10, so the bar
        // gets d - 10.
        int i, d[] = {50, 30, 30, 20, 20, 20};
        for (i = 0; i < 6; i++) {
            bars[i].setProgress(d[i] - 10);
            // The label shows a tenth of the progress: 50 gives progress 40, and the label shows 4
            // in the given format.
            labels[i].setText("" + format.format(0.1 * (d[i] - 10)));
        }
    }
}
