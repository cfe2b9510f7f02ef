/*
 * Turns a touch on one slider bar into a new hue, saturation or brightness for one color, then
 * pushes the change through the dialog's shared state. Each event updates the shared HSV array,
 * redraws the gradient bars and moves the touched bar's cursor. It then rebuilds the ARGB color
 * and hex text and repaints the preview.
 */
package elsaro.wolf.speedreading.colorpicker;

import android.view.MotionEvent;
import android.view.View;

import elsaro.wolf.speedreading.MainActivity;

class HsvTouchListener implements View.OnTouchListener {
    final ColorPickerDialog picker;
    private final int component;
    private final int colorIndex;

    HsvTouchListener(ColorPickerDialog picker, int component, int colorIndex) {
        this.picker = picker;
        this.component = component;
        this.colorIndex = colorIndex;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean isevent = false;
        // The down event must be consumed so that later move and up events reach this listener.
        if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getX();
            if (x < 0.0f)
                x = 0.0f;
            if (x > v.getMeasuredWidth())
                x = v.getMeasuredWidth() - 0.001f; // to avoid hue == 360
            switch (component) {
                case 0:
                    // x maps linearly onto 0 to 360; for example, x = 150 on a 300-pixel bar gives
                    // 180. A touch exactly at the width gives 360, which wraps to 0.
                    float hue = (360f / v.getMeasuredWidth()) * x;
                    hue =  hue != 360 ? hue : 0;
                    picker.setHue(hue, colorIndex);
                    break;
                case 1:
                    float saturation = (1f / v.getMeasuredWidth()) * x;
                    picker.setSaturation(saturation, colorIndex);
                    break;
                case 2:
                    float value = (1f / v.getMeasuredWidth()) * x;
                    picker.setValue(value, colorIndex);
                    break;
            }
            // Only the saturation and brightness gradients depend on the other components. They
            // already share the array, so setColor here just forces a redraw.
            picker.sliders[colorIndex][1].setColor(picker.hsv[colorIndex]);
            picker.sliders[colorIndex][2].setColor(picker.hsv[colorIndex]);
            ((HSVView) v).layoutCursor();
            // updateColor must come before updateHexField, because updateHexField reads colors.
            picker.updateColor(colorIndex);
            picker.updateHexField(colorIndex);
            MainActivity.applyColors(picker.colors, picker.view);
            isevent = true;
        }
        return isevent;
    }
}
