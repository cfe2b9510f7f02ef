/*
 * Moves the page browser one step back. It lowers the shared dialogPara index, and then redraws
 * the page, seek bar, scroll position, and arrow icons from it.
 */
package elsaro.wolf.speedreading;

import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

class PreviousPageClickListener implements View.OnClickListener {
    final MainActivity activity;
    private final boolean isParagraph;
    private final TextView pageLabel;
    private final SeekBar pageBar;
    private final ScrollView scroller;
    private final ImageView imageLeft;
    private final ImageView imageRight;
    private final int pageCount;

    PreviousPageClickListener(MainActivity activity, boolean isParagraph, TextView pageLabel, SeekBar pageBar, ScrollView scroller, ImageView imageLeft, ImageView imageRight, int pageCount) {
        this.activity = activity;
        this.isParagraph = isParagraph;
        this.pageLabel = pageLabel;
        this.pageBar = pageBar;
        this.scroller = scroller;
        this.imageLeft = imageLeft;
        this.imageRight = imageRight;
        this.pageCount = pageCount;
    }

    @Override
    public void onClick(View view) {
        // Clamps at the first page: an index of 3 becomes 2, and an index of 0 stays 0.
        activity.dialogPara = Math.max(0, activity.dialogPara - 1);
        // The page is drawn from the new index before the bar is moved.
        activity.showPage(isParagraph, pageLabel);
        pageBar.setProgress(activity.dialogPara);
        // Each new page is shown from its top.
        scroller.scrollTo(0, 0);
        activity.updateArrows(imageLeft, imageRight, activity.dialogPara, pageCount);
    }
}
