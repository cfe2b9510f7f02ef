/*
 * Handles the app-folder listing queued by DriveBookmarkLoader.onConnected. It searches the listed
 * files for the bookmarks file by exact title, stores its driveId on the loader and calls
 * connectAndDownload again to read it. A failed listing shows the status in a toast and
 * disconnects.
 */
package elsaro.wolf.speedreading.library;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;

class DriveQueryCallback implements ResultCallback{

	final DriveBookmarkLoader dbl;

	DriveQueryCallback(DriveBookmarkLoader dbl){
		this.dbl=dbl;
	}
	
	@Override
	public void onResult(Result result) {
		this.handleQueryResult((DriveApi.MetadataBufferResult) result);
		
	}
	
	public void handleQueryResult(DriveApi.MetadataBufferResult result) {
         if (!result.getStatus().isSuccess()) {
        	 dbl.showMessage("Error downloading bookmarks from Google Drive\n"+result.getStatus()+"!");
            dbl.client.disconnect();
            return;
        }
        if (result.getStatus().isSuccess()) {
        	
        	MetadataBuffer mdb = result.getMetadataBuffer();
        	System.out.println(mdb.getCount());
        	// Each result is checked, and only an exact file name match sets driveId.
        	for (int i = 0; i < mdb.getCount(); i++) {
        		Metadata md = mdb.get(i);
        		// If several files share the title, the last one in the buffer wins.
        		if(md.getTitle().equals("Elsaro_Speed_Reading_Bookmarks.dat")){
        			dbl.driveId=md.getDriveId();
        		}
        	}
        	// Released after the loop, once the DriveId has been copied out of the metadata.
        	mdb.release();
        	// With driveId set and the client still connected, this call opens the file instead of
        	// reconnecting.
        	if(dbl.driveId!=null)dbl.connectAndDownload();
        	else dbl.showMessage("No bookmarks available from Google Drive!");
        }
    }
}
