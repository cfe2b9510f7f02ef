/*
 * Shows a short toast at the bottom center of the screen saying that the default text is being
 * loaded.
 */
package elsaro.wolf.speedreading;

import android.view.Gravity;
import android.widget.Toast;

class DefaultTextToastRunnable implements Runnable {
    final MainActivity activity;
    DefaultTextToastRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast toast = Toast.makeText(activity, "Load from Default Text", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }
}
