/*
 * Opens the library when the menu button is clicked, and logs a Menu/Main/Library event through
 * trackEvent.
 */
package elsaro.wolf.speedreading;

import android.view.View;

class MenuClickListener implements View.OnClickListener {
	final MainActivity activity;

	MenuClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.openLibrary();
		activity.trackEvent("Menu", "Main", "Library", null);
	}
}
