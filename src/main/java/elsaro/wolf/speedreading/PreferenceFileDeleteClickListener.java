/*
 * Deletes one saved preset file when its row's delete icon is clicked, then hides that row.
 */
package elsaro.wolf.speedreading;

import android.view.View;

import java.io.File;

final class PreferenceFileDeleteClickListener implements View.OnClickListener{
	final PreferenceFileAdapter adapter;
	private final File directory;
	private final String name;
	private final View rowView;
	PreferenceFileDeleteClickListener(final PreferenceFileAdapter adapter, final File directory, final String name, final View rowView){
		this.adapter = adapter;
		this.directory = directory;
		this.name = name;
		this.rowView = rowView;
	}
	@Override
	public void onClick(View v){
		(new File(directory, "elsaro.wolf.preference."+name+".xml")).delete();
		// The row is hidden whatever delete returned, and the entry stays in the adapter's item
		// list.
		rowView.setVisibility(View.GONE);
	}
}
