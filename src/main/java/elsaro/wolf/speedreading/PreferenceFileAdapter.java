/*
 * Builds the rows of the saved-preset list. Each row shows a preset name and a delete icon,
 * colored from the activity's background and main text colors. The icon gets its own
 * PreferenceFileDeleteClickListener, bound to that row's name, the preset directory and the row
 * view.
 */
package elsaro.wolf.speedreading;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

final class PreferenceFileAdapter extends ArrayAdapter{
	final MainActivity activity;
	private final String[] names;
	private final File directory;
	/**
	 * The int argument is passed to ArrayAdapter only as its resource id; getView inflates
	 * R.layout.file_list itself.
	 */
	PreferenceFileAdapter(final MainActivity activity, Context context, int ignore, String[] objects, final String[] names, final File directory){
		super(context, ignore, objects);
		this.activity = activity;
		this.names = names;
		this.directory = directory;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// Rows are labeled from names, not from the objects given to super, so names must have at
		// least as many entries as the adapter has items.
		final String filename = names[position];
		// A fresh row is inflated on every call and convertView is not reused, so each row has its
		// own delete listener.
		final View slotView = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.file_list, parent, false);
		final TextView slotName = (TextView)slotView.findViewById(R.id.filelistFilename);
		final ImageView slotDelete = (ImageView)slotView.findViewById(R.id.filelistIcon);
		slotDelete.setImageResource(R.drawable.ic_delete);
		slotName.setText(filename);
		slotView.setBackgroundColor(activity.bgColor);
		slotName.setTextColor(activity.mainTextColor);
		slotDelete.setOnClickListener(new PreferenceFileDeleteClickListener(this, directory, filename, slotView));
		return slotView;
	}
}
