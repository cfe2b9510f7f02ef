/*
 * Loads the preset chosen from a dialog list into the activity and confirms with a short toast.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;
import android.widget.Toast;

final class PreferenceLoadClickListener implements DialogInterface.OnClickListener{
	final MainActivity activity;
	private final String[] names;
	PreferenceLoadClickListener(final MainActivity activity, final String[] names){
		this.activity = activity;
		this.names = names;
	}
	@Override
	public void onClick(DialogInterface dialog, int which){
		// which is the clicked item's index, so names must be in the same order as the dialog's
		// items.
		activity.loadSetting("elsaro.wolf.preference."+names[which]);
		Toast.makeText(activity.getBaseContext(), "Settings loaded!", Toast.LENGTH_SHORT).show();
	}
}
