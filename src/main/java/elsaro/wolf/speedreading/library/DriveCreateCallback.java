package elsaro.wolf.speedreading.library;

import com.google.android.gms.drive.Contents;

import java.io.IOException;
import java.io.OutputStream;

class DriveCreateCallback implements com.google.android.gms.common.api.s{

	final DriveBookmarkUploader dbu;

	DriveCreateCallback(DriveBookmarkUploader dbu){
		this.dbu=dbu;
	}
	
	@Override
	public void a(com.google.android.gms.common.api.r result) {
		this.writeBookmarks((com.google.android.gms.drive.g) result);
	}

	/**
	 * Writes the text into the contents. It then either commits to the existing driveFile or
	 * creates a new file with this name and type.
	 */
	public void writeBookmarks(com.google.android.gms.drive.g result) {
		System.out.println("I mBack");
	    if (!result.a().e()) {
	        dbu.showMessage("Error creating bookmarks on Google Drive");
	        return;
	    } else {
	    // Create the file contents
		      Contents driveContents = result.b();
		      try {
	          OutputStream outputStream = driveContents.b();
	          // getBytes uses the platform default charset, which is UTF-8 on Android.
	          outputStream.write(dbu.bookmarksText.getBytes());
	
	          // Create the file metadata
	          com.google.android.gms.drive.r changeSet = new com.google.android.gms.drive.s()
	          .b("Elsaro_Speed_Reading_Bookmarks.dat")
		      .a("text/plain")
		      .a();
	          if(dbu.driveFile!=null)dbu.driveFile.a(dbu.apiClient, driveContents, changeSet).a(dbu.updateCallback);
	          else com.google.android.gms.drive.a_2.h.b(dbu.apiClient)
	                .a(dbu.apiClient, changeSet, driveContents).a(dbu.createNewFileCallback);
	      } catch (IOException e) {
	          // A write failure is only logged; no toast is shown and no callback is queued.
	          e.printStackTrace();
	      }
      }
	}
}
