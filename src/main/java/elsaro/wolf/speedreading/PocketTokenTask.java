/*
 * Runs the first step of Pocket sign-in off the UI thread: it fetches a request token, saves it in
 * preferences under POCKET_REQUEST_TOKEN, then opens the authorization page with it.
 */
package elsaro.wolf.speedreading;

import android.os.AsyncTask;

class PocketTokenTask extends AsyncTask<Void, Void, Void>
{
    final PocketAuth auth;
    
    PocketTokenTask(PocketAuth auth)
    {
        super();
        this.auth=auth;
    }

    protected Void doInBackground(Void[] params)
    {
        try
        {
            String token=this.auth.requestCode();
            // commit writes synchronously, and that is acceptable here because this runs on the
            // background thread; the token is saved before the page opens.
            this.auth.activity.prefs.edit().putString("POCKET_REQUEST_TOKEN", token).commit();
            this.auth.openAuthPage(token);
        }
        catch (Exception e)
        {
            // A failure in any step shows an authorization message and logs the exception; the
            // task always returns null.
            this.auth.activity.showMessage("Pocket App Error", this.auth.activity.getString(R.string.auth_pocket), false);
            this.auth.activity.logException(e, true);
        }
        return null;
    }

}
