/*
 * On a click in the search-results dialog, reads the result at the activity's searchPos. If that
 * result's paragraph differs from the one shown, it becomes current and a PageNavigationTask for
 * it is posted to the wait handler.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * The target comes from searchPos, not from which. Entry [0] is the paragraph to open.
 */
class SearchResultJumpListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    private final ArrayList results;

    SearchResultJumpListener(MainActivity mainActivity, ArrayList results) {
        this.activity = mainActivity;
        this.results = results;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Choosing the paragraph already shown does nothing.
        if (((int[]) this.results.get(this.activity.searchPos))[0] != this.activity.currentPara) {
            // currentPara is updated before the task is posted, so a second click on the same
            // result finds the two equal and does nothing.
            this.activity.currentPara = ((int[]) this.results.get(this.activity.searchPos))[0];
            // All pending handler work is cleared first, so only the new navigation runs.
            this.activity.waitHandler.removeCallbacksAndMessages(null);
            this.activity.waitHandler.post(new PageNavigationTask(this.activity, this.activity.currentPara, 0, 0));
        }
    }
}
