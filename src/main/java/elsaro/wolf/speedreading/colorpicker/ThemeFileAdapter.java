/*
 * Builds each row of the saved-theme list, showing the theme name and a delete icon wired to
 * DeleteThemeListener.
 */
package elsaro.wolf.speedreading.colorpicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import elsaro.wolf.speedreading.R;

import java.io.File;

class ThemeFileAdapter extends ArrayAdapter {
    final ColorPickerDialog picker;
    private final String[] names;
    private final File dir;

    ThemeFileAdapter(ColorPickerDialog picker, Context context, int file_list, String[] files, String[] names, File dir) {
        super(context, file_list, files);
        this.picker = picker;
        this.names = names;
        this.dir = dir;
    }

    /**
     * A new row is inflated on every call and convertView is not reused, so each row gets its own
     * delete listener bound to its own name and view.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        // In showLoadDialog, names and the adapter items are the same array, so position picks the
        // entry being shown.
        final String filename = names[position];

        LayoutInflater inflater = (LayoutInflater) picker.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        convertView = inflater.inflate(R.layout.file_list, parent, false);
        TextView textView = convertView.findViewById(R.id.filelistFilename);
        ImageView imageView = convertView.findViewById(R.id.filelistIcon);
        imageView.setImageResource(R.drawable.ic_delete);
        textView.setText(filename);
        View.OnClickListener l = new DeleteThemeListener(this, dir, filename, convertView);
        imageView.setOnClickListener(l);
        return convertView;
    }
}
