/*
 * Turns the dictionary setting on or off from the check box, enabling or greying out the related
 * views and labels to match.
 */
package elsaro.wolf.speedreading;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

final class ToggleEnabledClickListener implements View.OnClickListener{
	final MainActivity activity;
	private final CheckBox checkBox;
	private final View[] views;
	private final TextView[] labels;
	ToggleEnabledClickListener(final MainActivity activity, final CheckBox checkBox, final View[] views, final TextView[] labels){
		this.activity = activity;
		this.checkBox = checkBox;
		this.views = views;
		this.labels = labels;
	}
	@Override
	public void onClick(View v){
		// The flag changes on the activity at once, and DictionarySaveClickListener later decides
		// from it what to persist.
		activity.haveDictionary = checkBox.isChecked();
		for(View view:views) view.setEnabled(activity.haveDictionary);
		for(TextView label:labels){
			// Labels switch between the activity's normal and disabled text colors.
			label.setTextColor(activity.haveDictionary?activity.textColor:activity.disabledTextColor);
			label.setEnabled(activity.haveDictionary);
		}
	}
}
