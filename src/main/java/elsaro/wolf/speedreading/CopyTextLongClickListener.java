package elsaro.wolf.speedreading;

import android.view.View;
import android.widget.TextView;

class CopyTextLongClickListener implements View.OnLongClickListener {
    final MainActivity activity;
    private final boolean flag;
    private final TextView textView;

    CopyTextLongClickListener(MainActivity activity, boolean flag, TextView textView) {
        this.activity = activity;
        this.flag = flag;
        this.textView = textView;
    }

    @Override
    public boolean onLongClick(View view) {
        // Text is copied only when flag is set. Returning false leaves the long click unconsumed.
        if (flag) {
            activity.copyText(textView.getText().toString());
        }
        return false;
    }
}
