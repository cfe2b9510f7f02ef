/*
 * Applies the font size chosen on a dialog's seek bar to the activity when the dialog's button is
 * pressed.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;
import android.widget.SeekBar;

class FontSizeApplyClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    private final SeekBar bar;

    FontSizeApplyClickListener(MainActivity activity, SeekBar bar) {
        this.activity = activity;
        this.bar = bar;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The bar starts at 10 points, so progress 6 gives a font size of 16.
        activity.fontsize = bar.getProgress() + 10;
        activity.updateFont();
    }
}
