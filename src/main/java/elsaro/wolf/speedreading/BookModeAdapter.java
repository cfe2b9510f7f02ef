package elsaro.wolf.speedreading;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Lists TitledText entries in the library row layout, with its date, icon and progress views
 * hidden.
 */
class BookModeAdapter extends ArrayAdapter {
    final BookMode activity;
    private final TitledText[] entries;

    BookModeAdapter(BookMode bookMode, Context context, int resource, TitledText[] objects, TitledText[] entries) {
        super(context, resource, objects);
        this.activity = bookMode;
        this.entries = entries;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are read from entries, not the adapter's objects. Both arrays must match in length
        // and order.
        TitledText fileDetails = this.entries[position];
        String fileName = fileDetails.name;
        String fileExtension = fileDetails.value;
        // A new row is inflated on every call; convertView is not reused.
        View row = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.library_list, parent, false);
        TextView fName = (TextView) row.findViewById(R.id.libraryListFilename);
        TextView fExtension = (TextView) row.findViewById(R.id.libraryListProgress);
        // GONE views take no space.
        row.findViewById(R.id.libraryListDate).setVisibility(View.GONE);
        row.findViewById(R.id.libraryListIcon).setVisibility(View.GONE);
        row.findViewById(R.id.book_progress).setVisibility(View.GONE);
        // value fills the progress slot and name fills the filename slot.
        fExtension.setText(fileExtension);
        fName.setText(fileName);
        row.setBackgroundColor(this.activity.bgColor);
        fExtension.setTextColor(this.activity.mainTextColor);
        fName.setTextColor(this.activity.mainTextColor);
        return row;
    }
}
