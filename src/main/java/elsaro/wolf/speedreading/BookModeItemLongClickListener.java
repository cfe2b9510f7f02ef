/*
 * Handles a long press on a page row in the dialog's list. It returns that page's first paragraph
 * index to the activity that started BookMode, then closes both the dialog and BookMode.
 */
package elsaro.wolf.speedreading;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

final class BookModeItemLongClickListener implements AdapterView.OnItemLongClickListener{
	final BookMode mode;
	private final AlertDialog dialog;
	BookModeItemLongClickListener(final BookMode mode, final AlertDialog dialog){
		this.mode = mode;
		this.dialog = dialog;
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parentView, View childView, int position, long id){
		final Intent data = new Intent();
		// Hands back the index of the long-pressed page's first paragraph under the "para" extra.
		data.putExtra("para", (int)(Integer)mode.pageOffsets.get(position));
		// The result has to be set before finish, or the starting activity never receives the
		// "para" extra.
		mode.setResult(BookMode.RESULT_OK, data);
		dialog.dismiss();
		mode.finish();
		// Returning false marks the long press as not consumed.
		return false;
	}
}
