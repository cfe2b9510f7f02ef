/*
 * Moves a page or paragraph browser one step forward. It shares the activity's dialogPara index
 * with the previous-page, seek bar, and page-number listeners, and then redraws the page, seek
 * bar, scroll position, and arrow icons from that index.
 */
package elsaro.wolf.speedreading;

import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

class NextPageClickListener implements View.OnClickListener {
    final MainActivity activity;
    private final int pageCount;
    private final boolean isParagraph;
    private final TextView pageLabel;
    private final SeekBar pageBar;
    private final ScrollView scroller;
    private final ImageView imageLeft;
    private final ImageView imageRight;

    NextPageClickListener(MainActivity activity, int pageCount, boolean isParagraph, TextView pageLabel, SeekBar pageBar, ScrollView scroller, ImageView imageLeft, ImageView imageRight) {
        this.activity = activity;
        this.pageCount = pageCount;
        this.isParagraph = isParagraph;
        this.pageLabel = pageLabel;
        this.pageBar = pageBar;
        this.scroller = scroller;
        this.imageLeft = imageLeft;
        this.imageRight = imageRight;
    }

    @Override
    public void onClick(View view) {
        // Clamps at the last page: with pageCount 3 and dialogPara 2 the index stays 2. With
        // pageCount 0 it becomes -1.
        activity.dialogPara = Math.min(pageCount - 1, activity.dialogPara + 1);
        // showPage runs after dialogPara is updated, so it draws the new page into pageLabel.
        activity.showPage(isParagraph, pageLabel);
        // Setting the bar's progress calls its change listener, if it has one, whenever the value
        // changes.
        pageBar.setProgress(activity.dialogPara);
        // Each new page is shown from its top rather than at the old scroll offset.
        scroller.scrollTo(0, 0);
        // The arrows are refreshed from the clamped index, so they match the last page once it is
        // reached.
        activity.updateArrows(imageLeft, imageRight, activity.dialogPara, pageCount);
    }
}
