/*
 * Dialog button handler that asks the activity to refresh the given web view.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;
import android.webkit.WebView;

class WebViewRefreshListener implements DialogInterface.OnClickListener {

	final MainActivity activity;
	private final WebView wv;

	WebViewRefreshListener(MainActivity activity, WebView wv) {
		this.activity = activity;
		this.wv = wv;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.refreshWebView(wv);
	}

}
