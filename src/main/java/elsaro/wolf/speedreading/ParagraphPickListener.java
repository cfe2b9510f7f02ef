/*
 * Returns the tapped paragraph to the calling activity in the extra "para". The value is the
 * current page's first-paragraph offset plus the row position, so offset 40 and row 2 give 42.
 */
package elsaro.wolf.speedreading;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class ParagraphPickListener implements AdapterView.OnItemClickListener {
	final BookMode bookMode;

	ParagraphPickListener(BookMode bookMode) {
		this.bookMode = bookMode;
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position,
			long id) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("para",
				(int) this.bookMode.pageOffsets.get(this.bookMode.pageIndex) + position);
		this.bookMode.setResult(Activity.RESULT_OK, returnIntent);
		this.bookMode.finish();
	}
}
