/*
 * On click, closes the current dialog and shows a second one asking the user to sign out in the
 * Dropbox app, with Launch and Cancel buttons.
 */
package elsaro.wolf.speedreading;

import android.view.View;

class DropboxUnlinkListener implements View.OnClickListener {
    final MainActivity activity;
    private final DialogBuilder dialog;

    DropboxUnlinkListener(MainActivity mainActivity, DialogBuilder dialog) {
        this.activity = mainActivity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismissDialog();
        DialogBuilder alert = new DialogBuilder(this.activity);
        alert.setTitle(this.activity.getString(R.string.dropbox));
        alert.setMessage("Please sign out from Dropbox App.");
        // DropboxLaunchListener gets this listener to reach the activity and the new alert so it
        // can dismiss it after launching.
        alert.setPositiveButton("Launch Dropbox", new DropboxLaunchListener(this, alert));
        alert.setNegativeButton(this.activity.getString(R.string.cancel), null);
        alert.showDialog();
    }
}
