/*
 * Jumps the page browser to a page number typed on the keyboard. It accepts 1-based input, clamps
 * it to the page range, stores it in the activity's shared dialogPara, and then redraws the page,
 * seek bar, scroll position, and arrows as the other navigation listeners do.
 */
package elsaro.wolf.speedreading;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

class PageEditorActionListener implements TextView.OnEditorActionListener {
    final MainActivity activity;
    private final int pageCount;
    private final boolean isParagraph;
    private final TextView pageLabel;
    private final SeekBar pageBar;
    private final ScrollView scroller;
    private final ImageView imageLeft;
    private final ImageView imageRight;

    PageEditorActionListener(MainActivity activity, int pageCount, boolean isParagraph, TextView pageLabel, SeekBar pageBar, ScrollView scroller, ImageView imageLeft, ImageView imageRight) {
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
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action is handled; any other action goes straight to the return below.
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                String s = v.getText().toString();
                // Empty text is ignored and the current page stays as it is.
                if (!s.equals("")) {
                    try {
                        // Input is 1-based: "5" selects index 4. Non-numeric text throws before
                        // the assignment, so dialogPara keeps its old value.
                        activity.dialogPara = Integer.valueOf(s) - 1;
                    } catch (NumberFormatException ignored) {return false;}
                    // Out-of-range numbers snap to the nearest end: with pageCount 10, "42" gives
                    // index 9 and "0" gives index 0.
                    if (activity.dialogPara > pageCount - 1)
                        activity.dialogPara = pageCount - 1;
                    else if (activity.dialogPara < 0)
                        activity.dialogPara = 0;
                    // The page is redrawn from the clamped index, and then the bar, scroll
                    // position, and arrows are brought in line with it.
                    activity.showPage(isParagraph, pageLabel);
                    pageBar.setProgress(activity.dialogPara);
                    scroller.scrollTo(0, 0);
                    activity.updateArrows(imageLeft, imageRight, activity.dialogPara, pageCount);
                }
        }
        // Returning false means the action is not consumed, so the framework's default handling of
        // the action still runs.
        return false;
    }
}
