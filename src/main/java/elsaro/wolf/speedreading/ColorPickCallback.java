/*
 * Applies colors chosen in the color picker: it records the custom theme choice, repaints the
 * background, and ticks the customize menu item.
 */
package elsaro.wolf.speedreading;

import elsaro.wolf.speedreading.colorpicker.ColorCallback;

class ColorPickCallback implements ColorCallback {
    final MainActivity activity;

    ColorPickCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onColorsPicked(int[] colors) {
        // Stores 4 under ColorPref before repainting; commit writes the preference synchronously.
        activity.prefs.edit().putInt("ColorPref", 4).commit();
        activity.changeBG(colors);
        activity.mainMenu.findItem(R.id.themeCustomize).setChecked(true);
    }
}
