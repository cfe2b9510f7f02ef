// Stand-in for Google Play services' DriveResource: a file or folder of the local Drive folder,
// known by its path below that folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

/**
 * Unlike Play services, where DriveResource is an interface backed by Drive, this class's
 * getMetadata checks a local file when it is called.
 */
public class DriveResource {
	static final Status SUCCESS = new Status(0, "Success");

	public static class MetadataResult implements Result {
		private final Status status;
		private final Metadata metadata;

		MetadataResult(Status status, Metadata metadata) {
			this.status = status;
			this.metadata = metadata;
		}

		@Override
		public Status getStatus() {
			return status;
		}

		public Metadata getMetadata() {
			return metadata;
		}
	}

	final File root;
	final String path;

	DriveResource(File root, String path) {
		this.root = root;
		this.path = path;
	}

	final File file() {
		return path.length() == 0 ? root : new File(root, path);
	}

	static Status failure(String message) {
		return new Status(8, message);
	}

	public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
		File file = file();
		if (!file.exists())
			return new PendingResult<MetadataResult>(
					new MetadataResult(failure("No such Drive file: " + path), null));
		return new PendingResult<MetadataResult>(
				new MetadataResult(SUCCESS, new Metadata(file.getName(), new DriveId(path))));
	}
}
