/*
 * On a dialog button click, asks the activity to stop the thread tied to the given WebView.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;
import android.webkit.WebView;

final class WebViewActionClickListener implements DialogInterface.OnClickListener{
	final MainActivity activity;
	private final WebView webView;
	WebViewActionClickListener(final MainActivity activity, final WebView webView){
		this.activity = activity;
		this.webView = webView;
	}
	@Override
	public void onClick(DialogInterface dialog, int which){
		activity.stopWebViewThread(webView);
	}
}
