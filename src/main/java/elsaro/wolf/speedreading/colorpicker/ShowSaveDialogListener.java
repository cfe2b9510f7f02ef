/*
 * Opens the theme-name prompt; one instance serves the save button on all four tabs.
 */
package elsaro.wolf.speedreading.colorpicker;

import android.view.View;

class ShowSaveDialogListener implements View.OnClickListener {
    final ColorPickerDialog picker;

    ShowSaveDialogListener(ColorPickerDialog picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(View v) {
        picker.showSaveDialog();
    }
}
