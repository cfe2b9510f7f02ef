// Stand-in for Google Play services' OpenFileActivityBuilder: the file picker is whoever answers
// ACTION_OPEN_FILE, returning the chosen DriveId in the extra EXTRA_RESPONSE_DRIVE_ID.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public class OpenFileActivityBuilder {
	public static final String ACTION_OPEN_FILE = "com.google.android.gms.drive.ACTION_OPEN_FILE";
	public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";
	static final String EXTRA_MIME_TYPES = "mimeTypes";

	private String[] mimeTypes;

	OpenFileActivityBuilder() {
	}

	public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
		this.mimeTypes = mimeTypes;
		return this;
	}

	/**
	 * Any activity that answers ACTION_OPEN_FILE acts as the picker, where Play services would
	 * open its own Drive file picker.
	 */
	public IntentSender build(GoogleApiClient client) {
		Intent intent = new Intent(ACTION_OPEN_FILE).putExtra(EXTRA_MIME_TYPES, mimeTypes);
		return PendingIntent.getActivity(client.getContext(), 0, intent,
				PendingIntent.FLAG_IMMUTABLE).getIntentSender();
	}
}
