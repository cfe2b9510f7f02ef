/*
 * Destroys the given WebView when run; WebViewDestroyTask posts it to the UI thread, where WebView
 * calls must happen.
 */
package elsaro.wolf.speedreading;

import android.webkit.WebView;

class WebViewDestroyRunnable implements Runnable {
    final WebViewDestroyTask owner;
    private final WebView webView;

    WebViewDestroyRunnable(WebViewDestroyTask webViewDestroyTask, WebView webView) {
        this.owner = webViewDestroyTask;
        this.webView = webView;
    }

    @Override
    public void run() {
        this.webView.destroy();
    }
}
