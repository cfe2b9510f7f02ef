package elsaro.wolf.speedreading;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * The target comes from searchResultIndex, not from which. Entry [0] is the paragraph to open.
 */
class SearchResultJumpListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    private final ArrayList pageOffsets;

    SearchResultJumpListener(MainActivity mainActivity, ArrayList pageOffsets) {
        this.activity = mainActivity;
        this.pageOffsets = pageOffsets;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Choosing the paragraph already shown does nothing.
        if (((int[]) this.pageOffsets.get(this.activity.searchResultIndex))[0] != this.activity.currentParagraph) {
            this.activity.currentParagraph = ((int[]) this.pageOffsets.get(this.activity.searchResultIndex))[0];
            // All pending handler work is cleared first, so only the new navigation runs.
            this.activity.handler.removeCallbacksAndMessages(null);
            this.activity.handler.post(new PageNavigationTask(this.activity, this.activity.currentParagraph, 0, 0));
        }
    }
}
