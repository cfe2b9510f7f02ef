/*
 * Builds and shows a non-cancelable alert with a single OK button, and is posted to the UI thread
 * by EvernoteActivity.showErrorDialog. The finishOnClose flag goes to DialogCloseListener, which
 * decides whether OK also finishes the activity.
 */
package elsaro.wolf.speedreading.Evernote;

import android.app.AlertDialog;

// show alert in UI thread
class ErrorDialogRunnable implements Runnable {
	private final String title;
	private final String message;
	private final boolean finishOnClose;
	final EvernoteActivity activity;
	
	ErrorDialogRunnable(EvernoteActivity activity, String title, String message, boolean finishOnClose) {
		this.activity = activity;
		this.title = title;
		this.message = message;
		this.finishOnClose = finishOnClose;
	}
	
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setTitle(title)
		       .setMessage(message)
		       .setCancelable(false)
		       .setPositiveButton("OK", new DialogCloseListener(this, finishOnClose));
		AlertDialog alert = builder.create();
		alert.show();
	}
}
