/*
 * Turns horizontal drags into single-word steps in the reader. Each time the finger moves far
 * enough from the last step point, wordIndex moves by one, playback stops and the current word is
 * redrawn.
 */
package elsaro.wolf.speedreading;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;

class PageSwipeListener extends GestureDetector.SimpleOnGestureListener{

	final MainActivity activity;
	private float downX = -1;
	private float lastX = -1;
	/**
	 * Default width until the first step measures the display.
	 */
	int screenWidth = 1280;
	long lastScrollTime;

	PageSwipeListener(MainActivity activity){
		super();
		this.activity = activity;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (e1 != null && e2 != null && activity.words != null &&
				activity.words.size() != 0) {
			// A new down position means a new gesture, so the step point and timer restart there.
			if (e1.getRawX() != downX) {
				downX = e1.getRawX();
				lastX = e2.getRawX();
				lastScrollTime = System.currentTimeMillis();
			}
			// Steps happen at most once per 20 ms, and the first 20 ms of a gesture are ignored.
			if (System.currentTimeMillis() - lastScrollTime > 20) {
				activity.isSwiping = true;
				if (Build.VERSION.SDK_INT >= 13) {
					final Point size = new Point();
					activity.getWindowManager().getDefaultDisplay()
					.getSize(size);
					screenWidth = size.x;
				} else
					screenWidth = activity.getWindowManager()
					.getDefaultDisplay().getWidth();
				lastScrollTime = System.currentTimeMillis();
				// swiping right steps back, swiping left steps forward
				if (e2.getRawX() - lastX > screenWidth / 20) {
					activity.wordIndex = Math.max(activity.wordIndex - 1, 0);
					lastX = e2.getRawX();
					activity.isPlaying = false;
					activity.showCurrentWord();
				} else if (lastX - e2.getRawX() > screenWidth / 30) {
					// A forward step is capped at words.size(), one past the last index.
					activity.wordIndex = Math.min(activity.wordIndex + 1, activity.words.size());
					lastX = e2.getRawX();
					activity.isPlaying = false;
					activity.showCurrentWord();
				}
			}
			// Controls refresh on every scroll while words are loaded, and returning true consumes
			// the scroll.
			activity.updateControls();
			return true;
		}
		return false;
	}
}
