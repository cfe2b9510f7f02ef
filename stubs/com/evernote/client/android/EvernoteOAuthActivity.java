// Stand-in for the Evernote Android SDK's sign-in screen: logs in at once and returns RESULT_OK.
package com.evernote.client.android;

import android.app.Activity;
import android.os.Bundle;

public class EvernoteOAuthActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EvernoteSession.preferences(this).edit().putBoolean(EvernoteSession.KEY_LOGGED_IN, true)
				.commit();
		setResult(RESULT_OK);
		finish();
	}
}
