/*
 * Empty handler for the theme-name dialog's cancel button; the dialog closes itself after the
 * click.
 */
package elsaro.wolf.speedreading.colorpicker;

import android.content.DialogInterface;

class ThemeNameCancelListener implements DialogInterface.OnClickListener {
    final ColorPickerDialog picker;

    ThemeNameCancelListener(ColorPickerDialog picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, final int whichButton) {
    }
}
