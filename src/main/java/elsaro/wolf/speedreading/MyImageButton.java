/*
 * An ImageButton whose colour filter follows both its enabled state and night mode. Night mode
 * tints it bright red when enabled, dark red when disabled, and clears its background. Outside
 * night mode, with needAlpha set, a disabled button is dimmed by a translucent multiply filter.
 */
package elsaro.wolf.speedreading;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageButton;

/*
 * 
 * Image button that tints itself when disabled and in night mode
 *
 */

public class MyImageButton extends ImageButton {

	boolean needAlpha = false;
	/**
	 * Field initializers run after the super constructor, so this holds the background set from
	 * attributes or style, which setNightMode(false) restores.
	 */
	Drawable originalBackground = getBackground();
	boolean nightMode;
	
	public MyImageButton(Context context) {
		super(context);
	}
	
	public MyImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The filter is not reapplied here; the change shows at the next setEnabled or setNightMode
	 * call.
	 */
	public void setNeedAlpha(boolean alpha){
		this.needAlpha = alpha;
	}

	@Override
	public void setEnabled(boolean enabled){

		super.setEnabled(enabled);
		if(nightMode){
			if(enabled) setColorFilter(0xFFBB0000);
			else setColorFilter(0xFF440000);
			
		}
		else if(needAlpha){
			if(enabled) setColorFilter(null);
			else setColorFilter(0x44FFFFFF, PorterDuff.Mode.MULTIPLY);
		}
	}

	@SuppressLint("NewApi")
	public void setNightMode(boolean nightmode){
		this.nightMode = nightmode;
		if(this.nightMode){
			if(isEnabled()) setColorFilter(0xFFBB0000);
			else setColorFilter(0xFF440000);
			setBackgroundColor(Color.TRANSPARENT);
		}
		else{
			if(needAlpha && !isEnabled()) setColorFilter(0x44FFFFFF, PorterDuff.Mode.MULTIPLY);
			else setColorFilter(null);
			// setBackground exists only from API 16, so older versions use setBackgroundDrawable.
			if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
				setBackground(originalBackground);
			else
				setBackgroundDrawable(originalBackground);
		}
	}
	

}
