/*
 * Builds one row per NamedValue for the file dialog, showing its icon and label in black. For
 * Kindle files it opens the book with MobiFile to show its title and, if the book reports DRM,
 * shows a DRM icon and grey text.
 */
package elsaro.wolf.speedreading;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import elsaro.wolf.speedreading.mobi.MobiFile;

/**
 * Rows come from the array passed as entries; Kindle files show their book title and get
 * a DRM mark.
 */
class FileListAdapter extends ArrayAdapter<NamedValue> {

	final FileBrowser owner;
	private final NamedValue[] entries;

	/**
	 * FileBrowser passes the same array as objects and entries, so getView's positions line up
	 * with the rows the base class counts.
	 */
	FileListAdapter(FileBrowser owner, Context context, int layout, NamedValue[] objects, NamedValue[] entries){
		super(context, layout, objects);
		this.owner = owner;

		this.entries = entries;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final NamedValue item = entries[position];

		String t = item.label;

		final LayoutInflater inflater = (LayoutInflater) owner.context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		final int layoutResourceId = R.layout.file_list;
		// Each call inflates a fresh row rather than reusing convertView.
		final View v = inflater.inflate(layoutResourceId, parent, false);

		final TextView textView = (TextView) v.findViewById(R.id.filelistFilename);
		final ImageView imageView = (ImageView) v.findViewById(R.id.filelistIcon);
		imageView.setImageResource(item.value);
		textView.setTextColor(Color.BLACK);
		v.setClickable(false);
		v.setFocusable(false);

		if(owner.activity.isMobiFile(item.toString())){
			MobiFile mobi = null;
			try{
				// The book is looked up by name in owner.currentDir; any exception or error while
				// reading leaves t as the label.
				mobi = new MobiFile(new File(owner.currentDir, item.toString()), null);
				t = mobi.getTitle();
			}catch(Exception | Error e){ }

			if(t.isEmpty())
				t = item.label;

			// A ".kfx" name gets a prefix on top of its title or label.
			if(item.toString().endsWith(".kfx"))
				t = "KFX Kindle Book - " + t;

			// books with DRM are shown greyed out
			if(mobi != null && mobi.hasDrm()){
				imageView.setImageResource(R.drawable.ic_drm);
				textView.setTextColor(Color.LTGRAY);
				// Making the row itself clickable lets it take the touch, so the list's item
				// listener doesn't receive DRM books.
				v.setClickable(true);
				v.setFocusable(true);
			}
		}
		textView.setText(t);

		return v;
	}
}
