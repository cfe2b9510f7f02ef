/*
 * On a long press of its view, calls the activity's addBookmarkDialog and returns true so the
 * press counts as handled.
 */
package elsaro.wolf.speedreading;

import android.view.View;

class ActivityLongClickListener implements View.OnLongClickListener {
    final MainActivity activity;

    ActivityLongClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public boolean onLongClick(View view) {
        this.activity.addBookmarkDialog();
        return true;
    }
}
