/*
 * Timer task that, when it fires on the timer's thread, posts a WebViewDestroyRunnable to the
 * activity's UI thread to destroy the WebView.
 */
package elsaro.wolf.speedreading;

import android.webkit.WebView;

import java.util.TimerTask;

class WebViewDestroyTask extends TimerTask {
    final MainActivity activity;
    private final WebView webView;

    WebViewDestroyTask(MainActivity mainActivity, WebView webView) {
        this.activity = mainActivity;
        this.webView = webView;
    }

    @Override
    public void run() {
        this.activity.runOnUiThread(new WebViewDestroyRunnable(this, this.webView));
    }
}
