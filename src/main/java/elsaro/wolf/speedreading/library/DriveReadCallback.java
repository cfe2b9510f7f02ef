/*
 * Handles the read-only contents opened by DriveBookmarkLoader. It reads the whole file as text,
 * passes it to library.runBackgroundTask and disconnects. A failed open shows an error toast and
 * disconnects.
 */
package elsaro.wolf.speedreading.library;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveApi;

import java.io.InputStream;
import java.util.Scanner;

class DriveReadCallback implements ResultCallback{

	final DriveBookmarkLoader dbl;

	DriveReadCallback(DriveBookmarkLoader dbl){
		this.dbl=dbl;
	}
	
	@Override
	public void onResult(Result result) {
		this.readBookmarks((DriveApi.ContentsResult) result);
	}
	
	public void readBookmarks(DriveApi.ContentsResult result) {
		System.out.println("I mBack");
        if (!result.getStatus().isSuccess()) {
            dbl.showMessage("Error streaming bookmarks from Google Drive");
            dbl.client.disconnect();
            return;
        }
        if (result.getStatus().isSuccess()) {
	        InputStream inputStream = result.getContents().getInputStream();
	        // The \A delimiter matches only at the start of input, so next() returns the whole
	        // stream as one token. An empty file gives no token, and the text becomes "".
	        Scanner s = new Scanner(inputStream).useDelimiter("\\A");
	        String bookmarkText = s.hasNext() ? s.next() : "";
	        s.close();
	        dbl.library.runBackgroundTask(bookmarkText);
	        dbl.client.disconnect();
        }
    }
}
