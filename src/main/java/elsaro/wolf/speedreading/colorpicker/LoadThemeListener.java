/*
 * Loads the theme tapped in the load list and confirms with a toast.
 */
package elsaro.wolf.speedreading.colorpicker;

import android.content.DialogInterface;
import android.widget.Toast;

class LoadThemeListener implements DialogInterface.OnClickListener {
    final ColorPickerDialog picker;
    private final String[] names;

    LoadThemeListener(ColorPickerDialog picker, String[] files) {
        this.picker = picker;
        names = files;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // names holds the stripped names, so the prefix is restored to get the preferences name
        // that saveTheme used.
        String name = names[which];
        name = "elsaro.wolf.color." + name;

        picker.loadTheme(name);
        Toast.makeText(picker.context, "Theme loaded!", Toast.LENGTH_SHORT).show();
    }
}
