/*
 * Confirm-button handler that removes one book in several places: its database row by id, the file
 * named after its path with each "/" turned into "_", and its entry in both the bookmarks list and
 * the adapter, then refreshes the list.
 */
package elsaro.wolf.speedreading.library;

import android.content.DialogInterface;

class DeleteBookListener implements DialogInterface.OnClickListener{

	final Library library;
	private final int bookId;
	private final int position;

	DeleteBookListener(Library library,int bookId, int position){
		this.library=library;
		this.bookId=bookId;
		this.position=position;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(!library.store.isOpen())library.store.open();
		library.store.deleteBook(bookId);
		//Delete bookmark file
		library.deleteFile(((Book)library.adapter.getItem(position)).getPath().replaceAll("/", "_"));
		// Both removals read the item at position before adapter.remove runs, since afterwards
		// position would point at the next book.
		library.bookmarks.remove(library.adapter.getItem(position));
		library.adapter.remove(library.adapter.getItem(position));
		library.adapter.notifyDataSetChanged();
	}
	
}
