/*
 * Adapter for the table-of-contents list that TocDialog builds: each row shows an entry's title
 * and subtitle, coloured with the activity's tocBackgroundColor and tocTextColor.
 */
package elsaro.wolf.speedreading;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows TocEntry rows in the library row layout. Date, icon and progress views are hidden.
 */
class TocAdapter extends ArrayAdapter {
    final TocDialog owner;
    private final ArrayList items;

    /**
     * objects sets the base adapter's row count while getView reads items by position; TocDialog
     * passes the same list for both.
     */
    TocAdapter(TocDialog tocDialog, Context context, int resource, List objects, ArrayList items) {
        super(context, resource, objects);
        this.owner = tocDialog;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TocEntry entry = (TocEntry) this.items.get(position);
        String title = entry.title;
        String subtitle = entry.subtitle;
        // A fresh row is inflated from the owner's context on every call; convertView is not
        // reused.
        View row = ((LayoutInflater) this.owner.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.library_list, parent, false);
        TextView titleView = (TextView) row.findViewById(R.id.libraryListFilename);
        TextView subtitleView = (TextView) row.findViewById(R.id.libraryListProgress);
        row.findViewById(R.id.libraryListDate).setVisibility(View.GONE);
        row.findViewById(R.id.libraryListIcon).setVisibility(View.GONE);
        row.findViewById(R.id.book_progress).setVisibility(View.GONE);
        subtitleView.setText(subtitle);
        titleView.setText(title);
        // Colours are read from the activity at each call, so rows drawn later pick up changed
        // values.
        row.setBackgroundColor(this.owner.activity.tocBackgroundColor);
        subtitleView.setTextColor(this.owner.activity.tocTextColor);
        titleView.setTextColor(this.owner.activity.tocTextColor);
        return row;
    }
}
