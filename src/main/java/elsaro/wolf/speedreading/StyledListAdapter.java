/*
 * List adapter that reuses ArrayAdapter's row views and restyles each row with the book view's
 * current size, color and typeface on every call. Because of this, notifyDataSetChanged picks up
 * setting changes.
 */
package elsaro.wolf.speedreading;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class StyledListAdapter extends ArrayAdapter {
	final BookMode bookMode;

	StyledListAdapter(BookMode bookMode, Context context, int textViewResourceId,
			List objects) {
		super( context, textViewResourceId, objects );
		this.bookMode = bookMode;
	}

	@Override
	public View getView( final int position, final View convertView,
			final ViewGroup parent ) {
		// This cast works only if the row layout passed to the constructor is a bare TextView.
		final TextView view = (TextView) super.getView( position, convertView,
				parent );
		view.setTextSize( this.bookMode.fontSize );
		view.setTextColor( this.bookMode.mainTextColor );
		view.setTypeface( this.bookMode.makeTypeface(this.bookMode.fontType) );
		return view;
	}
}
