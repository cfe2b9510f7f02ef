package elsaro.wolf.speedreading;

class DriveProgressCallback implements com.google.android.gms.drive.j {
	final DriveDownloader d;

	DriveProgressCallback(DriveDownloader d) {
		this.d = d;
	}

	@Override
	public void a(long bytesDownloaded, long bytesExpected) {
		// Progress is scaled to 0..50; for example, 3 MB of 6 MB gives 25.
		int progress = (int) (50L * bytesDownloaded / bytesExpected);
		d.progressDialog.setProgress(progress);
	}

}
