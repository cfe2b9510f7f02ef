/*
 * Timer task that reports a failed load by showing an error message through the activity, which
 * picks the text from what the incoming intent carried.
 */
package elsaro.wolf.speedreading;

import android.content.Intent;

import java.util.TimerTask;

class LoadErrorTimerTask extends TimerTask {
    final MainActivity activity;
    private final Intent intent;

    LoadErrorTimerTask(MainActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        // With no stream attached, the message is that nothing is loaded; otherwise the user is
        // asked to open the content. Both are shown as errors.
        if (intent.getExtras().get(Intent.EXTRA_STREAM) == null)
            activity.showMessage(activity.getString(R.string.error), activity.getString(R.string.nothing_is_loaded), true);
        else
            activity.showMessage(activity.getString(R.string.error), activity.getString(R.string.please_open), true);
    }
}
