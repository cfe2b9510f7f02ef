/*
 * Handles the contents result queued by DriveBookmarkUploader.connectAndUpload. It writes
 * bookmarksText into the contents, then either commits them to the existing driveFile or creates a
 * new file in the app folder. It chains to DriveUpdateCallback or DriveCreateFileCallback. A
 * failed result shows an error toast and disconnects.
 */
package elsaro.wolf.speedreading.library;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Contents;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.IOException;
import java.io.OutputStream;

class DriveCreateCallback implements ResultCallback{

	final DriveBookmarkUploader dbu;

	DriveCreateCallback(DriveBookmarkUploader dbu){
		this.dbu=dbu;
	}
	
	@Override
	public void onResult(Result result) {
		this.writeBookmarks((DriveApi.ContentsResult) result);
	}

	public void writeBookmarks(DriveApi.ContentsResult result) {
		System.out.println("I mBack");
	    if (!result.getStatus().isSuccess()) {
	        dbu.showMessage("Error creating bookmarks on Google Drive");
	        dbu.apiClient.disconnect();
	        return;
	    } else {
	    // Create the file contents
		      Contents driveContents = result.getContents();
		      try {
	          OutputStream outputStream = driveContents.getOutputStream();
	          // The text is encoded with the platform default charset, the same one the Scanner in
	          // DriveReadCallback decodes with.
	          outputStream.write(dbu.bookmarksText.getBytes());
	
	          // Create the file metadata
	          MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
	          .setTitle("Elsaro_Speed_Reading_Bookmarks.dat")
		      .setMimeType("text/plain")
		      .build();
	          // driveFile is non-null only when an existing file was opened. The title set above
	          // must equal the one DriveQueryCallback matches, or the loader will not find the
	          // file.
	          if(dbu.driveFile!=null)dbu.driveFile.commitAndCloseContents(dbu.apiClient, driveContents, changeSet).setResultCallback(dbu.updateCallback);
	          else Drive.DriveApi.getAppFolder(dbu.apiClient)
	                .createFile(dbu.apiClient, changeSet, driveContents).setResultCallback(dbu.createNewFileCallback);
	      } catch (IOException e) {
	          // An IOException is only printed; no further callback is queued.
	          e.printStackTrace();
	      }
      }
	}
}
