/*
 * Does nothing when the dialog button is clicked, so the button has only the dialog's built-in
 * effect.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;

final class NoOpClickListener3 implements DialogInterface.OnClickListener{
	final MainActivity activity;
	NoOpClickListener3(final MainActivity activity){
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which){}
}
