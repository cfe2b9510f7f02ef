/*
 * Replaces the local library with bookmarks downloaded as text. Off the UI thread it parses the
 * text, clears the Library table and saves the parsed list. It then refreshes the list and shows a
 * toast.
 */
package elsaro.wolf.speedreading.library;

import android.os.AsyncTask;

import elsaro.wolf.speedreading.R;

import java.io.IOException;

class SyncBookmarksTask extends AsyncTask<Void, String, Boolean> {
	
	final Library library;
	private final String bookmarkText;

	SyncBookmarksTask(Library library, String bookmarkText){
		this.library=library;
		this.bookmarkText=bookmarkText;
	}
	
	@Override
	protected Boolean doInBackground(Void... nothing) {
		try{
			if(bookmarkText.equals(""))throw new IOException("No bookmarks available from Google Drive");
			// Parsing runs before deleteAllBooks, so text that fails to parse leaves the table
			// untouched.
			library.bookmarks=library.parseBookmarks(bookmarkText);
			library.store.deleteAllBooks();
			library.saveBookmarks();
		}catch (Exception e)  {
			// The error is published before cancel(true), so it is posted while the task is not
			// yet cancelled and shown as a toast by onProgressUpdate.
			publishProgress(e.getMessage());
            cancel(true);
            return false;
		}
		return true;
	}

	@Override
	protected void onProgressUpdate(String... progress) {
        library.showToast(progress[0]);
    }
	
	@Override
    protected void onCancelled() {
		//Do nothing
    }

	@Override
    protected void onPostExecute(Boolean success) {
    	if (!isCancelled()) {
    		library.refreshList();
        }
    	library.showToast(library.getString(R.string.bookmark_synced));
    }
    
}
