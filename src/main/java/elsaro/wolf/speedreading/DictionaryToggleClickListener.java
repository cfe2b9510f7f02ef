/*
 * Flips the direction of the dictionary lookup when tapped, saves the new direction, and updates
 * the language spinner and its label to match.
 */
package elsaro.wolf.speedreading;

import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

class DictionaryToggleClickListener implements View.OnClickListener {
    final MainActivity activity;
    private final Spinner spinner;
    private final TextView label;
    private final RadioButton button;

    DictionaryToggleClickListener(MainActivity activity, Spinner spinner, TextView label, RadioButton button) {
        this.activity = activity;
        this.spinner = spinner;
        this.label = label;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        // The flag is inverted first, so both the stored preference and updateDictionaryDirection
        // receive the new direction.
        activity.dictionaryToFrom = !activity.dictionaryToFrom;
        activity.preferences.edit().putBoolean("DictionaryToFrom", activity.dictionaryToFrom).commit();
        activity.updateDictionaryDirection(activity.dictionaryToFrom, spinner, label);
        // The radio button is checked after every tap, whichever way the direction now points.
        button.setChecked(true);
    }
}
