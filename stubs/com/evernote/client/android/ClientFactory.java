// Stand-in for the Evernote Android SDK's ClientFactory: the account is a local folder, named by
// the system property "speedreading.evernote.dir", else the folder "evernote" under the app's
// files folder. Each subfolder is a notebook and each file in it a note (see AsyncNoteStoreClient).
package com.evernote.client.android;

import android.content.Context;

import com.evernote.thrift.transport.TTransportException;

import java.io.File;

public class ClientFactory {
	static final String DIR_PROPERTY = "speedreading.evernote.dir";

	private final Context context;

	ClientFactory(Context context) {
		this.context = context;
	}

	/** The account's folder; it is made when missing, as a new account starts empty. */
	private File folder() throws TTransportException {
		String dir = System.getProperty(DIR_PROPERTY);
		File folder = dir != null ? new File(dir) : new File(context.getFilesDir(), "evernote");
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new TTransportException("Cannot reach the note store " + folder);
		}
		return folder;
	}

	public AsyncNoteStoreClient createNoteStoreClient() throws TTransportException {
		return new AsyncNoteStoreClient(folder());
	}

	public AsyncUserStoreClient createUserStoreClient() throws TTransportException {
		return new AsyncUserStoreClient(folder());
	}
}
