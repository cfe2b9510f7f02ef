package elsaro.wolf.speedreading.library;

import elsaro.wolf.speedreading.R;

import com.google.android.gms.common.api.Status;

class DriveUpdateCallback implements com.google.android.gms.common.api.s{

	final DriveBookmarkUploader dbu;

	DriveUpdateCallback(DriveBookmarkUploader dbu){
		this.dbu=dbu;
	}

	@Override
	public void a(com.google.android.gms.common.api.r result) {
		this.onUpdated((Status) result);
	}

	/**
	 * Handles an update to an existing file. The error text matches the create path, and a toast
	 * is shown on both branches.
	 */
	public void onUpdated(Status status) {
	    if (!status.a().e()) {
	        dbu.showMessage("Error creating bookmarks on Google Drive");
	        dbu.apiClient.b();
	        return;
	    }else{
	    	System.out.println("Updated Bookmarks! Status= "+status.c());
	    	dbu.showMessage(dbu.activity.getString(R.string.bookmark_synced));
	    	dbu.apiClient.b();
	    }
	}
}
