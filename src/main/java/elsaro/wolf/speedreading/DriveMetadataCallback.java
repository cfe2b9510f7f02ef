/*
 * Stores the Drive file's title as the download name, marks the name as answered, and replays any
 * contents that arrived first.
 */
package elsaro.wolf.speedreading;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;

class DriveMetadataCallback implements
		ResultCallback<DriveResource.MetadataResult> {
	final DriveDownloader downloader;

	DriveMetadataCallback(DriveDownloader downloader) {
		this.downloader = downloader;
	}

	@Override
	public void onResult(DriveResource.MetadataResult result) {
		if (result.getStatus().isSuccess()) {
			Metadata metadata = result.getMetadata();
			downloader.fileName = metadata.getTitle();
		}
		// Set even when the lookup fails, so later contents are written at once rather than
		// parked; fileName then keeps its earlier value.
		downloader.nameAnswered = true;
		if (downloader.waitingContents != null)
			new DriveContentCallback(downloader).onResult(downloader.waitingContents);
	}

}
