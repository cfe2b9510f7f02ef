/*
 * Finishes the search activity when its menu item is clicked. Returning false leaves the click
 * unconsumed, so normal menu handling still runs.
 */
package elsaro.wolf.speedreading.Evernote;

import android.view.MenuItem;

class CloseMenuItemListener implements MenuItem.OnMenuItemClickListener {
    final EvernoteSearchActivity activity;

    CloseMenuItemListener(
            EvernoteSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        activity.finish();
        return false;
    }

}
