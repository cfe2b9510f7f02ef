package elsaro.wolf.speedreading;

import android.app.ProgressDialog;

import java.io.File;

/**
 * Downloads the selected Drive file with a progress dialog. DriveMetadataCallback supplies
 * fileName, and DriveContentCallback writes and opens the file.
 */
class DriveDownloader {
	ProgressDialog progressDialog;
	String fileName;
	File downloadedFile;
	// Contents that arrived before the metadata answer
	com.google.android.gms.drive.g waitingContents;
	boolean nameAnswered;
	private com.google.android.gms.drive.i driveClient;
	final MainActivity activity;

	DriveDownloader(MainActivity activity,
			com.google.android.gms.drive.i driveClient) {
		this.activity = activity;
		downloadedFile = null;
		this.driveClient = driveClient;
	}

	private void showProgressDialog() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(
				R.string.load_from,
				activity.getString(R.string.gdrive)));
		progressDialog.setInverseBackgroundForced(true);
		// Not cancelable; the content callback dismisses it on both success and failure.
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.show();
	}

	private void requestDriveMetadata() {
		driveClient.b(activity.googleApiClient).a(new DriveMetadataCallback(this));
	}

	final void startDownload() {
		showProgressDialog();
		DriveProgressCallback progressCallback = new DriveProgressCallback(
				this);
		// The content callback builds the destination path from fileName, which only the metadata
		// callback sets; contents that come first wait for it.
		requestDriveMetadata();
		driveClient
				.a(activity.googleApiClient,
						268435456,
						progressCallback)
				.a(new DriveContentCallback(this));
		activity.selectedDriveFile = null;
	}

}
