/*
 * Drives Pocket's OAuth flow through its v3 API. requestCode posts the consumer key and redirect
 * URI to get a request code, openAuthPage opens the browser authorization page for that token, and
 * exchangeCodeForToken trades the stored request token for an access token and username saved in
 * preferences. The request token is read from preferences when the object is built, every POST
 * goes through activity.performPostCall, and syncPocket and startRequest hand their work to
 * AsyncTasks.
 */
package elsaro.wolf.speedreading;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class PocketAuth {

	String requestToken;
	final MainActivity activity;

	PocketAuth(MainActivity activity){
		this.activity = activity;
		// Null when no request token has been stored yet.
		requestToken = activity.preferences.getString("POCKET_REQUEST_TOKEN",null);
	}

	public void syncPocket(){
		new PocketAuthTask(this).execute((Void)null);
		new TextSourceTask(activity,null,1).execute();
	}

	protected void exchangeCodeForToken(String requestToken)
			throws JSONException {
		// Set up request
		JSONObject tokenRequest = new JSONObject();
		tokenRequest.put("consumer_key",
				"YOUR_POCKET_CONSUMER_KEY");
		tokenRequest.put("code", requestToken);
		final String url = "https://getpocket.com/v3/oauth/authorize";
		// The response is parsed as JSON; if "access_token" or "username" is missing, getString
		// throws before anything is saved.
		String urlResponse = activity.performPostCall(url, tokenRequest);

		// Parse out access token
		JSONObject urlResponseJson = new JSONObject(urlResponse);
		String accessToken = urlResponseJson.getString("access_token");
		String username = urlResponseJson.getString("username");
		// commit() writes both values synchronously.
		activity.preferences.edit().putString("POCKET_USERNAME",username).putString("POCKET_ACCESS_TOKEN",accessToken).commit();
		Log.d("Elsaro Speed Read","accessToken received");
		Log.d("Elsaro Speed Read","username = "+username);
	}

	final String requestCode() throws JSONException {
		JSONObject postDict = new JSONObject();
		postDict.put("consumer_key", "YOUR_POCKET_CONSUMER_KEY");
		postDict.put("redirect_uri", "pocketapp00000://authorizationFinished");
		// Make the request
		final String url = "https://getpocket.com/v3/oauth/request";
		final String urlResponse = activity.performPostCall(url, postDict);
		// Parse out the code
		final JSONObject extractedValues = new JSONObject(urlResponse);
		// Throws JSONException when the response has no "code" field.
		return extractedValues.getString("code");
	}

	final void openAuthPage(String requestToken){

		Uri.Builder builder = new Uri.Builder();
		builder.appendQueryParameter("request_token", requestToken);
		builder.appendQueryParameter("redirect_uri", "pocketapp00000://authorizationFinished");
		// A builder holding only query parameters yields "?request_token=…&redirect_uri=…" with
		// encoded values, which is appended directly to the endpoint.
		String queryString = builder.build().toString();

		String authorizeUrl = "https://getpocket.com/auth/authorize";
		authorizeUrl += queryString;

		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		i.setData(Uri.parse(authorizeUrl));
		activity.startActivity(i);
	}

	final void startRequest(){
		new PocketTokenTask(this).execute((Void)null);
	}

}
