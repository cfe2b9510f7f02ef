// Stand-in for Google Play services' Plus: the API to add to a client and an account API that
// has no account to clear.
package com.google.android.gms.plus;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
	public static final Api API = new Api("Plus.API");
	public static final Account AccountApi = new Account();

	private Plus() {
	}

	public static final class Account {
		private Account() {
		}

		/**
		 * Only logs; Play services would clear the client's default account.
		 */
		public void clearDefaultAccount(GoogleApiClient client) {
			Log.i("Plus", "clearDefaultAccount");
		}
	}
}
