/*
 * Builds a dialog with four tabs, one per color (background, side text, main text, target). Each
 * tab holds hue, saturation and brightness bars plus a hex field. Each color is kept twice: as an
 * ARGB int in colors and as an HSV triple in hsv, and each HSV array is shared by reference with
 * that tab's three HSVView bars. Touch and hex-edit listeners change these arrays, then refresh
 * the hex field, redraw the bars and call MainActivity.applyColors to restyle the preview. Themes
 * are saved to and loaded from SharedPreferences files whose names begin with elsaro.wolf.color.,
 * and OK hands colors to the ColorCallback.
 */
package elsaro.wolf.speedreading.colorpicker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import elsaro.wolf.speedreading.MainActivity;
import elsaro.wolf.speedreading.R;

import java.io.File;
import java.util.Arrays;

public class ColorPickerDialog extends AlertDialog {

    /**
     * Bars indexed first by color 0 to 3, then by component: 0 hue, 1 saturation, 2 brightness.
     */
    HSVView[][] sliders;
    View view;
    /**
     * Tab container IDs. Every tab repeats the same child IDs, so each lookup first goes through
     * its tab's view.
     */
    private int[] tabIds = {R.id.TabBG, R.id.TabSide, R.id.TabMain, R.id.TabTarget,};
    private int[] sliderIds = {R.id.viewHue, R.id.viewStaturation, R.id.viewBrightness};
    private int[] cursorIds = {R.id.cursorH, R.id.cursorS, R.id.cursorV};
    private String[] tabLabels = {"BG", "Side", "Main", "Target"};
    private String[] tabNames = {"TabBG", "TabST", "TabMT", "TabTar"};
    /**
     * Five preview text views whose typeface follows fontType.
     */
    private TextView[] previewViews = new TextView[5];
    EditText[] hexFields = new EditText[4];
    private OnClickListener buttonListener;
    private ImageView[][] cursors = new ImageView[4][];
    /**
     * ARGB colors in the order background, side text, main text, target, matching the keys in
     * saveTheme. This is the array given to the constructor, and edits change it in place.
     */
    int[] colors;
    ColorCallback listener;
    /**
     * HSV triple per color. Each array is also held by that color's three sliders, so writes here
     * show up on the next redraw.
     */
    float[][] hsv = new float[4][];
    Context context;

    public ColorPickerDialog(Context context, int[] colors, ColorCallback listener, int fontType, String fontPath) {
        super(context);
        buttonListener = new DialogButtonListener(this);
        this.context = context;
        this.colors = colors;
        // colors must hold at least four entries, and each is split into HSV before the sliders
        // receive these arrays.
        for (int i = 0; i < 4; i++) {
            hsv[i] = new float[3];
            Color.colorToHSV(colors[i], hsv[i]);
        }
        this.listener = listener;

        view = View.inflate(new ContextThemeWrapper(this.context, R.style.AppBaseTheme), R.layout.color_picker, null);
        setTitle(R.string.change_text_color);
        setView(view);

        TabHost host = view.findViewById(R.id.tabHost);
        host.setup();
        host.setCurrentTab(0);
        sliders = new HSVView[4][];
        TabHost.TabSpec[] specs = new TabHost.TabSpec[4];
        for (int i = 0; i < 4; i++) {
            hexFields[i] = view.findViewById(tabIds[i]).findViewById(R.id.editColor);
            sliders[i] = new HSVView[3];
            cursors[i] = new ImageView[3];
            for (int j = 0; j < 3; j++) {
                sliders[i][j] = view.findViewById(tabIds[i]).findViewById(sliderIds[j]);
                cursors[i][j] = view.findViewById(tabIds[i]).findViewById(cursorIds[j]);
                // Each bar keeps its own cursor image, which layoutCursor moves along it.
                sliders[i][j].setCursor(cursors[i][j]);
            }
            // Only the hue bar uses a fixed rainbow drawable; the other two paint gradients in
            // onDraw from the current HSV values.
            sliders[i][0].setBackgroundResource(R.drawable.hue);
            sliders[i][0].setScaleType(ImageView.ScaleType.FIT_XY);
            sliders[i][0].setType(0);
            sliders[i][1].setType(1);
            sliders[i][2].setType(2);
            // Tab tag, label and content come from the parallel arrays at the same index.
            specs[i] = host.newTabSpec(tabNames[i]);
            specs[i].setIndicator(tabLabels[i]);
            specs[i].setContent(tabIds[i]);
            host.addTab(specs[i]);
        }


        // One save listener and one load listener are shared by the buttons on all four tabs.
        View.OnClickListener showSaveDialog = new ShowSaveDialogListener(this);
        View.OnClickListener showLoadDialog = new ShowLoadDialogListener(this);
        for (int i = 0; i < 4; i++) {
            view.findViewById(tabIds[i]).findViewById(R.id.buttonSave).setOnClickListener(showSaveDialog);
            view.findViewById(tabIds[i]).findViewById(R.id.buttonLoad).setOnClickListener(showLoadDialog);
        }

        // Paints the preview with the starting colors before any edit.
        MainActivity.applyColors(colors, view);


        int[] previewIds = {R.id.LeftLeft, R.id.Left, R.id.Middle, R.id.Right, R.id.RightRight};

        for (int i = 0; i < 5; i++) {
            previewViews[i] = view.findViewById(previewIds[i]);
        }


        // fontType 0 is the default face, 1 serif, 2 monospace, and 3 a font file at fontPath that
        // falls back to the default on any error. Other values leave the typeface untouched.
        for (int i = 0; i < 5; i++) {
            for (TextView preview : previewViews) {
                switch (fontType) {
                    case 0:
                        preview.setTypeface(Typeface.DEFAULT);
                        break;
                    case 1:
                        preview.setTypeface(Typeface.SERIF);
                        break;
                    case 2:
                        preview.setTypeface(Typeface.MONOSPACE);
                        break;
                    case 3:
                        try {
                            preview.setTypeface(Typeface.createFromFile(fontPath));
                        } catch (Exception ex) {
                            preview.setTypeface(Typeface.DEFAULT);
                        }
                        break;
                }
            }
        }

        // Each hex field is filled and each bar is given its shared HSV array before the listeners
        // are attached, so the first touch or edit finds them set.
        for (int i = 0; i < 4; i++) {
            updateHexField(i);

            for (int j = 0; j < 3; j++) {
                sliders[i][j].setColor(hsv[i]);
                sliders[i][j].setOnTouchListener(new HsvTouchListener(this, j, i));
            }
            hexFields[i].setOnEditorActionListener(new HexEditorListener(this, i));
        }

        // Both buttons go to DialogButtonListener, which reports colors only on OK.
        setButton(DialogInterface.BUTTON_NEGATIVE, this.context.getString(android.R.string.cancel), buttonListener);
        setButton(DialogInterface.BUTTON_POSITIVE, this.context.getString(
                android.R.string.ok), buttonListener);
        view.getViewTreeObserver().addOnGlobalLayoutListener(new PickerLayoutListener(this));
    }

    /**
     * Lists saved themes, shown without the "elsaro.wolf.color." prefix or the ".xml" suffix. The
     * list is empty if the folder is missing or listing returns null.
     */
    protected void showLoadDialog() {
        String[] files = new String[0];

        // SharedPreferences files live in shared_prefs under the app's data directory, each named
        // after its preference name plus .xml.
        File prefFolder = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        if (!prefFolder.exists() || !prefFolder.isDirectory()) {
        } else {
            // The filter keeps only theme files; for example, elsaro.wolf.color.Night.xml is shown
            // as Night.
            files = prefFolder.list(new ThemeFileFilter(this));
            if (files != null) {
                for (int i = 0; i < files.length; i++)
                    files[i] = files[i].replace("elsaro.wolf.color.", "").replace(".xml", "");
                // The names are sorted ignoring case, so the adapter rows and LoadThemeListener's
                // names share one order.
                Arrays.sort(files, String.CASE_INSENSITIVE_ORDER);
            } else
                files = new String[0];
        }

        // The same array serves as both the adapter items and the row labels.
        ArrayAdapter<String> arr = new ThemeFileAdapter(this, context, R.layout.file_list, files, files, prefFolder);

        AlertDialog.Builder loadDialog = new AlertDialog.Builder(context);
        loadDialog.setTitle("Load My Theme");
        // The tapped row's index selects the matching name in files.
        loadDialog.setAdapter(arr, new LoadThemeListener(this, files));

        loadDialog.setNegativeButton(R.string.cancel, new CancelListener(this));
        loadDialog.show();
    }

    /**
     * name is the full preferences name including the prefix. Any key missing from the file reads
     * as 0.
     */
    protected void loadTheme(final String name) {
        SharedPreferences settings = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        colors[0] = settings.getInt("bgColor", 0); // 0 is the default value
        colors[1] = settings.getInt("sideTextColor", 0);
        colors[2] = settings.getInt("mainTextColor", 0);
        colors[3] = settings.getInt("targetColor", 0);
        MainActivity.applyColors(colors, view);

        // Each HSV triple is rebuilt in place, so the sliders that share those arrays stay linked,
        // and then the hex fields and bars are refreshed.
        for (int i = 0; i < 4; i++) {
            Color.colorToHSV(colors[i], hsv[i]);
            updateHexField(i);
            for (int j = 0; j < 3; j++) {
                sliders[i][j].setColor(hsv[i]);
            }
        }
    }

    protected void showSaveDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Enter Your Theme Name:");

        final EditText input = new EditText(context);
        input.setText("My Color");
        input.requestFocus();
        input.selectAll();
        alert.setView(input);

        // Placeholder handlers. The positive button needs a listener in order to be created, and
        // its real handler is attached after show.
        DialogInterface.OnClickListener doNothing = new ThemeNameOkListener(this);
        DialogInterface.OnClickListener cancel = new ThemeNameCancelListener(this);

        alert.setPositiveButton(R.string.ok, doNothing);
        alert.setNegativeButton(R.string.cancel, cancel);
        final AlertDialog dialog = alert.create();
        dialog.show();
        // getButton returns the button only once the dialog is shown. Replacing its click handler
        // stops the dialog from closing on its own, so SaveThemeListener can keep it open when the
        // name is empty.
        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(new SaveThemeListener(this, input, dialog));
    }

    /**
     * Writes the four colors under the keys loadTheme reads. commit writes synchronously, so the
     * file already exists when the load list is next built.
     */
    protected void saveTheme(final String name) {
        SharedPreferences settings = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("bgColor", colors[0]);
        editor.putInt("sideTextColor", colors[1]);
        editor.putInt("mainTextColor", colors[2]);
        editor.putInt("targetColor", colors[3]);
        editor.commit();
    }

    /**
     * Accepts RRGGBB or #RRGGBB in any case and returns the 24-bit value without alpha; for
     * example, "#ff8800" gives 0xFF8800. Any other input gives -1, which no accepted input can
     * produce because the largest is 0xFFFFFF.
     */
    protected int parseColor(String colorStr) {
        if (colorStr.toUpperCase().matches("[0-9A-F]{6}")) {
            return Integer.decode("0x" + colorStr.toUpperCase());
        } else if (colorStr.toUpperCase().matches("#[0-9A-F]{6}")) {
            return Integer.decode("0x" + colorStr.substring(1).toUpperCase());
        } else {
            return -1;
        }
    }

    /**
     * The three setters only write the shared HSV array; colors changes only when updateColor
     * runs.
     */
    final void setHue(float value, int index) {
        hsv[index][0] = value;
    }

    final void setSaturation(float value, int index) {
        hsv[index][1] = value;
    }

    final void setValue(float value, int index) {
        hsv[index][2] = value;
    }

    public int[] getColors() {
        return colors;
    }

    /**
     * Rebuilds the ARGB int from the HSV triple, and HSVToColor makes it fully opaque.
     */
    void updateColor(int index) {
        colors[index] = Color.HSVToColor(hsv[index]);
    }

    @SuppressLint("DefaultLocale")
    void updateHexField(int index) {
        String hexColor = Integer.toHexString(colors[index]).toUpperCase();
        hexFields[index].setText("#" + hexColor.substring(2));
    }
}
