/*
 * Reads the maximum words-per-minute value from a dialog's text field, enforces a floor of 2,
 * keeps the step size within it, and redraws the bar.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;
import android.widget.EditText;

class WordCountInputClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    private final EditText input;

    WordCountInputClickListener(MainActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String answer = input.getText().toString();
        // Empty or non-numeric input leaves maxWpm unchanged and skips the redraw.
        if (!answer.equals("")) {
            try {
                activity.maxWpm = Integer.valueOf(answer);
            } catch (NumberFormatException ignored) { return; }
            // Input "1" or "0" becomes 2. With maxWpm 100 and wpmStep 150, the step drops to 50.
            if (activity.maxWpm <= 1)
                activity.maxWpm = 2;
            if (activity.wpmStep > activity.maxWpm)
                activity.wpmStep = activity.maxWpm / 2;
            activity.updateWpmBar();
        }
    }
}
