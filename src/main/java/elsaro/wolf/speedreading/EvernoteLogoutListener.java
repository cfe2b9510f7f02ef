/*
 * On click, starts EvernoteListActivity with the boolean extra "logout" set to true; the started
 * activity decides what that flag does.
 */
package elsaro.wolf.speedreading;

import android.content.Intent;
import android.view.View;

import elsaro.wolf.speedreading.Evernote.EvernoteListActivity;

class EvernoteLogoutListener implements View.OnClickListener {
    final MainActivity activity;

    EvernoteLogoutListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        Intent evernote = new Intent(this.activity, EvernoteListActivity.class);
        evernote.putExtra("logout", true);
        this.activity.startActivity(evernote);
    }
}
