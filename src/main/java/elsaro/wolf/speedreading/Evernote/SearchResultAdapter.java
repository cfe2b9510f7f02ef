/*
 * Draws each search hit as a library-list row with its title, formatted last-updated date and
 * text-file icon, and hides the progress text and bar. Rows are read from notes by position; this
 * is the same list the superclass holds.
 */
package elsaro.wolf.speedreading.Evernote;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import elsaro.wolf.speedreading.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class SearchResultAdapter extends ArrayAdapter<Object> {
    final EvernoteSearchActivity activity;

    private final ArrayList notes;
    private final Context context;

    SearchResultAdapter(EvernoteSearchActivity activity, Context context, int resource,
                               List<Object> objects, ArrayList notes, Context c) {
        super(context, resource, objects);
        this.activity = activity;
        this.notes = notes;
        this.context = c;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Unlike NoteListAdapter, there is no zero-date branch, because search results get no back
        // entry.
        NotebookEntry entry = (NotebookEntry) notes.get(position);

        String name = entry.name;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on each call instead of reusing convertView.
        View rowView = inflater.inflate(R.layout.library_list, parent, false);
        TextView fileNameView = (TextView) rowView
                .findViewById(R.id.libraryListFilename);
        TextView fileDateView = (TextView) rowView.findViewById(R.id.libraryListDate);
        TextView fileProgressView = (TextView) rowView
                .findViewById(R.id.libraryListProgress);
        fileProgressView.setVisibility(View.INVISIBLE);
        ProgressBar fileProgressBar = (ProgressBar) rowView
                .findViewById(R.id.book_progress);
        fileProgressBar.setVisibility(View.INVISIBLE);
        ImageView icon = (ImageView) rowView.findViewById(R.id.libraryListIcon);

        fileNameView.setText(name);

        // entry.date is read as milliseconds since the epoch and formatted in the default locale's
        // date style.
        fileDateView.setText(activity.getString(R.string.lastupdated) +
                DateFormat.getDateInstance().format(new Date(entry.date)));
        icon.setImageResource(R.drawable.ic_text_file_icon);

        return rowView;
    }
}
