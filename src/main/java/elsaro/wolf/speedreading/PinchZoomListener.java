/*
 * Resizes book text with a two-finger pinch, saves the new size to preferences, and redraws the
 * list. Events with any other number of fingers return false and pass through.
 */
package elsaro.wolf.speedreading;

import android.view.MotionEvent;
import android.view.View;

public class PinchZoomListener implements View.OnTouchListener {
	final BookMode bookMode;

	public PinchZoomListener(BookMode bookMode) {
		this.bookMode = bookMode;
		scale = 1f;
	}

	int startDistance;
	float startFontSize;
	float scale;

	/**
	 * Distance between the first two pointers, with each axis difference truncated to whole pixels
	 * before squaring.
	 */
	int pxDistance(MotionEvent e) {
		int dx = (int) (e.getX(0) - e.getX(1));
		int dy = (int) (e.getY(0) - e.getY(1));
		return (int) Math.sqrt(dx * dx + dy * dy);
	}

	@Override
	public boolean onTouch( View v, MotionEvent event ) {
		System.out.println("I fired! "+event.getPointerCount()+":"+event.getAction());
		System.out.println((event.getAction()&MotionEvent.ACTION_MASK)+":"+MotionEvent.ACTION_POINTER_DOWN);
		if(event.getPointerCount()==2) {
			// When the second finger goes down, the baseline distance and size are fixed for this
			// gesture, so later moves scale from them rather than compounding.
			if((event.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_POINTER_DOWN) {
				startDistance = pxDistance(event);
				startFontSize = bookMode.fontSize-9f;
				System.out.println(startDistance+":"+startFontSize);
			} else {
				// With fontSize 19 and fingers moving 200 px apart: (19-9)*2 + 9 = 29. The
				// intermediate value is kept within 0.1..100.
				scale = Math.min(100f, Math.max(0.1f, (float) Math.pow(2, (pxDistance(event)-startDistance)/200f)*startFontSize));
				bookMode.fontSize = scale+9f;
				bookMode.prefs.edit().putFloat("bookmodeFontsize", bookMode.fontSize).commit();
				bookMode.adapter.notifyDataSetChanged();
			}
			return true;
		}
		return false;
	}
}
