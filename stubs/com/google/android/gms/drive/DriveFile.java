// Stand-in for Google Play services' DriveFile: a file of the local Drive folder. Opening its
// contents reads the file; committing them writes it.
package com.google.android.gms.drive;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DriveFile extends DriveResource {
	public static final int MODE_READ_ONLY = 268435456;
	public static final int MODE_WRITE_ONLY = 536870912;

	public interface DownloadProgressListener {
		void onProgress(long bytesDownloaded, long bytesExpected);
	}

	DriveFile(File root, String path) {
		super(root, path);
	}

	/**
	 * The whole file counts as downloaded at once: a listener hears one onProgress, on the main
	 * looper ahead of the result, for a file that is not empty.
	 */
	public PendingResult<DriveApi.ContentsResult> openContents(GoogleApiClient client, int mode,
			final DownloadProgressListener listener) {
		if (mode == MODE_WRITE_ONLY)
			return new PendingResult<DriveApi.ContentsResult>(
					new DriveApi.ContentsResult(SUCCESS, new Contents(null)));
		File file = file();
		FileInputStream input;
		try {
			input = new FileInputStream(file);
		} catch (IOException e) {
			return new PendingResult<DriveApi.ContentsResult>(new DriveApi.ContentsResult(
					failure("Cannot open Drive file " + path + ": " + e.getMessage()), null));
		}
		final long length = file.length();
		if (listener != null && length > 0) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onProgress(length, length);
				}
			});
		}
		return new PendingResult<DriveApi.ContentsResult>(
				new DriveApi.ContentsResult(SUCCESS, new Contents(input)));
	}

	/** Writes what was written to the contents' output stream into the file. */
	public PendingResult<Status> commitAndCloseContents(GoogleApiClient client, Contents contents,
			MetadataChangeSet changeSet) {
		try {
			// The change set is ignored; the library also applies its metadata changes, such as a
			// new title.
			write(file(), contents);
		} catch (IOException e) {
			return new PendingResult<Status>(
					failure("Cannot write Drive file " + path + ": " + e.getMessage()));
		}
		return new PendingResult<Status>(SUCCESS);
	}

	static void write(File file, Contents contents) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream output = new FileOutputStream(file);
		try {
			output.write(contents.written());
		} finally {
			output.close();
		}
		contents.close();
	}
}
