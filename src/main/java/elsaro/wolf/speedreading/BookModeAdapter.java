/*
 * Adapter that renders each TitledText as a row of the library row layout, putting its name in the
 * filename view and its value in the progress view, coloured with the BookMode activity's bgColor
 * and mainTextColor.
 */
package elsaro.wolf.speedreading;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class BookModeAdapter extends ArrayAdapter {
    final BookMode activity;
    private final TitledText[] entries;

    /**
     * objects gives the base class its row count, while getView reads entries by position, so
     * entries needs at least as many elements as objects.
     */
    BookModeAdapter(BookMode bookMode, Context context, int resource, TitledText[] objects, TitledText[] entries) {
        super(context, resource, objects);
        this.activity = bookMode;
        this.entries = entries;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TitledText entry = this.entries[position];
        String title = entry.name;
        String content = entry.value;
        // A fresh row is inflated from the activity on every call; convertView is not reused.
        View row = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.library_list, parent, false);
        TextView titleView = (TextView) row.findViewById(R.id.libraryListFilename);
        TextView contentView = (TextView) row.findViewById(R.id.libraryListProgress);
        // GONE views take no space.
        row.findViewById(R.id.libraryListDate).setVisibility(View.GONE);
        row.findViewById(R.id.libraryListIcon).setVisibility(View.GONE);
        row.findViewById(R.id.book_progress).setVisibility(View.GONE);
        contentView.setText(content);
        titleView.setText(title);
        // Colours are read from the activity at each call, so rows drawn later pick up changed
        // values.
        row.setBackgroundColor(this.activity.bgColor);
        contentView.setTextColor(this.activity.mainTextColor);
        titleView.setTextColor(this.activity.mainTextColor);
        return row;
    }
}
