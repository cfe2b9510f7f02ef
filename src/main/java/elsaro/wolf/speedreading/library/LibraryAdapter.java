/*
 * Builds one list row per Book for the library list: name, type icon, progress bar and two text
 * labels whose content depends on whether the entry is a bookmark. Rows for finished books are
 * greyed out. The adapter shares its books list with ArrayAdapter, so items removed through the
 * adapter disappear from getView too.
 */
package elsaro.wolf.speedreading.library;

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
import java.text.DecimalFormat;
import java.util.ArrayList;

public class LibraryAdapter extends ArrayAdapter{
	
	final Library library;
	private Context context;
	/**
	 * The same list passed to super, so ArrayAdapter.remove and getItem act on exactly what
	 * getView reads.
	 */
	private ArrayList books;
	
	public LibraryAdapter(Library library, Context context, ArrayList books){
		super(context, R.layout.library_list, books);
		this.library=library;
		this.context=context;
		this.books=books;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		Book book=(Book) books.get(position);
		String name=book.getName();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, so the grey colour set below never carries over
        // into a row for an unfinished book.
        View view = inflater.inflate(R.layout.library_list, parent, false);
        
        TextView textView = (TextView) view.findViewById(R.id.libraryListFilename);
        TextView progressLabel = (TextView) view.findViewById(R.id.libraryListProgress);
        TextView dateLabel = (TextView) view.findViewById(R.id.libraryListDate);
        ImageView imageView = (ImageView) view.findViewById(R.id.libraryListIcon);
        ProgressBar progressBar=(ProgressBar) view.findViewById(R.id.book_progress);
        DecimalFormat decimalFormat= new DecimalFormat("0.00");
        
        // An empty bookmark marks the book's own entry, and its label shows the percentage:
        // progress 42.5 gives "42.50%" and the bar gets 42. A bookmark entry shows its text
        // instead.
        if(book.getBookmark().equals("")){
        	progressLabel.setText(library.getString(R.string.progress)+decimalFormat.format(book.getProgress())+"%");
            progressBar.setProgress((int) book.getProgress());
        	dateLabel.setText(library.getString(R.string.lastread)+DateFormat.getDateInstance().format(book.getDate()));
        }else{
        	progressLabel.setText(book.getBookmark());
        	progressBar.setProgress((int) book.getProgress());
        	dateLabel.setText(library.getString(R.string.bookmarked)+DateFormat.getDateInstance().format(book.getDate()));
        }
        textView.setText(name);
        imageView.setImageResource(library.getIconForType(book.getType()));
        if(book.isFinished()){
        	System.out.println(book.getName());
        	int color=0xFFDDDDDD;
        	textView.setTextColor(color);
        	progressLabel.setTextColor(color);
            dateLabel.setTextColor(color);
        }

        return view;
    }
	
}
