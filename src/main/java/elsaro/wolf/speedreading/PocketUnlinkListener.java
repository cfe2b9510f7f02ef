/*
 * On click, closes the current dialog, clears the stored Pocket access token, then shows a prompt
 * asking the user to remove access in Pocket, whose positive button opens the account page.
 */
package elsaro.wolf.speedreading;

import android.view.View;

class PocketUnlinkListener implements View.OnClickListener {
    final MainActivity activity;
    private final DialogBuilder dialog;

    PocketUnlinkListener(MainActivity mainActivity, DialogBuilder dialog) {
        this.activity = mainActivity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismissDialog();
        // Putting null removes the key; the token is gone before the prompt appears, so cancelling
        // the prompt does not restore it.
        this.activity.preferences.edit().putString("POCKET_ACCESS_TOKEN", null).commit();
        DialogBuilder alert = new DialogBuilder(this.activity);
        alert.setTitle(this.activity.getString(R.string.pocket));
        alert.setMessage("Please remove access from Pocket App.");
        alert.setPositiveButton("Pocket Account", new PocketSettingsListener(this));
        alert.setNegativeButton(this.activity.getString(R.string.cancel), null);
        alert.showDialog();
    }
}
