// Stand-in for the Evernote Android SDK's InvalidAuthenticationException: logOut without a login.
package com.evernote.client.android;

public class InvalidAuthenticationException extends Exception {
	public InvalidAuthenticationException(String message) {
		super(message);
	}
}
