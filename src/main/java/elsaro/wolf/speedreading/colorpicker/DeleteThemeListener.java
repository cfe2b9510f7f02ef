/*
 * Deletes one saved theme file when its row's delete icon is tapped, then hides the row.
 */
package elsaro.wolf.speedreading.colorpicker;

import android.view.View;

import java.io.File;

class DeleteThemeListener implements View.OnClickListener {
    final ThemeFileAdapter adapter;
    private final File dir;
    private final String name;
    private final View row;

    DeleteThemeListener(ThemeFileAdapter adapter, File dir, String name, View row) {
        this.adapter = adapter;
        this.dir = dir;
        this.name = name;
        this.row = row;
    }

    public void onClick(View v) {
        // Rebuilds the file name that showLoadDialog stripped; for example, Night becomes
        // elsaro.wolf.color.Night.xml.
        File itemFile = new File(dir, "elsaro.wolf.color." + name + ".xml");
        itemFile.delete();
        row.setVisibility(View.GONE);
    }
}
