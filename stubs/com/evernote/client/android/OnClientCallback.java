// Stand-in for the Evernote Android SDK's OnClientCallback: the answer of an asynchronous store
// call, given on the UI thread.
package com.evernote.client.android;

public abstract class OnClientCallback<T> {
	public abstract void onSuccess(T data);

	public abstract void onException(Exception exception);
}
