/*
 * On click, overwrites the given text field with a fixed list of abbreviations, one per line,
 * discarding whatever the field held before.
 */
package elsaro.wolf.speedreading;

import android.view.View;
import android.widget.EditText;

final class AbbreviationsInsertClickListener implements View.OnClickListener{
	final MainActivity activity;
	private final EditText editText;
	AbbreviationsInsertClickListener(final MainActivity activity, final EditText editText){
		this.activity = activity;
		this.editText = editText;
	}
	@Override
	public void onClick(View v){
		editText.setText("A.D.\nal.\na.m.\nB.C.\nca.\ncf.\nC.V.\nDr.\ne.g.\netc.\ni.e.\nMr.\nMrs.\nMs.\nPh.D.\np.m.\nU.S.\nw/o\n*-te");
	}
}
