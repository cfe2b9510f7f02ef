/*
 * Draws each NotebookEntry of the list screen as a library-list row and hides its progress text
 * and bar. Rows with a non-zero date show a formatted update date and an icon chosen by the
 * activity's showingNotebooks flag. Rows with date 0 get a blank date and the notebook icon.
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

class NoteListAdapter extends ArrayAdapter<Object> {
    final EvernoteListActivity activity;

    /**
     * Rows are read from this list; createAdapter passes the same list to the superclass.
     */
    private final ArrayList notes;
    private final Context context;

    NoteListAdapter(EvernoteListActivity activity, Context context, int resource,
                           List<Object> objects, ArrayList notes, Context c) {
        super(context, resource, objects);
        this.activity = activity;
        this.notes = notes;
        this.context = c;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // position indexes notes directly, so every element must be a NotebookEntry.
        NotebookEntry entry = (NotebookEntry) notes.get(position);

        String name = entry.name;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.library_list, parent, false);
        TextView fileNameView = (TextView) rowView
                .findViewById(R.id.libraryListFilename);
        TextView fileDateView = (TextView) rowView.findViewById(R.id.libraryListDate);
        TextView fileProgressView = (TextView) rowView
                .findViewById(R.id.libraryListProgress);
        fileProgressView.setVisibility(View.INVISIBLE);
        ProgressBar fileProgressBar = (ProgressBar) rowView.findViewById(R.id.book_progress);
        fileProgressBar.setVisibility(View.INVISIBLE);
        ImageView icon = (ImageView) rowView.findViewById(R.id.libraryListIcon);

        fileNameView.setText(name);

        // The back entry that NoteListCallback adds has date 0, so it takes the else branch:
        // notebook icon and empty date. Other dates are milliseconds since the epoch, as new Date
        // expects.
        if (entry.date != 0) {
            fileDateView.setText(activity.getString(R.string.lastupdated) +
                    DateFormat.getDateInstance().format(new Date(entry.date)));
            // Notebook rows and note rows share this adapter, so the flag picks between the
            // notebook icon and the text-file icon.
            if (activity.showingNotebooks) {
                icon.setImageResource(R.drawable.ic_notebook);
            } else {
                icon.setImageResource(R.drawable.ic_text_file_icon);
            }
        } else {
            fileDateView.setText("");
            icon.setImageResource(R.drawable.ic_notebook);
        }

        return rowView;
    }
}
