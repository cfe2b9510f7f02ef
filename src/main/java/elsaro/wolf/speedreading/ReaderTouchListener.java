/*
 * Routes touches on the reading view. A touch while the overlay is shown only hides it. Once text
 * is loaded, events go to the activity's gesture detector.
 */
package elsaro.wolf.speedreading;

import android.view.MotionEvent;
import android.view.View;

final class ReaderTouchListener implements View.OnTouchListener{
	final MainActivity activity;
	ReaderTouchListener(final MainActivity activity){
		this.activity = activity;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event){
		if(activity.overlayShown) activity.hideOverlay();
		else if(activity.textLoaded){
			final boolean result = activity.gestureDetector.onTouchEvent(event);
			// Lifting the finger after a long press hides the dictionary and consumes the event
			// instead of returning the detector's result.
			if(event.getAction()==MotionEvent.ACTION_UP&&activity.longPressed){
				activity.longPressed = false;
				activity.hideDictionary();
			}
			else return result;
		}
		else return false;
		return true;
	}
}
