/*
 * Makes the back key step back through the web view's history when there is any. Otherwise it
 * returns false, so back behaves as usual.
 */
package elsaro.wolf.speedreading;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

class WebBackKeyListener implements View.OnKeyListener {
	final BookMode bookMode;
	private final WebView wv;

	WebBackKeyListener(BookMode bookMode, WebView wv) {
		this.bookMode = bookMode;
		this.wv = wv;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			if(wv.canGoBack()) {
				wv.goBack();
				return true;
			}
		}
		return false;
	}
}
