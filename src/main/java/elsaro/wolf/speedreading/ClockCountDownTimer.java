/*
 * Countdown timer that writes the time left into the activity's display text on every tick and
 * does nothing when it finishes.
 */
package elsaro.wolf.speedreading;

import android.os.CountDownTimer;

class ClockCountDownTimer extends CountDownTimer {
    final MainActivity activity;
    ClockCountDownTimer(MainActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // The remaining milliseconds are cast to int and passed to secToStr, and the result is
        // shown after a watch symbol.
        activity.displayText.setText("\u231a " + activity.secToStr((int) millisUntilFinished));
    }

    @Override
    public void onFinish() {

    }
}
