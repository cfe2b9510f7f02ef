/*
 * Declares one callback that is handed an AlertDialog.
 */
package elsaro.wolf.speedreading;

import android.app.AlertDialog;

public interface DialogReadyCallback {
    void onDialogReady(AlertDialog alertDialog);
}
