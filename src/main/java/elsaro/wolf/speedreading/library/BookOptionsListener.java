package elsaro.wolf.speedreading.library;

import android.content.DialogInterface;

/**
 * Maps the option index to an action. The index must match the menu built for the same noBookmark
 * value.
 */
class BookOptionsListener implements DialogInterface.OnClickListener{

	final Library library;
	private final boolean noBookmark;
	private final int position;
	private final int bookId;

	BookOptionsListener(Library library, boolean noBookmark,int position,int bookId){
		this.library=library;
		this.noBookmark=noBookmark;
		this.position=position;
		this.bookId=bookId;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
			// Without a bookmark there is no bookmark rename (mode 1). That moves delete up to index 2
			// instead of 3.
			if(noBookmark){
				switch(which){
				case 0:
					library.showDetails(position,bookId);
					break;
				case 1:
					library.showRenameDialog(position,bookId, 0);
					break;
				case 2://confirm delete dialog
					library.confirmDelete(position,bookId);
					break;
				}
			}else{
				switch(which){
				case 0:
					library.showDetails(position,bookId);
					break;
				case 1:
					library.showRenameDialog(position,bookId, 0);
					break;
				case 2:
					library.showRenameDialog(position,bookId, 1);
					break;
				case 3://confirm delete dialog
					library.confirmDelete(position,bookId);
					break;
				}
			}
		
	}
	
}
