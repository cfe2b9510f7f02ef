/*
 * Handles the positive button of the theme-name dialog. It saves the current colors under the
 * typed name and keeps the dialog open when the name is empty.
 */
package elsaro.wolf.speedreading.colorpicker;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class SaveThemeListener implements View.OnClickListener {

    final ColorPickerDialog picker;
    private final EditText nameField;
    private final AlertDialog nameDialog;

    SaveThemeListener(ColorPickerDialog picker, EditText editText, AlertDialog dialog) {
        this.picker = picker;
        this.nameField = editText;
        this.nameDialog = dialog;
    }

    @Override
    public void onClick(View v) {
        String name = nameField.getText().toString();
        // Only an exactly empty name is refused, and the dialog stays open for another try.
        if (name.equals("")) {
            Toast.makeText(picker.context, "Invalid Name", Toast.LENGTH_SHORT).show();
            nameField.requestFocus();
        } else {
            // The prefix lets ThemeFileFilter find the saved file later.
            picker.saveTheme("elsaro.wolf.color." + name);
            Toast.makeText(picker.context, "Settings saved!", Toast.LENGTH_SHORT).show();
            try {
                nameDialog.dismiss();
            } catch (Exception ex) {
            }
        }
    }
}
