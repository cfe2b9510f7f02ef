package elsaro.wolf.speedreading;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.io.Serializable;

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
		// Hands the long-pressed paragraph back under the "para" extra. The cast throws if that
		// element is not Serializable.
		data.putExtra("para", (Serializable)mode.paragraphs.get(position));
		mode.setResult(BookMode.RESULT_OK, data);
		dialog.dismiss();
		mode.finish();
		// Returns false, so the long press is not marked as consumed.
		return false;
	}
}
