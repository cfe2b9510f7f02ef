/*
 * Receives the four edited colors when the picker's OK button is pressed.
 */
package elsaro.wolf.speedreading.colorpicker;

public interface ColorCallback {

    public void onColorsPicked(int[] colors);
}
