/*
 * Starts loading the Kindle book picked in the list dialog, after logging a load event.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;

class BookClickListener implements DialogInterface.OnClickListener {
	final BookListLoader owner;

	BookClickListener(BookListLoader owner) {
		super();
		this.owner = owner;
	}

	public void onClick(DialogInterface dialog, int which) {
		owner.activity.trackEvent("Load", "From File", "Kindle", null);
		// which is an index into owner.books, the same sorted list the dialog's adapter shows.
		new BookLoadTask(owner.activity, ((BookEntry) owner.books.get(which)).file).execute(new Void[0]);
	}
}
