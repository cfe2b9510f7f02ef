/*
 * Keeps link navigation inside the same WebView by loading every requested URL there itself.
 */
package elsaro.wolf.speedreading;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class UrlLoadingWebViewClient extends WebViewClient{
	final MainActivity activity;
	UrlLoadingWebViewClient(final MainActivity activity){
		super();
		this.activity = activity;
	}
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url){
		view.loadUrl(url);
		return true;
	}
}
