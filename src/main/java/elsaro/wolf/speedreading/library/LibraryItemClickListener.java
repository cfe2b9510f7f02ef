/*
 * Opens the tapped library entry with the useCache flag that library.hasCache returns for it, and
 * ignores taps on finished entries.
 */
package elsaro.wolf.speedreading.library;

import android.view.View;
import android.widget.AdapterView;

class LibraryItemClickListener implements AdapterView.OnItemClickListener{

	final Library library;

	LibraryItemClickListener(Library library){
		this.library=library;
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		Book book=library.getBookmark(position);
		if(!book.isFinished()){//if finished do nothing
			boolean useCache=library.hasCache(book);
			library.openBook(book,useCache);
		}
	}
	
}
