/*
 * Stores the fetched account's username on the activity and sets the title to that name followed
 * by 's Notebooks. The back key and the back entry rebuild the same title from the stored name.
 * Failures are ignored and leave username unset.
 */
package elsaro.wolf.speedreading.Evernote;

import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.type.User;

// get the username and update the title
class UserCallback extends OnClientCallback<User> {
    final EvernoteActivity activity;

    UserCallback(EvernoteActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onSuccess(User data) {
        applyUser(data);
    }

    @Override
    public void onException(Exception exception) {
        // no implementation
    }

    public void applyUser(User user) {
        activity.username = user.getUsername();
        activity.setTitle(activity.username + "'s Notebooks");
    }
}
