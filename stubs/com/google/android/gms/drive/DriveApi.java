// Stand-in for Google Play services' DriveApi: Drive is a local folder, named by the system
// property "speedreading.drive.dir", else the folder "drive" under the context's files folder.
// The files in it are the Drive files and its subfolder "appfolder" is the app folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class DriveApi {
	static final String DIR_PROPERTY = "speedreading.drive.dir";
	static final String APP_FOLDER = "appfolder";

	public static class ContentsResult implements Result {
		private final Status status;
		private final Contents contents;

		ContentsResult(Status status, Contents contents) {
			this.status = status;
			this.contents = contents;
		}

		@Override
		public Status getStatus() {
			return status;
		}

		public Contents getContents() {
			return contents;
		}
	}

	public static class MetadataBufferResult implements Result {
		private final Status status;
		private final MetadataBuffer metadataBuffer;

		MetadataBufferResult(Status status, MetadataBuffer metadataBuffer) {
			this.status = status;
			this.metadataBuffer = metadataBuffer;
		}

		@Override
		public Status getStatus() {
			return status;
		}

		public MetadataBuffer getMetadataBuffer() {
			return metadataBuffer;
		}
	}

	DriveApi() {
	}

	public DriveFile getFile(GoogleApiClient client, DriveId id) {
		return new DriveFile(root(client), id.getPath());
	}

	/** Contents that belong to no file yet; DriveFolder.createFile gives them one. */
	public PendingResult<ContentsResult> newContents(GoogleApiClient client) {
		return new PendingResult<ContentsResult>(
				new ContentsResult(DriveResource.SUCCESS, new Contents(null)));
	}

	public DriveFolder getAppFolder(GoogleApiClient client) {
		// No scope is checked; the library needs SCOPE_APPFOLDER on the client to reach the app
		// folder.
		return new DriveFolder(root(client), APP_FOLDER);
	}

	public OpenFileActivityBuilder newOpenFileActivityBuilder() {
		return new OpenFileActivityBuilder();
	}

	static File root(GoogleApiClient client) {
		String dir = System.getProperty(DIR_PROPERTY);
		if (dir != null)
			return new File(dir);
		return new File(client.getContext().getFilesDir(), "drive");
	}
}
