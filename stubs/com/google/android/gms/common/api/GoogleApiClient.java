// Stand-in for Google Play services' GoogleApiClient: signs in to nothing. connect() reports
// onConnected through the main looper, as a real connect does once it has succeeded.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * The API and scope are ignored, and build does not insist on any API being added, unlike
		 * the library's Builder.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks connectionCallbacks) {
			callbacks.add(connectionCallbacks);
			return this;
		}

		/** The stand-in never fails to connect, so the listener is never called. */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, callbacks);
		}
	}

	private final Context context;
	private final List<ConnectionCallbacks> callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connected;
	private boolean connecting;

	private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
		this.context = context;
		this.callbacks = new ArrayList<ConnectionCallbacks>(callbacks);
	}

	/** Each call reports onConnected once more, unless a report is still on its way. */
	public void connect() {
		if (connecting)
			return;
		connecting = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A disconnect() before this runs cancels the connect.
				if (!connecting)
					return;
				connecting = false;
				connected = true;
				for (ConnectionCallbacks callback : callbacks)
					callback.onConnected(null);
			}
		});
	}

	public void disconnect() {
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	/** The context the client was built with; the Drive stand-in keeps its folder under it. */
	public Context getContext() {
		return context;
	}
}
