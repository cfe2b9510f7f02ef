/*
 * Positive-button handler of the Dropbox sign-out prompt: launches the app with package
 * com.dropbox.android through its parent's activity, then dismisses the prompt.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;
import android.content.Intent;

class DropboxLaunchListener implements DialogInterface.OnClickListener {
    final DropboxUnlinkListener parent;
    private final DialogBuilder dialog;

    DropboxLaunchListener(DropboxUnlinkListener parent, DialogBuilder dialog) {
        this.parent = parent;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = this.parent.activity.getPackageManager().getLaunchIntentForPackage("com.dropbox.android");
        // No launch intent when the Dropbox app is not installed
        if (intent != null) {
            this.parent.activity.startActivity(intent);
        }
        // Runs whether or not a launch intent was found, so the prompt always closes.
        this.dialog.dismissDialog();
    }
}
