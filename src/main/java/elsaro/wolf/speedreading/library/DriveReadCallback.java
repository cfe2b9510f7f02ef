package elsaro.wolf.speedreading.library;

import java.io.InputStream;
import java.util.Scanner;

class DriveReadCallback implements com.google.android.gms.common.api.s{

	final DriveBookmarkLoader dbl;

	DriveReadCallback(DriveBookmarkLoader dbl){
		this.dbl=dbl;
	}
	
	@Override
	public void a(com.google.android.gms.common.api.r result) {
		this.readBookmarks((com.google.android.gms.drive.g) result);
	}
	
	public void readBookmarks(com.google.android.gms.drive.g result) {
		System.out.println("I mBack");
        if (!result.a().e()) {
            dbl.showMessage("Error streaming bookmarks from Google Drive");
            dbl.client.b();
            return;
        }
        if (result.a().e()) {
	        InputStream inputStream = result.b().a();
	        // The \A delimiter makes next() return the whole stream as one token. An empty stream
	        // gives "", which SyncBookmarksTask rejects.
	        Scanner s = new Scanner(inputStream).useDelimiter("\\A");
	        String bookmarkText = s.hasNext() ? s.next() : "";
	        dbl.library.runBackgroundTask(bookmarkText);
	        dbl.client.b();
        }
    }
}
