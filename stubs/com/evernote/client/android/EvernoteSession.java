// Stand-in for the Evernote Android SDK's EvernoteSession: signing in is a plain stand-in
// (EvernoteOAuthActivity logs in at once), the login is kept in the app's preferences and the
// account is the local folder ClientFactory names.
package com.evernote.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class EvernoteSession {
	/** The request code authenticate starts the sign-in screen with. */
	public static final int REQUEST_CODE_OAUTH = 14390;
	static final String PREFERENCES = "evernote.session";
	static final String KEY_LOGGED_IN = "loggedIn";

	public enum EvernoteService {
		PRODUCTION
	}

	private final Context context;

	private EvernoteSession(Context context) {
		this.context = context;
	}

	/** The key, secret and service choose a server, which this stand-in does not have. */
	public static EvernoteSession getInstance(Context context, String consumerKey,
			String consumerSecret, EvernoteService service, boolean supportAppLinkedNotebooks) {
		// Each call makes a new session, unlike the SDK, which keeps one shared instance; sessions
		// here share the login only through the preferences.
		return new EvernoteSession(context.getApplicationContext());
	}

	static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public boolean isLoggedIn() {
		return preferences(context).getBoolean(KEY_LOGGED_IN, false);
	}

	/** Starts the sign-in screen; it answers the activity's onActivityResult (REQUEST_CODE_OAUTH). */
	public void authenticate(Activity activity) {
		activity.startActivityForResult(new Intent(activity, EvernoteOAuthActivity.class),
				REQUEST_CODE_OAUTH);
	}

	public void logOut(Context context) throws InvalidAuthenticationException {
		if (!isLoggedIn()) {
			throw new InvalidAuthenticationException("Not logged in");
		}
		preferences(context).edit().remove(KEY_LOGGED_IN).commit();
	}

	public ClientFactory getClientFactory() {
		return new ClientFactory(context);
	}
}
