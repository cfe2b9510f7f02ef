/*
 * Opens the saved-theme list; one instance serves the load button on all four tabs.
 */
package elsaro.wolf.speedreading.colorpicker;

import android.view.View;

class ShowLoadDialogListener implements View.OnClickListener {
    final ColorPickerDialog picker;

    ShowLoadDialogListener(ColorPickerDialog picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(View v) {
        picker.showLoadDialog();
    }
}
