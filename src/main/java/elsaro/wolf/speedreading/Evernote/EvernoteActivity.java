/*
 * Serves as the base activity for the Evernote list and search screens. It opens the Evernote
 * session in onCreate, sets up the action bar icon, analytics tracking and exception reporting
 * over the lifecycle, and offers note-store helpers that subclasses call. Remote calls are
 * asynchronous: loadUsername and loadNote hand their results to UserCallback and NoteCallback,
 * which write back into this activity. Failures go through showErrorDialog, which shows dialogs on
 * the UI thread. Subclasses must call super.onCreate before any load so that session is set.
 */
package elsaro.wolf.speedreading.Evernote;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import elsaro.wolf.speedreading.ExceptionFormatter;
import elsaro.wolf.speedreading.R;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.EvernoteSession.EvernoteService;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;

public class EvernoteActivity extends ActionBarActivity {
	/**
	 * Every session created here targets the production Evernote service.
	 */
	protected static final EvernoteService service = EvernoteService.PRODUCTION;
	protected EvernoteSession session;
    private String logTag = "Elsaro Speed Reading EvernoteActivity";

	/**
	 * Null until UserCallback sets it after getUser succeeds.
	 */
	protected String username;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(logTag, "Evernote onCreate!");


		super.onCreate(savedInstanceState);

        // The session is read by loadUsername, loadNote and the subclasses' note-store calls, so
        // it must be set before any of them run.
        session = EvernoteSession.getInstance(this, "YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET",
                service, true);

	}
	
	@Override
	protected void onPause() {
        Log.d(logTag, "Evernote onPause!");

	    super.onPause();
    }

	@Override
	@SuppressLint("NewApi")
	protected void onResume() {
        Log.d(logTag, "Evernote onResume!");

        super.onResume();
		// From Ice Cream Sandwich on, the launcher icon goes on the action bar. Older
		// devices only get the home button enabled on the support bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Drawable icon = getResources().getDrawable(R.drawable.ic_launcher);
			icon.setColorFilter(null);
			getSupportActionBar().setIcon(icon);
		} else {
			getSupportActionBar().setHomeButtonEnabled(true);
		}
	}

	@Override
	protected void onStart() {
        Log.d(logTag, "Evernote onStart!");

		super.onStart();
		// Paired with activityStop in onStop, so analytics records the span while this activity is
		// visible.
		EasyTracker.getInstance(this).activityStart(this);
		// start the exception handler
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Only a default handler of type ExceptionReporter gets the ExceptionFormatter; any other handler is left
		// unchanged.
		if (handler instanceof ExceptionReporter) {
			((ExceptionReporter) handler).setExceptionParser(new ExceptionFormatter());
		}
	}

	@Override
	protected void onStop() {
        Log.d(logTag, "Evernote onStop!");

		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * fatal is passed as finishOnClose, so true makes OK finish the activity; runOnUiThread lets
	 * callers on any thread show the dialog.
	 */
	public void showErrorDialog(String title, String body, boolean fatal) {
		// show alert in UI thread
		runOnUiThread(new ErrorDialogRunnable(this, title, body, fatal));
	}

	protected void loadUsername() {
		try {
			// Only starts the request; the username arrives later in UserCallback.applyUser, which
			// also sets the title.
			session.getClientFactory().createUserStoreClient().getUser(new UserCallback(this));
		} catch (Exception e) {
			showErrorDialog("Error getting username", e.getMessage(), true);
			e.printStackTrace();
		}
	}

	void loadNote(String guid) {
		try {
			// Fetches the note with its content but without resource data; on success NoteCallback
			// returns content, guid and title through setResult and finishes this activity.
			session.getClientFactory().createNoteStoreClient().getNote(guid, true, true, false, false,
					new NoteCallback(this));
		} catch (Exception e) {
			showErrorDialog("Error retrieving notebooks", e.getMessage(), true);
		}
	}

}
