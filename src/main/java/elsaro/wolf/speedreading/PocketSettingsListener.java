/*
 * Positive-button handler of the Pocket unlink prompt: opens Pocket's connected-applications web
 * page with an ACTION_VIEW intent, through the activity reached via its parent listener.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class PocketSettingsListener implements DialogInterface.OnClickListener {
    final PocketUnlinkListener parent;

    PocketSettingsListener(PocketUnlinkListener pocketUnlinkListener) {
        this.parent = pocketUnlinkListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.parent.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://getpocket.com/connected_applications.php")));
    }
}
