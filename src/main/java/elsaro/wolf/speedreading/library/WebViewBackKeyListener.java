package elsaro.wolf.speedreading.library;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * Back steps through the web view's history while it has any. Otherwise the key is left unhandled,
 * so the default back behaviour runs.
 */
class WebViewBackKeyListener implements View.OnKeyListener{

	final Library library;
	private final WebView exampleWebView;

	WebViewBackKeyListener(Library library,WebView exampleWebView){
		this.library=library;
		this.exampleWebView=exampleWebView;
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;
	    // Only the down event counts, so one press goes back one page.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN) && exampleWebView.canGoBack()) {
	    	exampleWebView.goBack();
	    	handled = true;
	    }
	    return handled;
	}
}
