/*
 * Dialog click handler whose onClick does nothing; the stored activity is not used in this class.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    NoOpClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
