/*
 * Takes the opened Drive file contents, copies them into a "Google Drive" folder on external
 * storage, and asks the activity to open the copy as a book. It shares the downloader's fields
 * with the metadata callback. Until nameAnswered is set, the result is parked in waitingContents,
 * and the metadata callback replays it later. Every path except that parking step ends by
 * dismissing the progress dialog and disconnecting the API client.
 */
package elsaro.wolf.speedreading;

import android.os.Environment;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class DriveContentCallback implements
		ResultCallback<DriveApi.ContentsResult> {

	final DriveDownloader downloader;

	DriveContentCallback(DriveDownloader downloader) {
		this.downloader = downloader;
	}

	@Override
	public void onResult(DriveApi.ContentsResult result) {
		// A failed open shows the error with the status text appended and ends the session without
		// waiting for the name.
		if (!result.getStatus().isSuccess()) {
			downloader.progressDialog.dismiss();
			downloader.activity.showError(
					downloader.activity.getString(R.string.error),
					downloader.activity.getString(
							R.string.error_loading,
							downloader.activity.getString(R.string.gdrive))
							+ "\n" + result.getStatus().toString(), false);
			downloader.activity.googleApiClient.disconnect();
			return;
		}
		// The copy is named after the file: it waits for the metadata answer
		if (!downloader.nameAnswered) {
			downloader.waitingContents = result;
			return;
		}
		InputStream inputStream = result.getContents().getInputStream();
		FileOutputStream fos = null;
		try {
			@SuppressWarnings("deprecation")
			File destination = new File(
					Environment.getExternalStorageDirectory(), "Google Drive");
			if (!destination.exists())
				destination.mkdirs();
			// If the metadata lookup failed, fileName is still null, so this File constructor
			// throws and the error branch below handles it.
			downloader.downloadedFile = new File(destination, downloader.fileName);
			// The canonical path must stay inside the destination folder. A title such as ../x is
			// rejected with an IOException and reported through the error branch.
			if (!downloader.downloadedFile.getCanonicalPath().startsWith(
					destination.getCanonicalPath() + File.separator))
				throw new IOException("Invalid file name: " + downloader.fileName);
			fos = new FileOutputStream(downloader.downloadedFile);
			byte[] buffer = new byte[8192];
			int bytesRead = 0;
			while ((bytesRead = inputStream.read(buffer)) > 0) {
				fos.write(buffer, 0, bytesRead);
			}
			inputStream.close();
			fos.close();
			if (downloader.downloadedFile != null)
				downloader.activity.openBook(downloader.downloadedFile.getAbsolutePath());
		} catch (Exception e) {
			downloader.progressDialog.dismiss();
			downloader.activity.showError(
					downloader.activity.getString(R.string.error),
					downloader.activity.getString(
							R.string.error_loading,
							downloader.activity.getString(R.string.gdrive)), false);
			downloader.activity.handleException(e, false);
		} finally {
			// Closes the streams on the failure paths too; a second close does nothing.
			try {
				inputStream.close();
				if (fos != null)
					fos.close();
			} catch (IOException e) {
			}
		}
		downloader.progressDialog.dismiss();
		downloader.activity.googleApiClient.disconnect();

	}
}
