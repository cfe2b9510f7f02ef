/*
 * Applies a color typed into one tab's hex field when the keyboard's done or search action, or a
 * hardware Enter press, arrives. Valid input replaces the color, rebuilds its HSV triple, and
 * refreshes the field, the preview and the bars. Invalid input restores the field from the current
 * color and shows a toast.
 */
package elsaro.wolf.speedreading.colorpicker;

import android.graphics.Color;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import elsaro.wolf.speedreading.MainActivity;

class HexEditorListener implements TextView.OnEditorActionListener {
    final ColorPickerDialog picker;
    private final int index;

    HexEditorListener(ColorPickerDialog picker, int index) {
        this.picker = picker;
        this.index = index;
    }

    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        picker.hexFields[index].requestFocus();
        // The checks on actionId come first, so event is read only when neither IME action
        // matched; other IME actions come with no event.
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && //Hardware Enter key press
                ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {
            // parseColor gives 0x00RRGGBB or -1. For example, 0x00FF8800 minus 0x01000000 wraps to
            // 0xFFFF8800.
            int Hexvalue = picker.parseColor(picker.hexFields[index].getText().toString());
            if (Hexvalue == -1) {
                picker.updateHexField(index);
                Toast.makeText(picker.context, "Invalid color", Toast.LENGTH_LONG).show();
            } else {
                // add a fully opaque alpha channel
                picker.colors[index] = Hexvalue - 0x01000000;
                // colorToHSV writes into the existing array, which the sliders also hold.
                Color.colorToHSV(picker.colors[index], picker.hsv[index]);
                picker.updateHexField(index);
                MainActivity.applyColors(picker.colors, picker.view);
                for (int j = 0; j < 3; j++) {
                    picker.sliders[index][j].setColor(picker.hsv[index]);
                }
                return true;
            }
        }
        // Returns true in every case, so the event is always treated as handled.
        return true;
    }
}
