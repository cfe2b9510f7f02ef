/*
 * Handles the commit status after an existing bookmarks file is updated, showing either an error
 * toast or the bookmark_synced message. Both paths disconnect the client, which ends the upload.
 */
package elsaro.wolf.speedreading.library;

import elsaro.wolf.speedreading.R;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

class DriveUpdateCallback implements ResultCallback{

	final DriveBookmarkUploader dbu;

	DriveUpdateCallback(DriveBookmarkUploader dbu){
		this.dbu=dbu;
	}

	@Override
	public void onResult(Result result) {
		// A commit result is a Status, so the cast is direct and getStatus() below returns the
		// same object.
		this.onUpdated((Status) result);
	}

	public void onUpdated(Status status) {
	    if (!status.getStatus().isSuccess()) {
	        dbu.showMessage("Error creating bookmarks on Google Drive");
	        dbu.apiClient.disconnect();
	        return;
	    }else{
	    	System.out.println("Updated Bookmarks! Status= "+status.getStatusCode());
	    	dbu.showMessage(dbu.activity.getString(R.string.bookmark_synced));
	    	dbu.apiClient.disconnect();
	    }
	}
}
