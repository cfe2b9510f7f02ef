/*
 * Opens the dictionary on a long press of the reader.
 */
package elsaro.wolf.speedreading;

import android.view.View;

final class ReadLongClickListener implements View.OnLongClickListener{
	final MainActivity activity;
	ReadLongClickListener(final MainActivity activity){
		this.activity = activity;
	}
	@Override
	public boolean onLongClick(View v){
		// Needs loaded text, no long press in progress, dictionaries on and single-word chunks.
		if(activity.textLoaded&&!activity.longPressed&&activity.haveDictionary&&activity.chunkSize==1) activity.showDictionary();
		return true;
	}
}
