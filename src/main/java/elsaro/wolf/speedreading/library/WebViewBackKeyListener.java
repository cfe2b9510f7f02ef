/*
 * Lets the back key step back through the WebView's history. A back press is consumed only while
 * there is a page to return to; otherwise onKey returns false so normal back handling runs.
 */
package elsaro.wolf.speedreading.library;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

class WebViewBackKeyListener implements View.OnKeyListener{

	final Library library;
	private final WebView webView;

	WebViewBackKeyListener(Library library,WebView webView){
		this.library=library;
		this.webView=webView;
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN) && webView.canGoBack()) {
	    	webView.goBack();
	    	handled = true;
	    }
	    return handled;
	}
}
