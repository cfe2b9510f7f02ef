/*
 * Holds the state of one Drive download, which its content, metadata and progress callbacks read
 * and write. That state is the progress dialog, the file name, the local copy and any parked
 * contents. The dialog is created before either request goes out, because the callbacks update and
 * dismiss it.
 */
package elsaro.wolf.speedreading;

import android.app.ProgressDialog;

import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;

import java.io.File;

class DriveDownloader {
	ProgressDialog progressDialog;
	String fileName;
	File downloadedFile;
	// Contents that arrived before the metadata answer
	DriveApi.ContentsResult waitingContents;
	/**
	 * The metadata callback sets this whether or not its lookup succeeded. Until then, arriving
	 * contents are parked instead of written.
	 */
	boolean nameAnswered;
	private DriveFile driveFile;
	final MainActivity activity;

	DriveDownloader(MainActivity activity,
			DriveFile driveFile) {
		this.activity = activity;
		downloadedFile = null;
		this.driveFile = driveFile;
	}

	private void showProgressDialog() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(
				R.string.load_from,
				activity.getString(R.string.gdrive)));
		progressDialog.setInverseBackgroundForced(true);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.show();
	}

	private void requestDriveMetadata() {
		driveFile.getMetadata(activity.googleApiClient).setResultCallback(new DriveMetadataCallback(this));
	}

	final void startDownload() {
		showProgressDialog();
		DriveProgressCallback progressCallback = new DriveProgressCallback(
				this);
		// The content callback builds the destination path from fileName, which only the metadata
		// callback sets; contents that come first wait for it.
		requestDriveMetadata();
		driveFile
				.openContents(activity.googleApiClient,
						DriveFile.MODE_READ_ONLY,
						progressCallback)
				.setResultCallback(new DriveContentCallback(this));
		// Clears the activity's pending selection once both requests have been issued.
		activity.selectedDriveFile = null;
	}

}
