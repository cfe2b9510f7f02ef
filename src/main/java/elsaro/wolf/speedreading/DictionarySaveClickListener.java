/*
 * Saves the dictionary settings dialog to the activity's preferences when its button is clicked.
 * ToggleEnabledClickListener keeps haveDictionary in step with the dialog's check box. This
 * listener reads it to decide whether to store the full selection or only the flag.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;
import android.widget.RadioButton;
import android.widget.Spinner;

final class DictionarySaveClickListener implements DialogInterface.OnClickListener{
	final MainActivity activity;
	private final Spinner firstSpinner, secondSpinner;
	private final RadioButton firstButton, secondButton;
	DictionarySaveClickListener(final MainActivity activity, final Spinner firstSpinner, final Spinner secondSpinner, final RadioButton firstButton, final RadioButton secondButton){
		this.activity = activity;
		this.firstSpinner = firstSpinner;
		this.secondSpinner = secondSpinner;
		this.firstButton = firstButton;
		this.secondButton = secondButton;
	}
	@Override
	public void onClick(DialogInterface dialog, int which){
		if(activity.haveDictionary){
			// Each spinner position is turned into a stored name through dictionaryName, filling
			// slot 0 and slot 1.
			activity.dictionaries[0] = activity.dictionaryName(firstSpinner.getSelectedItemPosition());
			activity.dictionaries[1] = activity.dictionaryName(secondSpinner.getSelectedItemPosition());
			// The first radio gives 0 and the second gives 1; if neither is checked, the choice
			// falls back to 2.
			if(firstButton.isChecked()) activity.dictChoice = 0;
			else if(secondButton.isChecked()) activity.dictChoice = 1;
			else activity.dictChoice = 2;
			// commit writes synchronously, so the values are on disk before the dialog finishes
			// closing.
			activity.preferences.edit().putBoolean("HaveDictionary", activity.haveDictionary)
			.putBoolean("HaveCopyDictWord", activity.haveCopyDictWord)
			.putInt("DictChoice", activity.dictChoice)
			.putString("Dict1", activity.dictionaries[0])
			.putString("Dict2", activity.dictionaries[1])
			.commit();
		}
		else activity.preferences.edit().putBoolean("HaveDictionary", activity.haveDictionary).commit();
	}
}
