// Part of the stand-in for the Evernote Android SDK's async clients: runs one store call on a
// background thread and gives its answer or its exception to the callback on the UI thread.
package com.evernote.client.android;

import android.os.AsyncTask;

import java.util.concurrent.Callable;

class ClientCall<T> extends AsyncTask<Void, Void, T> {
	private final Callable<T> call;
	private final OnClientCallback<T> callback;
	private Exception exception;

	private ClientCall(Callable<T> call, OnClientCallback<T> callback) {
		this.call = call;
		this.callback = callback;
	}

	static <T> void run(Callable<T> call, OnClientCallback<T> callback) {
		new ClientCall<T>(call, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected T doInBackground(Void... params) {
		try {
			return call.call();
		} catch (Exception e) {
			exception = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(T result) {
		if (exception != null) {
			callback.onException(exception);
		} else {
			callback.onSuccess(result);
		}
	}
}
