/*
 * Reads the step size for the words-per-minute bar from a dialog's text field, keeps it within
 * range, and redraws the bar.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;
import android.widget.EditText;

class ChunkSizeInputClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    private final EditText input;

    ChunkSizeInputClickListener(MainActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String answer = input.getText().toString();
        // Empty input leaves wpmStep unchanged. Non-numeric text throws before the assignment, so
        // it also keeps its old value and the bar is not redrawn.
        if (!answer.equals("")) {
            try {
                activity.wpmStep = Integer.valueOf(answer);
            } catch (NumberFormatException ignored) { return; }
            // A step above maxWpm becomes half of maxWpm: with maxWpm 600, input "900" gives 300.
            // Zero or a negative step becomes 1.
            if (activity.wpmStep > activity.maxWpm)
                activity.wpmStep = activity.maxWpm / 2;
            if (activity.wpmStep <= 0)
                activity.wpmStep = 1;
            activity.updateWpmBar();
        }
    }
}
