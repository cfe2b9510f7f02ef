package elsaro.wolf.speedreading;

import android.os.SystemClock;

import java.util.ArrayList;

/**
 * Moves the reader to another page after it appears in the page cache. Mode 1 resumes after the
 * usual delay, mode 2 restarts after three word delays, and any other mode jumps to wordIndex,
 * where -1 means the page's last word.
 */
class PageNavigationTask implements Runnable {
	private int page, wordIndex, mode;
	final MainActivity activity;

	PageNavigationTask(MainActivity activity, int page, int wordIndex, int mode) {
		this.activity = activity;
		this.page = page;
		this.wordIndex = wordIndex;
		this.mode = mode;
	}

	@Override
	public void run() {
		long t = SystemClock.uptimeMillis();
		activity.pausePlayback();
		if (activity.pageCache.get(page) == null) {
			activity.playButton.setEnabled(false);
			activity.wordDisplay.setClickable(false);
			activity.pendingPage = page;
		}
		// Wait until the page has been loaded
		while (activity.pageCache.get(page) == null)
			try {
				activity.pendingPage = page;
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		// Controls come back only if the user has not locked them.
		if (!activity.controlsLocked) {
			activity.playButton.setEnabled(true);
			activity.wordDisplay.setClickable(true);
		}
		activity.words = (ArrayList) activity.pageCache.get(page);
		if (mode != 1 && mode != 2)
			if (wordIndex == -1)
				activity.jumpTo(activity.words.size() - 1);
			else
				activity.jumpTo(wordIndex);
		if (mode == 1) { // Resume
			activity.prepareReading();
			if (activity.paused == false) {
				if (activity.variablePauses) {
					// t is taken before the wait, so time spent loading counts toward the delay.
					// If loading took longer, the start runs at once.
					activity.handler.postAtTime(activity.startRunnable, t + activity.wordDelay
							* MainActivity.resumePause / 10);
				} else {
					activity.handler.postAtTime(activity.startRunnable, t + activity.wordDelay);
				}
			}
		}
		if (mode == 2) {
			activity.prepareReading();
			activity.handler.postDelayed(activity.startRunnable, activity.wordDelay * 3);
		}
	}

}
