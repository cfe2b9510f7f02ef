/*
 * Applies the text from a rename dialog either to a book's name, in mode 0, or to its bookmark, in
 * any other mode. It writes the text both to the store and to the adapter's Book, so the list
 * refreshes without reloading.
 */
package elsaro.wolf.speedreading.library;

import android.content.DialogInterface;
import android.widget.EditText;

class RenameBookListener implements DialogInterface.OnClickListener{

	final Library library;
	private final EditText editText;
	private final int position;
	private final int bookId;
	private final int mode;

	RenameBookListener(Library library, EditText editText, int position,int mode, int bookId){
		this.library=library;
		this.editText=editText;
		this.position=position;
		this.mode=mode;
		this.bookId=bookId;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		String newName=editText.getText().toString();
		// Empty input, or text equal to the current name (mode 0) or bookmark, is ignored.
		Book book=(Book)library.adapter.getItem(position);
		// For example, in mode 1 with bookmark "Ch 2", entering "Ch 2" or nothing changes nothing.
		if(!(mode==0 ? book.getName() : book.getBookmark()).equals(newName) && !newName.equals("")){
			if(mode==0){
				library.store.renameBook(newName, bookId);
				((Book)library.adapter.getItem(position)).setName(newName);
			}else{
				library.store.updateBookmark(newName,bookId);
				((Book)library.adapter.getItem(position)).setBookmark(newName);
			}
			library.adapter.notifyDataSetChanged();//refresh
		}
	}
	
}
