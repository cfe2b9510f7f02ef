// Stand-in for the Evernote Android SDK's AsyncUserStoreClient: the user is named after the
// account's folder.
package com.evernote.client.android;

import com.evernote.edam.type.User;

import java.io.File;
import java.util.concurrent.Callable;

public class AsyncUserStoreClient {
	private final File folder;

	AsyncUserStoreClient(File folder) {
		this.folder = folder;
	}

	public void getUser(OnClientCallback<User> callback) {
		ClientCall.run(new Callable<User>() {
			@Override
			public User call() {
				User user = new User();
				// Only the username is set; the service's getUser fills the rest of the User's
				// fields as well.
				user.setUsername(folder.getName());
				return user;
			}
		}, callback);
	}
}
