/*
 * Drives reading speed from the words-per-minute bar. Moving it sets the label and the per-word
 * delay, touching it pauses playback, and releasing it saves the position and reports the speed.
 */
package elsaro.wolf.speedreading;

import android.widget.SeekBar;

class WpmSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final MainActivity activity;
    WpmSeekBarListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
        // Each step adds wpmStep, capped at maxWpm: progress 4 with a step of 50 gives 250.
        int tmp = Math.min((progress + 1) * activity.wpmStep, activity.maxWpm);
        activity.wpmLabel.setText("" + tmp);
        // The delay is in milliseconds per word: 250 wpm gives 60000 / 250 = 240 ms.
        activity.wordDelay = 60000 / tmp;
        if (activity.controlView.isEnabled()) {
            activity.updateProgress(0);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (activity.playing)
            activity.pause(true);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        activity.preferences.edit().putInt("WPM", seekBar.getProgress()).commit();
        // The raw progress is saved, not the speed. The reported speed is rebuilt from wordDelay,
        // with a guard against dividing by zero.
        activity.sendAnalytics("MainScreen", "Navigations", "WPM Bar", activity.wordDelay == 0 ? 0 : 60000 / activity.wordDelay);
    }
}
