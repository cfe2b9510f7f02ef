/*
 * Filename filter that keeps only files whose names start with the theme prefix, as saveTheme
 * writes them.
 */
package elsaro.wolf.speedreading.colorpicker;

import java.io.File;
import java.io.FilenameFilter;

class ThemeFileFilter implements FilenameFilter {
    final ColorPickerDialog picker;

    ThemeFileFilter(ColorPickerDialog picker) {
        this.picker = picker;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.startsWith("elsaro.wolf.color.");
    }
}
