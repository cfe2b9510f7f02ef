/*
 * Receives the result of a Drive file creation. It shows an error text or the synced message
 * through the uploader, then disconnects the uploader's API client.
 */
package elsaro.wolf.speedreading.library;

import elsaro.wolf.speedreading.R;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveFolder;

/**
 * Handles the creation of a new bookmarks file, as DriveUpdateCallback handles the update of an
 * existing one.
 */
class DriveCreateFileCallback implements ResultCallback{

	final DriveBookmarkUploader dbu;

	DriveCreateFileCallback(DriveBookmarkUploader dbu){
		this.dbu=dbu;
	}

	@Override
	public void onResult(Result result) {
	    // The cast assumes that the call producing this result returned a DriveFileResult.
	    if (!((DriveFolder.DriveFileResult) result).getStatus().isSuccess()) {
	        dbu.showMessage("Error creating bookmarks on Google Drive");
	    }else{
	    	dbu.showMessage(dbu.activity.getString(R.string.bookmark_synced));
	    }
	    // The client is disconnected on both outcomes.
	    dbu.apiClient.disconnect();
	}
}
