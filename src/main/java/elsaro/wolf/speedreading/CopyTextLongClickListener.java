package elsaro.wolf.speedreading;

import android.view.View;
import android.widget.TextView;

class CopyTextLongClickListener implements View.OnLongClickListener {
    final MainActivity activity;
    private final boolean isParagraph;
    private final TextView textView;

    CopyTextLongClickListener(MainActivity activity, boolean isParagraph, TextView textView) {
        this.activity = activity;
        this.isParagraph = isParagraph;
        this.textView = textView;
    }

    @Override
    public boolean onLongClick(View view) {
        // Text is copied only when isParagraph is set. Returning false leaves the long click unconsumed.
        if (isParagraph) {
            activity.copyText(textView.getText().toString());
        }
        return false;
    }
}
