/*
 * Drags the word-position marker. Down records the finger and the orientation's current position,
 * move updates the live position in steps, and up commits the last position.
 */
package elsaro.wolf.speedreading;

import android.view.MotionEvent;
import android.view.View;

final class ScrubberTouchListener implements View.OnTouchListener{
	final MainActivity activity;
	ScrubberTouchListener(final MainActivity activity){
		this.activity = activity;
	}
	/**
	 * The start fields hold the down-event values, and lastX/lastY hold the last position applied
	 * during the drag.
	 */
	int startRawX, startRawY, startOrpX, startOrpY, newX, newY, lastX, lastY;
	@Override
	public boolean onTouch(View v, MotionEvent event){
		switch(event.getAction() & MotionEvent.ACTION_MASK){
		case MotionEvent.ACTION_DOWN:
			startRawX = (int)event.getRawX();
			startRawY = (int)event.getRawY();
			if(activity.isLandscape){
				startOrpX = activity.orpPosLandscape;
				startOrpY = activity.vPosLandscape;
			}
			else{
				startOrpX = activity.orpPosPortrait;
				startOrpY = activity.vPosPortrait;
			}
			// Seeding last with the start lets an untouched drag commit the unchanged position on
			// up.
			lastX = startOrpX;
			lastY = startOrpY;
			activity.scrubberView.setBackgroundResource(R.drawable.red_scrubber_control_disabled_holo);
			break;
		case MotionEvent.ACTION_UP:
			activity.commitOrpPosition(true, new int[]{lastX, lastY});
			break;
		case MotionEvent.ACTION_MOVE:
			// dragging moves the position in steps of 5 (x) and 2 (y), clamped to the allowed range
			newX = startOrpX+5*(int)((event.getRawX()-startRawX)/(0.05*activity.screenWidth));
			if(newX<5) newX = 5;
			if(newX>95) newX = 95;
			// For example, on a 2000-pixel-high screen one step is 40 pixels, so a drag of -90
			// gives -2 steps, or -4.
			newY = startOrpY+2*(int)((event.getRawY()-startRawY)/(0.02*activity.screenHeight));
			if(newY<24) newY = 24;
			if(newY>100) newY = 100;
			// setOrpPosition runs only when a clamped value actually changes, not on every move
			// event.
			if(newX!=lastX||newY!=lastY){
				activity.setOrpPosition(new int[]{newX, newY});
				lastX = newX;
				lastY = newY;
			}
			break;
		}
		return true;
	}
}
