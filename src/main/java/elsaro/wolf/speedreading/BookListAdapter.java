/*
 * Renders each BookEntry in the Kindle list dialog as a row showing its title and icon, with
 * DRM-protected books greyed out.
 */
package elsaro.wolf.speedreading;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class BookListAdapter extends ArrayAdapter
{
    private final ArrayList books;
    private final Context context;
    final BookListLoader owner;
    
    public BookListAdapter(BookListLoader loader, Context context, ArrayList values)
    {
        super(context, R.layout.file_list, values);
		this.owner = loader;
        this.context = context;
        // The list is kept by reference, so row positions match owner.books and the indices
        // BookClickListener receives.
        this.books = values;
    }
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
        BookEntry book = (BookEntry) this.books.get(position);
        
        LayoutInflater i = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = i.inflate(R.layout.file_list, parent, false);
        TextView name = (TextView) v.findViewById(R.id.filelistFilename);
        ImageView icon = (ImageView) v.findViewById(R.id.filelistIcon);
        
        name.setText(book.title);
        icon.setImageResource(book.icon);
        
        // DRM rows get a light grey title and are made clickable and focusable, so the row view
        // takes the touch itself instead of the list, and the dialog's click listener does not
        // load them. Other rows stay non-clickable, so their clicks reach the list.
        if (book.drm)
        {
            name.setTextColor(Color.LTGRAY);
            v.setClickable(true);
            v.setFocusable(true);
        }
        else
        {
            name.setTextColor(Color.BLACK);
            v.setClickable(false);
            v.setFocusable(false);
        }
        
        return v;
    }

}
