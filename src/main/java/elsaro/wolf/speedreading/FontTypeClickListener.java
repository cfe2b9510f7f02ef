package elsaro.wolf.speedreading;

import android.content.DialogInterface;

/**
 * Choices 0 to 2 go straight to changeFont. Any later choice opens a file browser limited to .ttf
 * and .otf files.
 */
class FontTypeClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    FontTypeClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The choice is saved before the font is applied, including the file-browser case.
        activity.fontType = i;
        activity.prefs.edit().putInt("FontType", activity.fontType).commit();
        if (i <= 2)
            activity.changeFont(i);
        else {
            FileBrowser fb = new FileBrowser(activity, activity, true);
            fb.setExtensions(".ttf", ".otf");
            fb.createDialog(2000);
        }
    }
}
