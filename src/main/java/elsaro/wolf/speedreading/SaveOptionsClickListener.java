package elsaro.wolf.speedreading;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

class SaveOptionsClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    private final SeekBar bar;
    private final SeekBar bar2;
    private final CheckBox box;
    private final CheckBox box2;
    private final Spinner spinner;
    private final EditText input;

    SaveOptionsClickListener(MainActivity activity, SeekBar bar, SeekBar bar2, CheckBox box, CheckBox box2, Spinner spinner, EditText input) {
        this.activity = activity;
        this.bar = bar;
        this.bar2 = bar2;
        this.box = box;
        this.box2 = box2;
        this.spinner = spinner;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        int k_check = MainActivity.customNumber;
        // Change detection must run before the assignments below overwrite the values it compares
        // against.
        boolean reset_position = (MainActivity.optionLevel != bar.getProgress()) || (activity.maxLetters != bar2.getProgress() * 5 + 10) ||
                (activity.firstOption != box.isChecked()) || (activity.secondOption != box2.isChecked()) ||
                (activity.selections[0] != activity.valueForPosition(spinner.getSelectedItemPosition()));
        // Unparsable input keeps the current customNumber.
        try {
            k_check = Integer.valueOf(input.getText().toString());
        } catch (Exception e) {
        }
        reset_position = reset_position || MainActivity.customNumber != k_check;

        // Every value is written before saveOptions stores them.
        MainActivity.optionLevel = bar.getProgress();
        activity.maxLetters = bar2.getProgress() * 5 + 10;
        MainActivity.customNumber = k_check;
        activity.firstOption = box.isChecked();
        activity.secondOption = box2.isChecked();
        activity.selections[0] = activity.valueForPosition(spinner.getSelectedItemPosition());
        activity.saveOptions();
        // The display is reset and the text reloaded only when an option differed.
        if (reset_position) {
            // Reset typeface if settings changed
            activity.displayText.setTypeface(null, 0);
            activity.resetDisplay();
            activity.reloadText();
        }
    }
}
