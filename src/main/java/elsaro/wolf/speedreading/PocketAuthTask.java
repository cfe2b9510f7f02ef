package elsaro.wolf.speedreading;

import android.os.AsyncTask;

/**
 * Exchanges the stored request token in the background, then shows an alert on failure or opens
 * PocketLibrary on success.
 */
class PocketAuthTask extends AsyncTask<Void, Void, Boolean> {

	final PocketAuth owner;

	PocketAuthTask(PocketAuth owner){
		super();

		this.owner = owner;

	}

	@Override
	protected Boolean doInBackground(Void... params) {

		try {
			// Any exception, including a null token or a network error, reports failure.
			owner.exchangeCodeForToken(owner.requestToken);

		} catch (Exception e) {
			// Their credentials are invalid or we encountered some sort of
			// network error
			return false;
		}

		// If we get here, their credentials were valid!
		return true;
	}

	@Override
	protected void onPostExecute(final Boolean success) {

		showResult(success);

	}

	protected void showResult(final Boolean success){

		if (!success) {
			// Show request popup dialog
			owner.activity.showAlert("Pocket App Error", owner.activity
					.getString(R.string.auth_pocket), false);
		} else {
			new PocketLibrary(owner.activity, owner.activity);
		}
	}
}
