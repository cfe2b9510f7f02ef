package elsaro.wolf.speedreading;

import com.google.android.gms.drive.DriveFile;

class DriveProgressCallback implements DriveFile.DownloadProgressListener {
	final DriveDownloader downloader;

	DriveProgressCallback(DriveDownloader downloader) {
		this.downloader = downloader;
	}

	@Override
	public void onProgress(long bytesDownloaded, long bytesExpected) {
		// Progress is scaled to the dialog's 0..100; for example, 3 MB of 6 MB gives 50. An
		// unknown size (0) shows 0.
		int progress = bytesExpected > 0 ? (int) (100L * bytesDownloaded / bytesExpected) : 0;
		downloader.progressDialog.setProgress(progress);
	}

}
