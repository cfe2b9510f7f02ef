/*
 * On query submit, runs the activity's searchDialog and collapses the search action view; both
 * callbacks return false, leaving the SearchView's default handling in place.
 */
package elsaro.wolf.speedreading;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

class SearchQueryListener implements SearchView.OnQueryTextListener {
    final MainActivity activity;
    private final MenuItem menuItem;

    SearchQueryListener(MainActivity mainActivity, MenuItem menuItem) {
        this.activity = mainActivity;
        this.menuItem = menuItem;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        this.activity.searchDialog(query);
        MenuItemCompat.collapseActionView(this.menuItem);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing alone starts no search.
        return false;
    }
}
