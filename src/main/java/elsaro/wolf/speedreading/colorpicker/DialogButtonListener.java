/*
 * Handles the picker's OK and Cancel buttons and ignores any other button.
 */
package elsaro.wolf.speedreading.colorpicker;

import android.content.DialogInterface;

class DialogButtonListener implements DialogInterface.OnClickListener {

    final ColorPickerDialog picker;

    DialogButtonListener(ColorPickerDialog picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Sends the same colors array that the dialog edited in place, while Cancel only
                // dismisses.
                picker.listener.onColorsPicked(picker.getColors());
                dialog.dismiss();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                break;
        }
    }
}
