/*
 * Saves the reading options chosen in the options dialog. It first works out whether any of them
 * differ from the current values, then stores all of them and persists them, and reloads the text
 * only when something changed.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

class SaveOptionsClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    private final SeekBar levelBar;
    private final SeekBar lettersBar;
    private final CheckBox firstBox;
    private final CheckBox secondBox;
    private final Spinner spinner;
    private final EditText input;

    SaveOptionsClickListener(MainActivity activity, SeekBar levelBar, SeekBar lettersBar, CheckBox firstBox, CheckBox secondBox, Spinner spinner, EditText input) {
        this.activity = activity;
        this.levelBar = levelBar;
        this.lettersBar = lettersBar;
        this.firstBox = firstBox;
        this.secondBox = secondBox;
        this.spinner = spinner;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Starts at the current customNumber, so unparsable input keeps the old value and does not
        // count as a change.
        int k_check = MainActivity.customNumber;
        // A change is any difference in level, letter count, either checkbox, or the selected
        // spinner value. lettersBar progress 2 means 20 letters, as in LetterCountSeekBarListener.
        boolean reset_position = (MainActivity.optionLevel != levelBar.getProgress()) || (activity.maxLetters != lettersBar.getProgress() * 5 + 10) ||
                (activity.firstOption != firstBox.isChecked()) || (activity.secondOption != secondBox.isChecked()) ||
                (activity.selections[0] != activity.valueForPosition(spinner.getSelectedItemPosition()));
        try {
            // Any exception is swallowed here, so text such as "abc" leaves k_check at its old
            // value.
            k_check = Integer.valueOf(input.getText().toString());
        } catch (Exception e) {
        }
        reset_position = reset_position || MainActivity.customNumber != k_check;

        // All values are written back even when nothing changed, and saveOptions runs only after
        // the fields are set.
        MainActivity.optionLevel = levelBar.getProgress();
        activity.maxLetters = lettersBar.getProgress() * 5 + 10;
        MainActivity.customNumber = k_check;
        activity.firstOption = firstBox.isChecked();
        activity.secondOption = secondBox.isChecked();
        activity.selections[0] = activity.valueForPosition(spinner.getSelectedItemPosition());
        activity.saveOptions();
        // Only on a change is the typeface reset, the display cleared, and the text reloaded.
        if (reset_position) {
            // Reset typeface if settings changed
            activity.displayText.setTypeface(null, 0);
            activity.resetDisplay();
            activity.reloadText();
        }
    }
}
