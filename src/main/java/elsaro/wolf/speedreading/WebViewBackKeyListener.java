/*
 * Makes the back key step back through the WebView's history when it can.
 */
package elsaro.wolf.speedreading;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

final class WebViewBackKeyListener implements View.OnKeyListener{
	final MainActivity activity;
	private final WebView webView;
	WebViewBackKeyListener(final MainActivity activity, final WebView webView){
		this.activity = activity;
		this.webView = webView;
	}
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event){
		// Only the key-down of back is handled, so the matching key-up falls through.
		if((keyCode==KeyEvent.KEYCODE_BACK) && event.getAction()==KeyEvent.ACTION_DOWN&&webView.canGoBack()){
			webView.goBack();
			return true;
		}
		// With no history left, returning false lets the back key do its usual action.
		return false;
	}
}
