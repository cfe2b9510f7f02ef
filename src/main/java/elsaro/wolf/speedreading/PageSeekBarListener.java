/*
 * Follows the page browser's seek bar. Each position change becomes the shared dialogPara index,
 * the page-number field shows it 1-based, and the arrows are refreshed. Whether the page is
 * redrawn while dragging or only on release depends on isPageProcessReady.
 */
package elsaro.wolf.speedreading;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

class PageSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final MainActivity activity;
    private final boolean isParagraph;
    private final TextView pageLabel;
    private final ScrollView scroller;
    private final EditText pageInput;
    private final ImageView imageLeft;
    private final ImageView imageRight;
    private final int pageCount;

    PageSeekBarListener(MainActivity activity, boolean isParagraph, TextView pageLabel, ScrollView scroller, EditText pageInput, ImageView imageLeft, ImageView imageRight, int pageCount) {
        this.activity = activity;
        this.isParagraph = isParagraph;
        this.pageLabel = pageLabel;
        this.scroller = scroller;
        this.pageInput = pageInput;
        this.imageLeft = imageLeft;
        this.imageRight = imageRight;
        this.pageCount = pageCount;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is taken as the 0-based index without clamping, so the bar's maximum should be
        // pageCount - 1.
        activity.dialogPara = progress;
        // With pages processed it redraws while dragging. Otherwise it redraws only on release, in
        // onStopTrackingTouch.
        if (activity.isPageProcessReady)
            activity.showPage(isParagraph, pageLabel);
        // The scroll is reset on every change, including the redraw-on-release case.
        scroller.scrollTo(0, 0);
        // Progress 4 shows "5" in the input field, in the same 1-based form that
        // PageEditorActionListener reads.
        pageInput.setText("" + (progress + 1));
        // The arrows are refreshed on every change, even when the page itself waits for release.
        activity.updateArrows(imageLeft, imageRight, activity.dialogPara, pageCount);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (!activity.isPageProcessReady)
            activity.showPage(isParagraph, pageLabel);
    }
}
