/*
 * Saves the six delay factors from the speed dialog's seek bars and applies them. When any of them
 * differ from the values the dialog opened with, it also resets the display and restarts progress
 * from the start.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;
import android.widget.SeekBar;

class SaveSpeedSettingsClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    private final int[] values;
    private final SeekBar[] bars;

    SaveSpeedSettingsClickListener(MainActivity activity, int[] values, SeekBar[] bars) {
        this.activity = activity;
        this.values = values;
        this.bars = bars;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        int k_check = MainActivity.customNumber;
        // Bar 0 is compared by its raw progress, while bars 1 to 5 carry an offset of 10. The loop
        // stops at the first difference it finds.
        boolean reset_position = (values[0] != bars[0].getProgress());
        for (int j = 1; j < 6 && !reset_position; j++)
            reset_position = reset_position || values[j] != bars[j].getProgress() + 10;
        reset_position = reset_position || MainActivity.customNumber != k_check;

        // Bar 0 is stored as is, and the others gain 10: progress 20 gives a factor of 30.
        MainActivity.firstDelayFactor = bars[0].getProgress();
        MainActivity.secondDelayFactor = bars[1].getProgress() + 10;
        MainActivity.thirdDelayFactor = bars[2].getProgress() + 10;
        MainActivity.fourthDelayFactor = bars[3].getProgress() + 10;
        MainActivity.fifthDelayFactor = bars[4].getProgress() + 10;
        MainActivity.sixthDelayFactor = bars[5].getProgress() + 10;
        // Delays are applied on every save, whether or not anything changed.
        activity.applyDelays();
        // Only after a change is the typeface reset, the display cleared, and progress set back to
        // 0.
        if (reset_position) {
            // Reset typeface if settings changed
            activity.displayText.setTypeface(null, 0);
            activity.resetDisplay();
            activity.updateProgress(0);
        }
    }
}
