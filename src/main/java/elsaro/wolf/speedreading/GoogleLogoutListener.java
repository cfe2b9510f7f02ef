/*
 * On click, records a pending Google logout in preferences when a Google login is recorded, calls
 * the activity's logoutGoogle, then closes the dialog.
 */
package elsaro.wolf.speedreading;

import android.view.View;

class GoogleLogoutListener implements View.OnClickListener {
    final MainActivity activity;
    private final DialogBuilder dialog;

    GoogleLogoutListener(MainActivity mainActivity, DialogBuilder dialog) {
        this.activity = mainActivity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // GoogleLogout is set only when GoogleLogin is true; commit writes it synchronously before
        // logoutGoogle runs.
        if (this.activity.preferences.getBoolean("GoogleLogin", false)) {
            this.activity.preferences.edit().putBoolean("GoogleLogout", true).commit();
        }
        this.activity.logoutGoogle();
        this.dialog.dismissDialog();
    }
}
