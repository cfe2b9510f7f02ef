/*
 * Placeholder for the theme-name dialog's positive button; showSaveDialog replaces its click
 * handling after show.
 */
package elsaro.wolf.speedreading.colorpicker;

import android.content.DialogInterface;

class ThemeNameOkListener implements DialogInterface.OnClickListener {
    final ColorPickerDialog picker;

    ThemeNameOkListener(ColorPickerDialog picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, final int whichButton) {
    }
}
