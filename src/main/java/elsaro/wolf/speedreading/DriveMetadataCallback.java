package elsaro.wolf.speedreading;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;

class DriveMetadataCallback implements
		ResultCallback<DriveResource.MetadataResult> {
	final DriveDownloader d;

	DriveMetadataCallback(DriveDownloader d) {
		this.d = d;
	}

	@Override
	public void onResult(DriveResource.MetadataResult result) {
		// If the metadata request fails, fileName is left unchanged.
		if (result.getStatus().isSuccess()) {
			Metadata metadata = result.getMetadata();
			d.fileName = metadata.getTitle();
		}
		d.nameAnswered = true;
		if (d.waitingContents != null)
			new DriveContentCallback(d).onResult(d.waitingContents);
	}

}
