/*
 * Opens a search screen when the user submits a query, then collapses the search action view. Text
 * changes are ignored, and returning false from both methods leaves the default SearchView
 * handling in place.
 */
package elsaro.wolf.speedreading.Evernote;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

// handler for search requests
class SearchQueryListener implements SearchView.OnQueryTextListener {
	final EvernoteListActivity activity;
	
	private final MenuItem item;

	SearchQueryListener(EvernoteListActivity activity, MenuItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		activity.startSearch(query);
		MenuItemCompat.collapseActionView(item);
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

}
