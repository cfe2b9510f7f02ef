// Stand-in for Google Play services' DriveFolder: a folder of the local Drive folder. Its
// children are the plain files in it, in name order.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DriveFolder extends DriveResource {

	public static class DriveFileResult implements Result {
		private final Status status;

		DriveFileResult(Status status) {
			this.status = status;
		}

		@Override
		public Status getStatus() {
			return status;
		}
	}

	DriveFolder(File root, String path) {
		super(root, path);
	}

	private String childPath(String name) {
		return path.length() == 0 ? name : path + "/" + name;
	}

	public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
		File folder = file();
		folder.mkdirs();
		File[] files = folder.listFiles();
		if (files == null)
			return new PendingResult<DriveApi.MetadataBufferResult>(new DriveApi.MetadataBufferResult(
					failure("Cannot list Drive folder " + folder), null));
		Arrays.sort(files);
		List<Metadata> children = new ArrayList<Metadata>();
		for (File file : files) {
			// Subfolders are left out, though the library lists them among a folder's children.
			if (file.isFile())
				children.add(new Metadata(file.getName(), new DriveId(childPath(file.getName()))));
		}
		return new PendingResult<DriveApi.MetadataBufferResult>(
				new DriveApi.MetadataBufferResult(SUCCESS, new MetadataBuffer(children)));
	}

	/** Writes the contents to a file named by the change set's title, replacing one of that name. */
	public PendingResult<DriveFileResult> createFile(GoogleApiClient client,
			MetadataChangeSet changeSet, Contents contents) {
		// The library makes a new file beside any of the same title, as Drive titles need not be
		// unique.
		DriveFile driveFile = new DriveFile(root, childPath(changeSet.title));
		try {
			DriveFile.write(driveFile.file(), contents);
		} catch (IOException e) {
			return new PendingResult<DriveFileResult>(new DriveFileResult(
					failure("Cannot create Drive file " + changeSet.title + ": " + e.getMessage())));
		}
		return new PendingResult<DriveFileResult>(new DriveFileResult(SUCCESS));
	}
}
