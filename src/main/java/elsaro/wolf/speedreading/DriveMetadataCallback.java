package elsaro.wolf.speedreading;

class DriveMetadataCallback implements
		com.google.android.gms.common.api.s<com.google.android.gms.drive.n> {
	final DriveDownloader d;

	DriveMetadataCallback(DriveDownloader d) {
		this.d = d;
	}

	@Override
	public void a(com.google.android.gms.drive.n result) {
		// If the metadata request fails, fileName is left unchanged.
		if (result.a().e()) {
			com.google.android.gms.drive.o metadata = result.b();
			d.fileName = metadata.c();
		}
		d.nameAnswered = true;
		if (d.waitingContents != null)
			new DriveContentCallback(d).a(d.waitingContents);
	}

}
