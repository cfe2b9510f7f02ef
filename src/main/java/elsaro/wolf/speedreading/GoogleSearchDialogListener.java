/*
 * Opens a web search for the stored query in an external app, then refreshes the given web view.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

class GoogleSearchDialogListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	private final String query;
	private final WebView wv;

	GoogleSearchDialogListener(MainActivity activity, String query, WebView wv) {
		this.activity = activity;
		this.query = query;
		this.wv = wv;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Uri.encode escapes the query, so "speed reading" is sent as speed%20reading.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
				.parse("https://www.google.com/search?q=" + Uri.encode(query))));
		activity.refreshWebView(wv);
	}

}
