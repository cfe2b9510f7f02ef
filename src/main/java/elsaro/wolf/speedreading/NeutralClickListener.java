/*
 * Dialog button listener that changes no state when clicked and holds only the activity passed to
 * it.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;

class NeutralClickListener implements  DialogInterface.OnClickListener {
    final MainActivity activity;
    NeutralClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
