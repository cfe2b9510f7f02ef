/*
 * Empty click handler for the load list's cancel button; the dialog closes itself after any button
 * click.
 */
package elsaro.wolf.speedreading.colorpicker;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {
    final ColorPickerDialog picker;

    CancelListener(ColorPickerDialog picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
    }
}
